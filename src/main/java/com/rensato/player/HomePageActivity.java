/*
 * Sets up the home screen as an action bar fragment above a content fragment, and passes tab
 * choices on to the parent activity. onCreate fills the static tab titles before it commits the
 * transaction. HomeActionbarFragment can then read mTbStr by index when it builds one toggle
 * button per tab, using each tab id from mTbId as that button's view id.
 */
package com.rensato.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class HomePageActivity extends ActivityBase {
	private static final int ID_RECOMMAND = 0;
	/**
	 * Tab ids double as the toggle buttons' view ids, so onClick can map a clicked view back to
	 * its tab.
	 */
	private static int[] mTbId = {ID_RECOMMAND};
	private static String[] mTbStr;
	private Fragment mFragment = null;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_layout);

		mTbStr = new String[mTbId.length];
		mTbStr[0] = getString(R.string.actionbar_home_Recommendation);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_actionbar, HomeActionbarFragment.newInstence(mTbId.length));
		mFragment = HomePagerContent.newInstence();
		ft.replace(R.id.fragment_home_content, mFragment);
		ft.commit();
	}
	
	/**
	 * The activity must be hosted inside a MainActivity, because getParent is cast without a
	 * check.
	 */
	public void selectTbType(int typeId) {
		((MainActivity) this.getParent()).setTbType(typeId);
	}
	
	protected void onResume() {
		super.onResume();
		((HomePagerContent) mFragment).getAdapter().notifyDataSetChanged();
	}
	
	public static class HomeActionbarFragment extends FragmentBase {
		private int mPagerNum = 0;
		private int mPagerId = 0;
		public static Fragment newInstence(int pagerNum) {
			Fragment fg = new HomeActionbarFragment();
			Bundle extras = new Bundle();
			extras.putInt("pagerNum", pagerNum);
			fg.setArguments(extras);
			return fg;
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mPagerNum = getArguments().getInt("pagerNum");
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSatte) {
			View view = inflater.inflate(R.layout.fragment_home_actionbar, container, false);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_tb_group);
			mBtns = new ToggleButton[mPagerNum];
			for (int i = 0; i < mPagerNum; i++) {
				mBtns[i] = (ToggleButton) inflater.inflate(R.layout.actionbar_toggle_button_view_offline, null);
				mBtns[i].setId(mTbId[i]);
				mBtns[i].setTextOn(mTbStr[i]);
				mBtns[i].setTextOff(mTbStr[i]);
				mBtns[i].setOnClickListener(this);
				mBtns[i].setTextColor(Color.BLACK);
				mBtns[i].setChecked(false);
				mBtns[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							if(isChecked){
								buttonView.setTextColor(Color.WHITE);
							}else{
								buttonView.setTextColor(Color.BLACK);
							}
						}
				});
				layout.addView(mBtns[i]);
			}
			// The check-change listener is already attached, so checking the first button here
			// also turns its text white.
			mCurBtn = mBtns[0];
			mCurBtn.setChecked(true);

			ImageButton ibSearch = (ImageButton) view.findViewById(R.id.ib_search);
			ibSearch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						getActivity().onSearchRequested();
					}
			});
			return view;	
		}
		
		@Override
		public void onClick(View v) {
			int btnId = v.getId();
			// A ToggleButton flips its own state on click, so the current tab is re-checked to
			// keep it selected when tapped again. Any other button unchecks the old tab and
			// becomes mCurBtn.
			if (btnId == mCurBtn.getId())
				mCurBtn.setChecked(true);
			else {
				mCurBtn.setChecked(false);
				mCurBtn = (ToggleButton) v;
				switch (btnId) {
				// ID_RECOMMAND maps to page 0 of mPager.
				case ID_RECOMMAND :
					mPager.setCurrentItem(0);
					break;
				}
			}
		}
	}
}
