/*
 * Produces the media library list, either straight from the database cache or by scanning the
 * directories stored in the database on a worker thread. The scan reuses stored items whose file
 * or parent-folder path matches, and builds new items for unknown files. It collapses a DVD folder
 * holding VIDEO_TS.IFO into one item named after the disc folder. The listener then receives the
 * list, it is written to the database, and stored items not found again are deleted. The filter
 * reads mCurrentTypeMode, which list() sets before starting the thread, and the noMediaFound flag
 * is shared between accept and the recursive walk.
 */
package com.rensato.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rensato.player.common.Utils;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.Constants;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

public class FileDVDDataProvider implements FilenameFilter {
	private RequestListener mGetMovieListListener;
	private Object mState;
	private DatabaseProvider mDatabaseProvider = DatabaseProvider.getInstance();
	private MediaItemList mList;
	// 0: video and audio, 1: video only, 2: audio only
	private int mCurrentTypeMode = 0;
	private static final String[] mDVDFilter = { "VIDEO_TS.IFO" };
	private Thread mGetMediaItemListThread = null;
	private boolean mIsInterrupted;
	/**
	 * Set by accept when a directory contains ".nomedia". From then on the rest of that listing is
	 * rejected, and listFiles_l clears the flag and skips the directory.
	 */
	private boolean noMediaFound = false;

