/*
 * Collects resolution strings and a movie count for a group of media; both add methods append, so
 * duplicates and input order are kept.
 */
package com.rensato.player.stream;

import java.util.ArrayList;

public class MediaCntAndSource {
	private ArrayList<String> mResolutions = new ArrayList<String>();
	private int mMovieCount;
	
	public void addResolutions(ArrayList<String> resolutions) {
		mResolutions.addAll(resolutions);
	}
	public void addResolution(String resolution) {
		mResolutions.add(resolution);
	}
	/**
	 * Returns the live list, so changes made by a caller show up here.
	 */
	public ArrayList<String> getResolutions() {
		return mResolutions;
	}
	public void setMovieCount(int movieCount) {
		mMovieCount = movieCount;
	}
	public int getMovieCount() {
		return mMovieCount;
	}
}
