/*
 * Shows a raw HTML help page in a full-screen WebView after inserting a style block built from the
 * text and header colors; subclasses override loadPage to read a different raw resource. The
 * styled HTML is kept in mCache and handed back across configuration changes, so a rotation
 * redisplays the page without rereading or restyling it.
 */
package com.rensato.player;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class HelpFaqTab extends Activity {
	WebView mWebView;
	protected String mCache = null;
	
	int headerColor;
	int textColor;
	
	/**
	 * Drops the alpha byte and pads to six hex digits, e.g. 0xFF336699 becomes "#336699" and
	 * 0xFF0000FF becomes "#0000ff".
	 */
	private String colorToHexString(int color) {
		color = 0x00FFFFFF & color;
		String hex = String.format("%06x", color);
		return "#" + hex;
	}
	
	/**
	 * apply styling to cached static HTML
	 */
	protected void applyStyling() {
		String styles = "\n<style type=\"text/css\">p{" +
				"color: " + colorToHexString(textColor) + ";font-size: 11pt;}" +  
				"ul{" +
				"color: " + colorToHexString(textColor) + ";font-size: 11pt;}" +
				"h3{" +
				"color: " + colorToHexString(headerColor) + ";font-size: 12pt;}" +
				"h4{" +
				"color: " + colorToHexString(headerColor) + ";font-size: 12pt;}" +
				"h1{" +				
				"color: " + colorToHexString(headerColor) + ";font-size: 15pt;}" +
				"a{color: #3c7dae;}" + 
				"</style>";
		
		// The styles go right after the last "</title>", whose length is 8, so the page is
		// expected to contain that tag.
		int insertPos = mCache.lastIndexOf("</title>");
		insertPos += 8;
		mCache = new StringBuffer(mCache).insert(insertPos, styles).toString();
	}
	
	/**
	 * load FAQ
	 */
	protected void loadPage() {
		if (mCache == null || mCache.length() == 0) {
			InputStream in;
			try {
				in = getResources().openRawResource(R.raw.faq);
				mCache = IOUtils.toString(in);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			applyStyling();
		}
		mWebView.loadDataWithBaseURL(null, mCache, "text/html", "UTF-8", "about:blank");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null on a fresh start; after a rotation it holds the styled page returned by
		// onRetainNonConfigurationInstance, so loadPage skips reading and styling.
		mCache = (String) getLastNonConfigurationInstance();
		mWebView = new WebView(this);
		mWebView.setBackgroundColor(0);
		setContentView(mWebView);
		loadPage();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mCache;
	}
}
