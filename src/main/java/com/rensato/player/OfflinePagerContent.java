/*
 * Shows the offline download list in a pager page and keeps it in step with DownloadManager.
 * onCreate registers the page as the manager's download listener, and onCreateView builds the
 * views and an OfflineListAdapter before updateData fills it, so updateData needs the view fields
 * set first. Progress and state callbacks go straight to the adapter. Menu actions either sort
 * dataList in place and save the order through DataProviderManager, or start CustomSortActivity
 * (request 1) or DeleteItemActivity (request 2), whose results onActivityResult applies.
 */
package com.rensato.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensato.player.interfaces.DownloadListener;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;
import com.rensato.player.stream.OfflineItem;

import java.util.ArrayList;

public class OfflinePagerContent extends PagerContentBase implements DownloadListener{
	private ArrayList<OfflineItem> dataList = null;
	private OfflineListAdapter mListAdapter = null;
	private DownloadManager mDownloadManager = DownloadManager.getInstance();

	private RelativeLayout mLayoutLoading = null;
	private ProgressBar mPgbLoading = null;
	private ImageView mIvNoDataImg = null;
	private TextView mTvNoDataYet = null;

	/**
	 * Puts the page index in the arguments under "position" and turns on the options menu, without
	 * which onCreateOptionsMenu is never called.
	 */
	public static Fragment newInstence(int position) {
		Fragment fragment = new OfflinePagerContent();
		Bundle b = new Bundle();
		b.putInt("position", position);
		fragment.setArguments(b);
		fragment.setHasOptionsMenu(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From here on this page gets the manager's progress and state callbacks; onDestroy clears
		// the listener only while it is still this page.
		mDownloadManager.setDownloadListener(this);
	}

	@Override
	public void onDestroy() {
		// Drops this fragment as listener, unless a newer page has already taken its place.
		if (mDownloadManager.getDownloadListener() == this) {
			mDownloadManager.setDownloadListener(null);
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_content_list, container, false);
		mLayoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
		mPgbLoading = (ProgressBar) view.findViewById(R.id.pgb_content_loading);
		// mTvLoad is declared in PagerContentBase.
		mTvLoad = (TextView) view.findViewById(R.id.tv_Load);
		mIvNoDataImg = (ImageView) view.findViewById(R.id.iv_no_data_img);
		mTvNoDataYet = (TextView) view.findViewById(R.id.tv_no_data_yet);
		// The adapter starts empty and also takes item clicks and long clicks; updateData below
		// gives it the real list.
		mListAdapter = new OfflineListAdapter(getActivity(),this,getActivity().getLayoutInflater(),new ArrayList<OfflineItem>());
		mListView = (ListViewWithDownloadImg) view.findViewById(R.id.lv_content);
		mListView.setOnItemClickListener(mListAdapter);
		mListView.setOnItemLongClickListener(mListAdapter);
		mListView.setAdapter(mListAdapter);
		// Must come after every findViewById above, because updateData touches those views.
		updateData();
		
		return view;
	}

	/**
	 * A null or empty download list shows the empty state (message, image and load text) instead
	 * of the list; either way the list, even null, is handed to the adapter.
	 */
	public void updateData(){
		dataList = mDownloadManager.getDownloadList();
		if(dataList != null && dataList.size() > 0){
			mTvNoDataYet.setVisibility(View.GONE);
			mIvNoDataImg.setVisibility(View.GONE);
			mLayoutLoading.setVisibility(View.GONE);
		}else{
			mLayoutLoading.setVisibility(View.VISIBLE);
			mPgbLoading.setVisibility(View.GONE);
			mTvNoDataYet.setVisibility(View.VISIBLE);
			mTvNoDataYet.setText(DataProviderManager.getAppContext().getString(R.string.no_data_yet));
			mTvNoDataYet.setTextColor(getResources().getColor(R.color.no_data_yet_color));
			mTvNoDataYet.setTextSize(20);
			mTvLoad.setText(DataProviderManager.getAppContext().getString(R.string.no_offline));
			mIvNoDataImg.setVisibility(View.VISIBLE);
			mIvNoDataImg.setImageResource(R.drawable.no_offline_img);
		}
		mListAdapter.setList(dataList);
	}

	public OfflineListAdapter getAdapter() {
		return mListAdapter;
	}

	@Override
	public void onDownloadingInfo(long id, Bundle data) {
		// Missing keys fall back to 0.
		Long speed = data.getLong("DLSpeed", 0);
		Long writed = data.getLong("DLWrited", 0);
		Long total = data.getLong("DLTotal", 0);
		mListAdapter.setDownloadSize(id, speed, writed, total);
	}

	@Override
	public void onStateChange(long id, int newState, int oldState) {
		// Any state change just redraws every row.
		mListAdapter.notifyDataSetChanged();
	}
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.offline_menu, menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case R.id.menu_clear_all:
			mListAdapter.askDelFiles(true);
			break;
		case R.id.menu_delete_item:
			startDeleteItemActivity();
			break;
		case R.id.menu_sort_by_asc:
			// Both sort entries sort alphabetically: ascending here, descending below.
			sort(true,true);
			break;
		case R.id.menu_sort_by_des:
			sort(false,true);
			break;
		case R.id.menu_sort_by_custom:
			startCustomSortActivity();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
		
	}
	/**
	 * Sorts a copy in a MediaItemList, then refills dataList in place so the same list object is
	 * kept; the casts hold because every entry came from dataList. The new order is then saved
	 * through DataProviderManager.
	 */
	private void sort(boolean isAsc,boolean isAlphbeticSort) {
		MediaItemList sortList = new MediaItemList();
		sortList.addAll(dataList);
		sortList.sort(isAsc, isAlphbeticSort);
			
		ArrayList<MediaItem> list = sortList.toArrayList();
		dataList.clear();
		for(MediaItem item : list){
			dataList.add((OfflineItem)item);
		}
		mListAdapter.notifyDataSetChanged();
		DataProviderManager manager = DataProviderManager.getInstance();
		manager.addItemsToOfflineList(dataList);
	}
	
