/*
 * Plain holder for an audio track's sample rate, channel count and language code, each an int set
 * and read through matching accessors with no checks.
 */
package com.rensato.player.PlayAndDL;

public class AudioInformation {
	private int 	mSampleRate;
	private int		mChannels;
	private int 	mLanguage;
	public int getSampleRate() {
		return mSampleRate;
	}
	public void setSampleRate(int sampleRate) {
		this.mSampleRate = sampleRate;
	}
	public int getChannels() {
		return mChannels;
	}
	public void setChannels(int channels) {
		this.mChannels = channels;
	}
	public int getLanguage() {
		return mLanguage;
	}
	public void setLanguage(int language) {
		this.mLanguage = language;
	}
	
	
}
