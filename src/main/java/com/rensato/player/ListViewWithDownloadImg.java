/*
 * Extends ListView so that its own scroll callbacks go first to the adapter, when that adapter is
 * a BaseAdapterWithDownloadImg either directly or wrapped in a HeaderViewListAdapter, and then to
 * the listener given through setOnScrollListener. The setOnScrollListener override only stores the
 * caller's listener, while setSelfListener registers this view with ListView. Both constructors
 * post that registration through a Handler 100 ms later, so scroll events before then reach
 * neither the adapter nor the stored listener.
 */
package com.rensato.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewWithDownloadImg extends ListView implements
		AbsListView.OnScrollListener {
	/**
	 * The no-op default lets the forwarding skip null checks. Passing null to setOnScrollListener
	 * puts it back.
	 */
	private OnScrollListener mListener = new NullOnScrollListener();

	public ListViewWithDownloadImg(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The Handler is tied to the looper of the constructing thread, and message 1 triggers the
		// delayed registration.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					setSelfListener();
					break;
				default:
					break;
				}
			}
		}.sendEmptyMessageDelayed(1, 100);
	}

	@SuppressLint("HandlerLeak")
	public ListViewWithDownloadImg(Context context) {
		super(context);
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					setSelfListener();
					break;
				default:
					break;
				}
			}
		}.sendEmptyMessageDelayed(1, 100);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mListener = l != null ? l : new NullOnScrollListener();
	}

	void setSelfListener() {
		// Calls the ListView version directly, because the override above would only store this
		// view as the forwarded listener.
		super.setOnScrollListener(this);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		ListAdapter adapter = getAdapter();
		boolean headerAdapter = false;
		// Adding header or footer views makes ListView wrap the adapter, so the wrapped adapter is
		// taken out before the scroll state is handed to it.
		if (adapter instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) adapter).getWrappedAdapter() instanceof BaseAdapterWithDownloadImg) {
			headerAdapter = true;
		}
		if (adapter != null
				&& (adapter instanceof BaseAdapterWithDownloadImg || headerAdapter)) {
			if (headerAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			((BaseAdapterWithDownloadImg) adapter).onScrollStateChanged(view,
					scrollState);
		}
		mListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		ListAdapter adapter = getAdapter();
		boolean headerAdapter = false;
		if (adapter instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) adapter).getWrappedAdapter() instanceof BaseAdapterWithDownloadImg) {
			headerAdapter = true;
		}
		if (adapter != null
				&& (adapter instanceof BaseAdapterWithDownloadImg || headerAdapter)) {
			if (headerAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			((BaseAdapterWithDownloadImg) adapter).onScroll(view,
					firstVisibleItem, visibleItemCount, totalItemCount);
		}
		mListener.onScroll(view, firstVisibleItem, visibleItemCount,
				totalItemCount);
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
