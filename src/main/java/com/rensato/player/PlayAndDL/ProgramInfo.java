/*
 * Holds one program's ID, media length, and arrays describing its video, audio, subtitle and
 * chapter streams, each with a plain getter and setter. The arrays are stored and returned by
 * reference without copying, so edits made through a returned array show up here. Each array is
 * null until it is set.
 */
package com.rensato.player.PlayAndDL;

public class ProgramInfo {
	private int mProgramID;
	private float mMediaLength;
	private VideoInformation[] mVideoStreams;
	private AudioInformation[] mAudioStreams;
	private SubtitleInformation[] mSubtitleInfos;
	private ChapterInformation[] mChapterInfos;
	
	public int getProgramID() {
		return mProgramID;
	}
	public void setProgramID(int mProgramID) {
		this.mProgramID = mProgramID;
	}
	public float getMediaLength() {
		return mMediaLength;
	}
	public void setMediaLength(float mMediaLength) {
		this.mMediaLength = mMediaLength;
	}
	public VideoInformation[] getVideoStreams() {
		return mVideoStreams;
	}
	public void setVideoStreams(VideoInformation[] mVideoStreams) {
		this.mVideoStreams = mVideoStreams;
	}
	public AudioInformation[] getAudioStreams() {
		return mAudioStreams;
	}
	public void setAudioStreams(AudioInformation[] mAudioStreams) {
		this.mAudioStreams = mAudioStreams;
	}	
	public SubtitleInformation[] getSubtitleInfos() {
		return mSubtitleInfos;
	}
	public void setSubtitleInfos(SubtitleInformation[] mSubtitleInfos) {
		this.mSubtitleInfos = mSubtitleInfos;
	}
	public ChapterInformation[] getChapterInfos() {
		return mChapterInfos;
	}
	public void setChapterInfos(ChapterInformation[] mChapterInfos) {
		this.mChapterInfos = mChapterInfos;
	}
}
