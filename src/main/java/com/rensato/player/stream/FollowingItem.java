/*
 * Holds one followed filter as plain fields with a getter and setter for each: top and second
 * classify ids, area id, year and a content string. The id is the exception, with a setter but no
 * getter, so code outside can write it but never read it back.
 */
package com.rensato.player.stream;

/**
 * Mirrors a following_item row: a followed class, area, year and search text.
 */
public class FollowingItem {
	private int mId;
	private int mTopClassifyId;
	private int mSecondClassifyId;
	private int mAreaId;
	private int mYear;
	private String mContent;

	public void setId(int id) {
		mId = id;
	}

	public int getTopClassifyId() {
		return mTopClassifyId;
	}

	public void setTopClassifyId(int topClassifyId) {
		mTopClassifyId = topClassifyId;
	}

	public int getSecondClassifyId() {
		return mSecondClassifyId;
	}

	public void setSecondClassifyId(int secondClassifyId) {
		mSecondClassifyId = secondClassifyId;
	}

	public int getAreaId() {
		return mAreaId;
	}

	public void setAreaId(int areaId) {
		mAreaId = areaId;
	}

	public int getYear() {
		return mYear;
	}

	public void setYear(int year) {
		mYear = year;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}
}
