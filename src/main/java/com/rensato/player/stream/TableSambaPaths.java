package com.rensato.player.stream;

/**
 * One row per shared path, with the username and password used to open it.
 */
public class TableSambaPaths {
	/**
	 * Column(Integer): auto increase id
	 */
	public final static String COLUMN_ID = "_id";

	/**
	 * Column(String): samba file path
	 */
	public final static String COLUMN_PATH = "path";

	/**
	 * Column(String): shared directory username
	 */
	public final static String COLUMN_USERNAME = "username";

	/**
	 * Column(String): shared directory password
	 */
	public final static String COLUMN_PASSWORD = "password";
}
