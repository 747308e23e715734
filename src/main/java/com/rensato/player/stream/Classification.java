/*
 * A mutable id and name pair with a copy constructor.
 */
package com.rensato.player.stream;

/**
 * An id and name pair: a top class, second class or area. Id 0 is the "all" entry callers add.
 */
public class Classification {
	private int mId;
	private String mName;

	/**
	 * Leaves id 0 and name null until they are set.
	 */
	public Classification() {
	}

	public Classification(int id, String name) {
		mId = id;
		mName = name;
	}

	/**
	 * Copies both fields, so a change to the copy leaves the source as it was.
	 */
	public Classification(Classification cl) {
		mId = cl.mId;
		mName = cl.mName;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
