/*
 * Maps media types, meaning file extensions and stream protocol prefixes, to decoder modes. The
 * constructor builds one list entry per type in the Constants filters, in order. Each entry starts
 * from a group default, can be replaced by a per-type built-in default, and then by a value saved
 * in the default SharedPreferences under the bare type string. getDecodeMode works out a type from
 * a path and returns the first matching entry's mode. Callers edit the live list from
 * getDecodeModeList and persist it with save, and loadDefaultList resets it without saving.
 */
package com.rensato.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rensato.player.common.Utils;
import com.rensato.player.stream.Constants;

import java.util.ArrayList;
import java.util.HashMap;

public class DecodeModeManager {
	/**
	 * A non-static inner class with public mutable fields. Callers change mode in place on the
	 * list that getDecodeModeList returns.
	 */
	public class MediaTypeDecodeMode {
		public MediaTypeDecodeMode (String type, int mode) {
			this.type = type;
			this.mode = mode;
		}
		public String type;
		public int mode;
	};
	
	private ArrayList<MediaTypeDecodeMode> mMediaTypeDecodeModeList = new ArrayList<MediaTypeDecodeMode>();
	/**
	 * Per-type overrides of a group default. For example, rtmp gets COMPATIBLE although stream
	 * prefixes default to SOFTWARE, and http gets AUTO.
	 */
	private HashMap<String, Integer> mDefaultDecodeMode = new HashMap<String, Integer>();
	private Context mContext = null;
	/**
	 * Set only by getInstance. The public constructor can still create separate managers, each
	 * holding its own list.
	 */
	private static DecodeModeManager instance = null;
	
	public DecodeModeManager(Context context) {
		mContext = context;
		mDefaultDecodeMode.put("http", MediaPlayerManager.DECODER_MODE_AUTO);
		mDefaultDecodeMode.put("m3u8", MediaPlayerManager.DECODER_MODE_COMPATIBLE);
		mDefaultDecodeMode.put("rtmp", MediaPlayerManager.DECODER_MODE_COMPATIBLE);
		mDefaultDecodeMode.put("rtmpe", MediaPlayerManager.DECODER_MODE_COMPATIBLE);
		mDefaultDecodeMode.put("rtmpt", MediaPlayerManager.DECODER_MODE_COMPATIBLE);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Call order sets list order. getDecodeMode returns the first match, so a type present in
		// more than one filter resolves to its earliest entry.
		initDecodeModeList(Constants.mVideoFileFilter, prefs, MediaPlayerManager.DECODER_MODE_AUTO, false);
		initDecodeModeList(Constants.mAudioFileFilter, prefs, MediaPlayerManager.DECODER_MODE_AUTO, false);
		initDecodeModeList(Constants.mStreamProtocolPerfix, prefs, MediaPlayerManager.DECODER_MODE_SOFTWARE, false);
	}
	
	public static synchronized DecodeModeManager getInstance() {
		if(instance == null) {
			instance = new DecodeModeManager(DataProviderManager.getAppContext());
		}
		return instance;
	}
	
	/**
	 * With isDefault true the preferences are never read, so prefs may be null.
	 */
	private void initDecodeModeList (String[] filter, SharedPreferences prefs, int defaultVal, boolean isDefault) {
		int mode = 0;
		for (int i = 0; i < filter.length; i++) {
			// Example: "rtmp" from the protocol list takes COMPATIBLE from the map, while a prefix
			// not in the map takes SOFTWARE.
			if (mDefaultDecodeMode.containsKey(filter[i])) {
				mode = mDefaultDecodeMode.get(filter[i]);
			} else {
				mode = defaultVal;
			}
			if (!isDefault) {
				// A saved value under the type's key replaces the default. Without one, getInt
				// returns the default just computed.
				mode = prefs.getInt(filter[i], mode);
			} 
			mMediaTypeDecodeModeList.add(new MediaTypeDecodeMode(filter[i], mode));
		}
	}
	
	public void loadDefaultList() {
		// The same list object is cleared and refilled, so references obtained earlier see the
		// reset. Nothing is persisted until save is called.
		mMediaTypeDecodeModeList.clear();
		initDecodeModeList(Constants.mVideoFileFilter, null, MediaPlayerManager.DECODER_MODE_AUTO, true);
		initDecodeModeList(Constants.mAudioFileFilter, null, MediaPlayerManager.DECODER_MODE_AUTO, true);
		initDecodeModeList(Constants.mStreamProtocolPerfix, null, MediaPlayerManager.DECODER_MODE_SOFTWARE, true);
	}
	
	public int getDecodeMode(String path) {
		int position = -1;
		String type = null;
		// Local files are matched by extension, streams by protocol prefix
		if (path.indexOf('/') == 0) {
			type = Utils.getExtension(path);
		} else {
			if ((position = path.indexOf("://")) > 0) {
				type = path.substring(0, position);
				if (type.contains("http") && path.contains("m3u8")) {
					type = "m3u8";
				}
			}
		}
		if(type != null) {
			for (MediaTypeDecodeMode entry: mMediaTypeDecodeModeList) {
				// Matching ignores case, so an extension such as "MP4" still finds its entry.
				if (entry.type.equalsIgnoreCase(type)) {
					return entry.mode;
				}
			}
		}
		// Returned when no type could be derived or no entry matches it.
		return MediaPlayerManager.DECODER_MODE_AUTO;
	}
	
	public ArrayList<MediaTypeDecodeMode> getDecodeModeList() {
		return mMediaTypeDecodeModeList;
	}
	
	public void save() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor;
		for(MediaTypeDecodeMode entry: mMediaTypeDecodeModeList) {
			// Each entry gets its own editor and a synchronous commit, so there is one disk write
			// per entry.
			editor = prefs.edit();
			editor.putInt(entry.type, entry.mode);
			editor.commit();
		}
	}
	
}
