/*
 * Hosts the More page. onCreate hides the storage-state bar, installs an action-bar fragment with
 * one toggle button per entry of MoreTBResource, and gives the pager an adapter that builds one
 * MorePagerContent per page. The action-bar fragment finds the pager by the view id it is given,
 * and it listens to both its buttons and the pager's page changes. Results from the setup screen
 * come back through onActivityResult.
 */
package com.rensato.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class MoreActivity extends ActivityBase {
	public static final int SETUP_REQUEST_CODE = 1001;

	/**
	 * Holds one button id per page. Its length sets both the button count and the page count, so a
	 * new page needs a new id here.
	 */
	public static int[] MoreTBResource = {R.id.actionbar_tb_more};
	private LinearLayout mLayoutStorageState = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_page);
		
		mLayoutStorageState = (LinearLayout) findViewById(R.id.layout_storage_state);
		if(mLayoutStorageState.getVisibility() == View.VISIBLE ) {
			mLayoutStorageState.setVisibility(View.GONE);
		}
		
		mPager = (ViewPager) findViewById(R.id.pager);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_actionbar, MoreActionbarFragment.newInstence(MoreTBResource.length,R.id.pager));
		ft.commit();
		mPagerAdapter = new MorePagerAdapter(getSupportFragmentManager(),MoreTBResource.length);
		mPager.setAdapter(mPagerAdapter);
	}
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case SETUP_REQUEST_CODE:
				// If the setup screen, which MoreListAdapter starts with SETUP_REQUEST_CODE,
				// returns result code 101, System.exit ends the whole process.
				if(resultCode == 101) {
					System.exit(0);
				}
				break;
			default : break;
		}
	}
	
	 public static class MoreActionbarFragment extends FragmentBase {
		 private int mPagerNum = 0;
		 private int mPagerId = 0;
		 /**
		  * Passes the page count and the pager's view id through the argument bundle, and onCreate
		  * reads them back.
		  */
		 public static Fragment newInstence(int pagerNum,int pagerViewerId) {
			 Fragment fg = new MoreActionbarFragment();
			 Bundle extras = new Bundle();
			 extras.putInt("pagerNum", pagerNum);
			 extras.putInt("pagerViewId", pagerViewerId);
			 fg.setArguments(extras);
			 return fg;
		 }
		 
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			 super.onCreate(savedInstanceState);
			 mPagerNum = getArguments().getInt("pagerNum");
			 mPagerId = getArguments().getInt("pagerViewId");
		 }
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        View view = inflater.inflate(R.layout.fragment_more_actionbar, container, false);
	        // mPagerNum must be at least 1, because the first button is always checked as the
	        // current one.
	        mBtns = new ToggleButton[mPagerNum];
	        int i = 0;
	        for(i = 0; i < mPagerNum; i++) {
	        	mBtns[i] = (ToggleButton) view.findViewById(MoreActivity.MoreTBResource[i]);
	        }
	        
	        mCurBtn = mBtns[0];
	        mCurBtn.setChecked(true);
	        
	        for(i = 0; i < mBtns.length; i++) {
	        	mBtns[i].setOnClickListener(this);
	        }
	        // The pager is looked up in the activity's layout. The fragment must therefore be
	        // attached to an activity that contains a view with id mPagerId.
	        mPager = (ViewPager) getActivity().findViewById(mPagerId);
	        mPager.setOnPageChangeListener(this);
	        return view;
		 }
	 }
	 
	 public class MorePagerAdapter extends PagerAdapterBase {
		 ArrayList<Fragment> mItems = new ArrayList<Fragment>();
		  public MorePagerAdapter(FragmentManager fm,int pageNum) {
	            super(fm);
	            mPagerNum = pageNum;
	        }

	        public Fragment getItem(int position) {
	        	// Fragments are created lazily and cached in order, one per call. This relies on
	        	// positions being requested from 0 upward without gaps. For example, a first
	        	// request for position 1 would append the fragment for position 1 at index 0, and
	        	// get(1) would then fail.
	        	if(mItems.size() <= position) {
	        		mItems.add(MorePagerContent.newInstence(position)); 
	        	}
	            return mItems.get(position);
	        }
	}
}
