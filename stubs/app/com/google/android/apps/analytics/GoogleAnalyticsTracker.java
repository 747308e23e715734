package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for GoogleAnalyticsTracker of the Google Analytics SDK for Android (v1), an analytics
 * service that is not part of this project. It keeps the session's custom variables and queues the
 * page views and events of a started session as hits; dispatch() drops the queue and sends nothing
 * anywhere.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
	private String mAccountId = null;
	private String[] mCustomVars = new String[5];
	private ArrayList<String> mHits = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	/**
	 * The Context is ignored here, while the real tracker uses it to open its local store of hits.
	 */
	public void start(String accountId, Context context) {
		mAccountId = accountId;
	}

	/**
	 * Index 1-5, scope 1-3 (visitor, session, page); anything else is refused with false.
	 */
	public boolean setCustomVar(int index, String name, String value, int scope) {
		if (index < 1 || index > 5 || scope < 1 || scope > 3) {
			return false;
		}
		mCustomVars[index - 1] = name + "=" + value;
		return true;
	}

	public void trackPageView(String page) {
		addHit("page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		addHit("event " + category + "/" + action + "/" + label + "/" + value);
	}

	private void addHit(String hit) {
		if (mAccountId != null) {
			mHits.add(mAccountId + " " + hit + " " + Arrays.toString(mCustomVars));
		}
	}

	public boolean dispatch() {
		mHits.clear();
		return true;
	}

	public void stop() {
		mAccountId = null;
	}
}
