package com.rensato.player;

import android.graphics.Bitmap;

/**
 * One row of the file browser: a file, a directory or the ".." entry.
 */
public class FileBrowserItem {
	private String mName;
	private String mPath;
	private Bitmap mThumbnail;
	private boolean mIsFile;
	private int mId;
	private long mSize;

	public FileBrowserItem(String name, String path, Bitmap thumbnail, boolean isFile, int id, long size) {
		mName = name;
		mPath = path;
		mThumbnail = thumbnail;
		mIsFile = isFile;
		mId = id;
		mSize = size;
	}

	public String getName() {
		return mName;
	}

	public String getPath() {
		return mPath;
	}

	public Bitmap getThumbnail() {
		return mThumbnail;
	}

	public boolean isFile() {
		return mIsFile;
	}

	public int getID() {
		return mId;
	}

	public long getSize() {
		return mSize;
	}
}
