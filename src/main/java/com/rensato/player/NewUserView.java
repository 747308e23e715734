/*
 * Shows a full-screen introduction of four pages in a ViewPager, built from four inflated layouts.
 * When the pager tears down page 1, the activity records in shared preferences that the
 * introduction has been seen. It then sets RESULT_OK and finishes.
 */
package com.rensato.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

public class NewUserView extends Activity {
	private ViewPager mPager = null;
	private PagerAdapter mPagerAdapter = null;
	/**
	 * Must equal the number of views added to mViewList, because the adapter indexes that list by
	 * position.
	 */
	private final int PagerNum = 4;
	ArrayList<View> mViewList = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//全屏Activity
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.newuser_view);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		mViewList = new ArrayList<View>();
		mViewList.add(inflater.inflate(R.layout.newuser_first_view, null));
		mViewList.add(inflater.inflate(R.layout.newuser_second_view, null));
		mViewList.add(inflater.inflate(R.layout.newuser_third_view, null));
		mViewList.add(inflater.inflate(R.layout.newuser_end, null));
		mPager = (ViewPager) findViewById(R.id.newuser_pager);
		mPagerAdapter = new NewUserPagerAdapter(PagerNum);
		mPager.setAdapter(mPagerAdapter);
	}
	
	private class NewUserPagerAdapter extends PagerAdapter {
		private int pagerNum = 0;
		public NewUserPagerAdapter(int num) {
			pagerNum = num;
		}
		@Override
		public int getCount() {
			return pagerNum;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(mViewList.get(position),0);
			return mViewList.get(position);
		}

		@Override
		public void destroyItem(View collection, int position, Object object) {
			((ViewPager) collection).removeView(mViewList.get(position));
			// The ViewPager keeps one page on each side of the current one by default. Page 1 is
			// therefore removed when the user moves from page 2 to page 3, the last page. That
			// sets isNewUserInt to 1 in isNewUserData and closes the introduction.
			if(position == 1) {
				SharedPreferences  prefs = NewUserView.this.
					getSharedPreferences("isNewUserData", MODE_PRIVATE);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putInt("isNewUserInt", 1);
		        editor.commit();
		        setResult(Activity.RESULT_OK);
		        finish();
			}
		}
	}
}