	/**
	 * Sends each item's name and id; request code 1 selects the custom-sort branch of
	 * onActivityResult.
	 */
	private void startCustomSortActivity(){
		Intent intent = new Intent(getActivity(),CustomSortActivity.class);
		ArrayList<SortItem> listSortItem = new ArrayList<SortItem>();
		
		for(OfflineItem item : dataList){
			SortItem sortItem = new SortItem(item.getMovieName(),item.getId());
			listSortItem.add(sortItem);
		}
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("list", listSortItem);
		intent.putExtra("sort", bundle);
		startActivityForResult(intent,1);
	}
	/**
	 * Builds the choices from the adapter's rows rather than dataList; request code 2 selects the
	 * delete branch.
	 */
	private void startDeleteItemActivity(){
		Intent intent = new Intent(getActivity(),DeleteItemActivity.class);
		ArrayList<SortItem> listSortItem = new ArrayList<SortItem>();
		int count = mListAdapter.getCount();
		for(int i=0;i<count;i++){
			MediaItem item = (MediaItem)mListAdapter.getItem(i);
			SortItem sortItem = new SortItem(item.getMovieName(),item.getId());
			listSortItem.add(sortItem);
		}
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("list", listSortItem);
		bundle.putBoolean("show_delete_file", true);
		intent.putExtra("delete", bundle);
		startActivityForResult(intent, 2);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==2 && resultCode == Activity.RESULT_OK) {
			Bundle b = data.getExtras();
			ArrayList<Integer> deletedList = b.getIntegerArrayList("deleted_list");
			// When the result omits "is_delete_file", it is taken as true.
			boolean deleteFile = b.getBoolean("is_delete_file", true);
			mListAdapter.deleteList(deletedList, deleteFile);
		}else if(requestCode == 1
				&& resultCode == Activity.RESULT_OK) {
			
			// The returned ids give the new order, which is applied to dataList in place and saved
			// the same way as in sort.
			ArrayList<Integer> idList = data.getExtras().getIntegerArrayList("sort_list");
			MediaItemList sortList = new MediaItemList();
			sortList.addAll(dataList);
			sortList.sortWithIdList(idList);
			
			ArrayList<MediaItem> list = sortList.toArrayList();
			dataList.clear();
			for(MediaItem item : list){
				dataList.add((OfflineItem)item);
			}
			mListAdapter.notifyDataSetChanged();
			DataProviderManager manager = DataProviderManager.getInstance();
			manager.addItemsToOfflineList(dataList);
		}
	}
	
}
