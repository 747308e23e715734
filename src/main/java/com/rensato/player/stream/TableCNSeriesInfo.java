/*
 * Column-name constants for series information rows, each pairing a Java constant with the string
 * used as the column name; the class has no state or logic.
 */
package com.rensato.player.stream;

public class TableCNSeriesInfo {
	/**
	 * The same _id name is used by TableRemindList and TableFollowingItem.
	 */
	public static final String COLUMN_ID = "_id";
	/**
	 * TableMovieInfo uses the same series_id name.
	 */
	public static final String COLUMN_SERIES_ID = "series_id";
	/**
	 * TableFollowingItem and TableMovieInfo also use top_classify_id, and area_id appears in
	 * TableFollowingItem too.
	 */
	public static final String COLUMN_TOP_CLASSIFY_ID = "top_classify_id";
	public static final String COLUMN_AREA_ID = "area_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_IMAGE_PATH = "image_path";
	public static final String COLUMN_THUMBNAIL = "thumbnail";
	public static final String COLUMN_DIRECTOR = "director";
	public static final String COLUMN_ACTORS = "actors";
	public static final String COLUMN_INTRODUCTION = "introduction";
	public static final String COLUMN_GUIDE = "guide";
	public static final String COLUMN_SCORE = "score";
	public static final String COLUMN_PUBLISH_TIME = "publish_time";
	public static final String COLUMN_ORDER_NUMBER = "order_number";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_MOVIE_COUNT = "movie_count";
	public static final String COLUMN_UPDATE_TO = "update_to";
	public static final String COLUMN_SEC_CLASSIFY_INFO = "sec_classify_info";
}
