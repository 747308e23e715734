package com.rensato.player.stream;

/**
 * Column names for movie rows. _id is this table's own key and differs from movie_id.
 * order_number, thumbnail, image_path, introduction, series_id and top_classify_id also appear in
 * TableCNSeriesInfo. The download and custom URL order columns use the dl_ and cu_ prefixes, so
 * those names stay distinct from order_number here. In a join across tables, the unprefixed shared
 * names must be qualified with the table name.
 */
public class TableMovieInfo {

	/**
	 * Column(Long): auto increase
	 */
	public final static String COLUMN_ID = "_id";
	
	/**
	 * Column(String): thumbnail path
	 */
	public final static String COLUMN_THUMBNAIL = "thumbnail";
	
	/**
	 * Column(String): movie introduction
	 */
	public final static String COLUMN_INTRODUCTION = "introduction";
	
	/**
	 * Column(String): movie name
	 */
	public final static String COLUMN_MOVIE_NAME = "movie_name";
	
	/**
	 * Column(Int): movie index, SD/HD/FHD
	 */
	public final static String COLUMN_MOVIE_INDEX = "movie_index";
	
	/**
	 * Column(String): move image path
	 */
	public final static String COLUMN_IMAGE_PATH = "image_path";
	
	/**
	 * Column(Long): add time of auto generate url
	 */
	public final static String COLUMN_STREAM_ID = "stream_id";
	
	/**
	 * Column(String): auto generate url
	 */
	public final static String COLUMN_STREAM_URL = "stream_url";
	
	/**
	 * Column(String): guide file path
	 */
	public final static String COLUMN_GUIDE_ID = "guide_id";
	
	/**
	 * Column(String): movie series name
	 */
	public final static String COLUMN_SERIES_ID = "series_id";
	
	/**
	 * Column(Int): top classify ID
	 */
	public final static String COLUMN_TOP_CLASSIFY_ID = "top_classify_id";
	
	/**
	 * Column(Int): movie phase number
	 */
	public final static String COLUMN_PHASE_NUMBER = "phase_number";
	
	/**
	 * Column(Int): media file type
	 */
	public final static String COLUMN_MEDIA_FILE_TYPE = "media_file_type";
	
	/**
	 * The movie ID
	 */
	public final static String COLUMN_MOVIE_ID = "movie_id";
	
	/**
	 * Column(Long): file size
	 */
	public final static String COLUMN_FILE_SIZE = "file_size";
	
	/**
	 * Column(String): movie file path
	 */
	public final static String COLUMN_PATH = "path";
	
	/**
	 * Column(String): movie extension
	 */
	public final static String COLUMN_EXTENSION = "extension";
	
	/**
	 * Column(String): movie last modification time
	 */
	public final static String COLUMN_LAST_MODIFIED = "last_modified";
	
	/**
	 * Column(String): movie latest update time
	 */
	public final static String COLUMN_LAST_GUIDE_UPDATE = "last_guide_update";
	
	/**
	 * Column(Int): media file order number
	 */
	public final static String COLUMN_ORDER_NUMBER = "order_number";
	
	/**
	 * Column(Int): movie duration
	 */
	public final static String COLUMN_DURATION = "duration";
	
	/**
	 * Column(Long): resume position in milliseconds
	 */
	public final static String COLUMN_RESUME_POSITION = "resume_position";
	
	/**
	 * Column(String): movie last play date
	 */
	public final static String COLUMN_LAST_PLAY_DATE = "last_play_date";
	
	/**
	 * Column(String): play count
	 */
	public final static String COLUMN_PLAY_COUNT = "play_count";
	
	/**
	 * Column(String): movie resolution
	 */
	public final static String COLUMN_RESOLUTION = "resolution";
	
	/**
	 * Column(Long): last play chapter
	 */
	public final static String COLUMN_LAST_CHAPTER = "last_chapter";
	
	/**
	 * Column(Long): last play title
	 */
	public final static String COLUMN_LAST_TITLE = "last_title";
}
