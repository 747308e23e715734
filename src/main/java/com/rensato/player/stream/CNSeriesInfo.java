/*
 * A plain bean whose getters and setters check and derive nothing. As Serializable it carries
 * every field, the local image path included, wherever it is passed.
 */
package com.rensato.player.stream;

import com.rensato.player.interfaces.DownloadImgInterface;

import java.io.Serializable;

/**
 * One series from the server or a series_info row. It travels as the intent extra "detail". mId
 * is the series_info row id, -1 when the series is not saved.
 */
public class CNSeriesInfo implements DownloadImgInterface, Serializable {
	private int mId = -1;
	/**
	 * The series' own id, separate from the row id in mId.
	 */
	private long mSeriesId;
	private int mAreaId;
	private String mSecClassifyInfo;
	private int mTopClassifyId;
	private String mName;
	private String mIntroduction;
	private String mDirector;
	private String mActors;
	private String mPublishTime;
	private String mImgUrl;
	/**
	 * Local file of the series image; null until set.
	 */
	private String mImgFilePath;
	private double mScore;
	private int mMovieCnt;
	private String mGuide;
	private int mUpdateTo;
	/**
	 * Position in a sorted CNSeriesInfoList; both of its sorts renumber it from 0.
	 */
	private int mOrderNumber;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		// Setting -1 marks the series as not saved again, as the default does.
		mId = id;
	}

	public long getSeriesId() {
		return mSeriesId;
	}

	public void setSeriesId(long seriesId) {
		mSeriesId = seriesId;
	}

	public int getAreaId() {
		return mAreaId;
	}

	public void setAreaId(int areaId) {
		mAreaId = areaId;
	}

	public String getSecClassifyInfo() {
		return mSecClassifyInfo;
	}

	public void setSecClassifyInfo(String secClassifyInfo) {
		mSecClassifyInfo = secClassifyInfo;
	}

	public int getTopClassifyId() {
		return mTopClassifyId;
	}

	public void setTopClassifyId(int topClassifyId) {
		mTopClassifyId = topClassifyId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getIntroduction() {
		return mIntroduction;
	}

	public void setIntroduction(String introduction) {
		mIntroduction = introduction;
	}

	public String getDirector() {
		return mDirector;
	}

	public void setDirector(String director) {
		mDirector = director;
	}

	public String getActors() {
		return mActors;
	}

	public void setActors(String actors) {
		mActors = actors;
	}

	public String getPublishTime() {
		return mPublishTime;
	}

	public void setPublishTime(String publishTime) {
		mPublishTime = publishTime;
	}

	public String getImgUrl() {
		return mImgUrl;
	}

	public void setImgUrl(String imgUrl) {
		mImgUrl = imgUrl;
	}

	public String getImgFilePath() {
		return mImgFilePath;
	}

	public void setImgFilePath(String path) {
		mImgFilePath = path;
	}

	public double getScore() {
		return mScore;
	}

	public void setScore(double score) {
		mScore = score;
	}

	public int getMovieCnt() {
		return mMovieCnt;
	}

	public void setMovieCnt(int movieCnt) {
		mMovieCnt = movieCnt;
	}

	public String getGuide() {
		return mGuide;
	}

	public void setGuide(String guide) {
		mGuide = guide;
	}

	public int getUpdateTo() {
		return mUpdateTo;
	}

	public void setUpdateTo(int updateTo) {
		mUpdateTo = updateTo;
	}

	public int getOrderNumber() {
		return mOrderNumber;
	}

	public void setOrderNumber(int orderNumber) {
		mOrderNumber = orderNumber;
	}
}
