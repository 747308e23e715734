/*
 * Describes one playback source URL with its site, definition text, frame size, bitrate and
 * segment count. setPlayId stores the play id and also parses a protocol and a rule out of it.
 * MediaItem fills in width, height and segment count from definitions or from sniffed stream
 * types.
 */
package com.rensato.player.stream;

import android.text.TextUtils;

public class MediaUrlInfo {
	private int mId;
	private long mMovieId;
	private int mWebsiteId;
	private String mWebsiteName;
	private String mUrl;
	private String mPlayId;
	private String mDefinition;
	/**
	 * -1 means no elapse time has been recorded.
	 */
	private int mElapseTime = -1;
	/**
	 * Width and height stay 0 until set; MediaItem derives them from the definition or the sniffed
	 * quality.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private int mBitrate = 0;
	/**
	 * Defaults to a single segment.
	 */
	private int mSegCount = 1;
	private String mProtocol = null;
	private String mRule = null;

	public int getWidth() {
		return mWidth;
	}
	public void setWidth(int width) {
		mWidth = width;
	}
	public int getHeight() {
		return mHeight;
	}
	public void setHeight(int height) {
		mHeight = height;
	}
	public int getBitrate() {
		return mBitrate;
	}
	public void setBitrate(int bitrate) {
		mBitrate = bitrate;
	}
	public String getProtocol() {
		return mProtocol;
	}
	public void setProtocol(String protocol) {
		mProtocol = protocol;
	}
	public String getRule() {
		return mRule;
	}
	public void setRule(String rule) {
		mRule = rule;
	}
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		mId = id;
	}
	public long getMovieId() {
		return mMovieId;
	}
	public void setMovieId(long movieId) {
		mMovieId = movieId;
	}
	public int getWebsiteId() {
		return mWebsiteId;
	}
	public void setWebsiteId(int websiteId) {
		mWebsiteId = websiteId;
	}
	public String getWebsiteName() {
		return mWebsiteName;
	}
	public void setWeisiteName(String websiteName) {
		mWebsiteName = websiteName;
	}
	public String getUrl() {
		return mUrl;
	}
	public void setUrl(String url) {
		this.mUrl = url;
	}
	public String getPlayId() {
		return mPlayId;
	}
	/**
	 * A null or empty play id, or one without protocol or rule keys, leaves any earlier protocol
	 * and rule in place.
	 */
	public void setPlayId(String playId) {
		mPlayId = playId;
		if (mPlayId != null && mPlayId.length() > 0) {
			// playId has the form "key:value;key:value"
			String[] entries = TextUtils.split(mPlayId, ";");
			for (String entry : entries) {
				// An entry with no value (no ':' or nothing after it) is skipped. Text after a
				// second ':' is dropped.
				String[] keyAndValue = entry.split(":");
				if (keyAndValue.length < 2)
					continue;
				// Keys match case-insensitively, and a later entry overwrites an earlier one:
				// "protocol:a;rule:b;rule:c" sets protocol a and rule c.
				if (keyAndValue[0].equalsIgnoreCase("protocol"))
					this.setProtocol(keyAndValue[1]);
				else if (keyAndValue[0].equalsIgnoreCase("rule"))
					this.setRule(keyAndValue[1]);
			}
		}
	}
	public String getDefinition() {
		return mDefinition;
	}
	public void setDefinition(String definition) {
		this.mDefinition = definition;
	}
	public int getElapseTime() {
		return mElapseTime;
	}
	public void setElapseTime(int elapseTime) {
		this.mElapseTime = elapseTime;
	}
	
	public int getSegCount() {
		return mSegCount;
	}
	
	public void setSegCount(int nSegCount) {
		this.mSegCount = nSegCount;
	}
}
