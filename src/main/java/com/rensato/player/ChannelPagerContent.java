/*
 * Shows one pager page as a list of channel series that loads page by page. Each request goes to
 * mDataManager, and its answer comes back through onGetDataComplete or onException. Requests use
 * the current classify and filter fields, which reloads and load-more reuse. The load-more footer
 * and scrolling both advance mCurStartAt by 16 and set mIsMoreClick while that page is pending.
 * onStart fetches the classify list until setGettedType(true) is called, then fetches data once;
 * onStop cancels the tasks and undoes a pending load-more.
 */
package com.rensato.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensato.player.interfaces.InterruptTask;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.MediaItem;

import java.util.ArrayList;

public class ChannelPagerContent extends PagerContentBase {

	/**
	 * Current query; every refetch (load-more, retry, onStart) reads these fields back, so they
	 * must hold the last query shown.
	 */
	private int mCurTopClassify = 0;
	private int mCurSecondClassify = 0;
	private int mCurYear = 0;
	private int mCurAreaId = 0;
	private String mCurContent = null;

	private TextView mTvMore = null;
	private ProgressBar mPgbMore = null;
	/**
	 * Row offset of the next request; advanced by loadMoreData and rolled back by onStop.
	 */
	private int mCurStartAt = 0;
	/**
	 * True from a load-more request until its answer is handled; while set, new requests do not
	 * interrupt the running one and onScroll will not start another.
	 */
	private boolean mIsMoreClick = false;
	private View mLoadMoreView = null;
	
	private InterruptTask mCurGetDataTask = null;
	private InterruptTask mCurGetImageTask = null;
	private InterruptTask mCurGetGuideInfoTask = null;
	
	private RelativeLayout mLayoutLoading = null;
	private ProgressBar mPgbLoading = null;
	private ImageView mIvRefresh = null;

	private RequestListener topTypeListener = null;
	
	/**
	 * Set on any answer or error, so onStart does not refetch a list that already loaded or
	 * failed.
	 */
	private boolean mIsGettedData = false;
	private boolean mIsGettedType = false;
	
	private int mListCount;

	public static Fragment newInstence(int position) {
		Fragment fg = new ChannelPagerContent();
		Bundle extras = new Bundle();
		extras.putInt("position", position);
		fg.setArguments(extras);
		return fg;
	}

	/**
	 * Queries by top classify only; the stored filter fields are ignored here but kept for later
	 * reloads.
	 */
	public void setListType(int topClassify) {
		mCurTopClassify = topClassify;
		
		refreshState();
		
		if (mCurGetDataTask !=null && !mIsMoreClick) {
			interruptCurTask();
		}
		
		mCurGetDataTask = mDataManager.getChannelList(mCurTopClassify,
				mCurStartAt, mListCount, this, null);
		
	    
	}

	public void setListTypeByFilter(int topClassify,
			int secondClassify, int year, int areaId, String content) {
		mCurTopClassify = topClassify;
		mCurSecondClassify = secondClassify;
		mCurYear = year;
		mCurAreaId = areaId;
		mCurContent = content;
		
		refreshState();
		
		if (mCurGetDataTask !=null && !mIsMoreClick) {
			mCurGetDataTask.interrupt();
		}
		
		// Neither entry point resets mCurStartAt, so a new query starts at the current offset
		// unless setStartAt is called first.
		mCurGetDataTask= mDataManager.getChannelList(mCurTopClassify, mCurSecondClassify,
				mCurYear, mCurAreaId, mCurContent, mCurStartAt,
				mListCount, this, null);
				
	}

	/**
	 * Resets only the filter fields; nothing is refetched and the top classify and offset stay as
	 * they are.
	 */
	public void clearFilterContent() {
		mCurSecondClassify = 0;
		mCurYear = 0;
		mCurAreaId = 0;
		mCurContent = null;
	}

