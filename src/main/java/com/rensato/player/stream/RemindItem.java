/*
 * Holds one reminder: the series info id and start time it refers to, plus its own int id,
 * mirroring the columns in TableRemindList. The two-argument constructor leaves the id at 0 until
 * setId assigns it.
 */
package com.rensato.player.stream;

public class RemindItem {

	private long mSeriesInfoId;
	private long mStartTime;
	private int mId;
	
	public RemindItem() {
		
	}
	
	public RemindItem(long seriesInfoId, long startTime) {
		this.mSeriesInfoId = seriesInfoId;
		this.mStartTime = startTime;
	}
	
	public long getSeriesInfoId() {
		return mSeriesInfoId;
	}
	public void setSeriesInfoId(long seriesInfoId) {
		this.mSeriesInfoId = seriesInfoId;
	}
	public long getStartTime() {
		return mStartTime;
	}
	public void setStartTime(long mStartTime) {
		this.mStartTime = mStartTime;
	}

	public int getId() {
		return mId;
	}

	public void setId(int mId) {
		this.mId = mId;
	}
	
}
