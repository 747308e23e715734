/*
 * String constants naming the database tables, so code can refer to each table through one
 * definition. Changing a value changes which table name that code addresses.
 */
package com.rensato.player.stream;

public class TableNames {

	// daroon internal data
	public final static String TABLE_NAME_DIRECTORIES = "directories";
	/**
	 * The columns for this table are named in TableSambaPaths.
	 */
	public final static String TABLE_NAME_SAMBA_PATHS = "samba_paths";
	public final static String TABLE_NAME_CATEGORY_STREAM_MAP = "category_stream_map";
	public final static String TABLE_NAME_CATEGORY_LIST = "category_list";
	public final static String TABLE_NAME_PLAYLIST = "playlist";
	public final static String TABLE_NAME_PLAYLIST_MEDIA_FILE_MAP = "playlist_media_file_map";
	public final static String TABLE_NAME_MEDIA_FILE_LIST = "media_file_list";
	public final static String TABLE_NAME_CUSTOM_URLS = "custom_urls";
	/**
	 * The columns for this table are named in TableDLMovieInfo.
	 */
	public final static String TABLE_NAME_DL_MOVIE_INFO = "dl_movie_info";
	/**
	 * The columns for this table are named in TableMovieInfo.
	 */
	public final static String TABLE_NAME_MOVIE_INFO = "movie_info";
	public final static String TABLE_NAME_GUIDE_DECSRIPTIONS = "guide_decsriptions";
	public final static String TABLE_NAME_GUIDES = "guides";
	public final static String TABLE_NAME_SERIES_INFO = "series_info";
	public final static String TABLE_NAME_FOLLOWING_ITEM = "following_item";
	/**
	 * The columns for this table are named in TableRemindList.
	 */
	public final static String TABLE_NAME_REMIND_LIST = "remind_list";
	/**
	 * The column for this table is named in TableSearchHistory.
	 */
	public final static String TABLE_NAME_SEARCH_HISTORY = "search_history";

	// search stream
	public final static String TABLE_NAME_MEDIA_STREAMS = "streams";

	public final static String TABLE_NAME_STREAM_DESCRIPTIONS = "stream_descriptions";
	
	public final static String TABLE_NAME_STREAM_URL_LIST = "stream_url_list";
	
}
