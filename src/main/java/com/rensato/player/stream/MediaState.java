/*
 * Integer codes for playback states, from 0 for nothing special through opening, buffering,
 * playing, paused, stopped and ended, up to 7 for error.
 */
package com.rensato.player.stream;

public class MediaState {
	public static final int MediaState_NothingSpecial = 0;
	public static final int MediaState_Opening = 1;
	public static final int MediaState_Buffering = 2;
	public static final int MediaState_Playing = 3;
	public static final int MediaState_Paused = 4;
	public static final int MediaState_Stopped = 5;
	public static final int MediaState_Ended = 6;
	public static final int MediaState_Error = 7;
}