	private final Runnable mGetMediaItemList = new Runnable() {
		private MediaItemList mExistingList = new MediaItemList();

		// The listener is called on this worker thread before the database is updated. If the
		// thread is interrupted, the walk stops early but the partial list is still delivered and
		// stored.
		public void run() {
			mList.clear();
			mExistingList.clear();
			mExistingList = mDatabaseProvider.getLocalList();
			ArrayList<String> directories = getDirectories();
			for (String rootPath : directories) {
				File root = new File(rootPath);
				listFiles_l(root, 0);
			}
			if (mGetMovieListListener != null) {
				mGetMovieListListener.onGetDataComplete(mList, mState);
			}

			mDatabaseProvider.addMovieInfoList(mList);

			// Delete nonexistent files from db
			int existCount = mExistingList.size();
			// Stored items are compared to the new scan by path, ignoring case, and any item
			// missing from it is removed from the database.
			for (int i = 0; i < existCount; i++) {
				int count = mList.size();
				boolean exist = false;
				MediaItem mi = mExistingList.get(i);
				for (int j = 0; j < count; j++) {
					if (mi.getPath().equalsIgnoreCase(mList.get(j).getPath())) {
						exist = true;
						break;
					}
				}
				if (!exist)
					mDatabaseProvider.deleteMovieInfo(mi);
			}

		}

		// Walks one directory depth-first; folderLayers is passed down unchanged. Each accepted
		// file is first matched against stored items, by its own path or by its parent folder's
		// path. That way a stored DVD item such as /sdcard/Film/VIDEO_TS matches VIDEO_TS.IFO
		// inside it.
		private boolean listFiles_l(File file, Integer folderLayers) {
			File[] files = file.listFiles(FileDVDDataProvider.this);
			// Entries accepted before ".nomedia" was seen are discarded too, because the whole
			// directory is dropped.
			if (noMediaFound) {
				noMediaFound = false;
				return false;
			}

			if (files != null && files.length > 0) {
				for (File f : files) {
					if (mGetMediaItemListThread.isInterrupted())
						return false;
					if (f.isDirectory()) {
						listFiles_l(f, folderLayers);
					} else if (f.isFile()) {
						String path = f.getAbsolutePath();
						String folderPath = path;
						File parentFolder = f.getParentFile();
						if (parentFolder != null) {
							folderPath = parentFolder.getAbsolutePath();
						}

						// find item exist
						int size = mExistingList.size();
						int i;
						for (i = 0; i < size; i++) {
							MediaItem item = mExistingList.get(i);
							if (item.getPath().equalsIgnoreCase(path) || item.getPath().equalsIgnoreCase(folderPath)) {
								int count = mList.size();
								boolean exist = false;
								// Several files can match the same stored folder item, for example
								// a DVD folder, so the item is added to mList only once.
								for (int j = 0; j < count; j++) {
									if (mList.get(j).getPath().equalsIgnoreCase(path)
											|| mList.get(j).getPath().equalsIgnoreCase(folderPath)) {
										exist = true;
									}
								}
								if (!exist) {
									mList.add(item);
								}

								break;
							}
						}

						// parse new item
						if (i >= size) {
							MediaItem item = new MediaItem();

							boolean isIFO = false;
							for (String v : mDVDFilter) {
								if (f.getName().equalsIgnoreCase(v)) {
									isIFO = true;
									break;
								}
							}

							// For /sdcard/Film/VIDEO_TS/VIDEO_TS.IFO the item path becomes
							// /sdcard/Film/VIDEO_TS and the name becomes "Film". If the folder has
							// no parent, the folder name is used.
							if (isIFO) {
								if (parentFolder != null) {
									item.setPath(parentFolder.getAbsolutePath());
									item.setMediaFileType(MediaItem.TYPE_DVD);
									File diskFolder = parentFolder.getParentFile();
									if (diskFolder != null) {
										item.setMovieName(diskFolder.getName());
									} else {
										item.setMovieName(parentFolder.getName());
									}
								}
							} else {
								item.setPath(path);
								item.setMovieName(f.getName());
								// The name is lowercased first, so "Disc.ISO" becomes a DVD item
								// like "disc.iso".
								if (f.getName().toLowerCase(Locale.US).endsWith("iso")) {
									item.setMediaFileType(MediaItem.TYPE_DVD);
								} else {
									item.setMediaFileType(MediaItem.TYPE_MEDIA_FILE);
								}
							}
							// Extension, size and modification time come from the scanned file, so
							// a folder-based DVD item carries the IFO file's values.
							item.setExtension(Utils.getExtension(path));
							item.setFileSize(f.length());
							item.setLastModified(f.lastModified());
							mList.add(item);
						}
					}
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * Waits for a scan still running, then returns the database list at once unless refresh is
	 * requested, a scan was interrupted, or the list is empty. After a scan, the listener is called
	 * on the worker thread instead of the caller's.
	 */
	public void list(boolean refresh, RequestListener l, Object state) {
		// A scan still running shares mList and the flags, so it is let finish first.
		if (mGetMediaItemListThread != null) {
			try {
				mGetMediaItemListThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		mGetMovieListListener = l;
		mState = state;
		mList = mDatabaseProvider.getLocalList();
		if ((!refresh) && (!mIsInterrupted) && mList.size() > 0) {
			l.onGetDataComplete(mList, state);
		} else {
			// Scanning path: unless always-scan is on, a non-refresh call reloads and returns the
			// database list when it has items. Otherwise the type mode is read and a scan starts.
			mIsInterrupted = false;
			mList.clear();
			boolean isAlwaysScan = isAlwaysScan();
			if ((!isAlwaysScan) && (!refresh))
				mList = mDatabaseProvider.getLocalList();
			if ((!isAlwaysScan) && mList.size() > 0) {
				l.onGetDataComplete(mList, state);
			} else {
				// obtain type mode
				Context appContext = DataProviderManager.getAppContext();
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
				// The preference is stored as a string; a non-numeric value makes parseInt throw
				// here.
				String typeMode = sharedPref.getString("pref_key_search_file_type", "0");
				mCurrentTypeMode = Integer.parseInt(typeMode);
				// A new thread is made for each scan; the join at the top of list() keeps two
				// scans from sharing mList.
				mGetMediaItemListThread = new Thread(mGetMediaItemList);
				mGetMediaItemListThread.start();
			}
		}
	}

	public MediaItemList getList() {
		return mList;
	}

	private boolean isAlwaysScan() {
		Context appContext = DataProviderManager.getAppContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
		return sharedPref.getBoolean("pref_key_always_scan", false);
	}

	public ArrayList<String> getDirectories() {
		return (mDatabaseProvider == null) ? null : mDatabaseProvider.getDirectories();
	}

	/**
	 * Checks run in order: the pending .nomedia flag, dot names, hidden or unreadable entries,
	 * then directories, which are always accepted. After that, video extensions by mode, audio
	 * extensions by mode, then ISO and VIDEO_TS.IFO.
	 */
	public boolean accept(File dir, String filename) {
		if (noMediaFound)
			return false;

		if (filename.startsWith(".")) {
			if (filename.equalsIgnoreCase(".nomedia")) {
				noMediaFound = true;
			}
			return false;
		}
		String path = String.format("%s/%s", dir.getAbsolutePath(), filename);
		File f = new File(path);

		if (f.isHidden() || !f.canRead())
			return false;

		if (f.isDirectory()) {
			return true;
		}

		int dotPosition = -1;
		try {
			dotPosition = filename.lastIndexOf('.');
			if (dotPosition < 0)
				return false;
			if (dotPosition == filename.length() - 1)
				return false;

			String ext = filename.substring(dotPosition + 1);

			// A video file is skipped when it is a VOB beside a VIDEO_TS.IFO, so a DVD is listed
			// once, through its IFO.
			if (mCurrentTypeMode == 0 || mCurrentTypeMode == 1) {
				for (String e : Constants.mVideoFileFilter) {
					if (ext.equalsIgnoreCase(e)) {
						if (!isFileInDVDFolder(path))
							return true;
					}
				}
			}

			if (mCurrentTypeMode == 0 || mCurrentTypeMode == 2) {
				for (String e : Constants.mAudioFileFilter) {
					if (ext.equalsIgnoreCase(e))
						return true;
				}
			}

			// ISO images and VIDEO_TS.IFO are accepted in every mode, including audio-only mode 2.
			if (ext.equalsIgnoreCase("iso"))
				return true;
			for (String v : mDVDFilter) {
				if (filename.equalsIgnoreCase(v))
					return true;
			}

		} finally {

		}
		return false;
	}

	/**
	 * Only ".vob" files are checked; the sibling IFO name is looked up exactly as written in
	 * mDVDFilter.
	 */
	private boolean isFileInDVDFolder(String path) {
		String ext = Utils.getExtension(path);
		if (ext == null)
			return false;
		if (ext.equalsIgnoreCase("vob")) {
			String parentPath = Utils.getParentFolder(path);
			String ifoPath = parentPath + "/" + mDVDFilter[0];
			File ifoFile = new File(ifoPath);
			if (ifoFile.exists())
				return true;
		}
		return false;
	}

	/**
	 * Deletes only the database entry; a list already returned still holds the item until the next
	 * list() call.
	 */
	public void removeItem(MediaItem mi) {
		mDatabaseProvider.deleteMovieInfo(mi);
	}

}
