package com.rensato.player;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Behaves like the FAQ tab, but its HTML is read from R.raw.changelog.
 */
public class HelpChangeLogTab extends HelpFaqTab {
	
	/**
	 * load Change Log
	 */
	@Override
	protected void loadFaq() {
		if (mCache == null || mCache.length() == 0) {
			InputStream in;
			try {
				in = getResources().openRawResource(R.raw.changelog);
				mCache = IOUtils.toString(in);	
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			applyStyling();
		}
		// Uses loadData, so the page gets no base URL, unlike the FAQ tab.
		mWebView.loadData(mCache, "text/html", "UTF-8");
	}
}
