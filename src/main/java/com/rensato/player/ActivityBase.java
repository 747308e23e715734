/*
 * Base activity for the app's screens: on creation it casts the application object to
 * DataProviderManager for subclasses to use, offers pager fields and request codes to subclasses,
 * and stops the back key at key-down.
 */
package com.rensato.player;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.rensato.player.common.DSFragmentPagerAdapter;

public class ActivityBase extends FragmentActivity implements OnClickListener {

	public static final int REQUEST_CODE_CUSTOM_SORT = 1;
	public static final int REQUEST_CODE_DELETE_ITEM = 2;
	
	protected DSFragmentPagerAdapter mPagerAdapter = null;
	protected ViewPager mPager = null;
	protected DataProviderManager mDataManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast fails with ClassCastException unless the app's application class is a
		// DataProviderManager.
		mDataManager = (DataProviderManager) getApplication();

	}

	@Override
	public void onClick(View v) {

	}


	
	// 拦截返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}


}