	public void setStartAt(int startAt) {
		mCurStartAt = startAt;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Page size for every request; loadMoreData and the last-page check use a fixed 16
		// instead.
		mListCount = mDataManager.getCountPerPage();
		
		View view = inflater.inflate(R.layout.page_content_list, container,
				false);
		
		mListView = (ListViewWithDownloadImg) view.findViewById(R.id.lv_content);
		mListView.setVisibility(View.VISIBLE);
		mLayoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
		mPgbLoading = (ProgressBar) view.findViewById(R.id.pgb_content_loading);
		mIvRefresh = (ImageView) view.findViewById(R.id.iv_loading_refresh);
		mTvLoad = (TextView) view.findViewById(R.id.tv_Load);
		mTvLoad.setText(getActivity().getString(R.string.pagercontent_loading));

		mLoadMoreView = inflater.inflate(R.layout.text_load_more_layout, null);
		mPgbMore = (ProgressBar) mLoadMoreView.findViewById(R.id.progressBarLoadMore);
		mTvMore = (TextView) mLoadMoreView.findViewById(R.id.tv_loadMore);
		mTvMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreData();
			}
		});

		mAdapter = new PagerListAdapterBase(getActivity(), 
				getActivity().getLayoutInflater(), new ArrayList<CNSeriesInfo>());
		// The footer goes in before setAdapter, so the ListView wraps mAdapter in a
		// HeaderViewListAdapter, which resumeDownloadImg unwraps.
		mListView.addFooterView(mLoadMoreView);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the footer is the last visible row; a disabled footer text and
				// mIsMoreClick keep repeated scroll events from starting more requests, and live
				// channels never page.
				if (view.getLastVisiblePosition() == totalItemCount - 1 && 
						mAdapter.getCount() > 0 && !mIsMoreClick && 
								mTvMore.isEnabled() && mCurTopClassify != MediaItem.CHANNEL_ID_LIVE) {
					// Load more
					loadMoreData();
				}
			}
		});
		return view;
	}

	public void setGettedType(boolean gettedType) {
		mIsGettedType = gettedType;
	}

	public void setTopTypeListener(RequestListener listener) {
		topTypeListener = listener;
	}
	
	private void loadMoreData() {
		mTvMore.setText(getActivity().getString(R.string.list_more_loding));
		mPgbMore.setVisibility(View.VISIBLE);
		// Disabled before the request, so onScroll cannot call this again until an answer
		// re-enables it.
		mTvMore.setEnabled(false);
		// Offsets go 0, 16, 32 and so on for successive load-more pages.
		mCurStartAt += 16;
		mIsMoreClick = true;
		setListTypeByFilter(mCurTopClassify, 
				mCurSecondClassify, mCurYear, mCurAreaId, mCurContent);
		// setListTypeByFilter shows the full-page loading overlay, but a load-more shows only the
		// footer spinner.
		mLayoutLoading.setVisibility(View.GONE);
	}

	@Override
	public void onGetDataComplete(Object response, Object state) {
		
		// Any response that is not an ArrayList is ignored.
		if (response instanceof ArrayList<?>) {
			mIsGettedData = true;
			@SuppressWarnings("unchecked")
			ArrayList<CNSeriesInfo> items = 
					(ArrayList<CNSeriesInfo>) response;
			if (null != items && items.size() > 0) {
				mLayoutLoading.setVisibility(View.GONE);
				// The footer is removed first so it is never added twice, and it is added back
				// only for non-live lists.
				mListView.removeFooterView(mLoadMoreView);
				if (items.get(0).getTopClassifyId() != MediaItem.CHANNEL_ID_LIVE) {
					mListView.addFooterView(mLoadMoreView);
				}
				// A short page ends paging; for example 10 items leaves the footer disabled with
				// the no-more text, while 16 items re-enables it.
				if (items.size() < 16) {
					mTvMore.setEnabled(false);
					mTvMore.setText(DataProviderManager.getAppContext().getString(R.string.list_no_more));
				} else {
					mTvMore.setEnabled(true);
					mTvMore.setText(DataProviderManager.getAppContext().getString(R.string.list_more));
				}
			} else {
				// An empty load-more page keeps the rows already shown and returns before setList.
				if (mIsMoreClick) {
					mTvMore.setText(getString(R.string.list_no_more));
					mPgbMore.setVisibility(View.GONE);
					mTvMore.setEnabled(false);
					mLayoutLoading.setVisibility(View.GONE);
					mIsMoreClick = false;
					return;
				}
				mLayoutLoading.setVisibility(View.VISIBLE);
				mPgbLoading.setVisibility(View.GONE);
				mTvLoad.setText(DataProviderManager.getAppContext().getString(R.string.pagercontent_empty));
			}
			
			mPgbMore.setVisibility(View.GONE);
			// Passes whether this page came from a load-more, then clears the flag so the next
			// query is treated as new.
			mAdapter.setList(items, mIsMoreClick);
			mIsMoreClick = false;
		}
	}

	@Override
	public void onDataChanged(int changeType) {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onException(Exception e, Object state) {
		// Returns true after turning the overlay into a timeout message whose text and refresh
		// icon both retry the content request.
		mIsGettedData = true;
		mLayoutLoading.setVisibility(View.VISIBLE);
		mPgbLoading.setVisibility(View.GONE);
		mIvRefresh.setVisibility(View.VISIBLE);
		mTvLoad.setText(getActivity().getString(R.string.exception_timeout));
		mTvLoad.setOnClickListener(reloadContentListener);
		mIvRefresh.setOnClickListener(reloadContentListener);
		return true;
	}

	
	/**
	 * Retry for a failed classify request; it reissues getClassify with the listener given to
	 * setTopTypeListener.
	 */
	private View.OnClickListener reloadTopTypeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mDataManager.getClassify(topTypeListener, null);
			mLayoutLoading.setVisibility(View.VISIBLE);
			mTvLoad.setText(DataProviderManager.getAppContext().getString(R.string.pagercontent_loading));
			mPgbLoading.setVisibility(View.VISIBLE); 
			mIvRefresh.setVisibility(View.GONE);
		}
	};
	
	private View.OnClickListener reloadContentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With top classify 0, a retry shows the classify retry prompt instead of requesting a
			// list; the loading overlay is then shown either way.
			if (mCurTopClassify == 0) {
				setNoTopType(topTypeListener);
			} else {
				setListTypeByFilter(mCurTopClassify, mCurSecondClassify, mCurYear, mCurAreaId, mCurContent);
			}
			mLayoutLoading.setVisibility(View.VISIBLE);
			mTvLoad.setText(DataProviderManager.getAppContext().getString(R.string.pagercontent_loading));
			mPgbLoading.setVisibility(View.VISIBLE); 
			mIvRefresh.setVisibility(View.GONE);
			
		}
	};

	private void refreshState() {
		mLayoutLoading.setVisibility(View.VISIBLE);
		mPgbLoading.setVisibility(View.VISIBLE); 
		mTvLoad.setText(getActivity().getString(R.string.pagercontent_loading));
	}

	public PagerListAdapterBase getAdapter() {
		return mAdapter;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The classify list is fetched until setGettedType(true) is called; after that, data is
		// fetched only if no answer or error has arrived yet.
		if (mIsGettedType) {
			if (!mIsGettedData) {
				setListTypeByFilter(mCurTopClassify, mCurSecondClassify, mCurYear, mCurAreaId, mCurContent);
			}
		} else {
			mDataManager.getClassify(topTypeListener, null);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Interrupting a pending load-more loses that page, so the offset goes back by 16 (for
		// example 32 to 16) and the footer is re-enabled so the same page is asked for again.
		interruptCurTask();
		
		if (mIsMoreClick) {
			mCurStartAt -= 16;
			mTvMore.setText(getString(R.string.list_more));
			mPgbMore.setVisibility(View.GONE);
			mTvMore.setEnabled(true);
			mLayoutLoading.setVisibility(View.GONE);
			mIsMoreClick = false;
		}
	}

	/**
	 * Shows the timeout overlay and points both retry views at the classify reload; the listener
	 * argument is not read.
	 */
	public void setNoTopType(RequestListener listener) {
		mLayoutLoading.setVisibility(View.VISIBLE);
		mPgbLoading.setVisibility(View.GONE);
		mTvLoad.setText(DataProviderManager.getAppContext().getString(R.string.exception_timeout));
		mIvRefresh.setVisibility(View.VISIBLE);
		mTvLoad.setOnClickListener(reloadTopTypeListener);
		mIvRefresh.setOnClickListener(reloadTopTypeListener);
		
	}
	
	private void interruptCurTask() {
		if (mCurGetDataTask != null) {
			mCurGetDataTask.interrupt();
		}
		
		if (mCurGetImageTask != null) {
			mCurGetImageTask.interrupt();
		}
		
		if (mCurGetGuideInfoTask != null) {
			mCurGetGuideInfoTask.interrupt();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resumeDownloadImg();
	}

	/**
	 * The footer makes the ListView return a HeaderViewListAdapter, so the wrapped adapter is
	 * unwrapped before setResumeList is called on a BaseAdapterWithDownloadImg.
	 */
	private void resumeDownloadImg() {
		if (mListView == null) {
			return;
		}
		mListView.setSelfListener();
		
		ListAdapter adapter = mListView.getAdapter();
		if (adapter == null) {
			return;
		}

		boolean bIsHeaderWarp = false;
		if (adapter instanceof HeaderViewListAdapter) {
			if (((HeaderViewListAdapter) adapter).getWrappedAdapter() instanceof BaseAdapterWithDownloadImg) {
				bIsHeaderWarp = true;
			}
		}
		if (adapter instanceof BaseAdapterWithDownloadImg || bIsHeaderWarp) {
			if (bIsHeaderWarp) {
				adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
			}
			((BaseAdapterWithDownloadImg)adapter).setResumeList();
		}
	}
	
}
