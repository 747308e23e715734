/*
 * Column names for guide entries; description_id is the same name used in TableGuideDescription.
 */
package com.rensato.player.stream;

public class TableGuides {
	public final static String COLUMN_GUIDE_ID = "guide_id";
	public final static String COLUMN_START_TIME = "start_time";
	public final static String COLUMN_PROGRAM_NAME = "program_name";
	public final static String COLUMN_DESCRIPTION_ID = "description_id";
}
