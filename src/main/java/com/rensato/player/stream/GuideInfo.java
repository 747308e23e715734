/*
 * Holds one program-guide entry: a start time, a program name, a description id and its text, and
 * a guide id. Each field is set and read on its own with no checks, and stays 0 or null until set.
 */
package com.rensato.player.stream;

public class GuideInfo {
	/**
	 * A plain long; this class fixes no unit for the start time.
	 */
	private long mStartTime = 0;
	private String mProgramName = null;
	private String mProgramDescriptionId = null;
	private String mProgramDescription = null;
	private String mGuideId = null;
	
	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}
	public long getStartTime() {
		return mStartTime;
	}
	public void setProgramName(String programName) {
		mProgramName = programName;
	}
	public String getProgramName() {
		return mProgramName;
	}
	public void setProgramDescriptionId(String id) {
		mProgramDescriptionId = id;
	}
	public String getProgramDescriptionId() {
		return mProgramDescriptionId;
	}
	public void setProgramDescription(String programDescription) {
		mProgramDescription = programDescription;
	}
	public String getProgramDescription() {
		return mProgramDescription;
	}
	public void setGuideId(String guideId) {
		mGuideId = guideId;
	}
	public String getGuideId() {
		return mGuideId;
	}
}
