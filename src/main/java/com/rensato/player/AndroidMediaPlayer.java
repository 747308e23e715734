/*
 * Adapts the platform MediaPlayer to the MediaPlayerBase interface and reports everything as
 * Message objects sent to the Handler given to setEventHandler. Control calls such as
 * setDataSource, prepare or prepareAsync, play, pause, stop and seekTo are forwarded, mostly with
 * exceptions logged and swallowed; play also starts a one-second timer that posts progress and
 * duration changes while playback runs. Platform callbacks for preparation, size, buffering,
 * errors and completion become events, with errors delivered through the completion path. Track,
 * subtitle, DVD, chapter and program features are stubs. getInstance shares one lazily built
 * object until release clears it.
 */
package com.rensato.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.rensato.player.interfaces.MediaPlayerBase;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidMediaPlayer implements MediaPlayerBase, OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnInfoListener, OnPreparedListener, 
	OnSeekCompleteListener, OnVideoSizeChangedListener{
	private static final String TAG = "AndroidMediaPlayer";
	private static MediaPlayerBase instance = null;
	private MediaPlayer mMediaPlayer = null;
	private Handler mEventHandler = null;
	/**
	 * Starts at -1 so the first tick that sees a duration of 0 or more sends a duration event;
	 * later ones go out only when the value changes.
	 */
	private int mLastMediaLength = -1;
	/**
	 * Cleared by onInfo when the platform says the media cannot seek; nothing in this class sets
	 * it back to true.
	 */
	private boolean mIsSeekable = true; 
	private int mMediaState = 0;
	/**
	 * Set by onError and consumed by onCompletion; mHasReportedError stays true once an error
	 * event is sent, as no code here resets it.
	 */
	private boolean mCompleteWithError = false;
	private boolean mHasReportedError = false;
	
	private Timer mTimer = null;
	private TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			// Runs on the Timer thread once a second and sends nothing while paused or stopped.
			// E.g. a first tick with duration 180000 after the initial -1 sends DURATION_CHANGED
			// with arg1 180000, then a progress event.
			if(mMediaPlayer != null && mEventHandler != null && mMediaPlayer.isPlaying()) {
				int time = mMediaPlayer.getCurrentPosition();
				int length = mMediaPlayer.getDuration();
				if(length != mLastMediaLength)
				{
					mLastMediaLength = length;
					if(length >= 0) {
						Message durationMsg = new Message();
						durationMsg.what = MEDIA_PLAYER_DURATION_CHANGED;
						durationMsg.arg1 = length;
						sendEvent(durationMsg);
						Log.d(TAG, "duration is " + length);
					}
				}
				Message msg = new Message();
				msg.what = MEDIA_PLAYER_PROGRESS_UPDATE;
				msg.arg1 = time;
				sendEvent(msg);
			}
		}
	};

	public AndroidMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
	}
	
	public static synchronized MediaPlayerBase getInstance() {
		if(instance == null) {
			instance = new AndroidMediaPlayer();
		}
		return instance;
	}
	
	@Override
	public void play() {
		try {
			mMediaPlayer.start();
			if(mTimer != null) {
				mTimer.purge();
			} else {
				mTimer = new Timer();
			}
			// The task runs at once and then every 1000 ms; stop cancels the timer and nulls it,
			// so the next play builds a new Timer.
			mTimer.schedule(mTimerTask, 0, 1000);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// In finally, so the playing state and event are set even if start threw.
			mMediaState = MediaState.MediaState_Playing;
			Message msg = new Message();
			msg.what = MEDIA_PLAYER_STATE_PLAYING;
			sendEvent(msg);
		}
	}

	@Override
	public void pause() {
		try {
			mMediaPlayer.pause();
			mMediaState = MediaState.MediaState_Paused;
			Message msg = new Message();
			msg.what = MEDIA_PLAYER_STATE_PAUSED;
			sendEvent(msg);
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}

	@Override
	public void stop() {		
		Log.d(TAG, "stop called");
		try {
			if(mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			mMediaPlayer.stop();
			mMediaState = MediaState.MediaState_Stopped;
			Message msg = new Message();
			msg.what = MEDIA_PLAYER_STATE_STOPED;
			sendEvent(msg);
		} catch(Exception e) {
			e.printStackTrace();
		} 
		
	}
	
	@Override
	public void prepare() {
		try {
			mMediaPlayer.prepare();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void prepareAsync() {
		try {
			mMediaPlayer.prepareAsync();
		} catch(Exception e) {
			// A failed prepareAsync goes through the normal error path: onError marks the error,
			// and onCompletion then sends MEDIA_PLAYER_ERROR and sets the stopped state, unless an
			// error was already reported.
			onError(mMediaPlayer, 0, 0);
			onCompletion(mMediaPlayer);
			e.printStackTrace();
		}
	}

	@Override
	public void seekTo(long milliseconds) {
		try {
			mMediaPlayer.seekTo((int)milliseconds);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setDataSource(String source) {
		String realPath = source;
		if(source.startsWith("file://")) {
			realPath = source.substring(7);
		} 
		try {
			mMediaPlayer.setDataSource(realPath);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setDisplay(SurfaceHolder holder) {
		try {
			mMediaPlayer.setDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reset() {
		try {
			mMediaPlayer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void release() {
		Log.d(TAG, "release called !");
		// Drops the player and the singleton, so callers must go back through getInstance, which
		// builds a fresh player with a new timer task.
		if(mTimerTask != null) {
			mTimerTask.cancel();
		}
		mTimer = null;
		mTimerTask = null;
		if(mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = null;
		instance = null;
	}

	@Override
	public int getMediaState() {
		// A playing player always reports the playing state, whatever was stored.
		if(mMediaPlayer.isPlaying())
			return MediaState.MediaState_Playing;
		return mMediaState;
	}

	@Override
	public void setEventHandler(Handler eventHandler) {
		mEventHandler = eventHandler;
	}

	@Override
	public int getAudioTrackCount() {
		return -1;
	}

	@Override
	public int getAudioTrack() {
		return -1;
	}

	@Override
	public void setAudioTrack(int track) {

	}

	@Override
	public void getAudioDescription(ArrayList<String> descArray) {

	}

	@Override
	public int getSubtitleCount() {
		return -1;
	}

	@Override
	public int getSubtitle() {
		return -1;
	}

	@Override
	public void setSubtitle(int subtitle) {
		
	}

	@Override
	public int setSubtitleFile(String subtitlePath) {
		return -1;
	}

	@Override
	public void getSubtitleDescription(ArrayList<String> descArray) {
		
	}

	@Override
	public long getDuration() {
		// Reports 0 whenever the player is not playing, including while paused.
		if (!mMediaPlayer.isPlaying())
			return 0;
		else
			return mMediaPlayer.getDuration();
	}

	@Override
	public long getPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	@Override
	public boolean isSeekable() {
		return mIsSeekable;
	}

	@Override
	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	@Override
	public boolean hasVideo() {
		// Video is inferred from a positive video width, which the platform reports as 0 when
		// there is no video or its size is not yet known.
		if(mMediaPlayer != null && mMediaPlayer.getVideoWidth() > 0)
			return true;
		return false;
	}

	@Override
	public int setPlayerSettings(PlayerSettings settings) {
		return -1;
	}

	@Override
	public byte[] getThumbnailMediaInfo(MediaItem mi, int i_width, int i_height) {
		return null;
	}

	@Override
	public void gotoDVDMenu(int dvdMenu) {
		
	}

	@Override
	public int selectDVDMenuButton(int x, int y) {
		return -1;
	}

	@Override
	public void setChapter(int chapter) {
		
	}

	@Override
	public int getChapter() {
		return -1;
	}

	@Override
	public int getChapterCount() {
		return -1;
	}

	@Override
	public int getChapterCountForTitle(int title) {
		return -1;
	}

	@Override
	public void setTitle(int title) {
		
	}

	@Override
	public int getTitle() {
		return -1;
	}

	@Override
	public int getTitleCount() {
		return -1;
	}

	@Override
	public void nextChapter() {
		
	}

	@Override
	public void previousChapter() {
		
	}

	@Override
	public void navigate(int navigateType) {
		
	}

	@Override
	public int getAudioChannel() {
		return 0;
	}

	@Override
	public void setAudioChannel(int channel) {
		
	}

	@Override
	public void getAudioChannelDescription(ArrayList<String> descArray) {
		
	}

	@Override
	public int getProgramCount() {
		return 0;
	}

	@Override
	public int getProgram() {
		return 0;
	}

	@Override
	public void setProgram(int program) {
		
	}

	@Override
	public void getProgramDescription(ArrayList<String> descArray) {
		
	}

	@Override
	public int getDownloadSpeed() {
		return -1;
	}

	@Override
	public int getMediaFileType(String file) {
		return 0;
	}

	@Override
	public void setTimeshiftSettings(TimeshiftSettings ts) {
		
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
		Message msg = new Message();
		msg.what = MEDIA_PLAYER_VIDEO_SIZE_CHANGED;
		msg.arg1 = width;
		msg.arg2 = height;
		sendEvent(msg);
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Message msg = new Message();
		msg.what = MEDIA_PLAYER_PREPARED;
		sendEvent(msg);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if(what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
			mIsSeekable = false;
		}
		// Returning false leaves the info unhandled; only the not-seekable notice changes state
		// here.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mCompleteWithError = true;
		Log.d(TAG, "Hardware decoder has error code " + what + " extra " + extra);
		// Returning false tells the platform the error was not handled, so it then calls
		// onCompletion, where the error event is actually sent.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Message msg = new Message();
		// An error completion after an error was already reported is dropped with no event or
		// state change. E.g. first error: MEDIA_PLAYER_ERROR is sent and the error flag cleared;
		// any later error: both flags are true, so nothing is sent.
		if(mHasReportedError && mCompleteWithError) {
			// 已经抛出异常  本次又面临相同异常 ， 直接不处理
			Log.d(TAG, "Throw a lot error. noting happend.");
		} else {
			if(mCompleteWithError) {
				msg.what = MEDIA_PLAYER_ERROR;
				mHasReportedError = true;
			} else {
				msg.what = MEDIA_PLAYER_COMPLETION;
			}
			mCompleteWithError = false;
			mMediaState = MediaState.MediaState_Stopped;
			sendEvent(msg);
			Log.d(TAG, "Hardware decoder completion");
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		Message msg = new Message();
		msg.what = MEDIA_PLAYER_BUFFERING_UPDATE;
		// Once the timer has seen a positive duration, buffering is always reported as 100;
		// otherwise the platform percent is passed through.
		msg.arg1 =  mLastMediaLength > 0? 100 : percent;
		sendEvent(msg);
	}
	
	private void sendEvent(Message msg) {
		// Events are dropped while no handler is set.
		if(mEventHandler != null)
			mEventHandler.sendMessage(msg);
	}


}
