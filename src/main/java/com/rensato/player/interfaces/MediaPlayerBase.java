/*
 * Declares the player contract: a data source, a display surface, prepare, transport control, and
 * selection of chapters, titles, programs, audio tracks, audio channels and subtitles. Description
 * queries return nothing and instead put their results into a list the caller supplies. Settings
 * travel as whole objects of the nested PlayerSettings and TimeshiftSettings holders. Alongside
 * the methods sit three groups of int codes: media types, DVD navigation and menus, and a
 * contiguous MEDIA_PLAYER_* block running from 0x4001 to 0x4011.
 */
package com.rensato.player.interfaces;

import android.os.Handler;
import android.view.SurfaceHolder;

import com.rensato.player.stream.MediaItem;

import java.util.ArrayList;

public interface MediaPlayerBase {

	/**
	 * The stream kinds use small values from -1 to 2, so they never overlap the 0x4001-based
	 * MEDIA_PLAYER_* codes.
	 */
	public static final int MEDIA_TYPE_UNKNOWN = -1; //Unknown media
	public static final int MEDIA_TYPE_AUDIO = 0; //Audio stream
	public static final int MEDIA_TYPE_VIDEO = 1; //Video stream
	public static final int MEDIA_TYPE_TEXT = 2; //Subtitles stream

	public void setEventHandler(Handler handler);

	// Data sources
	public void setDataSource(String path);

	// Play control
	public void setDisplay(SurfaceHolder sh);

	public void prepare();
	
	public void prepareAsync();

	public void play();

	public void stop();

	public void seekTo(long where);

	public void pause();
	
	public boolean isPlaying();

	public int getMediaState();
	
	public long getDuration();

	public long getPosition();

	public int getChapterCount();
	
	public int getChapterCountForTitle(int title);
	
	public void nextChapter();
	
	public void previousChapter();
	
	public int getChapter();
	
	public void setChapter(int chapter);
	
	public int getTitle();
	
	public void setTitle(int title);
	
	public int getTitleCount();
	
	public int getProgram();
	
	public void setProgram(int program);
	
	public int getProgramCount();
	
	/**
	 * The caller must pass a list to receive the descriptions; the method returns nothing itself.
	 */
	public void getProgramDescription(ArrayList<String> descriptions);
	
	public int getAudioTrack();
	
	public void setAudioTrack(int index);
	
	public int getAudioTrackCount();
	
	public int getAudioChannel();
	
	public void setAudioChannel(int channel);
	
	public void getAudioChannelDescription(ArrayList<String> descriptions);
	
	public int getSubtitle();
	
	public void setSubtitle(int index);
	
	public int getSubtitleCount();

	public int setSubtitleFile(String subtitlePath);
	
	public void getSubtitleDescription(ArrayList<String> descriptions);
	
	/**
	 * Takes the item plus a target width and height and hands the result back as a raw byte array.
	 */
	public byte[] getThumbnailMediaInfo(MediaItem mediaItem, int width, int height);
	
	public void getAudioDescription(ArrayList<String> descriptions);
	
	public boolean hasVideo();
	
	public int selectDVDMenuButton(int x, int y);
	
	public void navigate(int dvdMenu);
	
	public void release();
	
	public void reset();
	
	public boolean isSeekable();
	
	public int getMediaFileType(String path);
	
	public int getDownloadSpeed();

	/**
	 * A plain mutable holder with public fields and no checks; it is passed whole to
	 * setPlayerSettings.
	 */
	public class PlayerSettings {
		public String fontPath;
		public String mCharset;
		public int mColor;
		public int mFontSize;
		public boolean mIsShow;
		public String subtitleLanguageCode;
		public String audioLanguageCode;
	}
	/**
	 * Returns an int result, as setSubtitleFile does, while most other setters here return void.
	 */
	public int setPlayerSettings(PlayerSettings playerSetting); 
	
	/**
	 * Holds a timeshift size, a path and an enable flag, all given together to
	 * setTimeshiftSettings.
	 */
	public class TimeshiftSettings {
		public int ts_size;
		public String ts_path;
		public boolean enable;
	}
	public void setTimeshiftSettings(TimeshiftSettings settings);
	
	/**
	 * DVD_NAV_* (0 to 4) and DVD_MENU_* (0 to 6) share the same small values, so a bare int cannot
	 * tell which group it came from.
	 */
	public static final int DVD_NAV_ACTIVATE = 0;
	public static final int DVD_NAV_UP = 1;
	public static final int DVD_NAV_DOWN = 2;
	public static final int DVD_NAV_LEFT = 3;
	public static final int DVD_NAV_RIGHT = 4;
	
	public static final int DVD_MENU_ROOT = 0;
	public static final int DVD_MENU_TITLE = 1;
	public static final int DVD_MENU_CHAPTER = 2;
	public static final int DVD_MENU_SUBTITLE = 3;
	public static final int DVD_MENU_AUDIO = 4;
	public static final int DVD_MENU_ANGLE = 5;
	public static final int DVD_MENU_RESUME = 6;
	
	public void gotoDVDMenu(int dvdMenu);
	
	/**
	 * These codes run without gaps from 0x4001 to 0x4011, so a range check of that kind covers
	 * every MEDIA_PLAYER_* value.
	 */
	public static final int MEDIA_PLAYER_BUFFERING_UPDATE = 0x4001;
	public static final int MEDIA_PLAYER_COMPLETION = 0x4002;
	public static final int MEDIA_PLAYER_ERROR = 0x4003;
	public static final int MEDIA_PLAYER_INFO = 0x4004;
	public static final int MEDIA_PLAYER_PREPARED = 0x4005;
	public static final int MEDIA_PLAYER_PROGRESS_UPDATE= 0x4006;
	public static final int MEDIA_PLAYER_VIDEO_SIZE_CHANGED = 0x4007;
	public static final int MEDIA_PLAYER_STATE_PLAYING = 0x4008;
	public static final int MEDIA_PLAYER_STATE_PAUSED = 0x4009;
	public static final int MEDIA_PLAYER_STATE_STOPED = 0x400a;
	public static final int MEDIA_PLAYER_SEEKABLE_CHANGED = 0x400b;
	public static final int MEDIA_PLAYER_DURATION_CHANGED = 0x400c;
	
	public static final int MEDIA_PLAYER_VIDEO_ASPECT_RATIO_CHANGED = 0x400d;
	public static final int MEDIA_PLAYER_READY = 0x400e;
	public static final int MEDIA_PLAYER_TITLE_CHANGED = 0x400f;
	public static final int MEDIA_PLAYER_BEFORE_DESTORY = 0x4010;
	
	public static final int MEDIA_PLAYER_CHANGE_DECODE_ERROR = 0x4011;
	
}
