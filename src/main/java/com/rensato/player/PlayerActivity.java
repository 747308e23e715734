/*
 * Runs full-screen video playback: onCreate reads one of three intent bundles (a playlist held by
 * the application, a single path handed over by another app, or a series and episode reference
 * still to be fetched), fills mPlayList and hands the item at mCurrentIndex to the
 * MediaPlayerManager through createMediaPlayer. Items with no playable path first pass through the
 * data provider's URL request, UrlReachableTask or GetMovieInfoTask, and each of their callbacks
 * calls createMediaPlayer again once the data is in place. Player state comes back as Handler
 * messages in initializeEvents, which drive the buffering overlay, the seek bar, resume seeks,
 * completion and error handling. The same handler times the control-bar auto-hide, the
 * navigation-bar hide and the buffering hide with delayed messages. destroyMediaPlayer has to run
 * before another item is started, because it saves the position to play history and registers any
 * live recording as a finished download.
 */
package com.rensato.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.player.PlayAndDL.MovieStreamType;
import com.rensato.player.PlayAndDL.URLSniffing;
import com.rensato.player.common.Connectivity;
import com.rensato.player.common.SystemUtility;
import com.rensato.player.common.Utils;
import com.rensato.player.interfaces.InterruptTask;
import com.rensato.player.interfaces.MediaPlayerBase;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.GuideInfo;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;
import com.rensato.player.stream.MediaState;
import com.rensato.player.stream.MediaUrlInfo;
import com.rensato.player.stream.OfflineItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener {
	private static final String TAG = "PlayerActivity";
	/**
	 * One manager object serves the whole activity; createMediaPlayer and destroyMediaPlayer
	 * create and release the player inside it, and this field is never reassigned.
	 */
	private MediaPlayerManager   mMediaPlayer = MediaPlayerManager.getInstance();
	/**
	 * Both surfaces are passed to the manager before each creation, and changeSurfaceSize resizes
	 * whichever one the manager reports as current.
	 */
	private VideoPlayerView      mSurfaceViewDaroon;
	private VideoPlayerView      mSurfaceViewDefault;
	private TextView			 mTextSource;
	private TextView             mTextViewPosition;
	private TextView             mTextViewLength;
	private TextView             mTextViewStatus;
	private TextView             mTextViewName;
	private TextView             mTextViewClock;
	private TextView             mTextViewLargePosition;
	private TextView             mTextViewDecodeMode;
	private RelativeLayout       mControlBarLayout;
	private RelativeLayout       mBufferingLayout;
	private ProgressBar          mProgressBarPrepairing;
	private SeekBar              mSeekBarProgress;
	private TextView             mTextViewBuffering;
	
	private LinearLayout         mLinearLayoutDVDCtrl;
	private ImageButton          mImageButtonLock;
	private ImageButton          mImageButtonPlay;
	private ImageButton          mImageButtonNext;
	private ImageButton          mImageButtonRewind;
	private ImageButton          mImageButtonPrev;
	private ImageButton          mImageButtonLiveNext;
	private ImageButton          mImageButtonLivePrev;
	private ImageButton          mImageButtonForward;
	private ImageButton          mImageButtonVideoMode;  
	private ImageButton          mImageButtonTVGuide;
	private ImageButton			 mImageButtonRecord;
	private Drawable             mIconPlay;
	private Drawable             mIconPause;
	private View                 mSeekbarPanel;

	/**
	 * Video size comes from MEDIA_PLAYER_VIDEO_SIZE_CHANGED. It stays 0 until the player reports
	 * it, and changeSurfaceSize forces the surface holder to these values.
	 */
	private int                  mVideoHeight = 0;
	private int                  mVideoWidth = 0;
	/**
	 * The aspect ratio is stored by MEDIA_PLAYER_VIDEO_ASPECT_RATIO_CHANGED and defaults to 1/1.
	 * It takes effect only on the next changeSurfaceSize call, because that message does not call
	 * it.
	 */
	private int                  mVideoAspectRatioNum = 1;
	private int                  mVideoAspectRatioDen = 1;
	
	private SeekBar              mVolumeBar;
	private LinearLayout         mVolumeView;
	
	private SeekBar              mBrightnessBar;
	private LinearLayout         mBrightnessView;

	/**
	 * Main-thread handler that receives the player events forwarded by the manager as well as this
	 * class's own delayed hide messages, so all UI changes from playback run on the UI thread.
	 */
	private Handler              mEventHandler;
	/**
	 * Acquired in onResume and released in onPause or when the player reports the paused state;
	 * the window's keep-screen-on flag is toggled alongside it.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * While true, Back only shows a toast, and lockScreen has pinned the orientation to the
	 * current rotation.
	 */
	private boolean              mIsLock = false;	
	private TextView             mTextViewSpeed;

	private GoogleAnalyticsTracker mTracker;
	private RelativeLayout 		 mInfoLayout;
	private ImageButton          mBtnBatteryLevel;
	private TextView             mTextViewStatusGuide;
	private Bitmap               mIconBatteryValue;
	private BroadcastReceiver    mBattReceiver;
	private BroadcastReceiver    mScreenReceiver;
	/**
	 * Indexed directly by mMediaPlayer.getDecodeMode() when the duration arrives, so the entries
	 * must stay in decode-mode order.
	 */
	private String[]             mDecodeModeName;
	private GestureDetector      mGestureDetector;
	private AudioManager         mAudioManager;
	private Drawable []          mDrawableVideoMode = null;
	private PopupWindow          mVideoSetWindow;

	/**
	 * For the net_video_url launch the list holds one item at index 0, which GetMovieInfoTask
	 * replaces on every fetch, and the episode number is kept in mPlayIndex instead.
	 */
	private MediaItemList        mPlayList = null;
	private int                  mCurrentIndex = -1;
	/**
	 * True while the user drags the progress bar; progress messages from the player are ignored
	 * then, so the thumb does not jump back under the finger.
	 */
	private boolean              mIsSeeking = false;

	/**
	 * Result of sorting the current item in createMediaPlayer; both nonzero values go to
	 * UrlReachableTask, which chooses a path and calls createMediaPlayer again.
	 */
	private static final int     URL_CAN_PLAY = 0;
	private static final int     URL_NEED_TEST_REACHABLE = 1;
	private static final int     URL_NEED_SNIFFE = 2;
	/**
	 * Private message codes posted to mEventHandler next to the player event codes and handled in
	 * the same switch in initializeEvents.
	 */
	private static final int     HIDE_CONTROLLER_BAR = 8212;
	private static final int     HIDE_NAV_BAR = 8213;
	private static final int     HIDE_BUFFERING_LAYOUT = 8214;
	/**
	 * Delay before the controller bar hides itself after the last interaction; sendAutoHideMsg
	 * restarts this countdown on every call.
	 */
	private static final int     AUTO_HIDE_MS = 5000;
	/**
	 * Last battery level that was drawn; the battery receiver redraws the icon only when a new
	 * level differs from it.
	 */
	private int                  mBatteryLevel = 0;
	private int                  mScreenWidth = 0;
	private int                  mScreenHeight = 0;
	/**
	 * mSeriesId, mPlayIndex, mCount and mTopClassifyId come from the net_video_url bundle. mCount
	 * of -1 means the episode count is unknown, and GetMovieInfoTask then fetches it.
	 */
	private long                 mSeriesId;
	private int                  mPlayIndex;
	private int                  mCount;
	private int                  mTopClassifyId;
	/**
	 * Decode mode requested for the next createMediaPlayer. That method resets it to auto after
	 * each creation, so a caller's choice applies only to the first item and later items use the
	 * per-path lookup.
	 */
	private int                  mDecodeMode = 0;
	/**
	 * Toggled by the record button; createMediaPlayer reads it to attach a record file and force
	 * software decoding for live net streams.
	 */
	private boolean              mIsRecording;
	private static final String  CLOCK_FORMAT_12H = "hh:mm";
	private static final String  CLOCK_FORMAT_24H = "kk:mm";	
	private boolean              mIsAutoHide = false;
	/**
	 * Task handles kept so interruptAsyncTask can cancel or interrupt whatever fetch is still
	 * running before a new one starts.
	 */
	private AlertDialog          mSelectUrlDlg = null;
	private UrlReachableTask     mUrlReachableTask = null;
	private GetMovieInfoTask     mGetMovieInfoTask = null;
	private InterruptTask        mGetMovieUrl;
	/**
	 * Together with mIsLastPositionChanged this makes the progress handler seek to the saved
	 * position at most once after a title change; saveLastPosition resets both.
	 */
	private boolean              mIsTitleChanged = false;
	private boolean              mIsLastPositionChanged = false;
	/**
	 * Timer that polls free external storage while recording; it is set only between
	 * startStorageCardMemoryCheck and stopStorageCardMemoryCheck.
	 */
	private Timer                mCheckSDCardMemory;
	private boolean              mIsShowBuffering = true;
	/**
	 * Set to the duration when the play button pauses and to 0 when it resumes, so a value above 0
	 * tells forwardOrRewind that playback is paused.
	 */
	private long                 mMediaDuration;
	/**
	 * Path of the current live recording. While it is non-null, destroyMediaPlayer imports any
	 * file found there into the download list and then clears it.
	 */
	private String               mSavePath;
	/**
	 * Set when the player reports PLAYING and cleared by destroyMediaPlayer; a decode-change error
	 * saves the position only while it is set.
	 */
	private boolean              mIsPlayed = false;
	/**
	 * A seek made while paused through the play button, applied when play resumes; -1 means none
	 * is pending.
	 */
	private int                  mPausedSeekTo = -1;
	/**
	 * Menu id ranges for the dynamic submenus, each 100 ids wide (262344 - 262244).
	 * onOptionsItemSelected subtracts the base to get the track or program index, so a 101st entry
	 * would fall into the next range.
	 */
	private static final int     SUBTITLE_TRACK_BASE_ID = 262244;
	private static final int     AUDIO_TRACK_BASE_ID = 262344;
	private static final int     PROGRAM_BASE_ID = 262444;
	private static final int     MAX_MENU_BASE_ID = 262544;
	/**
	 * Positions of entries in the inflated player_menu; onPrepareOptionsMenu looks them up with
	 * menu.getItem, so they must follow the menu resource order.
	 */
	private static final int     MENU_INDEX_SUBTITLE_TRACKS = 0;
	private static final int     MENU_INDEX_AUDIO_TRACKS = 1;
	private static final int     MENU_INDEX_GOTO_POS = 3;
	private static final int     MENU_INDEX_PROGRAMS = 4;
	/**
	 * One flag per URL of the current live item, set once that URL has been tried;
	 * getNextTVSourceUrlIndex returns the first unset one, and it is reset to null whenever the
	 * channel changes.
	 */
	private ArrayList<Boolean>   mLiveTVSourcePlayRecord = null;
	private int                  mResolution;
	/**
	 * Set once createMediaPlayer has passed all checks and cleared by destroyMediaPlayer;
	 * updateSourceText does nothing until it is set.
	 */
	private boolean              mIsCanPlay;
	/**
	 * True from player creation until the first PREPARED or BUFFERING_UPDATE message, whichever
	 * comes first hides the prepare overlay and clears it.
	 */
	private boolean              mIsPreparingToPlay;
	private boolean              mBufferingHidePending;
	/**
	 * Which switchTo*UI method ran last, so changeSurfaceSize can run it again after the screen
	 * size changes; -1 until one has run.
	 */
	private int                  mCurPlayerStatus = -1;
	private static final int     PLAYER_LOCAL_UI = 0;
	private static final int     PLAYER_LIVE_UI = 1;
	private static final int     PLAYER_SINGLE_UI = 2;
	private static final int     PLAYER_MUTIL_UI = 3;
	/**
	 * Indexed by the video size mode preference in setVideoModeButtonIcon, so the order must
	 * follow the mode values that the video mode button cycles through.
	 */
	private static final int[]   VideoModeDrawableIds = {R.drawable.ic_button_keep_ar, R.drawable.ic_button_pan_scan, R.drawable.ic_button_fill, R.drawable.ic_button_4_3, R.drawable.ic_button_16_9, R.drawable.ic_button_original_size};
	private static final int REQUEST_CODE_TV_GUIDE = 4387;
	/**
	 * Each DVD panel button is bound to onClick in initializeControls and mapped there to a menu
	 * or navigation call.
	 */
	private static final int[] DVDCtrlButtonIds = {R.id.dvd_ctrl_menu_root, R.id.dvd_ctrl_nav_down, R.id.dvd_ctrl_nav_enter, R.id.dvd_ctrl_nav_left, R.id.dvd_ctrl_nav_right, R.id.dvd_ctrl_nav_up};
	
	/**
	 * Buttons of the playback failure dialog. Play again first offers the source chooser and
	 * replays only when onMediaSource finds a single source; play next falls back to closing on
	 * the last item; stop closes.
	 */
	private DialogInterface.OnClickListener mPlaybackFailureClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE :
					if (!onMediaSource()) {
						replay();
					}
					break;	
				case DialogInterface.BUTTON_NEUTRAL :
					if (!isLastMediaFile()) {
						playNextOrPrevious(true);
					} else {
						finish();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE :
					finish();
					break;
				}
			}
	};
		
	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		// A landscape preference pins the orientation at start; API 9 and later allow either
		// landscape side through the sensor.
		boolean isLandscape = isLandscapeSetting();
		if (isLandscape) {
			if (Build.VERSION.SDK_INT >= 9) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}

		/* Keep screen on */
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but acquired only in onResume, matching the release in onPause.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
		
		// The tracker may stay null if this throws, which is why every later tracker call is also
		// wrapped in try/catch.
		try {
			 mTracker = GoogleAnalyticsTracker.getInstance();
		} catch(Exception e) {
			Log.d(TAG, e.toString());
		}
		mDecodeModeName = new String[4];
		mDecodeModeName[0] = getString(R.string.txt_decode_mode_auto);
		mDecodeModeName[1] = getString(R.string.txt_decode_mode_hardware);
		mDecodeModeName[2] = getString(R.string.txt_decode_mode_software);
		mDecodeModeName[3] = getString(R.string.txt_decode_mode_compatible);
		// Screen size is read here and again in onConfigurationChanged; it sets the
		// narrow-portrait layouts, the gesture zones and the widest stream UrlReachableTask will
		// choose.
		mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
		
	    /* Events */
		initializeEvents();
		
		/* Initialize the UI */
		initializeControls();

		// Creates the battery and screen receivers that onStart registers, so it has to run before
		// onStart.
		monitorBatteryState();
		
		// Only devices on API 14 or later without a hardware menu key get this listener, as they
		// show an on-screen navigation bar that the player hides and restores.
		if (Build.VERSION.SDK_INT >= 14 
				&& !ViewConfiguration.get(this).hasPermanentMenuKey()) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
						    View decorView = getWindow().getDecorView();
						    // Writes the reported visibility back to the decor view only when it
						    // differs, so the listener does not re-trigger itself with the same
						    // value.
						    if (decorView.getSystemUiVisibility() != visibility) {
						    	decorView.setSystemUiVisibility(visibility);
						    }
						    
						    // Becoming visible shows the controls, with ignoreSystemUI forcing the
						    // show branch; low profile is reset to visible and then falls into the
						    // hide case, just like a hidden navigation bar.
						    switch (visibility){
				            case View.SYSTEM_UI_FLAG_VISIBLE:
				            	toggleVisiableControlBar(false, true);
				            	if (mIsAutoHide) {
				            		sendAutoHideMsg(true);
				            	}
				            	break;
							case View.SYSTEM_UI_FLAG_LOW_PROFILE:
						    	 decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						    	 /* No break:fall through */
							case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
								toggleVisiableControlBar(true, false);
								break;
						    }
						}
			});
		}
	    
		/* Read extras */
		Bundle extras = getIntent().getExtras();
		// Extras are tried in this order: playlist, extract, then net_video_url; the first bundle
		// found wins.
		Bundle bundle = extras.getBundle("playlist");
		if (bundle == null) {
			bundle = extras.getBundle("extract");
			if (bundle != null) {
				initFromExtractBundle(bundle);
			} else {
				bundle = extras.getBundle("net_video_url");
				if (bundle !=null) {
					initFromNetVideoUrlBundle(bundle);
					// GetMovieInfoTask or getLiveList calls createMediaPlayer once the data
					// arrives, and the mobile-data toast was already shown in
					// initFromNetVideoUrlBundle, so the shared start below is skipped.
					return; // the movie info is loaded asynchronously
				} else {
					Log.d(TAG,"I do not known anything happen!");
				}
			}
		} else {
			initFromPlaylistBundle(bundle);
		}
		
		if (mPlayList != null) {
			MediaItem item = mPlayList.get(mCurrentIndex);
			// The mobile-data warning is only for network items, meaning anything that is not a
			// DVD image, not a local file and not an offline download.
			if (item.getMediaFileType() != MediaItem.TYPE_DVD
					&& item.getMediaFileType() != MediaItem.TYPE_MEDIA_FILE
					&& !(item instanceof OfflineItem)) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				boolean flagNotify = pref.getBoolean("pref_key_notify_3g", true);
				if (flagNotify && Connectivity.isConnected(this) && !Connectivity.isConnectedWiFi(this)) {
					Toast.makeText(this, R.string.msg_not_use_wifi, Toast.LENGTH_LONG).show();
				}
			}
			Log.d(TAG,"Get playlist current index is "+ mCurrentIndex);
			createMediaPlayer();
		} else {
			Log.d(TAG,"Oh No! The playlist is empty?!");
		}
	}
	
	/**
	 * Uses the playlist held by the application object; the index and decode mode chosen by the
	 * caller come from the bundle.
	 */
	private void initFromPlaylistBundle(Bundle bundle) {
		mCurrentIndex = bundle.getInt("index");
		mDecodeMode = bundle.getInt("decode_mode");
		mPlayList = ((DataProviderManager)getApplication()).getPlayList();
		switchToLocalUI();
		refreshStateOfPreOrNextBtn();
	}
	
	private void initFromExtractBundle(Bundle bundle) {
		mCurrentIndex  = 0;
		mDecodeMode = bundle.getInt("decode_mode");
		mPlayList     = new MediaItemList();
		MediaItem     item = new MediaItem();
		item.setPath(bundle.getString("path"));
		int nSlashIndex = item.getPath().lastIndexOf('/');
		String sName;
		if (nSlashIndex < 0) {
			sName = item.getPath();
		} else {
			sName = item.getPath().substring(nSlashIndex+1);
		}
		item.setMovieName(sName);
		Log.d(TAG,"Play from extract application, path is "+bundle.getString("path"));
		if (item.getPath().indexOf('/') == 0)
		{
			item.setMediaFileType(MediaItem.TYPE_MEDIA_FILE); // local file
		}
		else
		{
			item.setMediaFileType(MediaItem.TYPE_NET_STREAM);
		}
		// The suffix test is case-sensitive and needs no dot, so any path ending in "iso" is
		// treated as a DVD image, local or not.
		if (item.getPath().endsWith("iso"))
		{
			item.setMediaFileType(MediaItem.TYPE_DVD); // DVD image
		}
		mPlayList.add(item);
		switchToLocalUI();
	}

	/**
	 * Sets up the series launch: the UI is chosen from the channel and episode count, then either
	 * the live channel list or the movie info is fetched, and their callbacks start playback.
	 */
	private void initFromNetVideoUrlBundle(Bundle bundle) {
		Log.d(TAG, "Maybe play the url stream");
		mCurrentIndex = 0;
		mPlayIndex = bundle.getInt("index");
		mDecodeMode = bundle.getInt("decode_mode");
		mCount = bundle.getInt("count");
		mSeriesId = bundle.getLong("series_id");
		mTopClassifyId = bundle.getInt("top_classify_id");
		mResolution = bundle.getInt("resolution");
		if (mTopClassifyId == MediaItem.CHANNEL_ID_LIVE) { // live tv
			switchToLiveUI();
			// For a live channel refreshStateOfPreOrNextBtn reads only the live list, so calling
			// it here before mPlayList exists does not touch the list.
			refreshStateOfPreOrNextBtn();
		} else {
			// With mCount of -1 no UI is chosen yet; GetMovieInfoTask fetches the count and picks
			// the single or multi-episode UI in onPostExecute.
			if (mCount != -1) {
				if (mCount <= 1) {
					switchToSigleTaskPlayUI();
				} else {
					switchToMultiTaskPlayUI();
					refreshStateOfPreOrNextBtn();
				}
			}
		}
		mPlayList = new MediaItemList();
		DataProviderManager dataProviderMgr = DataProviderManager.getInstance();
		// Live channels need the channel list to map mSeriesId to a position; when it is not
		// loaded, getLiveList fetches it and its listener starts GetMovieInfoTask.
		if (mTopClassifyId == MediaItem.CHANNEL_ID_LIVE && dataProviderMgr.getLiveList() == null) {
			getLiveList();
		} else {
			boolean isReply = bundle.getBoolean("reply");
			mGetMovieInfoTask = new GetMovieInfoTask();
			// The reply flag travels as a second integer, 1 or 0, because the task's parameters
			// are all Integer.
			mGetMovieInfoTask.execute(mPlayIndex, isReply ? 1 : 0);
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean flagNotify = pref.getBoolean("pref_key_notify_3g", true);
		if (flagNotify && Connectivity.isConnected(this) && !Connectivity.isConnectedWiFi(this)) {
			Toast.makeText(this, R.string.msg_not_use_wifi, Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Pushes the stored video size, aspect ratio, screen size and size mode into the current
	 * surface view and requests a new layout. It then reruns the current switchTo*UI method, since
	 * the narrow-portrait layout depends on the screen size; nothing happens while the manager has
	 * no holder.
	 */
	private void changeSurfaceSize() {
		VideoPlayerView surfaceView = (VideoPlayerView)mMediaPlayer.getCurrentSurfaceView();
		SurfaceHolder sufaceHolder = mMediaPlayer.getCurrentHolder();
		if (sufaceHolder != null) {
			// force video size
			sufaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
			surfaceView.setSrceenSize(mScreenWidth, mScreenHeight);
			surfaceView.setVideoWidth(mVideoWidth);
			surfaceView.setVideoHeight(mVideoHeight);
			surfaceView.setVideoAspectRatioNum(mVideoAspectRatioNum);
			surfaceView.setVideoAspectRatioDen(mVideoAspectRatioDen);
			surfaceView.setVideoMode(getVideoSizeMode());
			surfaceView.requestLayout();
			switch (mCurPlayerStatus) {
			case PLAYER_LOCAL_UI:
				switchToLocalUI();
				break;
			case PLAYER_LIVE_UI:
				switchToLiveUI();
				break;
			case PLAYER_MUTIL_UI:
				switchToMultiTaskPlayUI();
				break;
			case PLAYER_SINGLE_UI:
				switchToSigleTaskPlayUI();
				break;
			}
			updateSourceText();
		}
	}
	
	private void createMediaPlayer() {
		// There are three cases: no list, an index past the end (a series list that is still empty
		// until its fetch completes), or an item to prepare.
		if (mPlayList == null) {
			Log.d(TAG,"The playlist is null");
		} else if (mCurrentIndex >= mPlayList.size()) {
			Log.d(TAG,"current index big than playlist size");
			// Fetches the episode again with the same reply flag as the previous task; without an
			// earlier task nothing is started.
			if (mGetMovieInfoTask != null) {
				boolean isReply = mGetMovieInfoTask.getIsReply();
				mGetMovieInfoTask = new GetMovieInfoTask();
				mGetMovieInfoTask.execute(mPlayIndex, isReply ? 1 : 0);
			}
		}else {
			int urlType = URL_CAN_PLAY;
			MediaItem item = mPlayList.get(mCurrentIndex);
			// A live item with no URL list gets it from the data provider. mGetMovieUrlListener
			// stores the list and calls this method again, and that call then takes the
			// reachability branch.
			if (item.getUrlInfo() == null && !(item instanceof OfflineItem)) {
				if (item.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE) {
					mBufferingLayout.setVisibility(View.VISIBLE);
					sendEnsureBufferingLayoutHiden(false);
					mTextViewStatus.setVisibility(View.VISIBLE);
					mTextViewStatus.setText(String.format(getString(R.string.text_get_movie_info)));
					mProgressBarPrepairing.setVisibility(View.VISIBLE);
					DataProviderManager dataManager = DataProviderManager.getInstance();
					mGetMovieUrl = dataManager.getMovieUrl(item.getMovieId(), mGetMovieUrlListener, null);
					return;
				} else {
					// Video pages need stream sniffing before they can play; other items without
					// URL info can play their path directly, or stop here when there is none.
					if (item.getMediaFileType() == MediaItem.TYPE_VIDEO_URL) {
					     urlType = URL_NEED_SNIFFE;
					} else if (item.getPath() == null) {
				         Log.d(TAG,"Ahha, nothing to play:(");
				         return;
					}
				}
			} else if (item.getPath() == null && !(item instanceof OfflineItem)) {
				urlType = URL_NEED_TEST_REACHABLE;
			}
			if (urlType != URL_CAN_PLAY) {
				// Cancels any fetch still running so a late result cannot restart playback after
				// this task's result.
				interruptAsyncTask();
				mUrlReachableTask = new UrlReachableTask();
				mUrlReachableTask.execute(item);
			} else {
				// Local files and local DVD images are checked on disk first; smb DVD paths are
				// not local paths and skip the check.
				if (item.getMediaFileType() == MediaItem.TYPE_MEDIA_FILE ||
					(item.getMediaFileType() == MediaItem.TYPE_DVD && !item.getPath().startsWith("smb://"))) {
					File file = new File(item.getPath());
					if (!file.exists()) {
							String fmt = getString(R.string.msg_file_no_exists);
							String sErrMsg = String.format(fmt, file.getAbsolutePath());
							Toast.makeText(this, sErrMsg, Toast.LENGTH_LONG).show();
							finish();
						return;
					}
				}
				String name = item.getMovieName();
				if (name == null) {
					name = "Unknown";
				}
				try {
					if (item instanceof OfflineItem) {
						mTracker.trackEvent("play", name, ((OfflineItem)item).getSavePath(), 0);
					} else {
					    mTracker.trackEvent("play",name, item.getPath(), 0);
					}
				} catch(Exception e) {
					Log.d(TAG, e.toString());
				}
				mIsCanPlay = true;
				// The source selector is enabled only when there is more than one URL and no
				// recording is in progress.
				if (!mIsRecording && item.getUrlInfo() != null && item.getUrlInfo().size() > 1) {
					mTextSource.setEnabled(true);
					mTextSource.setTextColor(Color.WHITE);
				} else {
					mTextSource.setEnabled(false);
					mTextSource.setTextColor(Color.GRAY);
				}
				updateSourceText();
				boolean isLive = false;
				if (item.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE) {
					isLive = true;
				}
				// For live channels the button opens the program guide; in the multi-episode UI
				// the same button opens the episode list popup.
				mImageButtonTVGuide.setEnabled(isLive || mCurPlayerStatus == PLAYER_MUTIL_UI);
				mImageButtonRecord.setVisibility(isLive ? View.VISIBLE : View.INVISIBLE);
				// The surfaces, handler and item must be given to the manager before
				// createMediaPlayer, which uses them.
				mMediaPlayer.setSurfaceViewDefault(mSurfaceViewDefault);
				mMediaPlayer.setSurfaceViewDaroon(mSurfaceViewDaroon);
				mMediaPlayer.setEventHandler(mEventHandler);
				mMediaPlayer.setMediaItem(item);
				// Offline items are passed as local files, so timeshift is decided for them as for
				// a local file and not by their stored type.
				setupTimeshift((item instanceof OfflineItem) ? MediaItem.TYPE_MEDIA_FILE : item.getMediaFileType());
				// Auto means the caller gave no mode, so the mode saved for this path (the save
				// path for offline items) is looked up.
				if (mDecodeMode == MediaPlayerManager.DECODER_MODE_AUTO) { // not set by the caller
					if (item instanceof OfflineItem) {
						mDecodeMode = DecodeModeManager.getInstance().getDecodeMode(((OfflineItem)item).getSavePath());
					} else {
						mDecodeMode = DecodeModeManager.getInstance().getDecodeMode(item.getPath());
					}
				}
				// Recording forces software decoding, and the file is named after the current guide
				// program when one exists.
				if (mIsRecording && item.getMediaFileType() == MediaItem.TYPE_NET_STREAM) {
					DataProviderManager dataProviderMgr = DataProviderManager.getInstance();
					ArrayList<CNSeriesInfo> seriesList = dataProviderMgr.getLiveList();
					int position = dataProviderMgr.getLiveItemIndex(mSeriesId);
					GuideInfo guide = GuideDataManager.getCurrentGuide(seriesList.get(position).getGuide());
					String recordName = item.getMovieName();
					if (guide != null) {
						recordName = guide.getProgramName();
					}
					recordName = Utils.getValidFileName(recordName);
					String extension = ".mp4";
					String timeInfo = DateFormat.format("yyMMddkkmmss", System.currentTimeMillis()).toString();
					if (item.getPath().indexOf("mms://") != -1) {
						extension = ".asf";
					}
					mSavePath = DownloadManager.getInstance().getSavePath();
					Utils.ensurePathExist(mSavePath, true);
					// The file name is appended to the download save path with no separator added.
					mSavePath = mSavePath + recordName + "_" + timeInfo + extension;
					mMediaPlayer.setLiveRecordSettings(mSavePath);
					mMediaPlayer.createMediaPlayer(MediaPlayerManager.DECODER_MODE_SOFTWARE);
				} else {
					// Clearing the record settings makes sure a previous recording's file is not
					// reused by a replay without recording.
					mMediaPlayer.setLiveRecordSettings(null);
					mMediaPlayer.createMediaPlayer (mDecodeMode);
				}
				// The reset makes the caller's mode apply to this creation only; replays and later
				// items look up the mode per path again.
				mDecodeMode = MediaPlayerManager.DECODER_MODE_AUTO;
				// Player settings are applied before the prepare overlay is shown; any pending
				// buffering hide is cancelled so the overlay stays until PREPARED or the first
				// buffering update.
				setupPlayer();
				mProgressBarPrepairing.setVisibility(View.VISIBLE);
				mTextViewStatus.setText(R.string.text_prepare_to_play);
				mTextViewStatus.setVisibility(View.VISIBLE);
				mBufferingLayout.setVisibility(View.VISIBLE);
				sendEnsureBufferingLayoutHiden(false);
				mIsPreparingToPlay = true;
			}
		}
	}
	
	/**
	 * Shows the quality label of the current source. The URL equal to the path is chosen (the last
	 * match wins) and, for video pages, the stream index replaces it; heights map as at least 1080
	 * super, at least 720 high, at least 480 standard, anything lower fluency, so a 720-line
	 * source reads high definition.
	 */
	private void updateSourceText() {
		if (mIsCanPlay && mTextSource.getVisibility() == View.VISIBLE) {
			int defaultSource = 0;
			MediaItem item = mPlayList.get(mCurrentIndex);
			ArrayList<MediaUrlInfo> urlInfos = item.getUrlInfo();
			for (int i = 0; i < urlInfos.size(); i++) {
				if (item.getPath().equalsIgnoreCase(urlInfos.get(i).getUrl())) {
					defaultSource = i;
				}
			}
			if (item.getMediaFileType() == MediaItem.TYPE_VIDEO_URL) {
				defaultSource = item.getStreamIndex();
			}
			MediaUrlInfo urlInfo = urlInfos.get(defaultSource);
			int strId;
			if (urlInfo.getHeight() >= 1080) {
				strId = R.string.movie_source_type_super_definition;
			} else if (urlInfo.getHeight() >= 720) {
				strId = R.string.movie_source_type_high_definition;
			} else if (urlInfo.getHeight() >= 480) {
				strId = R.string.movie_source_type_standard;
			} else {
				strId = R.string.movie_source_type_fluency;
			}
			mTextSource.setText(strId);
		}
	}
	
	/**
	 * Builds the timeshift settings and always passes them to the manager, disabled unless the
	 * buffer preference is on, external storage is mounted and the type is 3, a net stream or a
	 * video page.
	 */
	private void setupTimeshift(int mediaFileType) {
		MediaPlayerBase.TimeshiftSettings timeshift = new MediaPlayerBase.TimeshiftSettings();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean flagEnableBuffer = pref.getBoolean("pref_key_enable_buffer", false);
		boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		timeshift.enable = flagEnableBuffer && isMounted && (mediaFileType == 3 ||
			mediaFileType == MediaItem.TYPE_NET_STREAM || mediaFileType == MediaItem.TYPE_VIDEO_URL);
		if (timeshift.enable) {
			// The buffer size is in MB. If it is 0 or less, or larger than the free space, the
			// free space in MB is used, capped at 128: a setting of 256 with 200 MB free gives
			// 128, and a setting of 64 with 40 MB free gives 40.
			String sBufferSize = pref.getString("pref_key_buffer_size", "128"); //128Mb
			int nBufferSize = Integer.parseInt(sBufferSize);
			long lAvailableMemory = Utils.getAvailableExternalMemorySize();
			if (nBufferSize <= 0
				|| nBufferSize * 1024 * 1024 > lAvailableMemory) {
				nBufferSize = (int)(lAvailableMemory/(1024 * 1024));
				if (nBufferSize > 128) {
					nBufferSize = 128;
				}
			}
			timeshift.ts_size = nBufferSize;
			String sCachePath = null;
			// API 8 and later use the app's external cache directory; older systems use a fixed
			// path on the card that is created if missing.
			if (Build.VERSION.SDK_INT >= 8) {
				sCachePath = getExternalCacheDir().getAbsolutePath();
			} else {
				sCachePath = "/sdcard/dsplayer/cache";
				Utils.ensurePathExist(sCachePath, true);
			}
			timeshift.ts_path = sCachePath;
		}
		mMediaPlayer.setTimeshiftSettings(timeshift);
	}
	
	/**
	 * Tears down the current player. Any recording is stopped and its file is added to the
	 * download list as a finished import, the position is saved, and only then is the player
	 * stopped and released.
	 */
	protected void destroyMediaPlayer() {
		if (mMediaPlayer != null) {
			Log.d(TAG,"Destroy current media player");
			mIsCanPlay = false;
			mIsPlayed = false;
			mTextViewStatus.setVisibility(View.GONE);
			// A recording left behind is imported only if the file exists; the path and the
			// storage poll are cleared either way, so the next playback starts without a record
			// target.
			if (mSavePath != null) {
				disableLiveRecord();
				File file = new File(mSavePath);
				if (file.exists()) {
					OfflineItem item = new OfflineItem();
					item.setMovieId(OfflineItem.IMPORT_MOVIE_ID);
					item.setMediaFileType(MediaItem.TYPE_NET_STREAM);
					item.setMovieName("offline_import_task");
					item.setSeriesId(-1L);
					item.setLastModified(file.lastModified());
					item.setExtension(Utils.getExtension(mSavePath));
					item.setState(OfflineItem.DOWNLOAD_STATE_FINISH);
					item.setSavePath(mSavePath);
					item.setDownloadedSize(file.length());
					item.setTaskType(OfflineItem.TASK_TYPE_IMPORT);
					DownloadManager downloadMgr = DownloadManager.getInstance();
					downloadMgr.addDownloadTask(item);
					Toast.makeText(this, getString(R.string.record_data_saved), Toast.LENGTH_LONG).show();
				}
				mSavePath = null;
				stopStorageCardMemoryCheck();
			}
			// Must run before stop and release, because for DVDs it reads the current title and
			// chapter from the player.
			saveLastPosition();
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
	}
	
	/**
	 * Creates the main-thread handler that turns player events and the private hide messages into
	 * UI changes, seeks and lifecycle steps.
	 */
	protected void initializeEvents() {
		mEventHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// Auto-hide fired; mustHideAll true makes this a hide even when nothing is
					// showing.
					case HIDE_CONTROLLER_BAR :
						toggleVisiableControlBar(true, false);
					break;
					// Posted two seconds after the controls hide on devices with a navigation bar,
					// so the bar disappears with them.
					case HIDE_NAV_BAR :
						getWindow().getDecorView().setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					break;
					// The delayed buffering hide. mBufferingHidePending stays set afterwards, so
					// the buffering handler keeps these views hidden until a call with false
					// clears it, such as a positive percentage.
					case HIDE_BUFFERING_LAYOUT :
						mTextViewBuffering.setVisibility(View.GONE);
						mProgressBarPrepairing.setVisibility(View.GONE);
						mTextViewStatus.setVisibility(View.GONE);
						mTextViewStatusGuide.setVisibility(View.GONE);
						mBufferingLayout.setVisibility(View.GONE);
						Log.d("test", "HIDE_BUFFERING_LAYOUT");
					break;
					// On ready, a non-stream item with a saved position resumes there once; DVDs
					// restore title and chapter before seeking. Other items are treated like a
					// title change, which lets the progress handler seek to the saved position
					// later.
					case MediaPlayerBase.MEDIA_PLAYER_READY : {
						Log.d(TAG,"MEDIA_PLAYER_READY");
				    	MediaItem item = mPlayList.get(mCurrentIndex);
						
						if (item.getMediaFileType() != MediaItem.TYPE_NET_STREAM && item.getPosition() > 0) {
							if (item.getMediaFileType() == MediaItem.TYPE_DVD) {
								int lastTitle = item.getLastTitle();
								int lastChapter = item.getLastChapter();
								if (lastTitle > 0 && lastChapter >= 0) {
									Log.d(TAG,"Set DVD last title"+lastTitle+" chapter"+lastChapter);
									mMediaPlayer.setTitle(lastTitle);
									mMediaPlayer.setChapter(lastChapter);
								}
							}
						    long lSeekTo = item.getPosition();
						    mMediaPlayer.seekTo(lSeekTo);
						    // Clearing the position makes the resume happen once; a later ready
						    // event or the hardware-decode path in PREPARED finds 0 and skips it.
						    item.setPosition(0); //just once
						    Log.d(TAG,"Resume seek to "+lSeekTo);
						} else {
							// handled like a title change
							Log.d(TAG, "Title changed "+msg.arg1);
							if (!mIsLastPositionChanged) {
								mIsTitleChanged = true;
							}
						}
					} break;
					// Prepared ends the prepare overlay if a buffering update has not done so
					// already, and then starts playback.
					case MediaPlayerBase.MEDIA_PLAYER_PREPARED : {
						if (mIsPreparingToPlay) {
							mIsPreparingToPlay = false;
							mProgressBarPrepairing.setVisibility(View.INVISIBLE);
							mTextViewStatus.setVisibility(View.INVISIBLE);
							mBufferingLayout.setVisibility(View.INVISIBLE);
						}
						MediaItem item = mPlayList.get(mCurrentIndex);
						// For hardware decoding the resume seek is done here on prepare instead;
						// whichever event comes first clears the position, so only one seek
						// happens.
						if (mMediaPlayer.getDecodeMode() == MediaPlayerManager.DECODER_MODE_HARDWARE
								&& item.getPosition() > 0 && item.getMediaFileType() != MediaItem.TYPE_DVD) {
							mMediaPlayer.seekTo(item.getPosition());
							item.setPosition(0);
						}
						mMediaPlayer.play();
					} break;
					// Video mode switching is enabled only after playback really starts, and the
					// play button then shows the pause icon.
					case MediaPlayerBase.MEDIA_PLAYER_STATE_PLAYING :
						mIsPlayed = true;
						mImageButtonVideoMode.setEnabled(true);
						Log.d(TAG,"Playing ...");
						mImageButtonPlay.setImageDrawable(mIconPause);
					break;
					case MediaPlayerBase.MEDIA_PLAYER_STATE_PAUSED :
						// The wake lock is acquired again only in onResume, not when playback
						// resumes.
						if (mWakeLock.isHeld()) {
							mWakeLock.release();
						}
						Log.d(TAG,"Paused");
						mImageButtonPlay.setImageDrawable(mIconPlay);
					break;
					case MediaPlayerBase.MEDIA_PLAYER_STATE_STOPED :
						Log.d(TAG,"Stoped");
					break;
					// What happens at the end comes from getCompletionMode: 0 closes with
					// RESULT_OK, 1 plays the next item or closes on the last, 2 replays the same
					// item.
					case MediaPlayerBase.MEDIA_PLAYER_COMPLETION : {
						Log.d(TAG,"Playback reach end");
						int completionMode = getCompletionMode();
						switch (completionMode) {
						case 0: //exit
							Log.d(TAG,"Finish it!");
							setResult(RESULT_OK); //report a normal stop to the caller
							stopAndFinish();
							break;
										
						case 1: //play next
							if (!isLastMediaFile()) {
								Log.d(TAG,"Play next");
								playNextOrPrevious(true);
							} else {
								Log.d(TAG,"It is last. Finish it");
								setResult(RESULT_OK); //report a normal stop to the caller
								stopAndFinish();
							}
							break;
						case 2: //play again
							Log.d(TAG,"Play again");
							replay();
							break;
						}
					} break;
					case MediaPlayerBase.MEDIA_PLAYER_ERROR :
						onMediaPlayerError();
					break;
					
					// Each progress tick moves the seek bar and position text, refreshes the
					// clock, runs the one-shot title-change resume, and updates control states and
					// download speed, unless the user is dragging.
					case MediaPlayerBase.MEDIA_PLAYER_PROGRESS_UPDATE :
						if (!mIsSeeking) {
							int position = msg.arg1;
							mSeekBarProgress.setProgress(position);
					    
							String sTime = Utils.getTimeFromMs(position);
							mTextViewPosition.setText(sTime);
							
							// In 12-hour mode the localized AM/PM string is quoted so DateFormat
							// prints it as literal text: "'PM' hh:mm" gives "PM 09:05", while
							// 24-hour "kk:mm" gives "21:05".
							String amPm = DateUtils.getAMPMString (Calendar.getInstance ().get (Calendar.AM_PM));
							final CharSequence sClock  = DateFormat.format (
							DateFormat.is24HourFormat (PlayerActivity.this) ? CLOCK_FORMAT_24H : "'" + amPm + "' " + CLOCK_FORMAT_12H, System.currentTimeMillis ());
						    
						    mTextViewClock.setText(sClock);
						    // After a title change the player seeks once to the saved position if
						    // it is still behind it: saved 600000 ms and current 1200 ms seeks to
						    // 600000, and the flags then stop any further seek until
						    // saveLastPosition resets them.
						    if (mIsTitleChanged && !mIsLastPositionChanged) {
						    	MediaItem item = mPlayList.get(mCurrentIndex);
								long lLastPosition = item.getPosition();
								if (lLastPosition > 0) {
									if (position < lLastPosition) {
										mMediaPlayer.seekTo(lLastPosition);
										mIsTitleChanged = false; //only once time
										mIsLastPositionChanged = true;
										Log.d(TAG,"Set last position to "+ Utils.getTimeFromMs(lLastPosition));
									}
								}
						    }
						    refreshControls();
						    refreshSpeed();
						}
					break;
					// The duration in ms becomes the seek bar maximum, so progress and seek values
					// share one scale; name and decode mode are refreshed, and the controls are
					// shown with ignoreSystemUI so this always takes the show branch.
					case MediaPlayerBase.MEDIA_PLAYER_DURATION_CHANGED : {
						long lLength = msg.arg1;
						mSeekBarProgress.setMax((int)lLength);
						
						String sTime   = Utils.getTimeFromMs(lLength);
						mTextViewLength.setText(sTime);
						
						String sName = mPlayList.get(mCurrentIndex).getMovieName();
						mTextViewName.setText(sName);
						
						int nDecodeMode = mMediaPlayer.getDecodeMode();
					    mTextViewDecodeMode.setText(mDecodeModeName[nDecodeMode]);
					    
					    toggleVisiableControlBar(false, true);
				    	if (mIsAutoHide) {
				    		sendAutoHideMsg(true);
				    	}
					} break;
				
					// The first buffering update also ends the prepare overlay. Values above 100
					// are divided by 100, so 5000 reads as 50; the overlay shows below 100, except
					// exactly 50 with arg2 above 0, and hides otherwise.
					case MediaPlayerBase.MEDIA_PLAYER_BUFFERING_UPDATE :
						if (mIsPreparingToPlay) {
							mIsPreparingToPlay = false;
							mProgressBarPrepairing.setVisibility(View.INVISIBLE);
							mTextViewStatus.setVisibility(View.INVISIBLE);
							mBufferingLayout.setVisibility(View.INVISIBLE);
						}
					    refreshSpeed();
					    if (mIsShowBuffering) {
							int nBufferingPercent = msg.arg1;
							if (nBufferingPercent > 100) {
								nBufferingPercent = nBufferingPercent/100;
							}
							if (nBufferingPercent < 100 && !(msg.arg2 > 0 && nBufferingPercent == 50)) {
								// A positive percentage cancels a pending hide, so the views below
								// may be shown again; 0 or less schedules a hide five seconds
								// later instead.
								if (nBufferingPercent > 0) {
									sendEnsureBufferingLayoutHiden(false);
								}
								if (!mBufferingLayout.isShown() && !mBufferingHidePending) {
									mBufferingLayout.setVisibility(View.VISIBLE);
								}
								if (!mTextViewBuffering.isShown() && !mBufferingHidePending) {
									mTextViewBuffering.setVisibility(View.VISIBLE);
								}
								if (!mProgressBarPrepairing.isShown() && !mBufferingHidePending) {
									mProgressBarPrepairing.setVisibility(View.VISIBLE);
								}
								if (!mTextViewStatus.isShown() && !mBufferingHidePending) {
									mTextViewStatus.setVisibility(View.VISIBLE);
									String name = mPlayList.get(mCurrentIndex).getMovieName();
									if (name == null) {
										name = "";
									}
									String status = String.format(getString(R.string.text_buffering), name);
									mTextViewStatus.setText(status);
								}
								if (!mTextViewStatusGuide.isShown() && !mBufferingHidePending) {
									// The "now playing" guide line is looked up only for a live
									// channel with a known series id; otherwise the lookup gets a
									// null id.
									String guideId = null;
									if (mTopClassifyId == MediaItem.CHANNEL_ID_LIVE && mSeriesId > 0) {
										DataProviderManager dataProviderMgr = DataProviderManager.getInstance();
										guideId = dataProviderMgr.getLiveList().get(dataProviderMgr.getLiveItemIndex(mSeriesId)).getGuide();
									}
									GuideInfo guide = GuideDataManager.getCurrentGuide(guideId);
									if (guide != null) {
										mTextViewStatusGuide.setVisibility(View.VISIBLE);
										mTextViewStatusGuide.setText(getString(R.string.msg_now_playing)+guide.getProgramName());
									}
								}
								String sBuffering = String.format("%d%%", nBufferingPercent);
								mTextViewBuffering.setText(sBuffering);
								if (nBufferingPercent <= 0) {
									sendEnsureBufferingLayoutHiden(true);
								}
							} else {
								mTextViewBuffering.setVisibility(View.GONE);
								mProgressBarPrepairing.setVisibility(View.GONE);
								mTextViewStatus.setVisibility(View.GONE);
								mTextViewStatusGuide.setVisibility(View.GONE);
								mBufferingLayout.setVisibility(View.GONE);
							}
					    }
					break;		
					
					// A new video size is applied at once through changeSurfaceSize, which also
					// uses the aspect ratio stored last.
					case MediaPlayerBase.MEDIA_PLAYER_VIDEO_SIZE_CHANGED :
						mVideoWidth = msg.arg1;
						mVideoHeight = msg.arg2;
						changeSurfaceSize();
						break;
					case MediaPlayerBase.MEDIA_PLAYER_VIDEO_ASPECT_RATIO_CHANGED :
						mVideoAspectRatioNum = msg.arg1;
						mVideoAspectRatioDen = msg.arg2;
						break;
					case MediaPlayerBase.MEDIA_PLAYER_TITLE_CHANGED :
						Log.d(TAG, "Title changed "+msg.arg1);
						if (!mIsLastPositionChanged) {
							mIsTitleChanged = true;
						}
						break;
				    // The position is saved just before the manager destroys the player, while
				    // title, chapter and the seek bar still reflect the old item.
				    case MediaPlayerBase.MEDIA_PLAYER_BEFORE_DESTORY :
				    	Log.d(TAG, "Before Destory Media Player save position");
				    	saveLastPosition();
				    	break;
				    // On a decode change error the position is saved only if playback reached
				    // PLAYING, so an item that never started keeps its earlier saved position.
				    case MediaPlayerBase.MEDIA_PLAYER_CHANGE_DECODE_ERROR :
				    	if (mIsPlayed) {
				    	    saveLastPosition();
				    	}
				    	break;
				}
			}
		};
	}
	
	/**
	 * Reads the stop action preference, default "1" for play next. Live net streams are forced to
	 * 2 because a live stream that ends is retried rather than skipped.
	 */
	private int getCompletionMode() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String sMode = pref.getString("pref_key_playback_stop_action", "1");
		int nMode = Integer.parseInt(sMode);
		MediaItem item = mPlayList.get(mCurrentIndex);
		if (item.getMediaFileType() == MediaItem.TYPE_NET_STREAM
				&& item.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE) {
			Log.d(TAG, "Live TV completion? Try play again!");
			nMode = 2;
		}
		return nMode;
	}
	
	/**
	 * Binds views and listeners, loads the icons, and restores volume, brightness and the
	 * auto-hide and buffering preferences that are read only once per activity.
	 */
	protected void initializeControls() {
		mSurfaceViewDefault       = (VideoPlayerView)findViewById(R.id.player_surface_default);
		mSurfaceViewDaroon        = (VideoPlayerView)findViewById(R.id.player_surface_daroon);
		mTextViewPosition         = (TextView) findViewById(R.id.player_text_position);
		mSeekBarProgress          = (SeekBar)findViewById(R.id.player_seekbar_progress);
		mSeekBarProgress.setOnSeekBarChangeListener(this);
		mTextViewLength           = (TextView)findViewById(R.id.player_text_length);
		
		mImageButtonLock = (ImageButton)findViewById(R.id.player_button_lock);
		mImageButtonLock.setOnClickListener(this);
		
		mImageButtonPrev      = (ImageButton)findViewById(R.id.player_button_prev);
		mImageButtonPrev.setOnClickListener(this);
		mImageButtonPlay          = (ImageButton)findViewById(R.id.player_button_play);
		mImageButtonPlay.setOnClickListener(this);
		mImageButtonNext      = (ImageButton)findViewById(R.id.player_button_next);
		mImageButtonNext.setOnClickListener(this);
		
		mTextSource = (TextView)findViewById(R.id.player_button_source);
		mTextSource.setOnClickListener(this);
		mTextSource.setEnabled(false);
		mTextSource.setTextColor(Color.GRAY);
		
		mImageButtonLivePrev      = (ImageButton)findViewById(R.id.player_button_live_prev);
		mImageButtonLivePrev.setOnClickListener(this);
		mImageButtonLiveNext      = (ImageButton)findViewById(R.id.player_button_live_next);
		mImageButtonLiveNext.setOnClickListener(this);
		
		mControlBarLayout  = (RelativeLayout)findViewById(R.id.player_control_bar);
		
		Resources res = getResources();
		mIconPlay = res.getDrawable(R.drawable.media_button_play);
		mIconPause = res.getDrawable(R.drawable.media_button_pause);
		mProgressBarPrepairing = (ProgressBar)findViewById(R.id.player_prepairing);
		mTextViewStatus = (TextView)findViewById(R.id.player_status_text);
		mBufferingLayout = (RelativeLayout)findViewById(R.id.buffering_layout);
		mBtnBatteryLevel = (ImageButton)findViewById(R.id.batteryLevel);
		mBtnBatteryLevel.setScaleType(ImageView.ScaleType.FIT_START);
		mIconBatteryValue = BitmapFactory.decodeStream(res.openRawResource(R.drawable.battery_change_bg));
		
		mInfoLayout = (RelativeLayout)findViewById(R.id.player_info);
		mTextViewName = (TextView) findViewById(R.id.player_info_name);
		mTextViewLargePosition = (TextView)findViewById(R.id.player_large_position);
		mTextViewClock = (TextView)findViewById(R.id.player_text_clock);
		
		mImageButtonForward = (ImageButton)findViewById(R.id.player_button_forward);
		mImageButtonForward.setOnClickListener(this);
		mImageButtonRewind = (ImageButton)findViewById(R.id.player_button_rewind);
		mImageButtonRewind.setOnClickListener(this);
		mTextViewBuffering = (TextView) findViewById(R.id.player_buffering_text);
		
		mImageButtonVideoMode = (ImageButton)findViewById(R.id.player_button_aspect_ratio_size);
		mImageButtonVideoMode.setOnClickListener(this);
		mImageButtonVideoMode.setEnabled(false);
		
		int i;
		mDrawableVideoMode = new Drawable[VideoModeDrawableIds.length];
		for(i = 0; i < VideoModeDrawableIds.length; i++) {
			mDrawableVideoMode[i] = res.getDrawable(VideoModeDrawableIds[i]);
		}
		// The icon is taken from the saved size mode, so the drawables must be loaded first.
		setVideoModeButtonIcon();
		mLinearLayoutDVDCtrl = (LinearLayout)findViewById(R.id.dvd_control_panel);
		for(i = 0; i < DVDCtrlButtonIds.length; i++) {
			ImageButton btn = (ImageButton)findViewById(DVDCtrlButtonIds[i]);
			btn.setOnClickListener(this);
		}

		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int streamMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int streamVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mVolumeBar = (SeekBar)findViewById(R.id.player_volume_bar);
        // The volume bar works in percent of the music stream: volume 7 of 15 shows as 46.
        mVolumeBar.setProgress(streamVol * 100 / streamMax);
        mVolumeBar.setOnSeekBarChangeListener(this);
        mVolumeView = (LinearLayout)findViewById(R.id.player_volume_control);
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // These preferences are read once here, so a change made while playing takes effect the
        // next time the player opens.
        mIsAutoHide = pref.getBoolean("pref_key_auto_hide_controller", true);
        mIsShowBuffering = pref.getBoolean("pref_key_show_hide_buffering", true);
        mTextViewDecodeMode = (TextView)findViewById(R.id.decodeModeText);
        
        mTextViewStatusGuide  = (TextView)findViewById(R.id.player_status_guide);
        mGestureDetector = new GestureDetector(this, mGestureListener);
        mBrightnessBar = (SeekBar)findViewById(R.id.player_brightness_seek_bar);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window brightness is negative when no override is set, which gives a negative
        // percent and the default of 50.
        int nCurBrightness = (int)(lp.screenBrightness*100); //use current system birghtness as default
        if (nCurBrightness < 0) {
        	nCurBrightness = 50;
        }
        // The stored brightness is the bar value in percent; it is applied only when it differs,
        // and setBrightness adds its own offset to it.
        int lastBrightness = pref.getInt("key_last_brightness", nCurBrightness);
        if (lastBrightness != nCurBrightness) { //use last brightness setting 
        	setBrightness(lastBrightness);
        }
        Log.d(TAG, "Brightness is "+lastBrightness);
        mBrightnessBar.setProgress(lastBrightness);
        mBrightnessBar.setOnSeekBarChangeListener(this);
        mBrightnessView = (LinearLayout)findViewById(R.id.player_brightness_control);
        
        mTextViewSpeed = (TextView)findViewById(R.id.player_info_speed);
        mImageButtonTVGuide = (ImageButton)findViewById(R.id.player_button_epg);
        mImageButtonTVGuide.setOnClickListener(this);
        
        mImageButtonRecord = (ImageButton)findViewById(R.id.player_button_record);
        mImageButtonRecord.setOnClickListener(this);
        
        mSeekbarPanel = findViewById(R.id.media_controller_panel_seekbar);
	}
	
	/**
	 * Sends queued analytics events; the tracker may be null, so the call is guarded.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy");
		super.onDestroy();
		try {
		    mTracker.dispatch();
		} catch(Exception e) {
			Log.d(TAG, e.toString());
		}
	}
	
	/**
	 * The receivers are registered here and unregistered in onStop, so they are active only while
	 * the activity is visible.
	 */
	@Override
	public void onStart() {
	    Log.d(TAG,"onStart");
	    IntentFilter battFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBattReceiver, battFilter);
		
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenReceiver, screenFilter);
		super.onStart();
	}
	
	/**
	 * Cancels pending fetches and clears the recording flag and animation. mSavePath is kept, so a
	 * later destroyMediaPlayer still imports the file.
	 */
	public void onStop() {
		Log.d(TAG, "onStop");
		unregisterReceiver(mBattReceiver);
		unregisterReceiver(mScreenReceiver);
		interruptAsyncTask();
		disableLiveRecord();
		super.onStop();
	}
	
	/**
	 * onPause and onResume keep the wake lock and the keep-screen-on flag paired with the activity
	 * being in the foreground.
	 */
	public void onPause() {
		Log.d(TAG, "onPause");
		if (mWakeLock.isHeld()) {
    		mWakeLock.release();
    	}
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
	}
		
	public void onResume() {
		Log.d(TAG, "onResume");
		if (!mWakeLock.isHeld()) {
    		mWakeLock.acquire();
    	}
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onResume();
	}
	
	/**
	 * Restarts playback on return if the player stopped meanwhile, for example after
	 * ScreenReceiver destroyed it when the screen turned off.
	 */
	public void onRestart() {
		Log.d(TAG, "onRestart play again");
		if (!mMediaPlayer.isPlaying()) {
		    createMediaPlayer();
		}
		super.onRestart();
	}
	@Override
	public void onClick(View v) {
		// Any pending auto-hide is cancelled while the click is handled and rescheduled at the
		// end, so each click restarts the five-second countdown.
		if (mIsAutoHide) {
			sendAutoHideMsg(false);
		}
		switch (v.getId()) {
		case R.id.player_button_lock:
			changeLockState();
			break;
		case R.id.dvd_ctrl_menu_root:
			mMediaPlayer.gotoDVDMenu(MediaPlayerBase.DVD_MENU_ROOT);
			break;
		case R.id.dvd_ctrl_nav_up:
			mMediaPlayer.navigate(MediaPlayerBase.DVD_NAV_UP);
			break; 
		case R.id.dvd_ctrl_nav_down:
			mMediaPlayer.navigate(MediaPlayerBase.DVD_NAV_DOWN);
		break;
		case R.id.dvd_ctrl_nav_left:
			mMediaPlayer.navigate(MediaPlayerBase.DVD_NAV_LEFT);
			break;
		case R.id.dvd_ctrl_nav_right:
			mMediaPlayer.navigate(MediaPlayerBase.DVD_NAV_RIGHT);
			break;
		case R.id.dvd_ctrl_nav_enter:
			mMediaPlayer.navigate(MediaPlayerBase.DVD_NAV_ACTIVATE);
			break;
		case R.id.player_button_source:
			onMediaSource();
			break;
		case R.id.player_button_prev:
		case R.id.player_button_live_prev:
			 Log.d(TAG,"Click previous button");
			 playNextOrPrevious(false);
			 break;
		case R.id.player_button_next:
		case R.id.player_button_live_next:
		    Log.d(TAG,"Click next button");
			playNextOrPrevious(true);
			break;
		case R.id.player_button_rewind:
			Log.d(TAG,"Click rewind button");
			forwardOrRewind(false);
			break;
		case R.id.player_button_play:
		    Log.d(TAG,"Click play/pause button");
			// Pausing stores the duration in mMediaDuration, marking the paused state for
			// forwardOrRewind; resuming clears it and applies a seek queued while paused.
			if (mMediaPlayer.isPlaying()) {
				mMediaDuration = mMediaPlayer.getDuration();
				mMediaPlayer.pause();
			} else {
				mMediaDuration = 0;
				mMediaPlayer.play();
			    if (mPausedSeekTo >= 0) {
			    	mMediaPlayer.seekTo(mPausedSeekTo);
			    	mPausedSeekTo = -1;
			    }
			}
			break;
		case R.id.player_button_forward:
			Log.d(TAG,"Click forward button");
			forwardOrRewind(true);
			break;
		case R.id.player_button_epg:
			// A live channel opens the guide with its position in the live list; the result
			// arrives in onActivityResult under REQUEST_CODE_TV_GUIDE. Other content shows the
			// episode popup.
			if (mTopClassifyId == MediaItem.CHANNEL_ID_LIVE) {
				 Intent intent = new Intent(this, GuideInfoActivity.class);
				 intent.putExtra("themeDialog", true);
				 DataProviderManager dataProviderMgr = DataProviderManager.getInstance();
				 int index = dataProviderMgr.getLiveItemIndex(mSeriesId);
				 Bundle seriesBundle = new Bundle();
				 seriesBundle.putInt("channelIndex", index);
				 intent.putExtra("currentChannel", seriesBundle);
				 startActivityForResult(intent, REQUEST_CODE_TV_GUIDE);
			} else {
				showVideoSetSelectWnd();
			}
			break;
		case R.id.player_button_record:
			// Starting a recording requires external storage and 50 MB free; otherwise the flag is
			// reset and nothing restarts. On success replay recreates the player with the record
			// file, and stopping a recording also replays, which imports the file.
			mIsRecording = !mIsRecording;
			AnimationDrawable anim = (AnimationDrawable)mImageButtonRecord.getBackground();
			if (mIsRecording) {
				if (!SystemUtility.isExternalStorageExist()) {
					Toast.makeText(DataProviderManager.getAppContext(), R.string.can_not_get_external_file_dir, Toast.LENGTH_SHORT).show();
					mIsRecording = false;
					break;
				}
				long defaultRecordSize = 50 * 1024 * 1024; //50MB
				if (Utils.getAvailableExternalMemorySize() < defaultRecordSize) {
					Toast.makeText(this, String.format(getString(R.string.record_less_sdcard_memory_unstart), Utils.getFileSizeString(defaultRecordSize)), Toast.LENGTH_LONG).show();
					mIsRecording = false;
					break;
				}
				// Only a warning below 500 MB; the recording still starts.
				checkExternalStorageSize();
				startStorageCardMemoryCheck();
				anim.start();
			}else {
				anim.stop();
			}
			replay();
			break;
		case R.id.player_button_aspect_ratio_size:
			Log.d(TAG,"Click video mode button");
			// Cycles the size mode by one and wraps past VIDEO_SIZE_ORIGINAL_SIZE back to
			// VIDEO_SIZE_FIT_SCREEN; the preference is written first because changeSurfaceSize and
			// the icon both read it back.
			int mode = getVideoSizeMode();
			if ((mode + 1) > VideoPlayerView.VIDEO_SIZE_ORIGINAL_SIZE) {
				mode = VideoPlayerView.VIDEO_SIZE_FIT_SCREEN;
			} else {
				mode++;
			}
			setVideoSizeMode(mode);
			changeSurfaceSize();
			setVideoModeButtonIcon();
			break;
		default :
			break;
		}
		if (mIsAutoHide) {
			sendAutoHideMsg(true);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.player_seekbar_progress :
			if (mIsSeeking) {
				String sTime = Utils.getTimeFromMs(progress);
				mTextViewPosition.setText(sTime);
				// show the position in the video while seeking
				mTextViewLargePosition.setVisibility(View.VISIBLE);
				mTextViewLargePosition.setText(sTime);
			}
			break;
		case R.id.player_brightness_seek_bar: 
			setBrightness(seekBar.getProgress());
			break;
		case R.id.player_volume_bar:
			int maxValue = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Percent is converted to a stream index: 50 of a 15-step stream gives 50*15/100 = 7.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress()*maxValue/100, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (mIsAutoHide) {
			sendAutoHideMsg(false);
		}
		switch (seekBar.getId()) {
		case R.id.player_seekbar_progress :
			// Dragging becomes a seek only for seekable media; otherwise mIsSeeking stays false
			// and onStopTrackingTouch does not seek.
			if (mMediaPlayer.isSeekable()) {
				mIsSeeking = true;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.player_seekbar_progress :
			if (mMediaPlayer.isSeekable()) {
				long lSeekTime = seekBar.getProgress();
				Log.d(TAG, "seek to " + lSeekTime);
				mMediaPlayer.seekTo(lSeekTime);
				mIsSeeking = false;
				mTextViewLargePosition.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
		if (mIsAutoHide) {
			sendAutoHideMsg(true);
		}
	}
	
	/**
	 * Creates the battery receiver, which draws the level onto the battery icon, and the screen
	 * receiver; onStart registers both.
	 */
	private void monitorBatteryState() 
	{
		 mBattReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int rawlevel = intent.getIntExtra("level", -1);
		        int scale = intent.getIntExtra("scale", -1);
		        int level = -1;
		        // The level is a percentage of the reported scale: level 45 of 50 gives 90; a
		        // missing extra leaves -1.
		        if (rawlevel >= 0 && scale > 0) {
		        	level = rawlevel * 100 / scale;
		        }
		        if (level != mBatteryLevel) {
		        	int nFullWidth = mIconBatteryValue.getWidth();
		        	int nHeight = mIconBatteryValue.getHeight();
		        	int nLvlWidth = (int)(Math.min(level, 100)*nFullWidth/100.0f);
		        	Bitmap bmpLevel = Bitmap.createBitmap(mIconBatteryValue, 0, 0, nFullWidth, nHeight);
		        	mBtnBatteryLevel.setImageBitmap(drawTextAtBmp(bmpLevel, ""+level, nFullWidth));
		        }
		        mBatteryLevel = level;
			}
		 };
		 mScreenReceiver = new ScreenReceiver();
	}
	
	// draws the battery percentage onto a copy of the battery icon
	private Bitmap drawTextAtBmp(Bitmap bmp, String txt, int width)
	{
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		Bitmap newBmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBmp);

		Paint paint = new Paint();
		canvas.drawBitmap(bmp, 0, 0, paint);

		paint.setColor(Color.WHITE);
		canvas.drawText(txt, 4, 12, paint);
		canvas.save(Canvas.ALL_SAVE_FLAG);  
		canvas.restore();
		return newBmp;
	}
	
	/**
	 * In series mode the end is the last episode index, so mCount 10 with mPlayIndex 9 is last;
	 * otherwise it is the last index in mPlayList.
	 */
	private boolean isLastMediaFile() {
		boolean ret = true;
		if (mSeriesId > 0 && mCount > 0) {
			if (mPlayIndex < (mCount - 1)) {
				ret = false;
			}
		} else {
			if (mCurrentIndex < (mPlayList.size() - 1)) {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Steps in one of three ways: through the live channel list by series id, through the episodes
	 * of a series by mPlayIndex, or through mPlayList, where a DVD steps chapters instead of
	 * items.
	 */
	private void playNextOrPrevious(boolean isNext) {
		if (mTopClassifyId == MediaItem.CHANNEL_ID_LIVE && mSeriesId > 0) {
			 DataProviderManager dataProviderManager = DataProviderManager.getInstance();
			 ArrayList<CNSeriesInfo> seriesList = dataProviderManager.getLiveList();
			 int position = seriesList != null ? dataProviderManager.getLiveItemIndex(mSeriesId) : 0;
			 // Steps past either end of the live list are ignored before the player is destroyed,
			 // so the current channel keeps playing.
			 if (seriesList != null && ((isNext && position >= seriesList.size() - 1) || (!isNext && position <= 0))) {
				 return;
			 }
			 // With no live list loaded the player is still destroyed, but no new channel is
			 // requested.
			 destroyMediaPlayer();
			 if (seriesList != null) {
				 if (isNext) {
					 position++;
				 } else {
					 position--;
				 }
				 CNSeriesInfo series = seriesList.get(position);
				 mSeriesId = series.getSeriesId();
				 // The new channel is fetched with the same mPlayIndex and the new mSeriesId;
				 // GetMovieInfoTask then replaces the list and starts playback.
				 mLiveTVSourcePlayRecord = null; //reset source for new tv
				 interruptAsyncTask();
				 mGetMovieInfoTask = new GetMovieInfoTask();
				 mGetMovieInfoTask.execute(mPlayIndex);
				 refreshStateOfPreOrNextBtn();
			 }
		 } else if (mSeriesId > 0 && mCount > 0) {
			 if ((isNext && mPlayIndex >= (mCount - 1)) || (!isNext && mPlayIndex <= 0)) {
				 return;
			 }
			 // Out-of-range steps return before anything is destroyed, so the current episode
			 // keeps playing.
			 destroyMediaPlayer();
			 if (isNext) {
				 mPlayIndex++;
			 } else {
				 mPlayIndex--;
			 }
			 interruptAsyncTask();
			 mGetMovieInfoTask = new GetMovieInfoTask();
			 mGetMovieInfoTask.execute(mPlayIndex);
			 refreshStateOfPreOrNextBtn();
		 } else {
			MediaItem item = mPlayList.get(mCurrentIndex);
			// DVD next and previous move between chapters inside the same player, with no
			// teardown.
			if (item.getMediaFileType() == MediaItem.TYPE_DVD) {
				if (isNext) {
					mMediaPlayer.nextChapter();
				} else {
					mMediaPlayer.previousChapter();
				}
		    } else {
				if (mPlayList.size() <= 0 || (isNext && mCurrentIndex >= mPlayList.size() - 1) || (!isNext && mCurrentIndex <= 0)) {
					return;
				}
				destroyMediaPlayer();
				if (isNext) {
					mCurrentIndex++;
				} else {
					mCurrentIndex--;
				}
				createMediaPlayer();
			}
			refreshStateOfPreOrNextBtn();
		}
	}
   
	
	/**
	 * Plays an episode chosen in the popup list; in series mode it fetches that episode, otherwise
	 * it restarts the player on that list index. Out-of-range indexes leave playback as it is.
	 */
	private void playByIndex(int index) {
		if (mSeriesId > 0 && mCount > 0) {
			if (index >= mCount || index < 0) {
				return;
			}
			mPlayIndex = index;
			destroyMediaPlayer();
			interruptAsyncTask();
			mGetMovieInfoTask = new GetMovieInfoTask();
			mGetMovieInfoTask.execute(mPlayIndex);
			refreshStateOfPreOrNextBtn();
		} else {
			if (mPlayList.size() <= index || index < 0) {
				return;
			}
			mCurrentIndex = index;
			destroyMediaPlayer();
			createMediaPlayer();
			refreshStateOfPreOrNextBtn();
		}
	}
	
	/**
	 * Records play date, DVD title and chapter and the resume position on the current item, then
	 * adds it to play history. Net streams with smb paths are skipped completely.
	 */
	private void saveLastPosition(){
		Log.d(TAG,"Begin saveLastPosition");
	    if (mPlayList.size() > 0) {
	    	mIsLastPositionChanged = false;
	    	mIsTitleChanged = false;
	    	MediaItem item = mPlayList.get(mCurrentIndex);
	    	if ((item.getMediaFileType() == MediaItem.TYPE_NET_STREAM && item.getPath() != null && item.getPath().startsWith("smb://"))) {
	    		return;
	    	}
	    	long currentTime = System.currentTimeMillis();
	    	item.setLastPlayDate(currentTime);
	    	if (item.getMediaFileType() == MediaItem.TYPE_DVD) {
	    		int nCurrentTitle = mMediaPlayer.getTitle();
				int nCurrentChapter = mMediaPlayer.getChapter();
				Log.d(TAG, "Last title="+nCurrentTitle+" Last chapter="+nCurrentChapter);
				item.setLastChapter(nCurrentChapter);
				item.setLastTitle(nCurrentTitle);
	    	}
	    	
	    	if (item.getMediaFileType() != MediaItem.TYPE_NET_STREAM || 
	    		(item.getMediaFileType() == MediaItem.TYPE_NET_STREAM && item.getTopClassifyId() != MediaItem.CHANNEL_ID_LIVE)) {
	    		long lPosition = mSeekBarProgress.getProgress();
				// A position counts only if it is above 0 and at least one second before the end:
				// with a maximum of 600000 ms, 599500 stores 0, so a finished item starts from the
				// beginning next time.
				if (lPosition > 0 && lPosition < mSeekBarProgress.getMax()-1000) {
					item.setPosition(lPosition);
				}
	    		else {
	    		    item.setPosition(0);
	    		}
				item.setDuration(mSeekBarProgress.getMax());
	    	} else {
				// Live streams never get a resume position.
				item.setPosition(0);
	    	}
			DataProviderManager dataProviderManager = DataProviderManager.getInstance();
			dataProviderManager.addItemToPlayHistory(item);
			Log.d(TAG,"End saveLastPosition");
	    }
	}
	
	/**
	 * Jumps by the seek interval preference in seconds, default 80: from 100000 ms forward gives
	 * 180000. Forward is refused only when the target is past both the player duration and
	 * mMediaDuration, rewind when the target would be negative.
	 */
	private void forwardOrRewind(boolean isForward) {
		long lDuration = mMediaPlayer.getDuration();
		long lCurrentPos = mMediaPlayer.getPosition();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String sSeconds = pref.getString("pref_key_seek_interval", "80");
		int nSeconds = Integer.parseInt(sSeconds);
		nSeconds *= 1000;
		long lSeekTo;
		if (isForward) {
			if (nSeconds + lCurrentPos > lDuration
				&& nSeconds + lCurrentPos > mMediaDuration) {
				return;
			}
			lSeekTo = lCurrentPos + nSeconds;
			// While paused the target is also kept in mPausedSeekTo, computed from the seek bar,
			// so the play button seeks there again when playback resumes.
			if (mMediaDuration > 0) {
				mPausedSeekTo = mSeekBarProgress.getProgress() + nSeconds;
			}
		} else { //rewind
			if (lCurrentPos - nSeconds < 0) {
				return;
			}
			lSeekTo = lCurrentPos - nSeconds;
		    if (mMediaDuration > 0) {
			    mPausedSeekTo = mSeekBarProgress.getProgress() - nSeconds;
		    }
		}
 
		mMediaPlayer.seekTo(lSeekTo);
		if (mMediaDuration > 0) {
		    mSeekBarProgress.setProgress(mPausedSeekTo);
		    String sTime = Utils.getTimeFromMs(mPausedSeekTo);
		    mTextViewPosition.setText(sTime);
		}
		else {
			mSeekBarProgress.setProgress((int)lSeekTo);
			String sTime = Utils.getTimeFromMs(lSeekTo);
		    mTextViewPosition.setText(sTime);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.player_menu, menu);
		return true;
	}
	
	/**
	 * Rebuilds the subtitle, audio and program submenus from the player each time the menu opens,
	 * removing the old groups first so entries do not pile up. Track 0 is labeled as the disable
	 * entry, and ids are base + index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem itemSubtitle = menu.getItem(MENU_INDEX_SUBTITLE_TRACKS);
		if (mMediaPlayer.hasVideo()) {
			itemSubtitle.setEnabled(true);
			if (itemSubtitle.hasSubMenu()) {
				SubMenu subMenuSubtitle = itemSubtitle.getSubMenu();
				subMenuSubtitle.removeGroup(R.id.group_subtitle);
				subMenuSubtitle.add(R.id.group_subtitle, R.id.menu_open_subtitle_file, 0, getString(R.string.s_menu_open_subtitle_file));
				int curSubtitle = mMediaPlayer.getSubtitle();
				int count = mMediaPlayer.getSubtitleCount();
				ArrayList<String> subDesc = new ArrayList<String>();
				mMediaPlayer.getSubtitleDescription(subDesc);
				for(int i = 0; i < count; i++) {
					String text = subDesc.get(i);
					if (i == 0) {
						text = getString(R.string.s_menu_disable); 
					}
					MenuItem menuItem = subMenuSubtitle.add(R.id.group_subtitle, SUBTITLE_TRACK_BASE_ID+i, SUBTITLE_TRACK_BASE_ID+i, text);
					if (i == curSubtitle) {
						menuItem.setChecked(true);
					}
				}
				subMenuSubtitle.setGroupCheckable(R.id.group_subtitle, true, true);
			}
		} else {
			itemSubtitle.setEnabled(false);
		}
		MenuItem itemAudioTracks = menu.getItem(MENU_INDEX_AUDIO_TRACKS);
		
		if (itemAudioTracks.hasSubMenu()) {
			SubMenu subMenuAudioTracks = itemAudioTracks.getSubMenu();
			subMenuAudioTracks.removeGroup(R.id.group_audio_tracks);
			int curAudioTrack = mMediaPlayer.getAudioTrack();
			int count = mMediaPlayer.getAudioTrackCount();
			ArrayList<String> audioDesc = new ArrayList<String>();
			mMediaPlayer.getAudioDescription(audioDesc);
			for(int i = 0; i < count; i++) {
				String text = audioDesc.get(i);
				if (i == 0) {
					text = getString(R.string.s_menu_disable); 
				}
				MenuItem menuItem = subMenuAudioTracks.add(R.id.group_audio_tracks, AUDIO_TRACK_BASE_ID+i, AUDIO_TRACK_BASE_ID+i, text);
				if (i == curAudioTrack) {
					menuItem.setChecked(true);
				}
			}
			subMenuAudioTracks.setGroupCheckable(R.id.group_audio_tracks, true, true);
		}
		
		MenuItem itemSeekTo = menu.getItem(MENU_INDEX_GOTO_POS);
		if (mMediaPlayer.isSeekable() && mMediaPlayer.getDuration() > 0) {
			itemSeekTo.setEnabled(true);
			
		} else {
			itemSeekTo.setEnabled(false);
		}
		
		MenuItem itemPrograms = menu.getItem(MENU_INDEX_PROGRAMS);
		
		int programCount = mMediaPlayer.getProgramCount();
		// The program submenu is enabled only when there is more than one program.
		if (programCount > 1) {
			itemPrograms.setEnabled(true);
			SubMenu subMenuPrograms = itemPrograms.getSubMenu();
			subMenuPrograms.removeGroup(R.id.group_program);
			int curProgram = mMediaPlayer.getProgram();
			ArrayList<String> programDesc = new ArrayList<String>();
			mMediaPlayer.getProgramDescription(programDesc);
			for(int i = 0; i < programDesc.size(); i++) {
				String text = programDesc.get(i);
				MenuItem menuItem = subMenuPrograms.add(R.id.group_program, PROGRAM_BASE_ID+i, PROGRAM_BASE_ID+i, text);
				if (i == curProgram) {
					menuItem.setChecked(true);
				}
			}
			subMenuPrograms.setGroupCheckable(R.id.group_program, true, true);
		} else {
			itemPrograms.setEnabled(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
		
	/**
	 * Dynamic ids map back by range: 262346 is audio track 262346 - 262344 = 2. Fixed items fall
	 * through to the switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int nItemId = item.getItemId();
		if (nItemId >= SUBTITLE_TRACK_BASE_ID && nItemId < AUDIO_TRACK_BASE_ID) { //subtitle tracks
			mMediaPlayer.setSubtitle(nItemId - SUBTITLE_TRACK_BASE_ID);
			item.setChecked(true);
		} else if (nItemId >= AUDIO_TRACK_BASE_ID && nItemId < PROGRAM_BASE_ID) { //audio tracks
			mMediaPlayer.setAudioTrack(nItemId - AUDIO_TRACK_BASE_ID);
			item.setChecked(true);
		} else if (nItemId >= PROGRAM_BASE_ID && nItemId < MAX_MENU_BASE_ID) { //programs
			mMediaPlayer.setProgram(nItemId - PROGRAM_BASE_ID);
			item.setChecked(true);
		} else {
			switch (nItemId) {
			case R.id.menu_open_subtitle_file:
				Intent subchooser = new Intent(this, FileBrowserActivity.class);
				// Request code 1 is matched in onActivityResult to load the chosen subtitle file.
				startActivityForResult(subchooser, 1);
				break;
			case R.id.menu_show_volume_control: 
				mVolumeView.setVisibility(View.VISIBLE);
				break;
			case R.id.menu_go_to_position:
				long lDuration = mMediaPlayer.getDuration();
				long lCurPos = mMediaPlayer.getPosition();
				SeekToDialog dlg = new SeekToDialog(this, this, lCurPos, lDuration);
				dlg.show();
				break;
			case R.id.menu_stop:
				stopAndFinish();
				break;
			case R.id.menu_brightness:
				mBrightnessView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			ret = super.onOptionsItemSelected(item);
		} 
		return ret;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE : {
			long lTime = ((SeekToDialog)dialog).getTimeMs();
			mMediaPlayer.seekTo(lTime);
		} break;
		default:
			break;
		}
	}
	
	/**
	 * Sends subtitle and DVD language settings to the player before it prepares.
	 */
	private void setupPlayer() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		//subtitle char set support 
		String charSet = pref.getString("pref_key_subtitle_charset", "UTF-8");
		String sColor = pref.getString("pref_key_subtitle_color", "#FFFFFF");
		// The color's alpha is removed: "#FFFFFF" parses as 0xFFFFFFFF and becomes 0xFFFFFF.
		int nColor = Color.parseColor(sColor)&0x00ffffff;
		String sFontSize = pref.getString("pref_key_subtitle_text_size", "0");
		int nFontSize = Integer.parseInt(sFontSize);
		MediaPlayerBase.PlayerSettings settings = new MediaPlayerBase.PlayerSettings();
		settings.mCharset = charSet;
		settings.mColor = nColor;
		settings.mFontSize = nFontSize;
		settings.fontPath = "/system/fonts/DroidSansFallback.ttf";
		settings.mIsShow = pref.getBoolean("pref_key_show_hide_subtitle", true);
		// The first two characters of the locale string are the language code: "en_US" gives "en",
		// used when no DVD language preference is set.
		String sLocale = Locale.getDefault().toString().substring(0, 2); //get current device language code
		settings.audioLanguageCode = pref.getString("pref_key_dvd_audio_language", sLocale);
		settings.subtitleLanguageCode = pref.getString("pref_key_dvd_subtitle_language", sLocale);
		mMediaPlayer.setPlayerSettings(settings);
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			String sSubtitlePath = data.getExtras().getString("path");
			mMediaPlayer.setSubtitleFile(sSubtitlePath);
		} else if (requestCode == REQUEST_CODE_TV_GUIDE
				&& resultCode == Activity.RESULT_OK) {
			int currentIndex = data.getIntExtra("channelIndex", -1);
			DataProviderManager dataProviderMgr = DataProviderManager.getInstance();
			int index = dataProviderMgr.getLiveItemIndex(mSeriesId);
			// A different channel picked in the guide starts the fetch and then destroys the
			// player. onPostExecute runs later on this thread, so the teardown is finished before
			// the new channel plays.
			if (currentIndex >= 0 && currentIndex != index) {
				mLiveTVSourcePlayRecord = null; //reset source for new tv
				ArrayList<CNSeriesInfo> seriesList = dataProviderMgr.getLiveList();
	        	CNSeriesInfo seriesInfo = seriesList.get(currentIndex);
				mSeriesId = seriesInfo.getSeriesId();
				mGetMovieInfoTask = new GetMovieInfoTask();
				mGetMovieInfoTask.execute(mPlayIndex);
				destroyMediaPlayer();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The size mode is stored as a string preference and parsed on every read; the mode button and
	 * changeSurfaceSize both read it through here.
	 */
	private int getVideoSizeMode() {
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String sVideoSizeMode = pref.getString("pref_key_video_size", "0");
		return Integer.parseInt(sVideoSizeMode);
	}
	
	private void setVideoSizeMode(int mode) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor     = pref.edit();
		editor.putString("pref_key_video_size", Integer.toString(mode));
		editor.commit();
	}
	
	private void setVideoModeButtonIcon() {
		int nVideoSizeMode = getVideoSizeMode();
		mImageButtonVideoMode.setImageDrawable(mDrawableVideoMode[nVideoSizeMode]);
	}
	
	/**
	 * Seek bar, play and skip buttons are enabled only for seekable media with a known duration,
	 * which turns them off for live streams.
	 */
	private void refreshControls() {
		boolean hasVideo = mMediaPlayer.hasVideo();
		mImageButtonVideoMode.setEnabled(hasVideo);
		boolean isEnable = mMediaPlayer.isSeekable() && mMediaPlayer.getDuration() > 0;
		mSeekBarProgress.setEnabled(isEnable);
		mImageButtonPlay.setEnabled(isEnable);
		mImageButtonRewind.setEnabled(isEnable);
		mImageButtonForward.setEnabled(isEnable);
	}
	
	/**
	 * Download speed is shown only for network items with a positive rate; local files, DVDs and
	 * offline items keep it hidden.
	 */
	private void refreshSpeed() {
		int kbytesPerSecond = mMediaPlayer.getDownloadSpeed();
		MediaItem item = mPlayList.get(mCurrentIndex);
		if (kbytesPerSecond > 0 && item.getMediaFileType() != MediaItem.TYPE_MEDIA_FILE && 
			item.getMediaFileType() != MediaItem.TYPE_DVD && !(item instanceof OfflineItem)) {
			if (!mTextViewSpeed.isShown()) {
				mTextViewSpeed.setVisibility(View.VISIBLE);
			}
			// hide the text when the view is too narrow to show it horizontally
			if (mTextViewSpeed.getWidth() < 20) {
				mTextViewSpeed.setVisibility(View.INVISIBLE);
			}
			mTextViewSpeed.setText(String.format(getString(R.string.text_format_speed), kbytesPerSecond));
		} else if (mTextViewSpeed.isShown()) {
			mTextViewSpeed.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		// An unlocked Back releases the player and returns false, so super.onKeyDown handles the
		// key and closes the activity; while locked the key is consumed.
		case KeyEvent.KEYCODE_BACK:
			if (!mIsLock) {
                Log.d(TAG,"KEYCODE_BACK!!!");
			    mMediaPlayer.resetDecodeFlags();
			    destroyMediaPlayer();
			    setResult(RESULT_OK); //report a normal stop to the caller
			    ret = false; // let the default handling close the activity
			} else {
				Toast.makeText(this, getString(R.string.screen_locking), Toast.LENGTH_SHORT).show();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			mMediaPlayer.navigate(MediaPlayerBase.DVD_NAV_UP);
			break; 
		case KeyEvent.KEYCODE_DPAD_DOWN:
			mMediaPlayer.navigate(MediaPlayerBase.DVD_NAV_DOWN);
		break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			mMediaPlayer.navigate(MediaPlayerBase.DVD_NAV_LEFT);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mMediaPlayer.navigate(MediaPlayerBase.DVD_NAV_RIGHT);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:			
			mMediaPlayer.navigate(MediaPlayerBase.DVD_NAV_ACTIVATE);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// With the volume key preference at "0" the keys change volume; any other value makes
			// volume up go to the previous item and volume down to the next.
			String action = pref.getString("pref_key_volume_key_action", "0");
			int nAction = Integer.parseInt(action);
			if (nAction == 0) {
				volumeUpDown(true);
			} else {
				playNextOrPrevious(false);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			action = pref.getString("pref_key_volume_key_action", "0");
			nAction = Integer.parseInt(action);
			if (nAction == 0) {
				volumeUpDown(false);
			} else {
				playNextOrPrevious(true);
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			} else {
				mMediaPlayer.play();
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			stopAndFinish();
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			playNextOrPrevious(true);
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			playNextOrPrevious(false);
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			boolean isRewind = false;
			if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
				isRewind = true;
			}
			forwardOrRewind(!isRewind);
			break;
		default :
			ret = false;
			break;
		}
		// Keys not handled above go to the default handling.
		if (!ret) {
		    ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Steps the volume bar by 2 percent, clamped to 0..100 (99 + 2 gives 100), sets the stream
	 * volume to match, and shows the volume bar alone with the auto-hide countdown.
	 */
	private void volumeUpDown(boolean isUp) {
		int nVolStep = 2; //it is percentage value [0,100]
	    int percent = mVolumeBar.getProgress();
	    percent += isUp ? nVolStep : -nVolStep;
		if (percent < 0) {
			percent = 0;
		}
		if (percent > 100) {
			percent = 100;
		}
		int streamMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percent*streamMax/100, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	    mVolumeBar.setProgress(percent);
	    mVolumeView.setVisibility(View.VISIBLE);
	    hideOthersShowWindow();
	    if (mIsAutoHide) {
            sendAutoHideMsg(true);
    	}
	}
	
	/**
	 * Returning false keeps the search key from opening search over the player.
	 */
	@Override
    public boolean onSearchRequested() {
        return false;
    }
	
	// Releases the player as Back does, which also keeps the position, then closes the screen.
	private void stopAndFinish() {
		mMediaPlayer.resetDecodeFlags();
		destroyMediaPlayer();
		finish();
	}

	/**
	 * A full restart of the current item, which saves the position first; source switches,
	 * recording toggles and live URL retries all use it.
	 */
	private void replay() {
		destroyMediaPlayer();
		createMediaPlayer();
	}
	
    /**
     * For a live item, the next URL not yet tried is played first. With three URLs and only the
     * first tried, index 1 is played next; once all are tried, or no record exists, the failure
     * preference decides.
     */
    private void onMediaPlayerError() {
    	MediaItem mediaItem = mPlayList.get(mCurrentIndex);
    	String name = mediaItem.getMovieName();
		if (name == null) {
			name = mediaItem.getPath();
		}
    	if (mediaItem.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE) {
    		int nextIndex = getNextTVSourceUrlIndex();
    		if (nextIndex >= 0) {
    	    	setLiveTVSourceRecord(nextIndex);
				ArrayList<MediaUrlInfo> urlInfos = mediaItem.getUrlInfo();
				if (nextIndex < urlInfos.size()) {
				    mediaItem.setPath(urlInfos.get(nextIndex).getUrl());
				    replay();
				}
				return;
    		}
    	}
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    String sMediaFailureAction = pref.getString("pref_key_play_failure_action", "0");
	    int nMediaFailureAction = Integer.parseInt(sMediaFailureAction);
    	// Actions 0 and 1 show the failure dialog; action 2 shows a toast and moves to the next
    	// item, or closes on the last.
    	switch(nMediaFailureAction) {
    	case 0: //fall through
    	case 1:
    		showPromptDialog(nMediaFailureAction);
    		break;
    	case 2:
    		Log.d(TAG, "Failed to play " + name);
    		String fmt = getString(R.string.msg_failed_to_play);
			String msgText = String.format(fmt, name);
			msgText += isLastMediaFile() ? getString(R.string.msg_stop_playback) : getString(R.string.msg_play_next);
			Toast toast = Toast.makeText(PlayerActivity.this, msgText, Toast.LENGTH_SHORT);     		
			toast.show();
			if (!isLastMediaFile()) {
		    	playNextOrPrevious(true);
			} else {
				finish();
			}
    		break;
    	}
	}
    
    /**
     * Only called with action 0 or 1. Action 0 offers play again, play next (unless this is the
     * last item) and stop; action 1 leaves out play next. The dialog cannot be cancelled, so one
     * of its buttons must be chosen.
     */
    private void showPromptDialog(int nMediaFailureAction) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.title_playback_failure);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setMessage(R.string.msg_playback_failed_choose);
		if (nMediaFailureAction != 2) {
		    dialog.setPositiveButton(R.string.title_button_play_again, mPlaybackFailureClickListener);
		}
		if ((nMediaFailureAction == 2 || nMediaFailureAction == 0) 
			&& !isLastMediaFile()) {
			dialog.setNeutralButton(R.string.title_button_play_next, mPlaybackFailureClickListener);
		}
		dialog.setNegativeButton(R.string.title_button_stop, mPlaybackFailureClickListener);
		AlertDialog alert = dialog.create();
		alert.setCancelable(false);
		alert.show();
    }
    
    /**
     * Shows the source chooser when the item has more than one URL and returns whether it did.
     * Labels come from height: below 480 "360P", below 720 "480P", below 1080 "720P", otherwise
     * "1080P"; a 720-line source reads high definition (720P).
     */
    private boolean onMediaSource() {
		boolean hasSeveralSources = false;
    	MediaItem item = mPlayList.get(mCurrentIndex);
		ArrayList<MediaUrlInfo> urlInfos = item.getUrlInfo();
		
		if (urlInfos != null && urlInfos.size() > 1) {
			hasSeveralSources = true;
			String[] urlNames = new String[urlInfos.size()];
			int defaultSource = 0;
			for (int i = 0; i < urlInfos.size(); i++) {
				String desc;
				String definition;
				if (urlInfos.get(i).getHeight() < 480) {
					desc = getString(R.string.movie_source_type_fluency);
					definition = "360P";
				} else if (urlInfos.get(i).getHeight() < 720) {
					desc = getString(R.string.movie_source_type_standard);
					definition = "480P";
				} else if (urlInfos.get(i).getHeight() < 1080) {
					desc = getString(R.string.movie_source_type_high_definition);
					definition = "720P";
				} else {
					desc = getString(R.string.movie_source_type_super_definition);
					definition = "1080P";
				}
				urlNames[i] = desc + " (" + definition + ")";
				if (item.getPath().equalsIgnoreCase(urlInfos.get(i).getUrl())) {
					defaultSource = i;
				}
			}
			if (item.getMediaFileType() == MediaItem.TYPE_VIDEO_URL) {
				defaultSource = item.getStreamIndex();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_select_stream_source); 
			builder.setSingleChoiceItems(urlNames, defaultSource, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	MediaItem mediaItem = mPlayList.get(mCurrentIndex);
					ArrayList<MediaUrlInfo> urlInfos = mediaItem.getUrlInfo();
					// Picking a source changes the stream index for video pages, or the path and
					// stream URL otherwise, and then restarts the player on it.
					if (which < urlInfos.size()) {
						if (mediaItem.getMediaFileType() == MediaItem.TYPE_VIDEO_URL) {
							mediaItem.setStreamType(which);
						} else {
						    mediaItem.setPath(urlInfos.get(which).getUrl());
						    mediaItem.setStreamUrl(urlInfos.get(which).getUrl());
						}
						replay();
					}
			        mSelectUrlDlg.dismiss();
			    }
			});
			mSelectUrlDlg = builder.create();
			mSelectUrlDlg.show();
		}
		return hasSeveralSources;
    }
    
    /**
     * Steps brightness by 3 percent, clamped to 0..100, and shows the brightness bar alone with
     * the auto-hide countdown.
     */
    private void brightnessUpDown(boolean isUp) {
    	int nBrightVolStep = 3;
		int percent = mBrightnessBar.getProgress();
		percent += isUp ? nBrightVolStep : -nBrightVolStep;
		
		if (percent < 0) {
			percent = 0;
		}
		if (percent > 100) {
			percent = 100;
		}
		setBrightness(percent);
		
		if (!mBrightnessView.isShown()) {
		    mBrightnessView.setVisibility(View.VISIBLE);
		}
		mBrightnessBar.setProgress(percent);
		hideOthersShowWindow();
		if (mIsAutoHide) {
            sendAutoHideMsg(true);
    	}
	}
    
    private void hideOthersShowWindow() {
		mControlBarLayout.setVisibility(View.GONE);
		mLinearLayoutDVDCtrl.setVisibility(View.GONE);
    }
    
    /**
     * Adds 10 points before applying, capped at 100, so the screen never goes fully dark: 0
     * becomes 0.1 window brightness and 95 becomes 1.0. The unadjusted value is what gets stored.
     */
    private void setBrightness(int nLightValue) {
		int add_bright = 10;
		int nLightSafeValue = 0;
		if (nLightValue + add_bright <= 100)
			nLightSafeValue = nLightValue + add_bright;
		else
			nLightSafeValue = 100;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = (float) nLightSafeValue / 100.0f;
		getWindow().setAttributes(lp);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor     = pref.edit();
        editor.putInt("key_last_brightness", nLightValue);
        editor.commit();
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On touch down, a DVD at title 0 (its menu) first tries to hit a menu button at the raw
		// screen point; the touch is used up only if that starts a title.
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			boolean isProcessed = false;
			if (mPlayList.size() > 0) {
				MediaItem item = mPlayList.get(mCurrentIndex);
				if (item.getMediaFileType() == MediaItem.TYPE_DVD
					&&mMediaPlayer.getTitle() == 0) {
					float x = event.getRawX();
					float y = event.getRawY();
					mMediaPlayer.selectDVDMenuButton((int)x, (int)y);
					Log.d(TAG,"call selectDVDMenuButton");
					if (mMediaPlayer.getTitle() > 0) {
						isProcessed = true;
						Log.d(TAG,"DVD menu selected");
					} else {
                        Log.d(TAG,"DVD menu not selected");
					}
				}
			}
			if (!isProcessed) {
				boolean bMustShow = true;
				// Touches inside the visible control bar, brightness bar or volume bar do not
				// toggle the controls.
				if (mControlBarLayout.isShown() 
						&& event.getY() >= mControlBarLayout.getTop()) {
					bMustShow = false;
				}
				if (mBrightnessView.isShown()
						&& event.getY() <= mBrightnessView.getBottom()
						&& event.getX() >= mBrightnessView.getLeft()
						&& event.getX() <= mBrightnessView.getRight()) {
					bMustShow = false;
				}
				if (mVolumeView.isShown() 
						&& event.getY() <= mVolumeView.getBottom()
						&& event.getX() >= mVolumeView.getLeft()
						&& event.getX() <= mVolumeView.getRight()) {
					bMustShow = false;
				}
				if (bMustShow) {
					// If the controls were hidden and are now shown, a hide is scheduled; if they
					// were just hidden, the pending hide is cancelled.
					boolean isShow = toggleVisiableControlBar(false, false);
					if (mIsAutoHide) {
						if (!isShow) {
				    	    sendAutoHideMsg(true);
						} else {
							sendAutoHideMsg(false);
						}
				    }
				}
			}
		}
		return mGestureDetector.onTouchEvent(event);
	}

	
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener(){
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			boolean ret = false;
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			// A slope of 1 or less counts as horizontal and is ignored; dx of 0 gives an infinite
			// slope, which counts as vertical.
			if (Math.abs(dy/dx) <= 1) {
				ret = false; // mostly horizontal
			} else {
				ret = true;
				// Only the outer quarters react; on a 1280 px wide screen, x < 320 changes
				// brightness and x >= 960 changes volume. dy < 0 means the finger moved up, which
				// raises the value.
				if (e2.getX() < mScreenWidth/4) {
				    brightnessUpDown(dy < 0);
				} else if (e2.getX() >= mScreenWidth*3/4 ) {
        	        volumeUpDown(dy < 0);
				} else {
					ret = false;
				}
			}
			return ret;
		}
	};
	
	
	/**
	 * Chooses which URL of an item to play off the UI thread and writes the choice into the item's
	 * path or stream type; onPostExecute then calls createMediaPlayer again.
	 */
	public class UrlReachableTask extends AsyncTask<MediaItem, Integer,Boolean> {
		private MediaItem mMediaItem = null;
		protected Boolean doInBackground(MediaItem... item) {
			mMediaItem = item[0];
			ArrayList<MediaUrlInfo> urlInfos = item[0].getUrlInfo();
			boolean isMatch = false;
			int nMatchIndex = 0;
			if (urlInfos != null) {
				// For live items the first URL is sniffed, and when streams are found the URL list
				// is replaced by one entry per stream, holding its first segment URL.
				if (mMediaItem.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE) {
					URLSniffing sniffer = new URLSniffing();
				    sniffer.StartSniff(urlInfos.get(0).getUrl());
				    if (sniffer.getTypeCount() > 0) {
				    	ArrayList<MediaUrlInfo> newMediaUrlInfos = new ArrayList<MediaUrlInfo>();
				    	for (int i = 0; i < sniffer.getTypeCount(); i++) {
				    		MovieStreamType streamType = sniffer.getTypeInfo(i);
					    	if (streamType != null) {
					    		MediaUrlInfo urlInfo = new MediaUrlInfo();
					    		String urlstr = streamType.getSegmentURL(0,0);
					    		Log.d(TAG, "TV Url : " + urlstr);
					    		urlInfo.setUrl(urlstr);
					    		urlInfo.setDefinition("360P,");
					    		newMediaUrlInfos.add(urlInfo);
					    	}
				    	}
				    	mMediaItem.setUrlInfo(newMediaUrlInfos);
				    	urlInfos = mMediaItem.getUrlInfo();
				    }
				    // prefer the url that was played before
					for (MediaUrlInfo urlInfo : urlInfos) {
						if (!Utils.isStringEmpty(mMediaItem.getStreamUrl()) && urlInfo.getUrl().equals(mMediaItem.getStreamUrl())) {
							isMatch = true;
							break;
						}
						nMatchIndex++;
					} 
			        if (!isMatch) {
					for (MediaUrlInfo urlInfo : urlInfos) {
						// Each URL gets a reachability probe with a 1000 ms limit; unreachable
						// ones get 99999 so any reachable one beats them on time.
						long lElapseTime = Utils.addrIsReachable(urlInfo.getUrl(),1000);
						if (lElapseTime >= 0) {
						    urlInfo.setElapseTime((int)lElapseTime);
						} else {
							urlInfo.setElapseTime(99999); // unreachable
						}
						Log.d(TAG,"Detect result "+lElapseTime);
					}
					}
				}
			}
			// Video pages are sniffed at the item's resolution, and the stream type found is
			// stored on the item.
			if (item[0].getMediaFileType() == MediaItem.TYPE_VIDEO_URL) {
				int nSniffModelResolution = item[0].getResolution();
				int nSniffStreamType = item[0].startSniff(nSniffModelResolution);
				item[0].setStreamType(nSniffStreamType);
			}
			int nIndex = -1;
			int nCurrent = 0;
			int nLowestIndex = 0;
			int nBestResolution = 0; //first priority screen resolution
			int nLowestResolution = Integer.MAX_VALUE; //second priority lowest resolution for sniff fail
			int nBestElapseTime = Integer.MAX_VALUE; //third priority shortest elapse time
			urlInfos = mMediaItem.getUrlInfo(); 
			if (!isMatch) {
				// Streams wider than the screen are skipped, but the narrowest of all is
				// remembered as a fallback. Example on a 1280 screen with widths 640 (300 ms),
				// 1280 (500 ms) and 1920: 640 is picked first on time, 1280 then wins on width,
				// and 1920 is skipped, giving index 1.
				for (MediaUrlInfo urlInfo : urlInfos) {
					if (urlInfo.getWidth() < nLowestResolution) {
						nLowestResolution = urlInfo.getWidth();
						nLowestIndex = nCurrent;
					}
					if (urlInfo.getWidth() > mScreenWidth) {
						nCurrent++;
						continue;
					}
					int nElapseTime = urlInfo.getElapseTime();
					if ((nElapseTime > 0 && nElapseTime < nBestElapseTime)
							|| (urlInfo.getWidth() > nBestResolution  && urlInfo.getWidth() <= mScreenWidth)) {
						nBestElapseTime = urlInfo.getElapseTime();
						nIndex = nCurrent;
						nBestResolution = urlInfo.getWidth();
					}
					nCurrent++;
				}
			} else {
				nIndex = nMatchIndex;
			}
			if (mMediaItem.getMediaFileType() == MediaItem.TYPE_VIDEO_URL) {
				if (nIndex == -1) {
					nIndex = nLowestIndex;
				}
				// A stream index from an earlier play wins over the new pick for video pages.
				if (mMediaItem.getStreamIndex() == -1) {
				    mMediaItem.setStreamType(nIndex);
				} else {
					mMediaItem.setStreamType(mMediaItem.getStreamIndex()); //may be is played before, just use it
				}
			} else {
				// Other items fall back to the first URL; the chosen URL becomes both path and
				// stream URL and is marked as tried for the live retry order.
				if (nIndex == -1) {
					nIndex = 0; //can not sniff, just play the first url 
				}
		        mMediaItem.setStreamUrl(urlInfos.get(nIndex).getUrl());
		        mMediaItem.setPath(urlInfos.get(nIndex).getUrl());
		        setLiveTVSourceRecord(nIndex);
			}
	        return true;
		}
		
		/**
		 * Playback continues only if the task was not cancelled and the item has a URL list;
		 * otherwise a failure toast is shown and the activity closes.
		 */
		protected void onPostExecute(Boolean result) {
			Log.d(TAG,"UrlReachableTask post execcute");
			if (!isCancelled() && mMediaItem.getUrlInfo() != null) {
				mProgressBarPrepairing.setVisibility(View.INVISIBLE);
				mTextViewStatus.setVisibility(View.INVISIBLE);
				mBufferingLayout.setVisibility(View.INVISIBLE);
				createMediaPlayer();
			} else {
				Log.d(TAG,"UrlReachableTask canceled");
				String name = mPlayList.get(mCurrentIndex).getMovieName();
				if (name == null) {
					name = mPlayList.get(mCurrentIndex).getPath();
				}
				Log.d(TAG, "Failed to play " + name);
				String fmt = getString(R.string.msg_failed_to_play);
				String msgText = String.format(fmt, name);
				msgText += getString(R.string.msg_stop_playback);
				Toast toast = Toast.makeText(PlayerActivity.this, msgText, Toast.LENGTH_SHORT);     		
				toast.show();
				finish();
			}
		}

		/**
		 * Shows the reachability status over the video and cancels any pending buffering hide so
		 * the overlay stays while the task runs.
		 */
		protected void onPreExecute() {
			MediaItem item = mPlayList.get(mCurrentIndex);
    		String name = item.getMovieName();
			if (name == null) {
				name = "";
			}
			mBufferingLayout.setVisibility(View.VISIBLE);
    		sendEnsureBufferingLayoutHiden(false);
			String status = String.format(getString(R.string.text_url_reachable_test), name);
			mTextViewStatus.setVisibility(View.VISIBLE);
			mTextViewStatus.setText(status);
			mProgressBarPrepairing.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fetches one episode of the series off the UI thread, and also the episode count when that is
	 * still -1 for non-live content. onPostExecute puts the result into mPlayList and starts
	 * playback.
	 */
	public class GetMovieInfoTask extends AsyncTask<Integer, Integer,MediaItem> {
		private boolean mIsReply = false;
		private boolean mGetCount = false;
		protected MediaItem doInBackground(Integer... index) {
			int movieIndex = index[0];
			// An optional second parameter is the reply flag, 1 meaning true.
			if (index.length > 1) {
			    mIsReply = index[1].intValue() == 1 ? true : false;
			}
			MediaItem ret = null;
			try {
				if (mTopClassifyId != MediaItem.CHANNEL_ID_LIVE && mCount == -1) {
					mGetCount = true;
					mCount = (int)StreamDataProvider.getMovieCount(mSeriesId);
			    }
				ret = StreamDataProvider.getMovieAndURLInfo(mSeriesId, mTopClassifyId, movieIndex, movieIndex).get(0);
				ret.setResolution(mResolution);
			} catch (Exception e) {
				Log.e(TAG, "get movie info error seriesId = " + mSeriesId + ", movieIndex = " + movieIndex);
				ret = null;
			}
	        return ret;
		}
		
		protected void onPostExecute(MediaItem result) {
			if (!isCancelled() && result != null) {
				mProgressBarPrepairing.setVisibility(View.INVISIBLE);
				mTextViewStatus.setVisibility(View.INVISIBLE);
				mBufferingLayout.setVisibility(View.INVISIBLE);
				DataProviderManager dataProviderMgr = DataProviderManager.getInstance();
				MediaItem historyItem = dataProviderMgr.getItemFromHistory(result.getMovieId());
				mPlayList.clear();
				// A history entry is reused so its saved position resumes, unless this is a reply.
				// Its path is cleared and its URL list refreshed, so createMediaPlayer picks a URL
				// again through UrlReachableTask.
				if (historyItem != null && !mIsReply) {
					historyItem.setResolution(mResolution);
					historyItem.setPath(null);
					historyItem.setUrlInfo(result.getUrlInfo());
					mPlayList.add(historyItem);
				} else {
					mPlayList.add(result);
				}
				// The UI is chosen here only when this task fetched the count, since the launch
				// skipped the choice while mCount was -1.
				if (mGetCount) {
					if (mCount <= 1) {
						switchToSigleTaskPlayUI();
					} else {
						switchToMultiTaskPlayUI();
						refreshStateOfPreOrNextBtn();
					}
				}
			    createMediaPlayer();
			} else {
				Log.d(TAG, "get movie info canceled, finish activity");
				finish(); 
			}
		}

		protected void onPreExecute() {
			mBufferingLayout.setVisibility(View.VISIBLE);
    		sendEnsureBufferingLayoutHiden(false);
    		// With several episodes the status shows the one-based number: mPlayIndex 0 shows 1.
    		if (mCount <= 1) {
				mTextViewStatus.setText(String.format(getString(R.string.text_get_movie_info)));
    		} else {
    			mTextViewStatus.setText(String.format(getString(R.string.text_get_movie_info_at_index), mPlayIndex+1));
    		}
    		
			mTextViewStatus.setVisibility(View.VISIBLE);
			mProgressBarPrepairing.setVisibility(View.VISIBLE);
		}
		
		public boolean getIsReply() {
			return mIsReply;
		}
	}
	
	/**
	 * Always removes a queued hide first, so at most one is pending, then restarts the five-second
	 * countdown if asked.
	 */
	private void sendAutoHideMsg(boolean send) {
    	mEventHandler.removeMessages(HIDE_CONTROLLER_BAR);
    	if (send) {
    	    Message msg = new Message();
    	    msg.what = HIDE_CONTROLLER_BAR;
    	    mEventHandler.sendMessageDelayed(msg, AUTO_HIDE_MS);
    	}
	}
	
	/**
	 * mBufferingHidePending is true while a delayed hide is pending. The buffering handler does
	 * not re-show views while it is set, and a second request does not queue another message.
	 */
	private void sendEnsureBufferingLayoutHiden(boolean send) {
		if (send) {
			if (!mBufferingHidePending) {
                mEventHandler.sendEmptyMessageDelayed(HIDE_BUFFERING_LAYOUT, 5000);
				mBufferingHidePending = true;
				Log.d("test", "send HIDE_BUFFERING_LAYOUT");
			}
		} else {
			// Cancelling also clears the pending flag, which lets the buffering handler show its
			// views again.
			mEventHandler.removeMessages(HIDE_BUFFERING_LAYOUT);
			mBufferingHidePending = false;
		}
	}
	
	/**
	 * Returns whether any of the overlays was showing. If so it hides all of them (and the episode
	 * popup), otherwise it shows the controls unless mustHideAll; ignoreSystemUI forces the show
	 * branch and makes the result false.
	 */
	private boolean toggleVisiableControlBar(boolean mustHideAll, boolean ignoreSystemUI) {
		boolean isShow = false;
		if (mControlBarLayout.isShown()) {
			isShow = true;
		}
		if (mLinearLayoutDVDCtrl.isShown()) {
			isShow = true;
		}
		if (mInfoLayout.isShown()) {
			isShow = true;
		}
		if (mVolumeView.isShown()) {
			isShow = true;
		}
		if (mBrightnessView.isShown()) {
			isShow = true;
		}
		
		if (ignoreSystemUI) { //always take the show branch
			isShow = false;
		}
		
		if (isShow) { //hide
			if (mVideoSetWindow != null) {
				mVideoSetWindow.dismiss();
				mVideoSetWindow = null;
			}
			mControlBarLayout.setVisibility(View.GONE);
			mInfoLayout.setVisibility(View.GONE);
			mLinearLayoutDVDCtrl.setVisibility(View.GONE);
			mVolumeView.setVisibility(View.GONE);
			mBrightnessView.setVisibility(View.GONE);
			// On API 11 to 13 the system bar is dimmed at once; on API 14 and later with a
			// navigation bar it is hidden two seconds later through HIDE_NAV_BAR.
			if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14) {
			    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} else if (Build.VERSION.SDK_INT >= 14 && mEventHandler != null
					&& !ViewConfiguration.get(this).hasPermanentMenuKey()) { //devices with a navigation bar
				mEventHandler.removeMessages(HIDE_NAV_BAR);
				Message msg = new Message();
				msg.what = HIDE_NAV_BAR;
				mEventHandler.sendMessageDelayed(msg, 2000); 
			} 
		}	else {
			if (!mustHideAll && mPlayList.size() > 0) {
				MediaItem item = mPlayList.get(mCurrentIndex);
				mControlBarLayout.setVisibility(View.VISIBLE);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				if (pref.getBoolean("pref_key_show_hide_info", true)) {
				    mInfoLayout.setVisibility(View.VISIBLE);
				}
				// The DVD navigation panel is shown only for DVD items.
				if (item.getMediaFileType() == MediaItem.TYPE_DVD) {
					mLinearLayoutDVDCtrl.setVisibility(View.VISIBLE);
				}
				View decorView = getWindow().getDecorView();
				if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14) {
					if (decorView.getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE) {
				        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
				} else if (Build.VERSION.SDK_INT >= 14) {
					if (decorView.getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE) {
				        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
					// Showing the controls cancels a queued navigation-bar hide so the bar stays
					// while the controls are up.
					if (mEventHandler != null 
							&& !ViewConfiguration.get(this).hasPermanentMenuKey()) { 
						mEventHandler.removeMessages(HIDE_NAV_BAR);
					}
				}
			}
        }
		return isShow;
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        
        /** 
         * Plays the episode selected in the list.
         */
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
        	playByIndex(position);
        }
    };
    
    /**
     * Polls free external space every 10 seconds from now on a timer thread. Below 50 MB it posts
     * to this handler, created on the calling main thread, which stops the recording, replays
     * without it and tells the user; the timer cancels itself after posting.
     */
    private void startStorageCardMemoryCheck() {
		Handler lowStorageHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				mIsRecording = false;
				AnimationDrawable anim = (AnimationDrawable)mImageButtonRecord.getBackground();
				anim.stop();
				replay();
    	        AlertDialog dialog = new AlertDialog.Builder(PlayerActivity.this)
    	         .setTitle(R.string.hint)
    	         .setIcon(R.drawable.icon)
    	         .setMessage(String.format(getString(R.string.record_less_sdcard_memory_stop_task), Utils.getFileSizeString((long)50*1024*1024)))
    	         .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
    	          
    	          public void onClick(DialogInterface dialog, int which) {
    	          }
    	         })
    	        .create();
    	        dialog.show();
				return true;
			}
		});
		mCheckSDCardMemory = new Timer();
		mCheckSDCardMemory.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (Utils.getAvailableExternalMemorySize() < 50*1024*1024) {
					lowStorageHandler.sendEmptyMessage(0);
					stopStorageCardMemoryCheck();
				}
			}
		}, 0, 10000);
    }
    
    /**
     * Synchronized because both the timer thread and the UI thread call it; the null check makes a
     * second call do nothing.
     */
    private synchronized void stopStorageCardMemoryCheck() {
    	if (mCheckSDCardMemory != null) {
    	    mCheckSDCardMemory.cancel();
    	    mCheckSDCardMemory = null;
    	}
    }
    
    /**
     * Reallocates the tried flags whenever the URL count changes, all unset, then marks the given
     * index as tried; non-live items are ignored.
     */
    private void setLiveTVSourceRecord(int nSourceIndex) {
    	MediaItem item = mPlayList.get(mCurrentIndex);
    	ArrayList<MediaUrlInfo> mediaUrlInfos = item.getUrlInfo();
    	if (mediaUrlInfos != null && item.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE) {
    		if (mLiveTVSourcePlayRecord == null
    			|| mLiveTVSourcePlayRecord.size() != mediaUrlInfos.size()) {
    			mLiveTVSourcePlayRecord = new ArrayList<Boolean>();
    			for (int i = 0; i < mediaUrlInfos.size(); i++) {
    				mLiveTVSourcePlayRecord.add(false);
    			}
    		}
    		mLiveTVSourcePlayRecord.set(nSourceIndex, true);
    	}
    }
    
    /**
     * Returns -1 when there is no URL list or no record, when the record's size does not match the
     * list, or when every URL has been tried.
     */
    private int getNextTVSourceUrlIndex() {
    	MediaItem item = mPlayList.get(mCurrentIndex);
    	ArrayList<MediaUrlInfo> mediaUrlInfos = item.getUrlInfo();
    	if (mediaUrlInfos == null
    		|| mLiveTVSourcePlayRecord == null
    		|| mLiveTVSourcePlayRecord.size() != mediaUrlInfos.size()) {
    		return -1;
    	}

		for (int i = 0; i < mLiveTVSourcePlayRecord.size(); i++) {
			if (mLiveTVSourcePlayRecord.get(i) == false) {
				return i;
			}
		}
		return -1;
    }
    
    /**
     * Screen off destroys a video player that is playing or paused, and unlocking starts it again
     * if it is not playing; media without video keeps playing with the screen off.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        private boolean screenOff;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOff = true;
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                screenOff = false;
            }
            Log.d(TAG, "get Screen off "+screenOff);
            if (screenOff) {
                if (mMediaPlayer.hasVideo() && (mMediaPlayer.isPlaying() 
                	|| mMediaPlayer.getMediaState() == MediaState.MediaState_Paused)) {
                     destroyMediaPlayer();
                 }
             } else {
                 if (!mMediaPlayer.isPlaying()) {
                     createMediaPlayer();
                 }
            }
        }
    }

    /**
     * Once the live channel list is loaded, the fetch of the current channel starts and the
     * channel buttons are refreshed.
     */
    private RequestListener mGetLiveListListener = new RequestListener() {

		@Override
		public void onGetDataComplete(Object result, Object state) {
	    	mGetMovieInfoTask = new GetMovieInfoTask();
	    	mGetMovieInfoTask.execute(mPlayIndex);
	    	refreshStateOfPreOrNextBtn();
		}

		@Override
		public boolean onException(Exception e, Object state) {
			// Before any item is loaded there is nothing to retry or skip to, so the player
			// closes, as it does when the movie info cannot be fetched.
			if (mCurrentIndex >= mPlayList.size()) {
				finish();
			} else {
				onMediaPlayerError();
			}
    		mProgressBarPrepairing.setVisibility(View.INVISIBLE);
			mTextViewStatus.setVisibility(View.INVISIBLE);
			mBufferingLayout.setVisibility(View.INVISIBLE);
			return false;
		}

		@Override
		public void onDataChanged(int changeType) {
		}
    };
    
    /**
     * Stores the fetched URL list on the current item and calls createMediaPlayer again, which now
     * finds URL info and goes on to choose one.
     */
    private RequestListener mGetMovieUrlListener = new RequestListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onGetDataComplete(Object result, Object state) {
			ArrayList<MediaUrlInfo> mediaUrlInfos = (ArrayList<MediaUrlInfo>)result;
			MediaItem item = mPlayList.get(mCurrentIndex);
			item.setUrlInfo(mediaUrlInfos);
			createMediaPlayer();
			mProgressBarPrepairing.setVisibility(View.INVISIBLE);
			mTextViewStatus.setVisibility(View.INVISIBLE);
			mBufferingLayout.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onDataChanged(int currentIndex) {
			
		}

		@Override
		public boolean onException(Exception e, Object state) {
			onMediaPlayerError();
    		mProgressBarPrepairing.setVisibility(View.INVISIBLE);
			mTextViewStatus.setVisibility(View.INVISIBLE);
			mBufferingLayout.setVisibility(View.INVISIBLE);
			return false;
		}
    };
    
    /**
     * Cancels with interruption where possible; the references stay set, so later cancels on
     * finished tasks do nothing.
     */
    private void interruptAsyncTask() {
    	if (mUrlReachableTask != null) {
    		mUrlReachableTask.cancel(true);
    	}
    	if (mGetMovieUrl != null) {
    		mGetMovieUrl.interrupt();
    	}
    	if (mGetMovieInfoTask != null) {
    		mGetMovieInfoTask.cancel(true);
    	}
    }
    
    /**
     * Live layout: transport buttons and the seek bar are hidden, while source, record, guide and
     * channel buttons are shown. Each switchTo*UI stores its mode so changeSurfaceSize can apply
     * it again.
     */
    private void switchToLiveUI() {
    	mCurPlayerStatus = PLAYER_LIVE_UI;
    	
    	mImageButtonRewind.setVisibility(View.INVISIBLE);
	    mImageButtonPlay.setVisibility(View.INVISIBLE);
	    mImageButtonForward.setVisibility(View.INVISIBLE);
	    mImageButtonPrev.setVisibility(View.INVISIBLE);
	    mImageButtonNext.setVisibility(View.INVISIBLE);
	    mSeekbarPanel.setVisibility(View.GONE);
	    
	    mTextSource.setVisibility(View.VISIBLE);
	    mImageButtonRecord.setVisibility(View.VISIBLE);
	    mImageButtonTVGuide.setVisibility(View.VISIBLE);
	    mImageButtonLivePrev.setVisibility(View.VISIBLE);
  	    mImageButtonLiveNext.setVisibility(View.VISIBLE);
  	    
  	    if (isPortraitAndNarrow()) {
		    mTextViewDecodeMode.setVisibility(View.GONE);
	    }
    }
    
    /**
     * Single-episode layout: no episode or channel stepping, no recording; narrow portrait also
     * hides source, skip buttons and decode mode.
     */
    private void switchToSigleTaskPlayUI() {
    	mCurPlayerStatus = PLAYER_SINGLE_UI;
    	
    	mImageButtonPrev.setVisibility(View.INVISIBLE);
	    mImageButtonNext.setVisibility(View.INVISIBLE);
	    mImageButtonRecord.setVisibility(View.INVISIBLE);
	    mImageButtonTVGuide.setVisibility(View.INVISIBLE);
	    mImageButtonLivePrev.setVisibility(View.GONE);
	    mImageButtonLiveNext.setVisibility(View.GONE);
	    
	    mSeekbarPanel.setVisibility(View.VISIBLE);
	    mImageButtonPlay.setVisibility(View.VISIBLE);
	    
	    if (isPortraitAndNarrow()) {
	    	mTextSource.setVisibility(View.INVISIBLE);
	    	mImageButtonRewind.setVisibility(View.INVISIBLE);
		    mImageButtonForward.setVisibility(View.INVISIBLE);
		    mTextViewDecodeMode.setVisibility(View.GONE);
	    } else {
	    	mTextSource.setVisibility(View.VISIBLE);
		   	mImageButtonRewind.setVisibility(View.VISIBLE);
		    mImageButtonForward.setVisibility(View.VISIBLE);
		    mTextViewDecodeMode.setVisibility(View.VISIBLE);
	    }
    }
    
    /**
     * Multi-episode layout: the guide button opens the episode list, hidden only for the variety
     * channel; narrow portrait hides the stepping and skip buttons too.
     */
    private void switchToMultiTaskPlayUI() {
    	mCurPlayerStatus = PLAYER_MUTIL_UI;
    	
    	mImageButtonRecord.setVisibility(View.INVISIBLE);
  	    mImageButtonLivePrev.setVisibility(View.GONE);
	    mImageButtonLiveNext.setVisibility(View.GONE);
	    mImageButtonTVGuide.setVisibility(mTopClassifyId == MediaItem.CHANNEL_ID_VARIETY ? View.INVISIBLE : View.VISIBLE);
	    
	    mSeekbarPanel.setVisibility(View.VISIBLE);
	    mImageButtonPlay.setVisibility(View.VISIBLE);
	    
	    if (isPortraitAndNarrow()) {
    	    mTextSource.setVisibility(View.INVISIBLE);
    	    mImageButtonRewind.setVisibility(View.INVISIBLE);
		    mImageButtonForward.setVisibility(View.INVISIBLE);
	    	mImageButtonPrev.setVisibility(View.INVISIBLE);
	    	mImageButtonNext.setVisibility(View.INVISIBLE);
		    mTextViewDecodeMode.setVisibility(View.GONE);
	    } else {
	    	mTextSource.setVisibility(View.VISIBLE);
		   	mImageButtonRewind.setVisibility(View.VISIBLE);
		    mImageButtonForward.setVisibility(View.VISIBLE);
			mImageButtonPrev.setVisibility(View.VISIBLE);
		    mImageButtonNext.setVisibility(View.VISIBLE);
		    mTextViewDecodeMode.setVisibility(View.VISIBLE);
	    }
    }
    
    /**
     * Local playlist layout, which reads the current item, so mPlayList and mCurrentIndex must be
     * set first.
     */
    private void switchToLocalUI() {
    	mCurPlayerStatus = PLAYER_LOCAL_UI;
    	
    	mImageButtonRecord.setVisibility(View.INVISIBLE);
	    mImageButtonTVGuide.setVisibility(View.INVISIBLE);
	    mImageButtonLivePrev.setVisibility(View.GONE);
	    mImageButtonLiveNext.setVisibility(View.GONE);
	    
	    mSeekbarPanel.setVisibility(View.VISIBLE);
	    mImageButtonPlay.setVisibility(View.VISIBLE);
	    
	    MediaItem item = mPlayList.get(mCurrentIndex);
	    if (isPortraitAndNarrow()) {
	    	mTextSource.setVisibility(View.INVISIBLE);
	    	mImageButtonRewind.setVisibility(View.INVISIBLE);
		    mImageButtonForward.setVisibility(View.INVISIBLE);
		    mImageButtonPrev.setVisibility(View.INVISIBLE);
		    mImageButtonNext.setVisibility(View.INVISIBLE);
		    mTextViewDecodeMode.setVisibility(View.GONE);
	    } else {
	    	// The source label is shown only for network items with a real movie id, not offline
	    	// and not on smb paths.
	    	if ((item.getMediaFileType() == MediaItem.TYPE_NET_STREAM
	    			|| item.getMediaFileType() == MediaItem.TYPE_VIDEO_URL)
	    			&& !(item instanceof OfflineItem)
	    			&& !(item.getPath().startsWith("smb://"))
	    			&& item.getMovieId() != -1
	    			) {
	    	    mTextSource.setVisibility(View.VISIBLE);
	    	} else {
	    	    mTextSource.setVisibility(View.INVISIBLE);
	    	}
	    	mImageButtonRewind.setVisibility(View.VISIBLE);
		    mImageButtonForward.setVisibility(View.VISIBLE);
	    	// A single non-DVD item hides previous and next; DVDs keep them for chapter stepping.
	    	if (mPlayList.size() <= 1 && item.getMediaFileType() != MediaItem.TYPE_DVD) {
	    		mImageButtonPrev.setVisibility(View.INVISIBLE);
	    		mImageButtonNext.setVisibility(View.INVISIBLE);
	    	} else {
	    		mImageButtonPrev.setVisibility(View.VISIBLE);
	    		mImageButtonNext.setVisibility(View.VISIBLE);
	    	}
		    mTextViewDecodeMode.setVisibility(View.VISIBLE);
	    }
    }
    
    /**
     * True for portrait screens 640 px wide or less: 480x800 is narrow, 800x1280 is not.
     */
    private boolean isPortraitAndNarrow() {
    	return mScreenHeight > mScreenWidth 
    		&& mScreenWidth <= 640;
    }
    
    /**
     * Enables the stepping buttons in the same three modes as playNextOrPrevious, so a button is
     * disabled exactly where a step would be ignored.
     */
    private void refreshStateOfPreOrNextBtn() {
    	if (mTopClassifyId == MediaItem.CHANNEL_ID_LIVE) {
    		DataProviderManager dataProviderMgr = DataProviderManager.getInstance();
			ArrayList<CNSeriesInfo> seriesList = dataProviderMgr.getLiveList();
			if (seriesList == null) {
				mImageButtonLiveNext.setEnabled(false);
				mImageButtonLivePrev.setEnabled(false);
			} else {
		        int position = dataProviderMgr.getLiveItemIndex(mSeriesId);
				boolean isNextEnabled = (position < seriesList.size() - 1);
				mImageButtonLiveNext.setEnabled(isNextEnabled);
				boolean isPrevEnabled = (position > 0);
				mImageButtonLivePrev.setEnabled(isPrevEnabled);
			}
	    } else if (mSeriesId > 0 && mCount > 0) {
	    	boolean isNextEnabled = (mPlayIndex < mCount - 1);
		    mImageButtonNext.setEnabled(isNextEnabled);
		    boolean isPrevEnabled = (mPlayIndex > 0);
		    mImageButtonPrev.setEnabled(isPrevEnabled);
	    } else {
	    	if (mPlayList.size() <= 0) {
	    		mImageButtonNext.setEnabled(false);
			    mImageButtonPrev.setEnabled(false);
	    	} else {
			    boolean isNextEnabled = (mCurrentIndex < mPlayList.size() - 1);
			    mImageButtonNext.setEnabled(isNextEnabled);
			    boolean isPrevEnabled = (mCurrentIndex > 0);
			    mImageButtonPrev.setEnabled(isPrevEnabled);
	    	}
		}
    }
     
    /**
     * Clears the flag and stops the record animation; it does not touch mSavePath or the player.
     */
    private void disableLiveRecord() {
    	mIsRecording = false;
		AnimationDrawable anim = (AnimationDrawable)mImageButtonRecord.getBackground();
		anim.stop();
    }
    
    /**
     * Shows the loading status and requests the first page of live channels; mGetLiveListListener
     * continues from there.
     */
    private void getLiveList() {
    	mBufferingLayout.setVisibility(View.VISIBLE);
		sendEnsureBufferingLayoutHiden(false);
		mTextViewStatus.setVisibility(View.VISIBLE);
		mTextViewStatus.setText(String.format(getString(R.string.text_get_live_list_info)));
		mProgressBarPrepairing.setVisibility(View.VISIBLE);
		DataProviderManager dataProviderMgr = DataProviderManager.getInstance();
    	dataProviderMgr.getChannelList(MediaItem.CHANNEL_ID_LIVE, 0, dataProviderMgr.getCountPerPage(), mGetLiveListListener, null);
    }
    
    /**
     * Shows a warning when free space is below 500 MB, without stopping anything.
     */
    private void checkExternalStorageSize() {
    	long lAvailableSize = Utils.getAvailableExternalMemorySize();
    	long lMinStorageSize = 500 * 1024 *1024; //500M
    	if (lAvailableSize < lMinStorageSize) {
    		String sByteSize = Utils.getFileSizeString(lMinStorageSize);
    		Context context = DataProviderManager.getAppContext();
    		Toast.makeText(context, String.format(context.getString(R.string.external_storage_available_size_less), sByteSize), 
    			Toast.LENGTH_LONG).show();
    		return;
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	//handle screen orientation change
    	mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
    	mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
    	changeSurfaceSize();
    	// The episode popup is reopened after 200 ms so it is placed against the guide button's
    	// new position; dismissing it first sets mVideoSetWindow to null through its dismiss
    	// listener.
    	final Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
    		@Override
    		public void run() {
    			if (mVideoSetWindow != null) {
    				mVideoSetWindow.dismiss();
    				showVideoSetSelectWnd();
    			}
    		}
    	}, 200);
    	super.onConfigurationChanged(newConfig);
    }
    
    private boolean isLandscapeSetting() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean("pref_key_turn_screen", false);
    }
    
    /**
     * Toggles between locking the orientation to the current rotation and restoring the
     * preference-based orientation, updating the lock icon.
     */
    private void changeLockState() {
    	if (mIsLock) {
			unlockScreen();
			mImageButtonLock.setImageResource(R.drawable.player_button_unlock);
			mIsLock = false;
		} else {
			lockScreen();
			mImageButtonLock.setImageResource(R.drawable.player_button_lock);
			mIsLock = true;
		}
    }
    
    @SuppressWarnings("deprecation")
    private void lockScreen() {
    	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay(); 
 	    display.getOrientation();
 	    int orientation;
 	    //from API level 8, Display.getOrientation is deprecated.
 	    if (Build.VERSION.SDK_INT >= 8) { 
 	        orientation = Surface.ROTATION_0;
 	        try { 
 	            Method m = display.getClass().getDeclaredMethod("getRotation"); 
 	            orientation = (Integer) (m.invoke(display)); 
 	        } catch (Exception e) {
 	        } 
 	    } else {
 	        orientation = display.getOrientation();
 	    }
   
 	    if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14) { 
 	        switch (orientation) { 
 	        case Surface.ROTATION_0: 
 	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
 	            break; 
 	        case Surface.ROTATION_90: 
 	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); 
 	            break; 
 	        case Surface.ROTATION_180: 
 	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); 
 	            break; 
 	        case Surface.ROTATION_270: 
 	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
 	            break; 
 	         default: 
 	        } 
 	    } else { 
 	        switch (orientation) { 
 	        case Surface.ROTATION_0: 
 	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
 	            break; 
 	        case Surface.ROTATION_90: 
 	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
 	            break; 
 	        case Surface.ROTATION_180: 
 	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); 
 	            break; 
 	        case Surface.ROTATION_270: 
 	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); 
 	            break; 
 	         default: 
 	        } 
 	    } 
    }
 
    /**
     * Restores the orientation from onCreate: sensor landscape (or plain landscape before API 9)
     * when the landscape preference is set, otherwise full sensor rotation.
     */
    private void unlockScreen() {
    	if (isLandscapeSetting()) {
    		if (Build.VERSION.SDK_INT >= 9) {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    		} else {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		}
    	} else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); 
    	}
    }
    
    /**
     * Builds the episode popup with one numbered entry per episode (1 to mCount) and the current
     * one highlighted; clicking an entry calls playByIndex, and scrolling restarts the auto-hide
     * countdown.
     */
    private void showVideoSetSelectWnd() {
    	LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.pw_video_set_select, null);
		ListView listView = (ListView)view.findViewById(R.id.video_set_list);
		ArrayList<String> itemList = new ArrayList<String>();
		for (int i = 0; i < mCount; i++) {
			itemList.add(String.format(getString(R.string.movie_index), i+1));
		}
		HighLightArrayAdapter listAdapter = new HighLightArrayAdapter(this, mPlayIndex, 0xFF92D14F, Color.WHITE, R.layout.video_set_item, itemList);
		listView.setAdapter(listAdapter);
		listView.setSelection(mPlayIndex);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (mIsAutoHide) {
		            sendAutoHideMsg(true);
				}
			}
		});
		listView.setOnItemClickListener(mOnItemClickListener);
		// The popup is 120 by 180 dp, converted to pixels for the current density.
		int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());
		mVideoSetWindow = new PopupWindow(view, width, height);
		// A background drawable is set, which PopupWindow needs for touches outside it to dismiss
		// it.
		mVideoSetWindow.setBackgroundDrawable(new BitmapDrawable());
		mVideoSetWindow.setFocusable(true);
		mVideoSetWindow.setOutsideTouchable(true);
		mVideoSetWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mVideoSetWindow = null;
			}
		});
		int[] location = new int[2];
		mImageButtonTVGuide.getLocationOnScreen(location);
		// The popup is centered horizontally over the guide button and sits right above it: a 48
		// px button at x 600 with a 240 px popup gives x = 600 - 96 = 504, and y is the button top
		// minus the popup height.
		int x = location[0]-(width-mImageButtonTVGuide.getWidth())/2;
		int y = location[1]-height;
		mVideoSetWindow.showAtLocation(mImageButtonTVGuide, Gravity.NO_GRAVITY, x, y);
    }
}
