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
	protected void loadPage() {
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
		// As the FAQ tab does: loadData would read the styles' first '#' as the end of the page.
		mWebView.loadDataWithBaseURL(null, mCache, "text/html", "UTF-8", null);
	}
}
