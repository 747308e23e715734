/*
 * Holds a chapter's start and end times as floats; setters do not check that start precedes end.
 */
package com.rensato.player.PlayAndDL;

public class ChapterInformation {
	private float	mStartTime;
	private float	mEndTime;
	public float getStartTime() {
		return mStartTime;
	}
	public void setStartTime(float startTime) {
		this.mStartTime = startTime;
	}
	public float getEndTime() {
		return mEndTime;
	}
	public void setEndTime(float endTime) {
		this.mEndTime = endTime;
	}
	
	
}
