package com.rensato.player.stream;

/**
 * Persisted fields of OfflineItem. state holds the DOWNLOAD_STATE codes, task_type the TASK_TYPE
 * codes, and dl_stream_index the index passed to setDLStreamType.
 */
public class TableDLMovieInfo {

	/**
	 * Column(Long): download movie ID, equal to MediaItem _id
	 */
	public final static String COLUMN_MOVIE_ID = "movie_id";
	
	/**
	 * Column(Int): download movie order number
	 */
	public final static String COLUMN_ORDER_NUMBER = "dl_order_number";

	/**
	 * Column(Int): the download state
	 */
	public final static String COLUMN_STATE = "state";
	
	/**
	 * Column(Long): downloaded file size
	 */
	public final static String COLUMN_DOWNLOADED_SIZE = "downloaded_size";
	
	/**
	 * Column(Int): the download stream index in sniff result
	 */
	public final static String COLUMN_DL_STREAM_INDEX = "dl_stream_index";
	
	/**
	 * Column(String): file save path
	 */
	public final static String COLUMN_SAVE_PATH = "save_path";
	
	/**
	 * Column(Int): the task type: normal, import
	 */
	public final static String COLUMN_TASK_TYPE = "task_type";
	
	/**
	 * Column(Int): the download resolution
	 */
	public final static String COLUMN_DL_RESOLUTION = "dl_resolution";
}
