/*
 * Subclasses supply fragments through getItem; the pager drives instantiateItem, destroyItem and
 * setPrimaryItem, which all queue work in one shared transaction, and finishUpdate commits it.
 * Only the primary page has its menu and user-visible hint on.
 */
package com.rensato.player.common;

import java.util.HashMap;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter keeping one fragment per page, found again through the FragmentManager by a tag
 * made from the pager's id and the position. Pages left behind are detached, not removed.
 * instantiateItem may also be called outside the pager's update cycle (even before the pager is
 * laid out): a page added in the transaction not yet committed is returned again, not added twice.
 */
public abstract class DSFragmentPagerAdapter extends PagerAdapter {
	private final FragmentManager mFragmentManager;
	/**
	 * Opened lazily by the first instantiateItem or destroyItem of an update and closed by
	 * finishUpdate.
	 */
	private FragmentTransaction mCurTransaction = null;
	/**
	 * Fragments added in the open transaction cannot yet be found by tag, so they are remembered
	 * here until the commit.
	 */
	private final HashMap<String, Fragment> mPendingAdds = new HashMap<String, Fragment>();
	private Fragment mCurrentPrimaryItem = null;

	public DSFragmentPagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		String name = "android:switcher:" + container.getId() + ":" + position;
		Fragment fragment = mPendingAdds.get(name);
		if (fragment == null) {
			fragment = mFragmentManager.findFragmentByTag(name);
			if (fragment != null) {
				// A detached page is attached again, so it keeps the state it had.
				mCurTransaction.attach(fragment);
			} else {
				fragment = getItem(position);
				mCurTransaction.add(container.getId(), fragment, name);
				mPendingAdds.put(name, fragment);
			}
		}
		if (fragment != mCurrentPrimaryItem) {
			// Every page other than the primary starts hidden; setPrimaryItem shows the right one.
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		// Detach keeps the fragment in the manager, so findFragmentByTag finds it again later.
		mCurTransaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mCurrentPrimaryItem) {
			// The old primary is hidden before the new one is shown, so only one page contributes
			// a menu.
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			fragment.setMenuVisibility(true);
			fragment.setUserVisibleHint(true);
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			// Allowing state loss keeps the commit from throwing when the update runs after the
			// state was saved.
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mPendingAdds.clear();
			// Runs the commit at once, so the new fragments have views for isViewFromObject and
			// can be found by tag in the next update.
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
