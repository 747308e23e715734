/*
 * Read-only size and duration for one stream segment; both default to zero.
 */
package com.rensato.player.PlayAndDL;

public class MovieStreamSegment {
	private int	  mFileSize = 0;
    private long  mDuration = 0;

    public int  getFileSize() {
        return mFileSize;
    }

    public long getDuration() {
        return mDuration;
    }

}
