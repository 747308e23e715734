/*
 * Abstract list adapter that also acts as the list's scroll listener and a request listener.
 * Scroll callbacks keep mStartIndex and mEndIndex on the visible data rows, excluding header and
 * footer views, and the subclass's loadImg fetches images for that range when scrolling comes to
 * rest, or on first display; a touch scroll interrupts the running download task. Every scroll
 * callback is first passed to an optional listener, and a data change notification refreshes the
 * list.
 */
package com.rensato.player;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.rensato.player.interfaces.InterruptTask;
import com.rensato.player.interfaces.RequestListener;

import java.util.List;

public abstract class BaseAdapterWithDownloadImg<E> extends BaseAdapter implements OnScrollListener, RequestListener {
	
	public static final int MODE_ALL_IMG_ONCE = 100001;
	public static final int MODE_SCROLL_WITH_IMG = 100002;
	public static final int MODE_SCROLL_WITH_DEFAULT = 100003;
	
	protected int mMode;                    // 加载图片模式
	protected boolean mIsScrolling = false; // 是否在滚动     只管理下载图片时调用
	protected int mStartIndex;				// 数据使用中 ，第一个可见值对应的索引
	protected int mEndIndex;					// 数据使用中 ，最后一个可见项索引
	protected InterruptTask mGetImgTask;    // 正在界面下载的任务， 当开始滚动时终止
	
	
	/**
	 * A null object replaces a missing listener so the forwarding calls need no null check.
	 */
	private OnScrollListener mListener = new NullOnScrollListener(); // 通过setListener设置的不为空的对象
	private boolean mIsFirstShowList = true; // 第一次显示数据列表时，尝试加载可见的数据项图片，然后才设置为false。
	
	public BaseAdapterWithDownloadImg() {
		mMode = MODE_SCROLL_WITH_IMG;
	}
	
	public BaseAdapterWithDownloadImg(int mode, OnScrollListener l)
	{
		mMode = mode;
		if(l != null)
			mListener = l;
		else {
			mListener = new NullOnScrollListener();
		}
	}
	
	public void setListener(OnScrollListener l) {
		if(l != null)
			mListener = l;
		else {
			mListener = new NullOnScrollListener();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mListener.onScrollStateChanged(view, scrollState);
		// Any scroll state change ends the first-display phase, after which onScroll no longer
		// loads images and loading waits for the idle state.
		mIsFirstShowList = false;
		switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:	// 静止不动
            loadImg();
            mIsScrolling = false;
            break;
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 手指滑动
            if(mGetImgTask != null) {
                mGetImgTask.interrupt();
            }
        	mIsScrolling = true;
        	break;
        // A fling leaves mIsScrolling as the touch scroll set it.
        case OnScrollListener.SCROLL_STATE_FLING:		// 手指抛动离开屏幕
        	break;
        }
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		int headerViews = ((ListView)view).getHeaderViewsCount();
		// Converts list positions to data indices. E.g. 2 headers, first visible 0, 8 visible, 23
		// total with 1 footer: start 0, end 8-2=6, under the cap 23-1-2=20; with first visible 5,
		// start 3 and end 11.
		int headerDiff = headerViews - firstVisibleItem;
		if(headerDiff >= 0) {
			mStartIndex = 0;
		} else {
			mStartIndex = firstVisibleItem - headerViews;
		}
		mEndIndex = mStartIndex + visibleItemCount;
		if(headerDiff >= 0) {
			mEndIndex = mEndIndex - headerDiff;
		}
		if(mEndIndex >= totalItemCount - ((ListView)view).getFooterViewsCount() - headerViews) {
			mEndIndex = totalItemCount - ((ListView)view).getFooterViewsCount() - headerViews;
		}
		if(mIsFirstShowList)
			loadImg();
	}

	@Override
	public void onGetDataComplete(Object response, Object state) {
	
	}

	@Override
	public void onDataChanged(int task) {
		notifyDataSetChanged();		
	}

	@Override
	public boolean onException(Exception e, Object state) {
		return false;
	}
	
	public abstract List<E> getList();

	public abstract void setList(List<E> list);

	public abstract void setList(List<E> list, boolean isReset);
	
	public abstract List<E> getUnDownloadImgList();
	
	public abstract List<E> getUnDownloadImgList(int start, int end);
	
	protected abstract void loadImg();
	
	public void setResumeList() {
		// Makes the next onScroll call loadImg again, as on first display.
		mIsFirstShowList = true;
	}
	
	private class NullOnScrollListener implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
		
	}

	
}
