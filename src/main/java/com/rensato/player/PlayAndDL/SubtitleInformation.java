/*
 * Holds a subtitle stream's language as an int code, with a getter and a setter.
 */
package com.rensato.player.PlayAndDL;

public class SubtitleInformation {

	private int mLanguage;
	
	public int getLanguage() {
		return mLanguage;
	}

	public void setLanguage(int mLanguage) {
		this.mLanguage = mLanguage;
	}
	
}
