/*
 * Column name for stored search text; it is the only constant here.
 */
package com.rensato.player.stream;

public class TableSearchHistory {
	
	/**
	 * Column(String): search content
	 */
	public final static String COLUMN_SEARCH_CONTENT = "search_content";
}
