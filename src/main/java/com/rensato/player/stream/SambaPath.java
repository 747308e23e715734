/*
 * Plain holder for one network share entry: path, user name and password, each with a getter and
 * setter. No value is checked, so a null path or an empty user name passes through unchanged.
 */
package com.rensato.player.stream;

/**
 * Mirrors a samba_paths row. The password is held in plain text; DatabaseProvider encrypts it.
 * mId is -1 until the row is saved.
 */
public class SambaPath {
	private int mId = -1;
	private String mPath;
	private String mUserName;
	private String mPassword;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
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
}
