/*
 * Lists strings in single TextView rows and draws the row at one chosen position in a different
 * color from the rest.
 */
package com.rensato.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class HighLightArrayAdapter extends BaseAdapter {
	/**
	 * Row drawn in mHighLightColor; a value outside 0..size-1, such as -1, leaves every row in
	 * mNormalColor.
	 */
	private int mHighLightItemIndex;
	/**
	 * Held as passed; getCount and getView read it on each call, so its current size and texts are
	 * what the list shows after a refresh.
	 */
	private ArrayList<String> mList;
	private int mViewId;
	private int mHighLightColor;
	private LayoutInflater mInflater;
	private int mNormalColor;
	
	/**
	 * constructor
	 * @param context
	 * @param highLightItemIndex
	 * @param highLightColor
	 * @param normalColor
	 * @param viewId
	 * @param list
	 */
	public HighLightArrayAdapter(Context context,
			int highLightItemIndex, int highLightColor,
			int normalColor, int viewId, ArrayList<String> list) {
		init(context, highLightItemIndex, highLightColor,
				normalColor, viewId, list);
	}
	
	/**
	 * init Adapter
	 * @param context
	 * @param highLightItemIndex
	 * @param highLightColor
	 * @param normalColor
	 * @param viewId
	 * @param list
	 */
	private void init(Context context,
			int highLightItemIndex, int highLightColor,
			int normalColor, int viewId, ArrayList<String> list) {
		mHighLightItemIndex = highLightItemIndex;
		mViewId = viewId;
		mList = list;
		mInflater = (LayoutInflater) context.getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		mHighLightColor = highLightColor;
		mNormalColor = normalColor;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			// if it's not recycled, initialize some attributes  
			view = mInflater.inflate(mViewId, parent, false);
		} else {
			view = convertView;
		}

		// The color is set on every bind, not only at inflation, because a recycled row would
		// otherwise keep the color of the row it last showed; a layout whose root is not a
		// TextView is returned unfilled.
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			tv.setTextColor(mHighLightItemIndex == position ?
					mHighLightColor : mNormalColor);
			tv.setText(mList.get(position));  
		}
		return view;
	}
}
