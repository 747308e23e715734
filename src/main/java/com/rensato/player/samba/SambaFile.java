/*
 * Models a path on an SMB share through a native library loaded when the class initializes.
 * Workgroup, user and password are kept per instance and handed to the native side before each
 * directory open. listFiles copies all three onto every child it creates. The only native resource
 * is mSambaDh, a directory handle opened by listFiles and freed by close. getName and getParent
 * work purely on the path string.
 */
package com.rensato.player.samba;

import com.rensato.player.DataProviderManager;
import com.rensato.player.common.LibraryName;

import java.util.ArrayList;

public class SambaFile {
	
	/**
	 * Native directory handle; listFiles treats only a positive value as open, and zero means none
	 * is held.
	 */
	private int mSambaDh = 0;
	private String mPath = null;
	private String mWorkgroup = null;
	private String mUserName = null;
	private String mPassword = null;	
	private long mLength = 0;
	private boolean mIsFile = false;
	
	static {
		// A failed load here is thrown from static initialization, so the class fails on first
		// use.
		String soPath = LibraryName.getLibPath(DataProviderManager.getAppContext());
		System.load(soPath);
	}
	public SambaFile(String path) {
		mPath = path;
	}
	
	public void close() {
		// Resetting to zero after closing stops a later listFiles from closing the same handle
		// again.
		closeDirectory(mSambaDh);
		mSambaDh = 0;
	}
	
	public String getWorkgroup() {
		return mWorkgroup;
	}
	public void setWorkgroup(String workgroup) {
		mWorkgroup = workgroup;
	}
	public String getUserName() {
		return mUserName;
	}
	public void setUserName(String userName) {
		mUserName = userName;
	}
	public String getPassword() {
		return mPassword;
	}
	public void setPassword(String password) {
		mPassword = password;
	}
	public String getAbsolutePath() {
		return mPath;
	}
	public String getName(){
		int index = mPath.lastIndexOf('/');
		return index < 0 ? mPath : mPath.substring(index + 1,
				mPath.length());
	}	
	public void setLength(long length) {
		mLength = length;
	}
	public long length() {
		return mLength;
	}
	public String getParent() {
		// Examples: "/a/b" gives "/a", "/a" gives "/", and "a" gives null.
		int pathLength = mPath.length();
		
		int lastSlash = mPath.lastIndexOf('/');
        
		// A path with a trailing '/' has no parent; a single leading '/' keeps the root.
		return (lastSlash == -1 || mPath.charAt(
				pathLength - 1) == '/') ? null : (mPath
				.indexOf('/') != lastSlash || mPath
				.charAt(0) != '/') ? mPath.substring(0, lastSlash) : mPath
				.substring(0, lastSlash + 1) ;
	}
	public SambaFile getParentFile() {
		String parent = this.getParent();
		
		return parent == null ? null : new SambaFile(parent);
	
	}
	/**
	 * Returns null, never an empty array, when init fails, the open fails, the read fails or the
	 * directory is empty. The handle stays open until close() or the next listFiles is called.
	 */
	public SambaFile[] listFiles() {
		SambaFile[] files = null;
		if(this.init()) {
			this.setAuthData(mWorkgroup, mUserName,mPassword);
			// Closes any handle left from an earlier listing first, so at most one directory
			// handle is held.
			if(mSambaDh > 0) {
				this.close();
			}
			mSambaDh = this.openDirectory(mPath);
			if(mSambaDh > 0) {
				ArrayList<SambaClientDirent> dirents = new ArrayList<SambaClientDirent>();
				if (this.readDirectory(mSambaDh, mPath, dirents) && dirents.size() > 0) {
					files = new SambaFile[dirents.size()];
					for (int i = 0; i < dirents.size(); i ++) {
						SambaClientDirent dirent = dirents.get(i);
						String path = mPath;
						if(mPath.charAt(mPath.length() - 1) != '/') {
							path += ("/" + dirent.name);
						} else {
							path += (dirent.name);
						}
						SambaFile file = new SambaFile(path);
						// Every type other than SMBC_FILE, including servers, shares and links,
						// becomes a directory, because isDirectory is simply the negation.
						file.setIsFile((dirent.smbcType == SambaClientDirent.SMBC_FILE));
						file.setPassword(mPassword);
						file.setUserName(mUserName);
						file.setWorkgroup(mWorkgroup);
						file.setLength(dirent.length);
						files[i] = file; 
					}
				}
			}
		}
		return files;
	}
	public boolean isFile(){
		return mIsFile;
	}
	public boolean isDirectory() {
		return !mIsFile;
	}
	public void setIsFile(boolean isFile) {
		mIsFile = isFile;
	}
	
	private native boolean init();
	private native void setAuthData(String workgroup, String user, String pwd);
	private native int openDirectory(String path);
	private native boolean readDirectory(int dh, String path, ArrayList<SambaClientDirent> entry);
	private native void closeDirectory(int dh);
}
