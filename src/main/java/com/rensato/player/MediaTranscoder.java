/*
 * Sets up the player from DaroonMediaPlayer.getInstance to re-stream a source URL. MMS sources are
 * written to an ASF file on external storage, and all other sources are sent out as RTP with an
 * SDP on port 5544. create must run before getOutUrl, which reports where the output can be read.
 * getMediaPlayer returns null until create has run.
 */
package com.rensato.player;

import android.os.Handler;

import com.rensato.player.common.SystemUtility;
import com.rensato.player.interfaces.MediaPlayerBase;

public class MediaTranscoder
{
	// options
	private static final String RTSP_PATH = ":5544/broadcast.sdp";
	private static final String ASF_PATH = "/broadcast.asf";

	// default value
	private Handler mEventHandler = null;
	private String mUrl = null;
	private DaroonMediaPlayer mMediaPlayer = null;

	public MediaTranscoder()
	{
		
	}
	public String getOutUrl()
	{
		return mUrl.contains("mms://") ? SystemUtility.getExternalStoragePath() + ASF_PATH : "rtsp://127.0.0.1" + RTSP_PATH;
	}
	// set dataSource
	public void create(String url)
	{
		mUrl = url;
		mMediaPlayer = (DaroonMediaPlayer) DaroonMediaPlayer.getInstance();
		// options
		String[] options = null;
		if (mUrl.contains("mms://"))
		{
			options = new String[] { ":sout=#file{dst=" + SystemUtility.getExternalStoragePath() + ASF_PATH + "}" };
		}
		else
		{
			options = new String[] { ":sout=#rtp{sdp=rtsp://" + RTSP_PATH + "}" };
		}
		mMediaPlayer.setOptions(options);
		// The handler is passed to the player only here. setEventHandler must therefore be called
		// before create to have any effect.
		mMediaPlayer.setEventHandler(mEventHandler);
		mMediaPlayer.setDataSource(url);
	}

	public void setEventHandler(Handler handler)
	{
		mEventHandler = handler;
	}
	public MediaPlayerBase getMediaPlayer()
	{
		return mMediaPlayer;
	}
	public void release()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
		}
	}
}
