/*
 * A mutable holder of playback options: movie type, program, video and audio indices, flags for
 * disabling video and audio, drop frame, play view, file path and subtitle path. Each field has a
 * plain getter and setter, and no value is checked or converted.
 */
package com.rensato.player.PlayAndDL;

// Play parameters
public class PlayParam {
	/**
	 * The int options all default to 0 until set.
	 */
	private int mMovieType			= 0;
	private int mProgramIndex		= 0;
	private int mVideoIndex			= 0;
	private int mAudioIndex			= 0;
	private int mDisableVideo		= 0;
	private int mDisableAudio		= 0;
	private int mDropFrame			= 0;
	private int mPlayView			= 0;
	
	/**
	 * Both paths start as empty strings, so the getters return "" rather than null until a setter
	 * is called; the setters store whatever they receive, null included.
	 */
	private String mFilePath		= new String();
	private String mPlugSubtitlePath = new String();
	
	public int getMovieType() {
		return mMovieType;
	}

	public void setMovieType(int mMovieType) {
		this.mMovieType = mMovieType;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}
	
	public String getPlugSubtitlePath() {
		return mPlugSubtitlePath;
	}

	public void setPlugSubtitlePath(String mPlugSubtitlePath) {
		this.mPlugSubtitlePath = mPlugSubtitlePath;
	}

	public int getProgramIndex() {
		return mProgramIndex;
	}

	public void setProgramIndex(int mProgramIndex) {
		this.mProgramIndex = mProgramIndex;
	}

	public int getVideoIndex() {
		return mVideoIndex;
	}

	public void setVideoIndex(int mVideoIndex) {
		this.mVideoIndex = mVideoIndex;
	}

	public int getAudioIndex() {
		return mAudioIndex;
	}

	public void setAudioIndex(int mAudioIndex) {
		this.mAudioIndex = mAudioIndex;
	}

	public int getDisableVideo() {
		return mDisableVideo;
	}

	public void setDisableVideo(int mDisableVideo) {
		this.mDisableVideo = mDisableVideo;
	}

	public int getDisableAudio() {
		return mDisableAudio;
	}

	public void setDisableAudio(int mDisableAudio) {
		this.mDisableAudio = mDisableAudio;
	}

	public int getDropFrame() {
		return mDropFrame;
	}

	public void setDropFrame(int mDropFrame) {
		this.mDropFrame = mDropFrame;
	}

	public int getPlayView() {
		return mPlayView;
	}

	public void setPlayView(int mPlayView) {
		this.mPlayView = mPlayView;
	}

}
