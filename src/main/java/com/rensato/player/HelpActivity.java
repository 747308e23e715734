/*
 * Shows a three-tab help screen (FAQ, change log and operation help), each tab hosting its own
 * activity with an inflated text label as its indicator. onCreate hides the unneeded action-bar
 * buttons, titles the bar with the activity title, builds the tabs, then selects the tab index
 * passed in the launching intent. The operation-help tab is not kept on screen: choosing it
 * launches NewUserView and switches back to the first tab.
 */
package com.rensato.player;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class HelpActivity extends TabActivity {
	private TabHost mTabHost = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		mTabHost = getTabHost();
		// Tab ids come from setUpTabs, where "faq" is index 0, "changelog" 1 and "operate_help" 2,
		// so switching back to 0 means returning from NewUserView lands on the FAQ tab.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("operate_help")) {
					Intent newUserIntent = new Intent(HelpActivity.this, NewUserView.class);
					startActivity(newUserIntent);
					mTabHost.setCurrentTab(0);
				}
			}
		});
		
		// The caller may pass a nested bundle "current_tab" holding "index"; with no extras or no
		// such bundle the FAQ tab (0) opens.
		int currentTab = 0;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			Bundle tabBundle = bundle.getBundle("current_tab");
			if (tabBundle != null)
				currentTab = tabBundle.getInt("index");
		}
		
		ImageButton btn; 
		btn = (ImageButton)findViewById(R.id.ActionBar_Home);
		btn.setVisibility(View.GONE);
		
		btn = (ImageButton)findViewById(R.id.ActionBar_Reload);
		btn.setVisibility(View.GONE);
		
		btn = (ImageButton)findViewById(R.id.ActionBar_Search);
		btn.setVisibility(View.GONE);
		
		View v = findViewById(R.id.ActionBar_Right_Separator);
		v.setVisibility(View.GONE);
		
		CharSequence title = getTitle();
		TextView tv = (TextView)findViewById(R.id.ActionBar_Title);
		tv.setText(title);
		tv.setGravity(Gravity.CENTER);
		// Tabs must exist before a current tab can be chosen, so setUpTabs runs first; an index of
		// 2 here goes through the change listener and opens NewUserView.
		setUpTabs();
		getTabWidget().setCurrentTab(currentTab);
		getTabHost().setCurrentTab(currentTab);
	}
	
	private void setUpTabs() {
		setUpFaqTab();
		setUpChangeLogTab();
		setOperateHelp();
		setDefaultTab(0);
	}
	
	/**
	 * set up faq tab which contain help information
	 */
	private void setUpFaqTab() {
		TabHost tabHost = getTabHost();
		Intent intent = new Intent(this, HelpFaqTab.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("faq");
		View indicator = buildIndicator(R.string.HelpActivity_Tab_FAQ);
		spec.setIndicator(indicator).setContent(intent);
		tabHost.addTab(spec);
	}
	
	private void setUpChangeLogTab() {
		TabHost tabHost = getTabHost();
		Intent intent = new Intent(this, HelpChangeLogTab.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("changelog");
		View indicator = buildIndicator(R.string.HelpActivity_Tab_Changelog);
		spec.setIndicator(indicator).setContent(intent);
		tabHost.addTab(spec);
	}

	private void setOperateHelp() {
		TabHost tabHost = getTabHost();
		Intent intent = new Intent(this, HelpFaqTab.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("operate_help");
		View indicator = buildIndicator(R.string.HelpActivity_Tab_OperateHelp);
		spec.setIndicator(indicator).setContent(intent);
		tabHost.addTab(spec);
	}

	/**
	 * Inflates against the tab widget so the label gets that parent's layout params, but leaves
	 * attaching to addTab; the layout's root must be a TextView for the cast.
	 */
	private View buildIndicator(int textId) {
		LayoutInflater inflater = getLayoutInflater();
		TabWidget tabWidget = getTabWidget();
		TextView indicator = (TextView) inflater.inflate(
				R.layout.tab_indicator, tabWidget, false);
		indicator.setText(textId);
		return indicator;
	}
}
