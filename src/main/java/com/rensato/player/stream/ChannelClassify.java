/*
 * Only the constructor sets the two lists; it stores them as given, without a copy or checks, and
 * nothing replaces them later.
 */
package com.rensato.player.stream;

import java.util.ArrayList;

/**
 * The top classes and areas of the catalogue. The getters return the lists themselves, so callers
 * that insert an "all" entry change this object. The top list may hold null slots.
 */
public class ChannelClassify {
	private ArrayList<TopClassification> mTopClassifications;
	private ArrayList<Classification> mAreaClassifications;

	/**
	 * A null list is kept as is, and its getter then returns null.
	 */
	public ChannelClassify(ArrayList<TopClassification> topClassifications, ArrayList<Classification> areaClassifications) {
		this.mTopClassifications = topClassifications;
		this.mAreaClassifications = areaClassifications;
	}

	public ArrayList<TopClassification> getTopClassifications() {
		return mTopClassifications;
	}

	public ArrayList<Classification> getAreaClassifications() {
		return mAreaClassifications;
	}
}
