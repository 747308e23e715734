package com.rensato.player.stream;

/**
 * These constants are spelled COLUM_, not COLUMN_ as in the other table classes.
 */
public class TableDirectories {
	
	/**
	 * Column(Int): auto increase
	 */
	public final static String COLUM_ID = "_id";
	
	/**
	 * Column(String): full path of the directory
	 */
	public final static String COLUM_PATH = "path";
}
