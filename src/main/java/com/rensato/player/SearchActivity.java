/*
 * Shows search results for the SearchManager.QUERY extra of the current intent, with a row of
 * toggle buttons that narrows them to one top-level classification. onCreate asks
 * DataProviderManager for the classification list and the first page; the page reply comes back
 * through onGetDataComplete and the classification reply through getTypeListener. Paging, type
 * changes, new intents and the lifecycle all work on the shared fields mCurStartAt, mIsMoreClick
 * and mCurSearchTypeId. mCurTask holds the latest search request and is interrupted before each
 * new one. onStop interrupts what is pending, and onRestart sends again what had not finished.
 */
package com.rensato.player;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rensato.player.interfaces.InterruptTask;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.ChannelClassify;
import com.rensato.player.stream.Classification;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.TopClassification;

import java.util.ArrayList;

public class SearchActivity extends Activity implements View.OnClickListener,RequestListener{
	
	private static final String TAG = "SearchActivity";
	private PagerListAdapterBase mAdapter;
	private ImageButton mBtnHome;
	private TextView mTextViewStates;
	private ProgressBar mActionBarProgress;
	private ListViewWithDownloadImg mListView = null;
	private LinearLayout mTypeLayout = null;
	private TextView mTvActionBarTitle = null;
	/**
	 * Classifications from the type reply, with an "all" entry added at the front when missing;
	 * entry i backs button mTypeBtns[i].
	 */
	private ArrayList<TopClassification> mTopClassification = null;
	/**
	 * The checked type button; null until the type reply has been handled.
	 */
	private ToggleButton mCurTypeBtn = null;
	private ToggleButton[] mTypeBtns = null;
	private TextView mTvMore = null;
	private ProgressBar mPgbMore = null;
	/**
	 * Offset sent with the next search: 0 for a fresh query or type, raised by 16 for each next
	 * page and lowered again if onStop cuts a page load short.
	 */
	private int mCurStartAt = 0;
	/**
	 * True while a next-page request is pending; onChangedBegin then skips the full loading state,
	 * and onGetDataComplete passes it to the adapter.
	 */
	private boolean mIsMoreClick = false;
	private InterruptTask mCurTask = null;
	private InterruptTask mGetTypeTask = null;
	private InterruptTask mCurGetImageTask = null;
	/**
	 * Type id sent by searchWithType; 0 selects every type, and paging and new intents reuse the
	 * value.
	 */
	private int mCurSearchTypeId = 0; //all
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        DataProviderManager mgr = DataProviderManager.getInstance();
        // The reply reaches setTypeContent through getTypeListener, which builds the buttons in
        // mTypeLayout.
        mGetTypeTask = mgr.getClassify(getTypeListener, null);
        mCurStartAt = 0;
        mTypeLayout = (LinearLayout)findViewById(R.id.layout_type_button_group);
        mTvActionBarTitle = (TextView)findViewById(R.id.ActionBar_Title);
        mTvActionBarTitle.setText(getQueryString(getIntent()));
        final ViewTreeObserver vto = this.findViewById(android.R.id.content).getViewTreeObserver();
        // Runs on every layout pass, so the arrows are checked again once the type buttons are
        // added; for example a 900 px wide button row on a 720 px display gives sub 180, and both
        // arrows show.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
            	ViewGroup vg = (ViewGroup) findViewById(R.id.scroll_content);
            	int sub = vg.getChildAt(0).getMeasuredWidth() - getWindowManager().getDefaultDisplay().getWidth();
            	View leftArrow = findViewById(R.id.left_arrow);
    			View rightArrow = findViewById(R.id.right_arrow);
            	if(sub <= 0){
            		leftArrow.setVisibility(View.GONE);
        			rightArrow.setVisibility(View.GONE);
            	} else {
            		leftArrow.setVisibility(View.VISIBLE);
        			rightArrow.setVisibility(View.VISIBLE);
            	}
            }
        });
        ImageButton buttonReload = (ImageButton)findViewById(R.id.ActionBar_Reload);
	    buttonReload.setVisibility(View.GONE);
	    View actionBarSeparator = findViewById(R.id.ActionBar_Right_Separator);
	    actionBarSeparator.setVisibility(View.GONE);
	    ImageButton buttonSearch = (ImageButton)findViewById(R.id.ActionBar_Search);
	    buttonSearch.setOnClickListener(this);
	    mTextViewStates = (TextView)findViewById(R.id.listview_empty);
	    mActionBarProgress = (ProgressBar)findViewById(R.id.ActionBar_Progress);
	    mBtnHome = (ImageButton)findViewById(R.id.ActionBar_Home);
	    mBtnHome.setImageResource(R.drawable.ic_title_home);
	    mBtnHome.setOnClickListener(this);
	    // The adapter starts with no rows; onGetDataComplete fills it.
	    mAdapter = new PagerListAdapterBase(this,LayoutInflater.from(this),new ArrayList<CNSeriesInfo>());
	    View loaderMore = LayoutInflater.from(this).inflate(R.layout.text_load_more_layout, null);
	    mTvMore = (TextView)loaderMore.findViewById(R.id.tv_loadMore);
	    mPgbMore = (ProgressBar)loaderMore.findViewById(R.id.progressBarLoadMore);
	    mTvMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreData();
			}
		 });
	    mListView = (ListViewWithDownloadImg)findViewById(R.id.search_list_view);
	    // The footer is added before setAdapter, because older ListView versions reject footers
	    // added afterwards; it also makes getAdapter return a HeaderViewListAdapter, which
	    // resumeDownloadImg unwraps.
	    mListView.addFooterView(loaderMore);
	    mListView.setAdapter(mAdapter);
	    mListView.setOnItemClickListener(mAdapter);
	    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
				// load the next page automatically when the footer is reached
				if(view.getLastVisiblePosition() == totalItemCount-1) 
					if(mAdapter.getCount() > 0 && !mIsMoreClick && mTvMore.isEnabled() && mCurSearchTypeId != MediaItem.CHANNEL_ID_LIVE){
					// Only when rows exist, no page load is pending, the footer is enabled (the
					// last reply was a full page) and the live-channel type is not selected.
					loadMoreData();
			}
			}
		});
	    
	    // The first request goes through search() with no type, since mCurSearchTypeId is still 0
	    // here.
	    search(getIntent());
    }
    /**
     * Moves the offset on by one page of 16 and disables the footer until onGetDataComplete sets
     * it again. The 16 here must agree with the full-page test there. Paging always goes through
     * searchWithType with the chosen type's id, 0 for "all", so it works before the type buttons
     * arrive.
     */
    private void loadMoreData(){
    	mTvMore.setText(getString(R.string.list_more_loding));
        mPgbMore.setVisibility(View.VISIBLE);
        mTvMore.setEnabled(false);
        mCurStartAt += 16;
        mIsMoreClick = true;
        searchWithType(getIntent(),mCurSearchTypeId);
    }
    @Override
    protected void onStart(){
    	super.onStart();
    }
    /**
     * Makes again the requests that onStop interrupted before their replies came: the type row,
     * and a search whose list is still loading.
     */
    @Override
    protected void onRestart(){
    	super.onRestart();
    	if(mTypeBtns == null){
    		mGetTypeTask = DataProviderManager.getInstance().getClassify(getTypeListener, null);
    	}
    	if(mActionBarProgress.getVisibility() == View.VISIBLE){
    		searchWithType(getIntent(),mCurSearchTypeId);
    	}
    }
    @Override
    protected void onResume(){
    	super.onResume();
    	if(mAdapter != null){
    		mAdapter.notifyDataSetChanged();
    	}
    	resumeDownloadImg();
    }
    /**
     * Because of the footer, the list's adapter is a HeaderViewListAdapter, so the wrapped
     * mAdapter is taken out before its image list is resumed.
     */
    private void resumeDownloadImg(){
    	BaseAdapterWithDownloadImg adapter = null;
    	if(mListView != null){
    		mListView.setSelfListener();
    		if(mListView.getAdapter()!= null){
    			adapter = (BaseAdapterWithDownloadImg)((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter();
    			adapter.setResumeList();
    		}
    	}
    }
    /**
     * Clears the rows and the offset, then runs the new query with the selected type. setIntent
     * comes after the request, but getIntent-based calls that come later (paging, onRestart, the
     * title) see the new query.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mCurStartAt = 0;
        if(mCurSearchTypeId == 0){
        	search(intent);
        } else {
        	searchWithType(intent,mCurSearchTypeId);
        }
        setIntent(intent);
        mTvActionBarTitle.setText(getQueryString(getIntent()));
        super.onNewIntent(intent);
    }
    
    /**
     * Sends a query-only request for the page at mCurStartAt, after interrupting any earlier
     * search, and records the query in the search history that SearchSuggestionProvider reads.
     */
    private void search(Intent intent) {
        String query = getQueryString(intent);
        DataProviderManager mgr = DataProviderManager.getInstance();
        if(mCurTask != null){
        	mCurTask.interrupt();
        }
        mCurTask = mgr.getChannelList(query, mCurStartAt,mgr.getCountPerPage(), this,null);
        mgr.addItemToSearchHistory(query);
        onChangedBegin();
    }
    /**
     * Like search, but filtered by topTypeId; the three zero arguments pass no further filters.
     */
    private void searchWithType(Intent intent,int topTypeId) {
        String query = getQueryString(intent);
        DataProviderManager mgr = DataProviderManager.getInstance();
        if(mCurTask != null){
        	mCurTask.interrupt();
        }
        mCurTask = mgr.getChannelList(topTypeId,0,0,0,query, mCurStartAt,mgr.getCountPerPage(),this,null);
        mgr.addItemToSearchHistory(query);
        onChangedBegin();
    }
    /**
     * Returns null when the intent has no SearchManager.QUERY extra.
     */
    private String getQueryString(Intent intent){
    	String query = intent.getStringExtra(SearchManager.QUERY);
        Log.d(TAG, "Create Intent query:" + query);
    	return query;
    }
    @Override
    protected void onStop(){
    	super.onStop();
    	// Interrupting a page load here would leave the footer disabled in loading state, so the
    	// footer and the page offset are reset if one was in progress.
    	interruptCurTask();
    	if(mIsMoreClick){
    		mCurStartAt -= 16;
    		mTvMore.setText(getString(R.string.list_more));
            mPgbMore.setVisibility(View.GONE);
            mTvMore.setEnabled(true);
            mIsMoreClick = false;
    	}
    }
    /**
     * Interrupts every request this activity may still be waiting on.
     */
    private void interruptCurTask(){
    	if(mGetTypeTask != null){
    		mGetTypeTask.interrupt();
    	}
    	if(mCurTask != null){
    		mCurTask.interrupt();
    	}
    	if(mCurGetImageTask != null){
    		mCurGetImageTask.interrupt();
    	}
    }
    /**
     * Shows the no-result text when the adapter is empty and hides the status text otherwise.
     */
    private void refreshControlStatus(){
    	if(mTextViewStates == null){
    		return;
    	}
    	if(mAdapter.getCount() > 0){
    		mTextViewStates.setVisibility(View.GONE);
    	} else {
    		mTextViewStates.setVisibility(View.VISIBLE);
    		mTextViewStates.setText(R.string.text_no_search_result);
    	}
    }
    @Override
    public void onClick(View v) {
    	switch(v.getId()){
        case R.id.ActionBar_Home:
        	finish();
        	break;
        case R.id.ActionBar_Search:
        	onSearchRequested();
        	break;
        default:
        	break;
    	}
    
    }
    /**
     * For a first page this shows the action-bar spinner and the loading text; a next page shows
     * progress only in the footer. onRestart reads the spinner's visibility to spot an unfinished
     * search.
     */
    public void onChangedBegin() {
        if(mTextViewStates != null){
        	if(!mIsMoreClick){
        		mActionBarProgress.setVisibility(View.VISIBLE);
        		mTextViewStates.setVisibility(View.VISIBLE);
        		mTextViewStates.setText(R.string.text_loading);
            }
        }
    }
    public void onChangedEnd() {
        mActionBarProgress.setVisibility(View.GONE);
        refreshControlStatus();
    }
	/**
	 * The footer state follows the reply size: an empty or null reply, or fewer than 16 items,
	 * sets "no more" and disables the footer; 16 or more enables it. For example, a 10-item reply
	 * ends paging, while a 16-item reply allows the next page at offset 16.
	 */
	@Override
	public void onGetDataComplete(Object response, Object state) {
		@SuppressWarnings("unchecked")
		ArrayList<CNSeriesInfo> seriesList = (ArrayList<CNSeriesInfo>)response;
		if(seriesList == null || seriesList.size() <=0){
			mTvMore.setText(getString(R.string.list_no_more));
            mPgbMore.setVisibility(View.GONE);
			mTvMore.setEnabled(false);
		} else {
			if(seriesList.size() < 16){
				mTvMore.setText(getString(R.string.list_no_more));
	            mPgbMore.setVisibility(View.GONE);
				mTvMore.setEnabled(false);
			} else {
				mTvMore.setText(getString(R.string.list_more));
				mTvMore.setEnabled(true);
				mPgbMore.setVisibility(View.GONE);
			}
		}
		// mIsMoreClick lets the adapter tell a next page from a fresh result, and it is cleared
		// only after that.
		mAdapter.setList(seriesList, mIsMoreClick);
		mIsMoreClick = false;
		onChangedEnd();
	}
	@Override
	public void onDataChanged(int event) {
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public boolean onException(Exception e, Object state) {
		return false;
	}
	/**
	 * Builds one toggle per classification. If the first name does not match the localized "all"
	 * string (ignoring case), an "all" entry with id 0 is put first. Each button's view id is its
	 * classification id, which mTypeChangeListener later reads as the search type. An empty or
	 * null list leaves the layout visible but builds no buttons.
	 */
	private void setTypeContent(ChannelClassify content){
		mTypeLayout.setVisibility(View.VISIBLE);
		LayoutInflater inflater = LayoutInflater.from(this);
		mTopClassification = content.getTopClassifications();
		if(mTopClassification == null || mTopClassification.size() <= 0){
			return;
		} else {
			Classification firstItem = mTopClassification.get(0);
			String name = firstItem.getName();
			if(!name.equalsIgnoreCase(DataProviderManager.getAppContext().getString(R.string.channel_type_all))){
				TopClassification all = new TopClassification();
				all.setId(0);
				all.setName(getString(R.string.channel_type_all));
				mTopClassification.add(0, all);
			}
		}
		
		mTypeBtns = new ToggleButton[mTopClassification.size()] ;
		for(int i=0; i<mTopClassification.size(); i++){
			mTypeBtns[i] = (ToggleButton)inflater.inflate(R.layout.channel_type_toggle_button_view, null);
			mTypeBtns[i].setId(mTopClassification.get(i).getId());
			mTypeBtns[i].setMinWidth(dip2px(DataProviderManager.getAppContext(),70));
			mTypeBtns[i].setTextOn(mTopClassification.get(i).getName());
			mTypeBtns[i].setTextOff(mTopClassification.get(i).getName());
			mTypeBtns[i].setTextColor(Color.BLACK);
			mTypeBtns[i].setOnClickListener(mTypeChangeListener);
			mTypeBtns[i].setChecked(false);
			mTypeBtns[i].setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
	        // Text turns white on the checked button and black on the others.
	        mTypeBtns[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						buttonView.setTextColor(Color.WHITE);
					} else {
						buttonView.setTextColor(Color.BLACK);
					}
					
				}
	        	
	        });
			
			mTypeLayout.addView(mTypeBtns[i]);
		}
		// The first button, "all" after the insertion above, starts checked.
		mCurTypeBtn = mTypeBtns[0];
		mCurTypeBtn.setChecked(true);
	}
	private RequestListener getTypeListener = new RequestListener(){

		@Override
		public void onGetDataComplete(Object response, Object state) {
			if(response!= null){
				ChannelClassify content = (ChannelClassify)response;
				setTypeContent(content);
			}
		}

		@Override
		public boolean onException(Exception e, Object state) {
			return false;
		}

		@Override
		public void onDataChanged(int event) {
		}};
		
		/**
		 * A new type starts from offset 0, and a pending page flag is dropped so its reply
		 * replaces the rows.
		 */
		private void resetType(){
	        mCurStartAt = 0;
	        if(mIsMoreClick){
	        	mIsMoreClick = false;
	        }
	    }
		/**
		 * Clicking the checked button checks it again, since a toggle would otherwise uncheck
		 * itself, and sends nothing. Any other button unchecks the previous one, becomes current
		 * and starts a search for its id from offset 0.
		 */
		private View.OnClickListener mTypeChangeListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int id = v.getId();
				if(id == mCurTypeBtn.getId()){
					mCurTypeBtn.setChecked(true);
					return;
				}
				mCurTypeBtn.setChecked(false);
				mCurTypeBtn = (ToggleButton)v;
				resetType();
				mCurSearchTypeId = id;
				searchWithType(getIntent(),mCurSearchTypeId);
			}};
			/**
			 * Rounds to the nearest pixel; 70 dp at density 1.5 gives 105 + 0.5, cast down to 105.
			 */
			private int dip2px(Context context, float dpValue) {
			    final float scale = context.getResources().getDisplayMetrics().density;
			    return (int) (dpValue * scale + 0.5f);
			}
}
