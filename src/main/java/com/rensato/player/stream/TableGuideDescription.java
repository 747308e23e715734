/*
 * Column names for guide description text, keyed by description_id.
 */
package com.rensato.player.stream;

public class TableGuideDescription {
	public final static String COLUMN_DESCRIPTION_ID = "description_id";
	public final static String COLUMN_DESCRIPTION = "description";
}
