/*
 * A top-level classification that adds three search-option flags and a list of second-level
 * classifications to the base Classification. The list starts empty and grows only through
 * addSecondClassifyItem. getSecondClassification returns that same list rather than a copy, so
 * callers can change it directly.
 */
package com.rensato.player.stream;

import java.util.ArrayList;

public class TopClassification extends Classification {
	ArrayList<Classification> mSecondClassifyArray = new ArrayList<Classification>();
	
	private boolean mHasAreaSearch;
	private boolean mHasTimeSearch;
	private boolean mHasSecondClassifySearch;

	public TopClassification() {
		super();
	}
	
	/**
	 * The second-level list is not filled here; add its entries afterwards with
	 * addSecondClassifyItem.
	 */
	public TopClassification(int id, String name,
			boolean hasAreaSearch, boolean hasTimeSearch, boolean hasSecondClassifySearch) {
		super(id, name);
	
		this.mHasAreaSearch = hasAreaSearch;
		this.mHasTimeSearch = hasTimeSearch;
		this.mHasSecondClassifySearch = hasSecondClassifySearch;
	}
	
	/**
	 * Only the three flags are copied; mSecondClassifyArray is not, so the new object starts with
	 * an empty second-level list.
	 */
	public TopClassification(TopClassification cl) {
		super(cl);
		
		mHasAreaSearch = cl.mHasAreaSearch;
		mHasTimeSearch = cl.mHasTimeSearch;
		mHasSecondClassifySearch = cl.mHasSecondClassifySearch;
	}
	

	public boolean isHasAreaSearch() {
		return mHasAreaSearch;
	}

	public void setHasAreaSearch(boolean hasAreaSearch) {
		this.mHasAreaSearch = hasAreaSearch;
	}

	public boolean isHasTimeSearch() {
		return mHasTimeSearch;
	}

	public void setHasTimeSearch(boolean hasTimeSearch) {
		this.mHasTimeSearch = hasTimeSearch;
	}

	public boolean isHasSecondClassifySearch() {
		return mHasSecondClassifySearch;
	}

	public void setHasSecondClassifySearch(boolean mHasSecondClassifySearch) {
		this.mHasSecondClassifySearch = mHasSecondClassifySearch;
	}

	public void addSecondClassifyItem(Classification cl) {
		mSecondClassifyArray.add(cl);
	}
	
	public ArrayList<Classification> getSecondClassification() {
		return mSecondClassifyArray;
	}
}
