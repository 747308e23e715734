/*
 * Shows a channel screen whose action bar lets the user pick a top-level type from a drop-down
 * popup and narrow the list with second-type, area and year filters in a second popup. The
 * activity creates a one-page ViewPager and the action bar fragment, then hands the page a
 * RequestListener. When classification data arrives through it, setClassification builds the type
 * buttons, preselects one and calls resetPwFilter to build the filter rows. Each choice restarts
 * the page at 0 and passes button ids to it through setListType or setListTypeByFilter, always
 * reaching the page through getCurrentFragment.
 */
package com.rensato.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.ChannelClassify;
import com.rensato.player.stream.Classification;
import com.rensato.player.stream.TopClassification;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.Calendar;

public class ChannelActivity extends ActivityBase{
	private static final String TAG = "ChannelActivity"; 
	/**
	 * Id given to the single tab button; onClick in the action bar fragment compares against it to
	 * open the type popup.
	 */
	private static final int ID_TYPE = 8888;
	/**
	 * One entry per pager page and tab button, so its length sets both the page count and the
	 * number of tab buttons.
	 */
	private static int[] mTbId = { ID_TYPE};
	private ChannelActionbarFragment mChannelAntionbarFragment = null;	
	private LinearLayout mLayoutStorageState = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_page);
		// The storage-state bar in the shared layout is hidden on this screen.
		mLayoutStorageState = (LinearLayout)findViewById(R.id.layout_storage_state);
		if (mLayoutStorageState.getVisibility() == LinearLayout.VISIBLE)
		{
			mLayoutStorageState.setVisibility(LinearLayout.GONE);
		}
		mPager = (ViewPager) findViewById(R.id.pager);	
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment finds the pager itself by R.id.pager once its view is created, so it relies
		// on the content view set above.
		mChannelAntionbarFragment = ChannelActionbarFragment.newInstence(mTbId.length, R.id.pager);
		ft.replace(R.id.fragment_actionbar, mChannelAntionbarFragment);
		ft.commit();
		// The adapter is given the same page count as the tab buttons.
		mPagerAdapter = new ChannelPagerAdapter(getSupportFragmentManager(), mTbId.length);
		mPager.setAdapter(mPagerAdapter);
		// Fetching the page right after setAdapter makes the adapter create it, so the listener is
		// attached before the page can report any data.
		ChannelPagerContent curFragment = getCurrentFragment(mPager);
		curFragment.setTopTypeListener(getTopTypeListener);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// getCurTypeBtn is null until classification data has built the type buttons, so nothing
		// is synced before then. When MainActivity asks for a different type id, the matching
		// button becomes current through setCurTypeBtn. If no button matches, the selection stays
		// as it is.
		if ((mChannelAntionbarFragment.getCurTypeBtn() != null) && (mChannelAntionbarFragment.getCurTypeBtn().getId() != getTypeId()))
		{
			ToggleButton[] typeBtns = mChannelAntionbarFragment.getTypeBtns();
			for (int i = 0; i < typeBtns.length; i++)
			{
				if (typeBtns[i].getId() == getTypeId())
				{
					mChannelAntionbarFragment.setCurTypeBtn(typeBtns[i], (Tag)typeBtns[i].getTag());
					break;
				}
			}
		}
		ChannelPagerContent curFragment = getCurrentFragment(mPager);
		PagerListAdapterBase adapter = curFragment.getAdapter();
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Reads the type id held by the parent MainActivity; getParent is cast without a check, so
	 * this activity must run inside it. A value of -1 makes setTopClassification fall back to the
	 * first type.
	 */
	public int getTypeId( )
	{
		return ((MainActivity)getParent()).getTbTypeId();
	}
	public void resetMainTypeId( )
	{
		((MainActivity)getParent()).resetTbTypeId();
	}
	
	/**
	 * Converts density-independent pixels to pixels, rounding to nearest by adding 0.5 before
	 * truncating. Example: 70dp at density 1.5 gives 70*1.5+0.5 = 105.5, so 105; at density 2 it
	 * gives 140.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	@Override
	protected void onDestroy()
	{
		try {
			// Records a page view for this screen as it is destroyed; any exception from the
			// tracker is caught, so super.onDestroy still runs.
			GoogleAnalyticsTracker.getInstance().trackPageView("/Channel");
		} catch(Exception e) {
			e.toString();
		}
		super.onDestroy();
	}
	
	/**
	 * Receives the page's top-type request results. Non-null data marks the page as having its
	 * types and passes the ChannelClassify to the action bar, which builds both popups from it;
	 * null data changes nothing.
	 */
	private RequestListener getTopTypeListener = new RequestListener(){
		@Override
		public void onGetDataComplete(Object data, Object data2) {
			if (data != null)
			{
				getCurrentFragment(mPager).setGettedType(true);
				mChannelAntionbarFragment.setClassification((ChannelClassify)data);
			}			
		}

		@Override
		public boolean onException(Exception ex, Object data) {
			// On failure the page is still marked as having tried, and setNoTopType is handed this
			// listener; false is what onException returns to its caller.
			ChannelPagerContent f = getCurrentFragment(mPager);
			f.setGettedType(true);
			f.setNoTopType(this);
			return false;
		}

		@Override
		public void onDataChanged(int dataState) {
			// Refreshes the current page's list on every data-state change, whatever the state
			// value.
			ChannelPagerContent f = getCurrentFragment(mPager);
			f.getAdapter().notifyDataSetChanged();
		}
	};
	
	/**
	 * One entry of the year filter: id becomes the button id sent as the time filter, name becomes
	 * the button text.
	 */
	static class Year {
		int id;
		String name;
		
		public void setId(int id) {
			this.id = id;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public int getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
		
		public Year(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}
	
	/**
	 * Stored as a button's tag: which kind of button it is (one of the TAG_ constants) and its
	 * position in the list it was built from. For type buttons that position indexes
	 * mTopClassification.
	 */
	static class Tag {
		int mBtnTypeTag = 0;
		int mBtnIndex = 0;
		
		public Tag(int tag, int index) {
			mBtnTypeTag = tag;
			mBtnIndex = index;
		}
		
		public int getmBtnTypeTag() {
			return mBtnTypeTag;
		}
		
		public int getmBtnIndex() {
			return mBtnIndex;
		}
	}
	
	/**
	 * Action bar fragment holding one tab button per page plus search and filter buttons. It owns
	 * the type popup and the filter popup, their button arrays and the current selection in each
	 * row.
	 */
	public static class ChannelActionbarFragment extends FragmentBase{
		private int mPagerNum = 0;
		private int mPagerId = 0;
		private LayoutInflater mInflater = null;
		private ChannelClassify mClassification = null;
		/**
		 * Created with the fragment, so mYear reflects the year at that moment.
		 */
		final Calendar c = Calendar.getInstance();
		private int mYear = 0;
		private PopupWindow mTypeWindow = null;
		private PopupWindow mFilterWindow = null;
		
		/**
		 * Filled from classification data; each array has a matching current button below, which
		 * onClick swaps when another button in that row is clicked.
		 */
		private ToggleButton[] mTypeBtns = null;
		private ToggleButton[] mFilterTypeBtns = null;
		private ToggleButton[] mFilterAreaBtns = null;
		private ToggleButton[] mFilterTimeBtns = null;
		private ToggleButton mCurTypeBtn = null;
		private ToggleButton mCurFilterTypeBtn = null;
		private ToggleButton mCurFilterAreaBtn = null;
		private ToggleButton mCurFilterTimeBtn = null;		
		private ImageButton mBtnFilter = null;
		private View mPopupWindowTypeView = null;
		private View mPopupWindowFilterView = null;	
		private LinearLayout mPwTypeLayout = null;
		private LinearLayout mPwFilterTypeGroup = null;
		private LinearLayout mPwFilterAreaGroup = null;
		private LinearLayout mPwFilterTimeGroup = null;
		private RelativeLayout mActionbarTopLayout = null;
		private LinearLayout mPwFilterLayout = null;
		private LinearLayout mPwFilterTypeLayout = null;
		private LinearLayout mPwFilterAreaLayout = null;
		private LinearLayout mPwFilterTimeLayout = null;
		private LinearLayout mPwFilterTypeLineLayout = null;
		private LinearLayout mPwFilterAreaLineLayout = null;		
		/**
		 * Tag kinds stored on buttons; the switch in onClick uses them to tell the four rows
		 * apart.
		 */
		private final int TAG_TOPTYPE = 0;
		private final int TAG_FILTER_SECONDTYPE = 1;
		private final int TAG_FILTER_AREATYPE = 2;
		private final int TAG_FILTER_TIMETYPE = 3;
		/**
		 * Top-level types from the last ChannelClassify, in the same order as mTypeBtns.
		 */
		ArrayList<TopClassification> mTopClassification = null;		
		
		/**
		 * Packs the page count and the pager's view id into the arguments, which onCreate reads
		 * back.
		 */
		public static ChannelActionbarFragment newInstence(int pagerNum, int pagerViewerId) {
			ChannelActionbarFragment fg = new ChannelActionbarFragment();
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
		public View onCreateView(final LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Read here so both versions of the year row count down from this year.
			mYear = c.get(Calendar.YEAR);			
			mInflater = inflater;
			View view = inflater.inflate(R.layout.fragment_channel_actionbar, container, false);
			LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout_tb_group);
			mActionbarTopLayout = (RelativeLayout)view.findViewById(R.id.actionbar_top_layout);				
			mBtnFilter = (ImageButton)view.findViewById(R.id.action_btn_filter);							
			mBtnFilter.setOnClickListener(this);				
			// mBtns holds the tab buttons, one per page; their ids come from mTbId, so mPagerNum
			// must not exceed its length. The text stays blank until a type is chosen.
			mBtns = new ToggleButton[mPagerNum];
			for (int i = 0; i < mPagerNum; i++)
			{
				mBtns[i] = (ToggleButton) inflater.inflate(R.layout.actionbar_toggle_button_view_channel, null);
				mBtns[i].setId(mTbId[i]);
				mBtns[i].setTextOn("");
				mBtns[i].setTextOff("");
				mBtns[i].setOnClickListener(this);
				mBtns[i].setChecked(false);
				layout.addView(mBtns[i]);
			}
			// The first tab button starts as current; its text later shows the chosen type's name.
			mCurBtn = mBtns[0];
			// The pager lives in the activity's layout, not this fragment's, so it is found
			// through getActivity.
			mPager = (ViewPager) getActivity().findViewById(mPagerId);
			mPager.setOnPageChangeListener(this);
			ImageButton ibSearch = (ImageButton)view.findViewById(R.id.ib_search);
			ibSearch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {					
					getActivity().onSearchRequested();
				}
			});
			// Both popups are built here with no buttons; the buttons are added when
			// classification data arrives.
			setPopupWindowTypeView(inflater);
			setPopupWindowFilterView(inflater);	
			return view;
		}
		
		/**
		 * Builds the type popup. The background drawable, together with focusable and
		 * outside-touchable, lets a touch outside the popup dismiss it. On dismiss the tab button
		 * takes the current type's label and is unchecked, so the closed tab shows the choice.
		 */
		private void setPopupWindowTypeView(LayoutInflater inflater)
		{
			mPopupWindowTypeView = inflater.inflate(R.layout.pw_channel_type, null);
			mPwTypeLayout = (LinearLayout)mPopupWindowTypeView.findViewById(R.id.layout_type_button_group);	
			mTypeWindow = new PopupWindow(mPopupWindowTypeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);			
			mTypeWindow.setBackgroundDrawable(new BitmapDrawable());
			mTypeWindow.setFocusable(true);    
			mTypeWindow.setOutsideTouchable(true);
			mTypeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {			
				@Override
				public void onDismiss() {
					if (mCurBtn != null)
					{
						if (mCurTypeBtn != null)
						{
							mCurBtn.setTextOn(mCurTypeBtn.getTextOn());
							mCurBtn.setTextOff(mCurTypeBtn.getTextOff());
						}
						mCurBtn.setChecked(false);	    					    			
					}
				}
			});
		}
		
		/**
		 * Builds the filter popup and keeps references to its three rows: each row's outer layout
		 * and button group, plus the two line layouts. resetPwFilter shows and hides these. The
		 * window is set up the same way as the type popup.
		 */
		private void setPopupWindowFilterView(LayoutInflater inflater)
		{
			mPopupWindowFilterView = inflater.inflate(R.layout.pw_filter_type, null);
			mPwFilterLayout = (LinearLayout)mPopupWindowFilterView.findViewById(R.id.pw_filter_layout);
			mPwFilterTypeLayout = (LinearLayout)mPopupWindowFilterView.findViewById(R.id.pw_second_type_layout);
			mPwFilterAreaLayout = (LinearLayout)mPopupWindowFilterView.findViewById(R.id.pw_filter_area_layout);
			mPwFilterTimeLayout = (LinearLayout)mPopupWindowFilterView.findViewById(R.id.pw_filter_time_layout);			
			mPwFilterTypeLineLayout = (LinearLayout)mPopupWindowFilterView.findViewById(R.id.filter_second_line_layout);
			mPwFilterAreaLineLayout = (LinearLayout)mPopupWindowFilterView.findViewById(R.id.filter_area_line_layout);
			mPwFilterTypeGroup = (LinearLayout)mPopupWindowFilterView.findViewById(R.id.layout_filter_type_button_group);
			mPwFilterAreaGroup = (LinearLayout)mPopupWindowFilterView.findViewById(R.id.layout_filter_area_button_group);			
			mPwFilterTimeGroup = (LinearLayout)mPopupWindowFilterView.findViewById(R.id.layout_filter_time_button_group);
			mFilterWindow = new PopupWindow(mPopupWindowFilterView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mFilterWindow.setBackgroundDrawable(new BitmapDrawable());   
			mFilterWindow.setFocusable(true);    
			mFilterWindow.setOutsideTouchable(true);
		}
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == ID_TYPE)
			{
				showTypeWindow();
			}
			else if (id == R.id.action_btn_filter)
			{
				showFilterWindow();
			}
			else
			{
				Tag tag = (Tag)v.getTag();
				ChannelPagerContent curFragment = getCurrentFragment(mPager);
				switch (tag.getmBtnTypeTag())
				{
				case TAG_TOPTYPE:
					// A different type becomes current through setCurTypeBtn, which also rebuilds
					// the filters; the type name is then sent to analytics as a custom variable,
					// and errors are only logged.
					if (id == mCurTypeBtn.getId())
					{
						mCurTypeBtn.setChecked(true);
						break;
					}
					setCurTypeBtn((ToggleButton)v, tag);	
					try {
						GoogleAnalyticsTracker.getInstance().setCustomVar(
								1,
								"Section", mCurTypeBtn.getText().toString(),
								3);
					} catch (Exception e) {
						Log.d(TAG, e.toString());
					}
					break;
				case TAG_FILTER_SECONDTYPE:
					if (id == mCurFilterTypeBtn.getId())
					{
						mCurFilterTypeBtn.setChecked(true);
						break;
					}
					// The old button is unchecked; the clicked one is already checked by the
					// click. The list restarts at 0, and the filter ids go out in the order type,
					// second type, time, area. A row with no current button sends 0, the same id
					// as that row's added all entry.
					mCurFilterTypeBtn.setChecked(false);
					mCurFilterTypeBtn = (ToggleButton)v;
					curFragment.setStartAt(0);
					curFragment.setListTypeByFilter(mCurTypeBtn == null? 0 : mCurTypeBtn.getId(),
													mCurFilterTypeBtn == null? 0 : mCurFilterTypeBtn.getId(),
													mCurFilterTimeBtn == null? 0 : mCurFilterTimeBtn.getId(),
													mCurFilterAreaBtn == null? 0 : mCurFilterAreaBtn.getId(),
													null);
					break;
				case TAG_FILTER_AREATYPE:
					if (id == mCurFilterAreaBtn.getId())
					{
						mCurFilterAreaBtn.setChecked(true);
						break;
					}
					// Same steps as the second-type row; only the area selection changes, and the
					// argument order still puts time before area.
					mCurFilterAreaBtn.setChecked(false);
					mCurFilterAreaBtn = (ToggleButton)v;
					curFragment.setStartAt(0);
					curFragment.setListTypeByFilter(mCurTypeBtn == null? 0 : mCurTypeBtn.getId(),
													mCurFilterTypeBtn == null? 0 : mCurFilterTypeBtn.getId(),
													mCurFilterTimeBtn == null? 0 : mCurFilterTimeBtn.getId(),
													mCurFilterAreaBtn == null? 0 : mCurFilterAreaBtn.getId(),
													null);
					break;				
				case TAG_FILTER_TIMETYPE:
					if (id == mCurFilterTimeBtn.getId())
					{
						mCurFilterTimeBtn.setChecked(true);
						break;
					}
					// Same steps for the year row; the chosen button's id comes from its Year
					// entry.
					mCurFilterTimeBtn.setChecked(false);
					mCurFilterTimeBtn = (ToggleButton)v;				
					curFragment.setStartAt(0);
					curFragment.setListTypeByFilter(mCurTypeBtn == null? 0 : mCurTypeBtn.getId(),
													mCurFilterTypeBtn == null? 0 : mCurFilterTypeBtn.getId(),
													mCurFilterTimeBtn == null? 0 : mCurFilterTimeBtn.getId(),
													mCurFilterAreaBtn == null? 0 : mCurFilterAreaBtn.getId(),
													null);
					break;
				}
				
			}

		}
		
		/**
		 * Rebuilds the filter popup for the type at index in mTopClassification. It clears the
		 * page's filter content, hides and empties all three rows, then shows only the rows that
		 * type supports. The second-type line layout appears with the area row, and the area line
		 * layout appears with the time row.
		 */
		private void resetPwFilter(int index)
		{
			ChannelPagerContent curFragment = getCurrentFragment(mPager);
			curFragment.clearFilterContent();
			mPwFilterTypeLayout.setVisibility(View.GONE);
			mPwFilterTypeGroup.removeAllViews();
			mPwFilterAreaLayout.setVisibility(View.GONE);
			mPwFilterAreaGroup.removeAllViews();
			mPwFilterTimeLayout.setVisibility(View.GONE);
			mPwFilterTimeGroup.removeAllViews();
			mPwFilterTypeLineLayout.setVisibility(View.GONE);
			mPwFilterAreaLineLayout.setVisibility(View.GONE);
			if (mTopClassification.get(index).isHasSecondClassifySearch())
			{	
				mPwFilterTypeLayout.setVisibility(View.VISIBLE);		
				setSecondClassification(mTopClassification.get(index).getSecondClassification());
			}	
			if (mTopClassification.get(index).isHasAreaSearch())
			{
				mPwFilterAreaLayout.setVisibility(View.VISIBLE);
				mPwFilterTypeLineLayout.setVisibility(View.VISIBLE);
				setAreaClassification(mClassification.getAreaClassifications());				
			}	
			if (mTopClassification.get(index).isHasTimeSearch())
			{
				mPwFilterTimeLayout.setVisibility(View.VISIBLE);
				mPwFilterAreaLineLayout.setVisibility(View.VISIBLE);
				// Ten entries, from mYear down to mYear minus 9. setTimeClassification then puts
				// an all entry in front unless the first name already matches it.
				ArrayList<Year> timeList = new ArrayList<Year>();
				for (int i = 0; i < 10; i++)
				{
					timeList.add(new Year(mYear-i, ""+(mYear-i)));
				}
				setTimeClassification(timeList);			
			}
			
		}
		
		private void showTypeWindow()
		{
			// Opens the popup below the top layout if it is closed, otherwise closes it, so one
			// button both opens and closes it.
			if(!mTypeWindow.isShowing()) 
			{
				ViewTreeObserver vto = mPopupWindowTypeView.getViewTreeObserver(); 
				// Show the scroll arrows only when the buttons are wider than the screen
		        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() { 
		            @Override 
		            public void onGlobalLayout() {
		            	ViewGroup vg = (ViewGroup)mPopupWindowTypeView.findViewById(R.id.type_scroll_content);
	            		// sub is how far the first child of the scroll content overflows the
	            		// display width. Example: a 900px row on a 720px screen gives 180, so both
	            		// arrows show; a 600px row gives -120 and hides them.
	            		int sub = vg.getChildAt(0).getMeasuredWidth() - getActivity().getWindowManager().getDefaultDisplay().getWidth();	            		
	            		View leftArrow = mPopupWindowTypeView.findViewById(R.id.type_left_arrow);
	            		View rightArrow = mPopupWindowTypeView.findViewById(R.id.type_right_arrow);
	            		if (sub <= 0)
	            		{
	            			leftArrow.setVisibility(View.GONE);
	            			rightArrow.setVisibility(View.GONE);
	            		}
	            		else
	            		{
	            			leftArrow.setVisibility(View.VISIBLE);
	            			rightArrow.setVisibility(View.VISIBLE);
	            		}
	            		// Each opening adds its own listener, so this one goes after its check.
	            		mPopupWindowTypeView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            } 
		        });
				mTypeWindow.showAsDropDown(mActionbarTopLayout);
			}		
			else 
			{
				mTypeWindow.dismiss();
			}
		}
		
		
		private void showFilterWindow()
		{			
			if(!mFilterWindow.isShowing()) 
			{	
				ViewTreeObserver vto = mPopupWindowFilterView.getViewTreeObserver(); 
		        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() { 
		            @Override 
		            public void onGlobalLayout() { 
		            	// Same overflow test as the type popup, applied separately to the type,
		            	// area and time rows after layout.
		            	int subType = ((ViewGroup)mPopupWindowFilterView.findViewById(R.id.type_scroll_content)).getChildAt(0).getMeasuredWidth() - getActivity().getWindowManager().getDefaultDisplay().getWidth();	            		
	            		View typeLeftArrow = mPopupWindowFilterView.findViewById(R.id.type_left_arrow);
	            		View typeRightArrow = mPopupWindowFilterView.findViewById(R.id.type_right_arrow);
	            		if (subType <= 0)
	            		{
		            		typeLeftArrow.setVisibility(View.GONE);
		            		typeRightArrow.setVisibility(View.GONE);
	            		}
	            		else
	            		{
		            		typeLeftArrow.setVisibility(View.VISIBLE);
		            		typeRightArrow.setVisibility(View.VISIBLE);
	            		}
	            		int subArea = ((ViewGroup)mPopupWindowFilterView.findViewById(R.id.area_scroll_content)).getChildAt(0).getMeasuredWidth() - getActivity().getWindowManager().getDefaultDisplay().getWidth();	            		
	            		View areaLeftArrow = mPopupWindowFilterView.findViewById(R.id.area_left_arrow);
	            		View areaRightArrow = mPopupWindowFilterView.findViewById(R.id.area_right_arrow);
	            		if (subArea <= 0)
	            		{
		            		areaLeftArrow.setVisibility(View.GONE);
		            		areaRightArrow.setVisibility(View.GONE);
	            		}
	            		else
	            		{
		            		areaLeftArrow.setVisibility(View.VISIBLE);
		            		areaRightArrow.setVisibility(View.VISIBLE);
	            		}
	            		int subTime = ((ViewGroup)mPopupWindowFilterView.findViewById(R.id.time_scroll_content)).getChildAt(0).getMeasuredWidth() - getActivity().getWindowManager().getDefaultDisplay().getWidth();	            		
	            		View timeLeftArrow = mPopupWindowFilterView.findViewById(R.id.time_left_arrow);
	            		View timeRightArrow = mPopupWindowFilterView.findViewById(R.id.time_right_arrow);
	            		if (subTime <= 0)
	            		{
		            		timeLeftArrow.setVisibility(View.GONE);
		            		timeRightArrow.setVisibility(View.GONE);
	            		}
	            		else
	            		{
		            		timeLeftArrow.setVisibility(View.VISIBLE);
		            		timeRightArrow.setVisibility(View.VISIBLE);
	            		}
	            		mPopupWindowFilterView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            } 
		        });
				mFilterWindow.showAsDropDown(mActionbarTopLayout);
			}		
			else {
				mFilterWindow.dismiss();
			}
		}
		
		
		/**
		 * Shared by every popup button: checked buttons get white text and unchecked ones the
		 * popup font color, so the selected button in each row stands out.
		 */
		private CompoundButton.OnCheckedChangeListener TbCheckListener = new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) 
				{
					buttonView.setTextColor(Color.WHITE);
				}
				else 
				{
					buttonView.setTextColor(getResources().getColor(R.color.popupwindow_font_color));
				}
			}
		};
		
		/**
		 * Button ids are the classification ids, and Tag indexes follow list order, which must
		 * match mTopClassification. The filters are built for the type that ends up preselected.
		 * The list must not be empty.
		 */
		private void setTopClassification(ArrayList<TopClassification> topClassificationList)
		{
			mTypeBtns = new ToggleButton[topClassificationList.size()];
			for (int i = 0; i < topClassificationList.size(); i++)
			{
				mTypeBtns[i] = (ToggleButton) mInflater.inflate(R.layout.channel_type_toggle_button_view, null);
				mTypeBtns[i].setId(topClassificationList.get(i).getId());
				// Each button is at least 70dp wide, converted to pixels for the device.
				mTypeBtns[i].setMinWidth(dip2px(DataProviderManager.getAppContext(), 70));
				mTypeBtns[i].setTextOn(topClassificationList.get(i).getName());
				mTypeBtns[i].setTextOff(topClassificationList.get(i).getName());
				mTypeBtns[i].setTextColor(DataProviderManager.getAppContext().getResources().getColor(R.color.popupwindow_font_color));				
				mTypeBtns[i].setTag(new Tag(TAG_TOPTYPE, i));
				mTypeBtns[i].setOnClickListener(this);
				mTypeBtns[i].setChecked(false);
				mTypeBtns[i].setOnCheckedChangeListener(TbCheckListener);
				mPwTypeLayout.addView(mTypeBtns[i]);				
			}
			// The parent's id picks the preselected type; -1 means none was asked for.
			int mainChooseTypeId = ((ChannelActivity)getActivity()).getTypeId();
			if (mainChooseTypeId != -1)
			{
				// The first type stays chosen when none has the id.
				mCurTypeBtn = mTypeBtns[0];
				for (int i = 0; i < mTypeBtns.length; i++)
				{
					if (mTypeBtns[i].getId() == mainChooseTypeId)
					{
						mCurTypeBtn = mTypeBtns[i];
						break;
					}
				}
			}
			else
			{
				mCurTypeBtn = mTypeBtns[0];
			}
			// The filters are built for the chosen type before it is checked; setChecked(true)
			// then fires TbCheckListener, which turns its text white.
			resetPwFilter(((Tag) mCurTypeBtn.getTag()).getmBtnIndex());
			mCurTypeBtn.setChecked(true);	
		}
		/**
		 * Null until setTopClassification has run; onResume relies on this to skip syncing.
		 */
		private ToggleButton getCurTypeBtn()
		{
			return mCurTypeBtn;
		}
		
		private ToggleButton [] getTypeBtns()
		{
			return mTypeBtns;
		}
		
		/**
		 * Makes btn the current type. It swaps the checked state, copies the label to the tab
		 * button, restarts the list at 0, rebuilds the filter popup for tag's index and loads that
		 * type. The parent's type id is reset last, after the request has been applied.
		 */
		private void setCurTypeBtn(ToggleButton btn, Tag tag)
		{
			mCurTypeBtn.setChecked(false);
			mCurTypeBtn = btn;
			mCurTypeBtn.setChecked(true);
			ChannelPagerContent curFragment = getCurrentFragment(mPager);	
			mCurBtn.setTextOn(mCurTypeBtn.getTextOn());
			mCurBtn.setTextOff(mCurTypeBtn.getTextOff());
			// ToggleButton.setChecked refreshes the shown text even when the state is unchanged,
			// so the new label appears without toggling the button.
			mCurBtn.setChecked(mCurBtn.isChecked());	
			curFragment.setStartAt(0);
			resetPwFilter(tag.getmBtnIndex());
			curFragment.setListType(mCurTypeBtn.getId());
			ChannelActivity parent = (ChannelActivity)curFragment.getActivity();
			parent.resetMainTypeId();
		}
		
		/**
		 * Builds the second-type row. An all entry with id 0 goes in front unless the first name
		 * already equals the all label. The entry is added to the list passed in, and that check
		 * keeps a list passed a second time from getting a second all entry. The list must hold at
		 * least one entry, and the first button starts checked.
		 */
		private void setSecondClassification(ArrayList<Classification> secondClassificationList)
		{			
			Classification classification = secondClassificationList.get(0);
			String name = classification.getName();		
			if(!name.equalsIgnoreCase(DataProviderManager.getAppContext().getString(R.string.channel_type_all)))
			{
				Classification all = new Classification();
				all.setId(0);
				all.setName(DataProviderManager.getAppContext().getString(R.string.channel_type_all));
				secondClassificationList.add(0, all);
			}		
			mFilterTypeBtns = null;
			mFilterTypeBtns = new ToggleButton[secondClassificationList.size()];
			mPwFilterTypeGroup.removeAllViews();
			for (int i = 0; i < secondClassificationList.size(); i++)
			{
				mFilterTypeBtns[i] = (ToggleButton) mInflater.inflate(R.layout.channel_type_toggle_button_view, null);
				mFilterTypeBtns[i].setId(secondClassificationList.get(i).getId());
				mFilterTypeBtns[i].setMinWidth(dip2px(DataProviderManager.getAppContext(), 70));
				mFilterTypeBtns[i].setTextOn(secondClassificationList.get(i).getName());
				mFilterTypeBtns[i].setTextOff(secondClassificationList.get(i).getName());
				mFilterTypeBtns[i].setTextColor(getResources().getColor(R.color.popupwindow_font_color));				
				mFilterTypeBtns[i].setTag(new Tag(TAG_FILTER_SECONDTYPE, i));
				mFilterTypeBtns[i].setOnClickListener(this);
				mFilterTypeBtns[i].setChecked(false);
				mFilterTypeBtns[i].setOnCheckedChangeListener(TbCheckListener);
				mPwFilterTypeGroup.addView(mFilterTypeBtns[i]);		
			}
			mCurFilterTypeBtn = mFilterTypeBtns[0];
			mCurFilterTypeBtn.setChecked(true);		
		}
		
		/**
		 * Same construction for the area row, built from the area list that every type shares.
		 */
		private void setAreaClassification(ArrayList<Classification> areaClassificationList)
		{
			Classification classification = areaClassificationList.get(0);
			String name = classification.getName();
			if(!name.equalsIgnoreCase(DataProviderManager.getAppContext().getString(R.string.channel_type_all)))
			{
				Classification all = new Classification();
				all.setId(0);
				all.setName(DataProviderManager.getAppContext().getString(R.string.channel_type_all));
				areaClassificationList.add(0, all);
			}
			mFilterAreaBtns = null;
			mFilterAreaBtns = new ToggleButton[areaClassificationList.size()];
			mPwFilterAreaGroup.removeAllViews();
			for (int i = 0; i < areaClassificationList.size(); i++)
			{
				mFilterAreaBtns[i] = (ToggleButton) mInflater.inflate(R.layout.channel_type_toggle_button_view, null);
				mFilterAreaBtns[i].setId(areaClassificationList.get(i).getId());
				mFilterAreaBtns[i].setMinWidth(dip2px(DataProviderManager.getAppContext(), 70));
				mFilterAreaBtns[i].setTextOn(areaClassificationList.get(i).getName());
				mFilterAreaBtns[i].setTextOff(areaClassificationList.get(i).getName());
				mFilterAreaBtns[i].setTextColor(getResources().getColor(R.color.popupwindow_font_color));				
				mFilterAreaBtns[i].setTag(new Tag(TAG_FILTER_AREATYPE, i));
				mFilterAreaBtns[i].setOnClickListener(this);
				mFilterAreaBtns[i].setChecked(false);
				mFilterAreaBtns[i].setOnCheckedChangeListener(TbCheckListener);
				mPwFilterAreaGroup.addView(mFilterAreaBtns[i]);	
			}																	
			mCurFilterAreaBtn = mFilterAreaBtns[0];
			mCurFilterAreaBtn.setChecked(true);					
		}
		
		/**
		 * Same construction for the year row using Year entries; an all entry with id 0 goes in
		 * front unless the first name matches the all label.
		 */
		private void setTimeClassification(ArrayList<Year> timeClassificationList)
		{
			Year year = timeClassificationList.get(0);
			String name = year.getName();
			if(!name.equalsIgnoreCase(DataProviderManager.getAppContext().getString(R.string.channel_type_all)))
			{
				Year all = new Year(0, DataProviderManager.getAppContext().getString(R.string.channel_type_all));
				timeClassificationList.add(0, all);
			}
			mFilterTimeBtns = null;
			mFilterTimeBtns = new ToggleButton[timeClassificationList.size()];
			mPwFilterTimeGroup.removeAllViews();
			for (int i = 0; i < timeClassificationList.size(); i++)
			{
				mFilterTimeBtns[i] = (ToggleButton) mInflater.inflate(R.layout.channel_type_toggle_button_view, null);
				mFilterTimeBtns[i].setId(timeClassificationList.get(i).getId());
				mFilterTimeBtns[i].setMinWidth(dip2px(DataProviderManager.getAppContext(), 70));
				mFilterTimeBtns[i].setTextOn(timeClassificationList.get(i).getName());
				mFilterTimeBtns[i].setTextOff(timeClassificationList.get(i).getName());
				mFilterTimeBtns[i].setTextColor(getResources().getColor(R.color.popupwindow_font_color));				
				mFilterTimeBtns[i].setTag(new Tag(TAG_FILTER_TIMETYPE, i));
				mFilterTimeBtns[i].setOnClickListener(this);
				mFilterTimeBtns[i].setChecked(false);
				mFilterTimeBtns[i].setOnCheckedChangeListener(TbCheckListener);
				mPwFilterTimeGroup.addView(mFilterTimeBtns[i]);	
			}
			mCurFilterTimeBtn = mFilterTimeBtns[0];
			mCurFilterTimeBtn.setChecked(true);	
		}
		
		/**
		 * Takes the classification data from the listener and shows the filter area. With a
		 * non-empty type list it builds and preselects the types, checks the tab button with the
		 * chosen name, opens the type popup and loads the chosen type's list. A null or empty list
		 * leaves the buttons unbuilt.
		 */
		private void setClassification(ChannelClassify classification)
		{	
			mPwFilterLayout.setVisibility(View.VISIBLE);
			mClassification = classification;		
			mTopClassification = mClassification.getTopClassifications();
			if (mTopClassification != null && mTopClassification.size() > 0)
			{
				setTopClassification(mTopClassification);		
				// These steps rebuild the groups that setTopClassification's resetPwFilter just
				// built for the selected type. As a result, the time row ends up spanning mYear down
				// to 2000 plus the extra entry, rather than ten years.
				TopClassification selected = mTopClassification.get(((Tag) mCurTypeBtn.getTag()).getmBtnIndex());
				if (selected.isHasSecondClassifySearch())
				{	
					mPwFilterTypeLayout.setVisibility(View.VISIBLE);		
					setSecondClassification(selected.getSecondClassification());
				}	
				if (selected.isHasAreaSearch())
				{
					mPwFilterAreaLayout.setVisibility(View.VISIBLE);
					setAreaClassification(mClassification.getAreaClassifications());
				}	
				if (selected.isHasTimeSearch())
				{
					mPwFilterTimeLayout.setVisibility(View.VISIBLE);
					ArrayList<Year> timeList = new ArrayList<Year>();
					for (int i = mYear; i >= 2000; i--)
					{
						timeList.add(new Year(i, ""+i));
					}
					Year year = new Year(19, getString(R.string.other_time));
					timeList.add(year);
					setTimeClassification(timeList);		
				}			
				mCurBtn.setChecked(true);
				// setText shows the chosen name on the tab right away.
				mCurBtn.setText(mCurTypeBtn.getTextOn());
				showTypeWindow();
				ChannelPagerContent curFragment = getCurrentFragment(mPager);	
				curFragment.setListType(mCurTypeBtn.getId());
			}
			
		}		
	}
	
	/**
	 * Page adapter; the mPagerNum set in the constructor belongs to the base class and holds the
	 * page count.
	 */
	private class ChannelPagerAdapter extends PagerAdapterBase{
		ArrayList<Fragment> mItems = new ArrayList<Fragment>();
		
		public ChannelPagerAdapter(FragmentManager fm, int pageNum) {
			super(fm);
			mPagerNum = pageNum;
		}
		
		@Override
		public Fragment getItem(int position) {
			if (mItems.size() <= position)
			{
				mItems.add(ChannelPagerContent.newInstence(position));
			}
			return mItems.get(position);
		}
		
	}	
	
	/**
	 * Finds the page at the pager's current position through the adapter's instantiateItem. The
	 * activity and the fragment both reach the page this way, and the pager must already hold a
	 * ChannelPagerAdapter.
	 */
	private static ChannelPagerContent getCurrentFragment(ViewPager pager)
	{
		ChannelPagerAdapter adapter = (ChannelPagerAdapter)pager.getAdapter(); 
		return (ChannelPagerContent)adapter.instantiateItem(pager, pager.getCurrentItem());
	}	
}
