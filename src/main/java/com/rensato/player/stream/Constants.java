/*
 * Shared constants: the platform line separator and the extension and scheme lists matched against
 * file names and URLs.
 */
package com.rensato.player.stream;

public class Constants {
	/**
	 * Read once from the system property when the class loads.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * File extensions without the dot.
	 */
	public static final String[] mVideoFileFilter = { "avi", "mp4", "m4v", "mkv", "mov", "3gp", "wmv", "asf", "flv", "f4v",
			"rm", "rmvb", "mpg", "mpeg", "ts", "m2ts", "vob", "webm" };

	/**
	 * Same form as the video list: lower case, no dot.
	 */
	public static final String[] mAudioFileFilter = { "mp3", "wma", "aac", "m4a", "ogg", "flac", "wav", "ape", "amr" };

	/**
	 * Lower-case scheme names without "://": DecodeModeManager compares them with a URL's scheme
	 * (and "m3u8" with http URLs of HLS playlists), ImportExportManager with a URL's start.
	 */
	public static final String[] mStreamProtocolPerfix = { "http", "https", "m3u8", "mms", "mmsh", "mmsu", "rtsp", "rtp",
			"rtmp", "rtmpe", "rtmpt" };
}
