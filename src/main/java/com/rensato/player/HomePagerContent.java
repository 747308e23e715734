/*
 * Shows an expandable list of top classifications with children loaded on demand, under a header
 * banner of top recommendations that advances by itself. onStart asks mDataManager for
 * classifications and recommendations through getTypeListener. That result fills the groups, adds
 * one empty child list per group and expands group 0. The expand listener then requests that
 * group's children, with this fragment as listener and the group position as state. onStart also
 * starts image downloads and a Timer that moves the banner every five seconds, and onStop cancels
 * the timer and interrupts every stored request.
 */
package com.rensato.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensato.player.common.AsyncDrawableTask;
import com.rensato.player.interfaces.DownloadImgInterface;
import com.rensato.player.interfaces.InterruptTask;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.ChannelClassify;
import com.rensato.player.stream.Classification;
import com.rensato.player.stream.TopClassification;
import com.rensato.player.stream.TopClassifyAndTopRecommendations;
import com.rensato.player.stream.TopRecommendation;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomePagerContent extends PagerContentBase {
	private Context mContext;
	private ExpandableListView mEpListView = null;
	private HomepageListAdapter mListAdapter = null;
	/**
	 * mGroupList and mChildList run in parallel: entry i of mChildList holds the loaded children
	 * of group i.
	 */
	private ArrayList<Classification> mGroupList = null;
	private List<ArrayList<CNSeriesInfo>> mChildList= null;
	/**
	 * One request slot per group, sized when classifications arrive and null until then. onStart
	 * and getTypeListener use that null to tell whether groups ever arrived.
	 */
	private InterruptTask[] mCurTask = null;
	private InterruptTask mGetTypeTask = null;
	private InterruptTask mGetImageTask = null;
	private InterruptTask mGetReImgTask = null;
	private RelativeLayout mLayoutLoading = null;
	private ProgressBar mPgbLoading = null;
	private ImageView mIvRefresh = null;
	private SlowGallery  mGallery = null;
	private BaseAdapter mGalleryAdapter = null;
	private LinearLayout  mLayoutPoint = null;
	private TextView mTvBannerName = null;
	private ImageView  mCurPoint = null;
	private List<TopRecommendation> mCurRecommentdationsList = null;
	/**
	 * Last expanded group, so onStart can repeat its child request if that request never finished.
	 */
	private int mCurGroupPosition = 0;
	private Timer mTimer = null;
	private TimerTask mTimeTask = null;
	private View mListHeaderView = null;
	/**
	 * Set when the classification request completes, or when it fails after groups had already
	 * arrived.
	 */
	private boolean mIsGettedData = false;
	private boolean mIsGetChildrenData = false;
	/**
	 * The no-argument Handler binds to the thread that creates the fragment; message 0 animates
	 * the gallery to the next position.
	 */
	private Handler mHandler = new Handler () { 

			public void handleMessage (Message message) { 

				super.handleMessage (message); 

				switch (message.what) { 
				case 0:
					// The adapter count is Integer.MAX_VALUE, so there is always a next position,
					// and the banner loops through the list by modulo.
					mGallery.setSelection(mGallery.getSelectedItemPosition() + 1, true);
					break;
				default:

					break; 
				} 
			} 

		};
	private AdapterView.OnItemSelectedListener mGallerySelectedListener = new  
			AdapterView.OnItemSelectedListener() { 
			@Override
			public void onItemSelected(AdapterView< ?> parent, View view, int position, long id) {
				// Gallery positions are virtual, so position % size gives the real item; for
				// example, position 502 with 5 items is item 2. The matching point in mLayoutPoint
				// is enabled in place of the previous one.
				List<TopRecommendation> list = ((GalleryImageAdapter)((Gallery)parent).getAdapter()).getData();
				if (list != null) {
					mTvBannerName.setText(list.get(position % list.size()).getName());
					mCurPoint.setEnabled(false);
					mCurPoint = (ImageView)((LinearLayout)mLayoutPoint.getChildAt(position % list.size())).getChildAt(0);
					mCurPoint.setEnabled(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView< ?> parent) {
			}
	};
	/**
	 * Listener for banner image downloads; only progress is used, refreshing the gallery so new
	 * images appear.
	 */
	private RequestListener mGetRecommentdationsImg = new RequestListener () {

			@Override
			public void onGetDataComplete (Object response, Object state) {

			}

			@Override
			public boolean onException (Exception exception, Object state) {

				return false;
			}

			@Override
			public void onDataChanged(int progress) {
				((GalleryImageAdapter)mGallery.getAdapter()).notifyDataSetChanged();
			}
			
		};
	public static Fragment newInstence() {
		return new HomePagerContent();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		// The lists and adapter are created once per fragment instance and survive view
		// recreation, so a new view shows data already loaded.
		if (mGroupList == null) {
			mGroupList = new ArrayList<Classification>();
			mChildList = new ArrayList<ArrayList<CNSeriesInfo>>();
			mListAdapter = new HomepageListAdapter(getActivity(), this, mGroupList, mChildList);
		}
		
		View view = inflater.inflate(R.layout.homepage_content_list, container, false);
		mLayoutLoading = (RelativeLayout)view.findViewById(R.id.layout_loading);
		mPgbLoading = (ProgressBar)view.findViewById(R.id.pgb_content_loading);
		mIvRefresh = (ImageView)view.findViewById(R.id.iv_loading_refresh);
		mTvLoad = (TextView)view.findViewById(R.id.tv_Load);
		mTvLoad.setText(getActivity().getString(R.string.pagercontent_loading));
		mEpListView = (ExpandableListView)view.findViewById(R.id.elv_content);
		mEpListView.setVisibility(View.VISIBLE);
		mEpListView.setFocusable(true);
		mEpListView.setGroupIndicator(null);
		mEpListView.setOnChildClickListener(mListAdapter);

		mListHeaderView = inflater.inflate(R.layout.home_header_view, null);
		mGallery = (SlowGallery)mListHeaderView.findViewById(R.id.gallery_home);
		mGalleryAdapter = new GalleryImageAdapter(getActivity());
		mGallery.setAdapter(mGalleryAdapter);
		mGallery.setOnItemClickListener((AdapterView.OnItemClickListener) mGalleryAdapter);
		mGallery.setOnItemSelectedListener(mGallerySelectedListener);
		mLayoutPoint = (LinearLayout)mListHeaderView.findViewById(R.id.layout_point);
		mTvBannerName = (TextView)mListHeaderView.findViewById(R.id.tv_banner_name);
		// A recreated view gets the banner of the recommendations already loaded.
		if (mCurRecommentdationsList != null) {
			setRecommendations(mCurRecommentdationsList);
		}
		// The header is added before setAdapter, which older ListView versions require.
		mEpListView.addHeaderView(mListHeaderView);
		
		mEpListView.setAdapter(mListAdapter);
		if (savedInstanceState != null) {
			// Restores the scroll position stored by onSaveInstanceState.
			int pos = savedInstanceState.getInt("eplistview_pos");
			mEpListView.setSelection(pos);
		}
		mEpListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				@Override
				public void onGroupExpand(int groupPosition) {
					mCurGroupPosition = groupPosition;
					// Children are requested only for a group with no loaded items, so
					// re-expanding does not reload. The task is kept per group so interruptCurTask
					// can stop it.
					if (mChildList.get(groupPosition) == null ||
						(mChildList.get(groupPosition) != null  && mChildList.get(groupPosition).size() <= 0))
						mCurTask[groupPosition] = getListData(mListAdapter.getIdByPosition(groupPosition), 0, mDataManager.getCountPerPage(), HomePagerContent.this, groupPosition);
				}
		});
		return view;
	}

	/**
	 * Adds one point per recommendation, enabling only the first and keeping it as mCurPoint, to
	 * match the initial selection made in setRecommendations.
	 */
	private void setBannerPoint() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (int i = 0; i < mCurRecommentdationsList.size(); i++) {
			LinearLayout point_layout = (LinearLayout)inflater.inflate(R.layout.home_banner_point, null);
			ImageView point = (ImageView)point_layout.getChildAt(0);
			if (i == 0) {
				point.setEnabled(true);
				mCurPoint = point;
			}else 
				point.setEnabled(false);
			mLayoutPoint.addView(point_layout);
		}
	}
	
	private InterruptTask getListData(int topClassify, int startAt, int count, RequestListener listener, Object object) {
		return mDataManager.getRecommendations(topClassify, startAt, count, listener, object);
	}

	public void selectTbType(int typeId) {
		((HomePageActivity) getActivity()).selectTbType(typeId);
	}

	/**
	 * Appends the received items to the group's existing list and puts that list back at the same
	 * index.
	 */
	public void setChildData(ArrayList<CNSeriesInfo> receiveData, int whichGroup) {
		ArrayList<CNSeriesInfo> item = getCurChild().get(whichGroup);
		item.addAll(receiveData);
		getCurChild().remove(whichGroup);
		getCurChild().add(whichGroup, item);
	}

	private List<ArrayList<CNSeriesInfo>> getCurChild() {
		return mChildList;
	}

	private ArrayList<Classification> getCurGroup() {
		return mGroupList;
	}
	
	public void onGetDataComplete (Object response, Object state) {
		// This fragment is also the listener for child image downloads started in onStart. Only
		// ArrayList responses are therefore taken as child data, and their state is the group
		// position passed to getListData.
		if (response instanceof ArrayList) {
			mIsGetChildrenData = true;
			ArrayList<CNSeriesInfo> items = (ArrayList<CNSeriesInfo>)response;
			int groupPosition = (Integer)state;
			if (items != null && items.size() > 0) {
				setChildData(items, groupPosition);
				mListAdapter.setChildrenData(getCurChild());
			}
		}
	}

	public void onDataChanged(int progress) {
		mListAdapter.notifyDataSetChanged();
	}

	public boolean onException (Exception exception, Object state) {
		// A failure still marks the child request as finished, so onStart does not repeat it.
		mIsGetChildrenData = true;
		return super.onException(exception, state);
	}

	public void noGroup() {
		// Reuses the loading area for the empty message, with the spinner hidden.
		mLayoutLoading.setVisibility(View.VISIBLE);
		mPgbLoading.setVisibility(View.GONE);
		mTvLoad.setText(DataProviderManager.getAppContext().getString(R.string.pagercontent_empty));
	}

	private RequestListener getTypeListener = new RequestListener() {
			@Override
			public void onGetDataComplete(Object response, Object state) {
				mIsGettedData = true;
				TopClassifyAndTopRecommendations classifyAndRecommendations = (TopClassifyAndTopRecommendations)response;
				ChannelClassify classify = classifyAndRecommendations.getChannelClassify();
				if (classify.getTopClassifications().size() > 0) {
					// mCurTask is sized to the group count before the groups are set, so each
					// group has a slot when it is expanded.
					mCurTask = new InterruptTask[classify.getTopClassifications().size()];
					setClassification(classify.getTopClassifications());
				}else
					noGroup();
				List<TopRecommendation> recommendations = classifyAndRecommendations.getTopRecommendations();
				if (recommendations.size() > 0) {
					setRecommendations(recommendations);
				}else if (mGallery != null)
					mGallery.setVisibility(View.GONE);
				downRecommentdationImg();
			}

			@Override
			public boolean onException(Exception exception, Object state) {
				mIsGettedData = true;
				// A failure leaves mIsGettedData true only if groups had already arrived, so the
				// next onStart repeats the request only when there is nothing to show.
				if (mCurTask == null)
					mIsGettedData = false;
				mLayoutLoading.setVisibility(View.VISIBLE);
				mPgbLoading.setVisibility(View.GONE);
				mIvRefresh.setVisibility(View.VISIBLE);
				mTvLoad.setText(DataProviderManager.getAppContext().getString(R.string.exception_timeout));
				// Tapping the message or the refresh icon reruns the request through
				// reloadListener.
				mTvLoad.setOnClickListener(reloadListener);
				mIvRefresh.setOnClickListener(reloadListener);
				return true;
			}

			@Override
			public void onDataChanged(int progress) {
			}
			
		};

	private View.OnClickListener reloadListener = new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				// Repeats the request onStart makes and switches the loading area back to the
				// spinner.
				mGetTypeTask = mDataManager.getClassifyAndTopRecommendations(DataProviderManager.GET_DATA_TYPE_GET_CATCH_AND_CLEAR, getTypeListener, null);
				mLayoutLoading.setVisibility(View.VISIBLE);
				mTvLoad.setText(DataProviderManager.getAppContext().getString(R.string.pagercontent_loading));
				mPgbLoading.setVisibility(View.VISIBLE);
				mIvRefresh.setVisibility(View.GONE);
			}
		};

	private void setRecommendations(List<TopRecommendation> recommendations) {
		mLayoutLoading.setVisibility(View.GONE);
		mCurRecommentdationsList = recommendations;
		setBannerPoint();
		((GalleryImageAdapter)mGalleryAdapter).setData(recommendations);
		// Starts deep inside the virtual range so the banner can also be scrolled backwards. size
		// * 100 is a multiple of size, so it maps to item 0: 5 items give position 500, and 500 %
		// 5 = 0, matching the first enabled point.
		mGallery.setSelection(recommendations.size() * 100);
	}

	/**
	 * Replaces the groups and appends one empty child list per group. Expanding group 0 then fires
	 * the expand listener, which requests its children.
	 */
	public void setClassification(ArrayList<TopClassification> topClassify) {
		mLayoutLoading.setVisibility(View.GONE);		
		if (topClassify.size() <= 0) {
			noGroup();
		}else {
			if (getCurGroup().size() > 0 )
				getCurGroup().clear();
			for (int i = 0; i < topClassify.size(); i++) {
				getCurGroup().add(topClassify.get(i));
				getCurChild().add(new ArrayList<CNSeriesInfo>());
			}
			mListAdapter.setGroupsData(getCurGroup());
			mEpListView.expandGroup(0);	
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		int pos= mEpListView.getFirstVisiblePosition();
		outState.putInt("eplistview_pos", pos);
	}

	public HomepageListAdapter getAdapter() {
		return mListAdapter;
	}

	public void onStart() {
		super.onStart();
		// If groups never arrived, they are requested; otherwise a child request that never
		// finished is repeated for the last expanded group, if any group arrived.
		if (! mIsGettedData)
			mGetTypeTask = mDataManager.getClassifyAndTopRecommendations(DataProviderManager.GET_DATA_TYPE_GET_CATCH_AND_CLEAR, getTypeListener, null);
		else if (! mIsGetChildrenData && mCurTask != null)
			mCurTask[mCurGroupPosition] = getListData(mListAdapter.getIdByPosition(mCurGroupPosition), 0, mDataManager.getCountPerPage(), this, mCurGroupPosition);
		// Gathers every child without a local image path into one download request. This fragment
		// is the listener, so progress refreshes the list.
		if (mChildList != null && mChildList.size() > 0) {
			ArrayList<CNSeriesInfo> downloadList = new ArrayList<CNSeriesInfo>();
			for (ArrayList<CNSeriesInfo> child : mChildList) {
				for (CNSeriesInfo item : child)
					if (item.getImgFilePath() == null)
							downloadList.add(item);
			}
			if (downloadList.size() > 0 ) {
				DownloadImgInterface[] list = downloadList.toArray(new CNSeriesInfo[downloadList.size()]);
				mGetImageTask = mDataManager.downloadImages(list, this);
			}
		}
		downRecommentdationImg();
		mTimer = new Timer();
		mTimeTask = new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				}
			};
		// The first tick comes after one second, then one every five seconds. The TimerTask runs
		// on the Timer's thread, so it only posts message 0 to mHandler and never touches the
		// gallery itself.
		mTimer.schedule(mTimeTask, 1000, 5000);
	}

	private void downRecommentdationImg() {
		// Only banner items without an image path are downloaded; if there are none, no request is
		// made.
		if (mCurRecommentdationsList != null && mCurRecommentdationsList.size() > 0 ) {
			ArrayList<TopRecommendation> recommentdationsDownloadList = new ArrayList<TopRecommendation>();
			for(TopRecommendation child : mCurRecommentdationsList) {
				if (child.getReImgPath() == null)
					recommentdationsDownloadList.add(child);
			}
			if (recommentdationsDownloadList.size() > 0) {
				DownloadImgInterface[] list = recommentdationsDownloadList.toArray(new TopRecommendation[recommentdationsDownloadList.size()]);
				mGetReImgTask = mDataManager.downloadImages(list, mGetRecommentdationsImg);
			}
		}
	}

	public void onStop() {
		super.onStop();
		// Relies on onStart having created mTimer and mTimeTask; the next onStart creates both
		// again.
		mTimer.cancel();
		mTimer = null;
		mTimeTask.cancel();
		mTimeTask = null;
		interruptCurTask();
	}

	/**
	 * Interrupts each non-null stored request: the per-group child requests, the classification
	 * request and both image downloads.
	 */
	private void interruptCurTask() {
		if (mCurTask != null) {
			for (InterruptTask task : mCurTask) {
				if (task != null)
					task.interrupt();
			}
		}
		if (mGetTypeTask != null)
			mGetTypeTask.interrupt();
		if (mGetImageTask != null)
			mGetImageTask.interrupt();
		if (mGetReImgTask != null)
			mGetReImgTask.interrupt();
	}

	private class GalleryImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private Context mContext = null;
		private List<TopRecommendation> mList = null;
		public GalleryImageAdapter(Context context) {
			this.mContext = context;
		}

		public int getCount() {
			// Once data is set, Integer.MAX_VALUE makes the gallery effectively endless. getView,
			// onItemClick and the selection listener map positions back by modulo; with no data
			// the count is zero.
			return mList != null ? Integer.MAX_VALUE : 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);
			} else {
				imageView = (ImageView) convertView;
			}
			// Loads the banner image from its local path, with list_item_default_img as the
			// default drawable.
			AsyncDrawableTask.loadBitmap(mList.get(position % mList.size()).getReImgPath(), imageView, R.drawable.list_item_default_img); 

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Each banner item gets a fixed size of 360 by 202 pixels.
			imageView.setLayoutParams(new Gallery.LayoutParams(
										  360, 202));
			return imageView;
		}

		public void setData(List<TopRecommendation> list) {
			mList = list;
			notifyDataSetChanged();
		}

		public List<TopRecommendation> getData() {
			return mList;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			// The gallery uses this adapter as its click listener; a click opens
			// DetailShowActivity with the real recommendation as the "detail" extra.
			Intent intent = new Intent(mContext, DetailShowActivity.class);
			intent.putExtra("detail", mList.get(position % mList.size()));
			mContext.startActivity(intent);
		}
	}

	public static class SlowGallery extends Gallery {
		public SlowGallery(Context context, AttributeSet attrs) {
			super(context,attrs);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
								float velocityY){
			// Returning false without calling super drops fling gestures, so the banner moves only
			// as far as it is dragged.
			return false;
		}
	}
}
