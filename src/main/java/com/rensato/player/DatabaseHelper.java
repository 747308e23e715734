/*
 * Creates, migrates and deletes the app's SQLite database of series, movies, guides, downloads,
 * paths and search history. SQLiteOpenHelper calls onCreate when no database file exists and
 * onUpgrade when the stored version is below DATABASE_VERSION. onUpgrade adds the columns that
 * newer versions introduced and then reruns onCreate with mIsUpdate set. That rerun creates any
 * tables still missing without seeding the default directory a second time.
 */
package com.rensato.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rensato.player.common.SystemUtility;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The same name is passed to SQLiteOpenHelper and to Context.deleteDatabase, so both act on
	 * one file.
	 */
	private static final String DATABASE_NAME = "media_store.db";
	/**
	 * Raising this makes the framework call onUpgrade with the stored version as oldVersion. Each
	 * new version needs a case there that adds its new columns, because CREATE TABLE IF NOT EXISTS
	 * leaves existing tables unchanged.
	 */
	private static final int DATABASE_VERSION = 6;

	/**
	 * Every CREATE statement uses IF NOT EXISTS, so onUpgrade can run onCreate on an existing
	 * database without failing on tables that are already there.
	 */
	private static final String CREATE_TABLE_SERIES_INFO = "CREATE TABLE IF NOT EXISTS series_info"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, series_id INTEGER NOT NULL ,"
			+ "area_id INTEGER, sec_classify_info TEXT,"
			+ "top_classify_id INTEGER,name TEXT,"
			+ "introduction TEXT,director TEXT,"
			+ "actors TEXT,publish_time TEXT,thumbnail TEXT,"
			+ "image_path TEXT, score REAL, movie_count INTEGER, "
			+ "guide TEXT, type INTEGER, update_to INTEGER, order_number INTEGER)";

	/**
	 * stream_url and stream_id at the end are the same columns that the version-5 migration adds
	 * to older databases.
	 */
	private static final String CREATE_TABLE_MOVIE_INFO = "CREATE TABLE IF NOT EXISTS movie_info ("
			+ " _id INTEGER PRIMARY KEY  AUTOINCREMENT, movie_id INTEGER NOT NULL, series_id INTEGER NOT_NULL, movie_index INTEGER NOT_NULL,"
			+ " top_classify_id INTEGER, movie_name TEXT, path TEXT,"
			+ " phase_number INTEGER, resolution INTEGER, extension TEXT,"
			+ " file_size INTEGER, last_modified INTEGER,"
			+ " order_number INTEGER, last_title INTEGER, last_chapter INTEGER, guide_id TEXT,"
			+ " last_guide_update INTEGER,"
			+ "introduction TEXT, thumbnail TEXT, image_path TEXT,"
			+ " play_count INTEGER, media_file_type INTEGER, last_play_date INTEGER, resume_position INTEGER, duration INTEGER, stream_url TEXT, stream_id INTEGER)";

	private static final String CREATE_TABLE_DIRECTORIES = "CREATE TABLE IF NOT EXISTS directories"
			+ " (_id INTEGER PRIMARY KEY  AUTOINCREMENT , "
			+ "path TEXT NOT NULL)";

	private static final String CREATE_TABLE_FOLLOWING_ITEM = "CREATE TABLE IF NOT EXISTS following_item"
			+ " ( _id INTEGER PRIMARY KEY  AUTOINCREMENT, "
			+ "top_classify_id INTEGER, " + "second_classify_id INTEGER, "
			+ "area_id INTEGER, " + "year INTEGER, " + "content TEXT)";

	private static final String CREATE_TABLE_GUIDES = "CREATE TABLE IF NOT EXISTS guides (guide_id TEXT NOT NULL, "
			+ "start_time INTEGER, "
			+ "program_name TEXT, description_id TEXT)";

	private static final String CREATE_TABLE_GUIDES_DESCRIPTOPN = "CREATE TABLE IF NOT EXISTS guide_decsriptions ("
			+ "description_id TEXT NOT NULL, " + "description TEXT)";

	private static final String CREATE_TABLE_STREAM_URL_LIST = "CREATE TABLE IF NOT EXISTS stream_url_list "
			+ "(_id INTEGER PRIMARY KEY  AUTOINCREMENT , movie_id INTEGER, website_id INTEGER, website_name TEXT, "
			+ "url TEXT, play_id TEXT, definition TEXT, protocol TEXT, rule TEXT, elapse_time INTEGER, width INTEGER, height INTEGER, bitrate INTEGER)";

	/**
	 * The composite key lets one movie have one row per save path. Inserting a repeated (movie_id,
	 * save_path) pair breaks the primary key constraint.
	 */
	private static final String CREATE_TABLE_DL_MOVIE_INFO = "CREATE TABLE IF NOT EXISTS dl_movie_info "
			+ "( movie_id INTEGER, "
			+ "state INTEGER, "
			+ "dl_stream_index INTEGER, "
			+ "dl_resolution INTEGER, "
			+ "save_path TEXT, "
			+ "task_type INTEGER, "
			+ "downloaded_size INTEGER, "
			+ "dl_order_number INTEGER, "
			+ "PRIMARY KEY(movie_id, save_path))";

	private static final String CREATE_TABLE_SAMBA_PATHS = "CREATE TABLE IF NOT EXISTS samba_paths "
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "username TEXT, "
			+ "password TEXT, " + "path TEXT NOT NULL)";

	/**
	 * Keyed by _media_item_id without AUTOINCREMENT, so there is one row per media item,
	 * identified by the caller.
	 */
	private static final String CREATE_TABLE_CUSTOM_URLS = "CREATE TABLE IF NOT EXISTS custom_urls "
			+ "(_media_item_id INTEGER PRIMARY KEY, " + "cu_order_number INTEGER)";

	private static final String CREATE_TABLE_REMIND_LIST = "CREATE TABLE IF NOT EXISTS remind_list ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "series_info_id INTEGER, "
			+ "start_time INTEGER)";

	/**
	 * Making search_content the primary key stores each distinct search string once.
	 */
	private static final String CREATE_TABLE_SEARCH_HISTORY = "CREATE TABLE IF NOT EXISTS search_history "
			+ "(search_content TEXT PRIMARY KEY)";
	
	private Context mContext;
	/**
	 * Only onUpgrade sets this, just before it calls onCreate. It stays true for the rest of this
	 * helper's life.
	 */
	private boolean mIsUpdate =  false;
			
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SERIES_INFO);
		db.execSQL(CREATE_TABLE_MOVIE_INFO);
		db.execSQL(CREATE_TABLE_DIRECTORIES);
		db.execSQL(CREATE_TABLE_FOLLOWING_ITEM);
		db.execSQL(CREATE_TABLE_GUIDES);
		db.execSQL(CREATE_TABLE_GUIDES_DESCRIPTOPN);
		db.execSQL(CREATE_TABLE_STREAM_URL_LIST);
		db.execSQL(CREATE_TABLE_DL_MOVIE_INFO);
		db.execSQL(CREATE_TABLE_SAMBA_PATHS);
		db.execSQL(CREATE_TABLE_CUSTOM_URLS);
		db.execSQL(CREATE_TABLE_REMIND_LIST);
		db.execSQL(CREATE_TABLE_SEARCH_HISTORY);
		// Seed the default directory only on a fresh install, not after an upgrade
		if(!mIsUpdate) {
			ContentValues values = new ContentValues();
			// The seeded row is the external storage path from SystemUtility, so a new install
			// starts with one directory entry.
			values.put("path", SystemUtility.getExternalStoragePath());
			db.insert("directories", "path", values);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases fall through so older versions receive every later migration
		switch(oldVersion)
		{
		case 4:
			// Example: a database at version 4 runs these three ALTERs and then the three in case
			// 5; a database at version 5 runs only the last three.
			db.execSQL("ALTER TABLE series_info ADD order_number INTEGER");
			db.execSQL("ALTER TABLE custom_urls ADD cu_order_number INTEGER");
			db.execSQL("ALTER TABLE dl_movie_info ADD dl_order_number INTEGER");
		case 5:
			db.execSQL("ALTER TABLE movie_info ADD stream_url TEXT");
			db.execSQL("ALTER TABLE movie_info ADD stream_id INTEGER");
			db.execSQL("ALTER TABLE series_info ADD update_to INTEGER");
			break;
		}
		// Setting the flag before onCreate stops the default directory from being inserted again
		// over the user's existing list.
		mIsUpdate = true;
		onCreate(db);
	}
	
	/**
	 * Returns the result of Context.deleteDatabase, which is true only when the file was removed.
	 */
	public boolean deleteDatabase()
	{		
		return mContext.deleteDatabase(DATABASE_NAME);
	}
}
