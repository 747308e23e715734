/*
 * A plain event record that the downloader passes to onPlayAndDLEvent, holding the event type,
 * byte counts, speed and error code.
 */
package com.rensato.player.PlayAndDL;

public class PlayAndDownloadEvent {
	public int mEventType;
	public long mByteTotal;
	public long mByteWrited;
	public long mDLSpeed;
	public int mErrorCode;
	
	public static final int EVENT_DL_CONNECTING				= 100;
	public static final int EVENT_DL_DOWNLOADING			= 101;
	public static final int EVENT_DL_COMPLETE				= 102;
	public static final int EVENT_DL_ERROR					= 103;
	public static final int EVENT_DL_CANCEL					= 104;
	public static final int EVENT_DL_RETRY					= 105;
	
	// error code
	public static final int ERROR_DL_RANGE					= 23;
	/**
	 * PlayAndDownload never retries this code and also reports it when merging segments fails.
	 */
	public static final int ERROR_DL_FILE_READ				= 26;
	public static final int ERROR_DL_TIMEOUT				= 28;
}
