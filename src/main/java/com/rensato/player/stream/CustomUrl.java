/*
 * Holds two ints with getters and setters and no logic; both start at 0.
 */
package com.rensato.player.stream;

/**
 * Mirrors a custom_urls row: a movie_info row id and its place in the custom list.
 */
public class CustomUrl {
	private int mMediaItemId;
	private int mOrderNumber;

	public int getMediaItemId() {
		return mMediaItemId;
	}

	public void setMediaItemId(int mediaItemId) {
		mMediaItemId = mediaItemId;
	}

	public int getOrderNumber() {
		return mOrderNumber;
	}

	public void setOrderNumber(int orderNumber) {
		mOrderNumber = orderNumber;
	}
}
