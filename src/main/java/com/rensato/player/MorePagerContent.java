/*
 * Fills one More page with a fixed list of entry titles read from string resources and shows them
 * in the page's list view. A single MoreListAdapter serves as both the list's adapter and its
 * click listener. The loading indicator is hidden because this list has nothing to load.
 */
package com.rensato.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MorePagerContent extends PagerContentBase {
	private ArrayList<String> mList =  new ArrayList<String>();
	private MoreListAdapter mAdapter = null;
	/**
	 * The order here must match MoreListAdapter's position constants and icon array, because both
	 * the icon and the click action are chosen by position.
	 */
	private int[] setupStringResources = {
		R.string.local_file,
		R.string.play_history,
		R.string.setup,
		R.string.help,
		R.string.weibo,
		R.string.about,
		R.string.feedback
	};
	private RelativeLayout mLayoutLoading = null;
	/**
	 * Stores the page position in the fragment's arguments.
	 */
	public static Fragment newInstence(int position) {
		Fragment fg = new MorePagerContent();
		Bundle extras = new Bundle();
		extras.putInt("position", position);
		fg.setArguments(extras);
		return fg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//添加列表
		for(int i=0;i<setupStringResources.length;i++) {
			mList.add(getActivity().getString(setupStringResources[i]));
		}
		View view = inflater.inflate(R.layout.page_content_list, container, false);
		mListView = (ListViewWithDownloadImg) view.findViewById(R.id.lv_content);
		mListView.setVisibility(View.VISIBLE);
		mAdapter = new MoreListAdapter(getActivity(), getActivity().getLayoutInflater(), mList);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
        mTvLoad = (TextView) view.findViewById(R.id.tv_Load);
        mLayoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
        mLayoutLoading.setVisibility(View.GONE);
        return view;
	}
}
