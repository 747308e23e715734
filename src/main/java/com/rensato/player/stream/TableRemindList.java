/*
 * Column names for reminder rows: id, series info id and start time.
 */
package com.rensato.player.stream;

public class TableRemindList {
	public final static String COLUMN_ID = "_id";
	public final static String COLUMN_SERIES_INFO_ID = "series_info_id";
	public final static String COLUMN_START_TIME = "start_time";
}
