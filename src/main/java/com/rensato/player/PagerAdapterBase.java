package com.rensato.player;

import android.support.v4.app.FragmentManager;

import com.rensato.player.common.DSFragmentPagerAdapter;

/**
 * Pager adapter whose page count is set by subclasses in mPagerNum.
 */
public abstract class PagerAdapterBase extends DSFragmentPagerAdapter {
	protected int mPagerNum = 0;

	public PagerAdapterBase(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return mPagerNum;
	}
}
