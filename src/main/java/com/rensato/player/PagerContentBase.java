/*
 * Base fragment for pager pages that holds the list, adapter, load label and data manager shared
 * with subclasses, and answers the RequestListener callbacks by doing nothing.
 */
package com.rensato.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.rensato.player.interfaces.RequestListener;

public class PagerContentBase extends Fragment implements RequestListener{

	protected PagerListAdapterBase mAdapter = null;
	protected ListViewWithDownloadImg mListView = null;

	protected DataProviderManager mDataManager = null;

	protected TextView mTvLoad = null;
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Works only if the application object is a DataProviderManager; otherwise this cast
		// throws.
		mDataManager = (DataProviderManager)getActivity().getApplication();
	}
	
	@Override
	public boolean onException(Exception exception,Object item) {
		return false;
	}

	@Override
	public void onGetDataComplete(final Object dataItem, final Object requestName) {
	
	}

	@Override
	public void onDataChanged(int totalSize) {
	}
}
