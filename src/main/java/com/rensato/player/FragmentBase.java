/*
 * Base fragment for tabbed screens: it holds the pager, its toggle buttons and the currently
 * checked toggle, and keeps those toggles in step with the pager. Subclasses must set mBtns,
 * mCurBtn and mPager before page events arrive.
 */
package com.rensato.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ToggleButton;

import com.rensato.player.common.DSFragmentPagerAdapter;

public class FragmentBase extends Fragment implements View.OnClickListener,ViewPager.OnPageChangeListener {
    protected DSFragmentPagerAdapter mPagerAdapter = null;
    protected ViewPager mPager = null;
    protected ToggleButton[] mBtns = null;
    protected ToggleButton mCurBtn = null;
    protected DataProviderManager mDataManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to DataProviderManager, so the app must run with that
        // application class.
        mDataManager = (DataProviderManager)getActivity().getApplication();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //update toggle button
        int index = mPager.getCurrentItem();
        // When the checked toggle differs from the one at the pager's index, the old one is
        // unchecked and the indexed one is checked; after that, mCurBtn always tracks the index.
        if(mCurBtn.getTextOn() != mBtns[index].getTextOn()) {
            mCurBtn.setChecked(false);
            mBtns[index].setChecked(true);
        } 
        
        mCurBtn = mBtns[index];
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onClick(View v) {
    }
}
