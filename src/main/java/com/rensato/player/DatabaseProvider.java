/*
 * Stores the app's lists in a local SQLite database and converts rows to and from the app's model
 * objects. A lazily created singleton wraps one DatabaseHelper, and every public instance method
 * is synchronized on it, so calls run one at a time. Reads walk a cursor and fill a new object per
 * row through a private mapper. Most writes build ContentValues, look for an existing row, and
 * then update or insert. Most batch methods wrap single-item calls in one transaction. movie_info
 * is shared by history, local, stream, download and custom lists, while dl_movie_info and
 * custom_urls add per-list data joined to it.
 */
package com.rensato.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.rensato.player.common.Crypto;
import com.rensato.player.common.Utils;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.CNSeriesInfoList;
import com.rensato.player.stream.CustomUrl;
import com.rensato.player.stream.FollowingItem;
import com.rensato.player.stream.GuideInfo;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;
import com.rensato.player.stream.OfflineItem;
import com.rensato.player.stream.RemindItem;
import com.rensato.player.stream.SambaPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no state besides the helper, so every list lives in the database and each call fetches its
 * handle from the helper.
 */
public class DatabaseProvider {
    private static final String TAG = "DatabaseProvider";
    /**
     * Created on the first getInstance call and kept afterwards; nothing here resets it, not even
     * deleteDatebase.
     */
    private static DatabaseProvider mDatabaseProvider = null;

    private DatabaseHelper mDBHelper = null;

    private DatabaseProvider(Context context) {
        mDBHelper = new DatabaseHelper(context);
    }

    /**
     * Builds the single instance with the application context from DataProviderManager. Being
     * static synchronized, it locks the class, so two first callers cannot create two providers.
     */
    public static synchronized DatabaseProvider getInstance() {
        if (mDatabaseProvider == null) {
            mDatabaseProvider = new DatabaseProvider(DataProviderManager.getAppContext());
        }
        return mDatabaseProvider;
    }

    /**
     * Returns every following_item row in whatever order SQLite yields, since no sort is given. An
     * empty table gives an empty list, never null.
     */
    public synchronized ArrayList<FollowingItem> getFollowingList() {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("following_item");
        ArrayList<FollowingItem> list = new ArrayList<FollowingItem>();
        Cursor cursor = qb.query(db, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                FollowingItem item = new FollowingItem();
                getFollowingItem(cursor, item);
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Copies one row into item by column name, so it works for any projection that includes these
     * six columns. The full-row query in getFollowingList selects all of them.
     */
    private void getFollowingItem(Cursor cs, FollowingItem item) {
        int index = cs.getColumnIndex("_id");
        item.setId(cs.getInt(index));
        index = cs.getColumnIndex("top_classify_id");
        item.setTopClassifyId(cs.getInt(index));
        index = cs.getColumnIndex("second_classify_id");
        item.setSecondClassifyId(cs.getInt(index));
        index = cs.getColumnIndex("area_id");
        item.setAreaId(cs.getInt(index));
        index = cs.getColumnIndex("year");
        item.setYear(cs.getInt(index));
        index = cs.getColumnIndex("content");
        item.setContent(cs.getString(index));
    }

    /**
     * Adds item only when no row already has the same five fields. Returns false for a duplicate
     * and also when the insert fails with -1, and true when a new row is written. The item's own
     * id is not set here.
     */
    public synchronized boolean addItemToFollowingList(FollowingItem item) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // Numeric fields are inlined into the WHERE text, while content, the only string, is bound
        // as the ? argument so quotes in it need no escaping. Example: top 2, second 5, area 1,
        // year 3 and content "abc" match only rows equal on all five.
        String query = "top_classify_id="
        + item.getTopClassifyId()
        + " AND second_classify_id="
        + item.getSecondClassifyId()
        + " AND area_id=" + item.getAreaId()
        + " AND year=" + item.getYear()
        + " AND content=?";
        Cursor cs = db.query("following_item",
                new String[] { "_id" }, query,
                new String[] { item.getContent() }, null, null,
                null);
        boolean ret = false;
        if (cs.moveToFirst()) {
            cs.close();
            ret = false;
        } else {
            cs.close();
            ContentValues values = getFollowingItemContentValues(item);
            // The second argument only matters when values is empty, which cannot happen here
            // because all five columns are always put.
            long id = db.insert("following_item", "content", values);
            ret = id != -1 ? true : false;
        }
        return ret;
    }

    private ContentValues getFollowingItemContentValues(FollowingItem item) {
        ContentValues values = new ContentValues();
        values.put("top_classify_id", item.getTopClassifyId());
        values.put("second_classify_id", item.getSecondClassifyId());
        values.put("area_id", item.getAreaId());
        values.put("year", item.getYear());
        values.put("content", item.getContent());
        return values;

    }

    /**
     * Favorites are series_info rows whose type is 1001. The add, list and lookup favorite methods
     * use the same value, while removal goes by row _id only.
     */
    public synchronized ArrayList<CNSeriesInfo> getFavoriteList() {
        return getSeriesInfoList(1001);
    }

    /**
     * Lists downloads as an inner join of dl_movie_info with movie_info on movie_id, ordered by
     * dl_order_number ascending. A download row with no matching movie_info row is left out.
     */
    public synchronized ArrayList<OfflineItem> getOfflineList() {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("dl_movie_info,movie_info");
        String query = "dl_movie_info.movie_id=movie_info.movie_id";
        ArrayList<OfflineItem> list = new ArrayList<OfflineItem>();
        Cursor cursor = qb.query(db, null, query, null, null, null, "dl_movie_info.dl_order_number");
        if (cursor.moveToFirst()) {
            do {
                OfflineItem item = new OfflineItem();
                getOfflineItem(cursor, item);
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Reads the download columns first, then hands the same row to getMovieItem for the movie_info
     * columns. movie_id exists in both tables, but the join condition makes both values equal, so
     * whichever index getColumnIndex returns yields the same id.
     */
    private void getOfflineItem(Cursor cs, OfflineItem item) {
        int index = cs.getColumnIndex("movie_id");
        item.setMovieId(cs.getLong(index));

        index = cs.getColumnIndex("state");
        item.setState(cs.getInt(index));

        index = cs.getColumnIndex("downloaded_size");
        item.setDownloadedSize(cs.getLong(index));

        index = cs.getColumnIndex("dl_stream_index");
        item.setDLStreamType(cs.getInt(index));

        index = cs.getColumnIndex("dl_resolution");
        item.setDLResolution(cs.getInt(index));

        index = cs.getColumnIndex("save_path");
        item.setSavePath(cs.getString(index));

        index = cs.getColumnIndex("task_type");
        item.setTaskType(cs.getInt(index));

        index = cs.getColumnIndex("dl_order_number");
        item.setDLOrderNumber(cs.getInt(index));

        // OfflineItem is passed where a MediaItem is expected, so the shared movie fields land on
        // the same object.
        getMovieItem(cs, item);
    }

    /**
     * Shared reader for typed series lists: it selects rows whose type equals listType, orders
     * them by order_number and maps each through getSeriesItem.
     */
    private ArrayList<CNSeriesInfo> getSeriesInfoList(int listType) {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("series_info");
        ArrayList<CNSeriesInfo> list = new ArrayList<CNSeriesInfo>();
        Cursor cursor = qb.query(db, null, "type=" + listType, null, null, null, "order_number");
        if (cursor.moveToFirst()) {
            do {
                CNSeriesInfo item = new CNSeriesInfo();
                getSeriesItem(cursor, item);
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * thumbnail is read into the image URL and image_path into the local image file path.
     * getSeriesInfoContentValues writes the same pairs back, so the two methods must change
     * together.
     */
    private void getSeriesItem(Cursor cs, CNSeriesInfo item) {
        int index = cs.getColumnIndex("_id");
        item.setId(cs.getInt(index));

        index = cs.getColumnIndex("series_id");
        item.setSeriesId(cs.getLong(index));

        index = cs.getColumnIndex("area_id");
        item.setAreaId(cs.getInt(index));

        index = cs.getColumnIndex("sec_classify_info");
        item.setSecClassifyInfo(cs.getString(index));

        index = cs.getColumnIndex("top_classify_id");
        item.setTopClassifyId(cs.getInt(index));

        index = cs.getColumnIndex("name");
        item.setName(cs.getString(index));

        index = cs.getColumnIndex("introduction");
        item.setIntroduction(cs.getString(index));

        index = cs.getColumnIndex("director");
        item.setDirector(cs.getString(index));

        index = cs.getColumnIndex("actors");
        item.setActors(cs.getString(index));

        index = cs.getColumnIndex("publish_time");
        item.setPublishTime(cs.getString(index));

        index = cs.getColumnIndex("thumbnail");
        item.setImgUrl(cs.getString(index));

        index = cs.getColumnIndex("image_path");
        item.setImgFilePath(cs.getString(index));

        index = cs.getColumnIndex("score");
        item.setScore(cs.getDouble(index));

        index = cs.getColumnIndex("movie_count");
        item.setMovieCnt(cs.getInt(index));

        index = cs.getColumnIndex("guide");
        item.setGuide(cs.getString(index));

        index = cs.getColumnIndex("update_to");
        item.setUpdateTo(cs.getInt(index));

        index = cs.getColumnIndex("order_number");
        item.setOrderNumber(cs.getInt(index));
    }

    /**
     * Delegates with the favorites type. It returns true only when a new row is inserted, and
     * false when an existing favorite with the same series_id was refreshed instead.
     */
    public synchronized boolean addItemToFavoriteList(CNSeriesInfo item) {
        return addItemToSeriesInfo(item, 1001);
    }

    /**
     * Returns how many of the items were newly inserted; existing favorites are updated but not
     * counted.
     */
    public synchronized int addItemsToFavoriteList(CNSeriesInfoList list) {
        return addItemsToSeriesInfo(list, 1001);
    }

    /**
     * Each item is deleted by its row _id, so items must carry the id read from the table or set
     * at insert. The transaction commits the whole batch together, and the inner calls reuse the
     * same database handle from the helper.
     */
    public synchronized void removeItemsFromFavorite(List<CNSeriesInfo> items) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        for (CNSeriesInfo item : items) {
            removeItemFromSeriesInfo(item);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes each download row in one transaction, using the same key rules as
     * removeItemFromOffline. The matching movie_info rows stay.
     */
    public synchronized void removeItemsFromOffline(ArrayList<OfflineItem> items) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        for (OfflineItem item : items) {
            removeItemFromOffline(item);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Clears all download rows only; movie_info rows, and with them history and local entries, are
     * untouched.
     */
    public synchronized void removeAllOffline() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.delete("dl_movie_info", null, null);
    }

    /**
     * Removes only the dl_movie_info row; the movie_info row written alongside it by
     * addItemToOfflineList is kept.
     */
    public synchronized void removeItemFromOffline(OfflineItem item) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String query = null;
        String[] selectionArgs = null;
        // Task type 0 rows are keyed by movie_id, and any other task type by save_path, bound as
        // an argument. addItemToOfflineList uses the same split, so an item is found here the same
        // way it was stored.
        if (item.getTaskType() == 0) {
            query = "movie_id=" + item.getMovieId();
        }
        else {
            query = "save_path=?";
            selectionArgs = new String[] { item.getSavePath() };
        }
        db.delete("dl_movie_info", query,
                selectionArgs);
    }

    /**
     * Upserts each item through addItemToOfflineList inside one transaction. Per-item results are
     * ignored, and that method itself skips items that are not of the two stream types.
     */
    public synchronized void saveOfflineList(ArrayList<OfflineItem> list) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        for (OfflineItem item : list) {
            addItemToOfflineList(item);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes by row _id alone, whatever the type column holds.
     */
    private void removeItemFromSeriesInfo(CNSeriesInfo item) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.delete("series_info", "_id="
                + item.getId(), null);
    }

    // 0: not an online item, 1: updated, 2: inserted
    public synchronized int addItemToOfflineList(OfflineItem item) {
        // Example: a stream item with task type 0 and movieId 42 that is already in both tables
        // refreshes movie_info and the download row, then returns 1. The same item with no
        // download row gets one inserted and returns 2.
        int ret = 0;
        // Only items of these two media file types are stored. Any other type leaves both tables
        // untouched and returns 0.
        if (item.getMediaFileType() == MediaItem.TYPE_NET_STREAM
                || item.getMediaFileType() == MediaItem.TYPE_VIDEO_URL) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("movie_info");
                // movie_info is matched by movie_id only, regardless of path or media type.
                Cursor cursor = qb.query(db, null, "movie_id=" + item.getMovieId(), null, null, null, null);
                if (!cursor.moveToFirst()) {
                    {
                        // A new movie_info row gets every field, and the returned row id, which is
                        // -1 on failure, becomes the item's id.
                        ContentValues values = getMovieInfoContentValues(item);
                        long id = db.insert("movie_info", "path", values);
                        item.setId((int)id);
                    }
                } else {
                    // An existing row is only partly refreshed: file_size always, resume_position
                    // only when positive and image_path only when non-null. Play history and other
                    // stored fields therefore survive a download update.
                    ContentValues values = new ContentValues();
                    values.put("file_size", item.getFileSize());
                    if (item.getPosition() > 0) {
                        values.put("resume_position", item.getPosition());
                    }
                    if (item.getImgFilePath() != null) {
                        values.put("image_path", item.getImgFilePath());
                    }
                    // The found row's _id is copied to the item, so the caller holds the stored
                    // row's id.
                    int index = cursor.getColumnIndex("_id");
                    long id = cursor.getLong(index);
                    db.update("movie_info", values,
                            "_id=" + id, null);
                    item.setId((int)id);
                }
                cursor.close();
            }
            {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("dl_movie_info");
                String query = null;
                String[] selectionArgs = null;
                // Uses the same keying as removeItemFromOffline: movie_id for task type 0, bound
                // save_path otherwise. The WHERE text and its arguments are reused for the update,
                // so it touches exactly the rows this query finds.
                if (item.getTaskType() == 0) {
                    query = "(movie_id=" + item.getMovieId() + ")";
                }
                else {
                    query = "(save_path=?)";
                    selectionArgs = new String[] { item.getSavePath() };
                }
                Cursor cursor = qb.query(db, null, query, selectionArgs,
                        null, null, null);
                ContentValues values = new ContentValues();
                values.put("downloaded_size",
                        item.getDownloadedSize());
                values.put("state", item.getState());
                values.put("dl_stream_index", item.getDLStreamIndex());
                values.put("dl_resolution", item.getDLResolution());
                values.put("task_type", item.getTaskType());
                values.put("dl_order_number", item.getDLOrderNumber());
                if (cursor.moveToFirst()) {
                    // For task type 0 the save path is plain data and may change. For other types
                    // it is the lookup key, so it is left as found.
                    if (item.getTaskType() == 0) {
                        values.put("save_path", item.getSavePath());
                    }
                    db.update("dl_movie_info", values, query, selectionArgs);
                    cursor.close();
                    ret = 1;
                } else {
                    cursor.close();
                    // A new download row stores both movie_id and save_path, so it can later be
                    // found under either keying rule.
                    values.put("movie_id", item.getMovieId());
                    values.put("save_path", item.getSavePath());
                    db.insert("dl_movie_info", "movie_id", values);
                    ret = 2;
                }
            }
        }
        return ret;
    }

    /**
     * Counts only inserted download rows (result 2); updated rows and skipped items add nothing.
     */
    public synchronized int addItemsToOfflineList(ArrayList<OfflineItem> list) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        int count = 0;
        for (OfflineItem item : list) {
            if (addItemToOfflineList(item) == 2) {
                count++;
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return count;
    }

    /**
     * Returns the _id of the favorite row with this series_id, or -1 when it is not a favorite.
     * With several matches, the first row the cursor yields wins.
     */
    public synchronized int isItemAddedToFavorite(CNSeriesInfo item) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String query = "series_id=" + item.getSeriesId()
        + " AND type=1001";
        Cursor cs = db.query("series_info",
                new String[] { "_id" }, query, null,
                null, null, null);
        int id = -1;
        if (cs.moveToFirst()) {
            int index = cs.getColumnIndex("_id");
            id = cs.getInt(index);
        }
        cs.close();
        return id;
    }

    /**
     * Upserts by series_id and listType, writing the full row of values in both branches. Returns
     * true only for a successful insert, and sets the item's id only then, to the new row id or
     * -1.
     */
    private boolean addItemToSeriesInfo(CNSeriesInfo item, int listType) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String query = "series_id=" + item.getSeriesId() + " AND type=" + listType;
        Cursor cs = db.query("series_info", new String[] { "series_id", "type" }, query, null, null, null, null);
        ContentValues values = getSeriesInfoContentValues(item, listType);
        boolean ret = false;
        // An existing row is overwritten with the item's fields, including type and order_number,
        // and counts as not added.
        if (cs.moveToFirst()) {
            db.update("series_info", values, query, null);
            cs.close();
            ret = false;
        } else {
            cs.close();
            long id = db.insert("series_info", "series_id", values);
            item.setId((int) id);
            ret = id != -1 ? true : false;
        }
        return ret;
    }

    /**
     * Runs addItemToSeriesInfo for each element in one transaction. Example: three items of which
     * one is already listed give one update and two inserts, so 2 is returned.
     */
    private int addItemsToSeriesInfo(CNSeriesInfoList list, int listType) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            boolean ret = addItemToSeriesInfo(list.get(i), listType);
            if (ret) {
                count++;
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return count;
    }

    /**
     * listType goes into the type column, which tells which list a row belongs to. _id is never
     * written, so inserts get a fresh id.
     */
    private ContentValues getSeriesInfoContentValues(CNSeriesInfo item, int listType) {
        ContentValues values = new ContentValues();
        values.put("series_id", item.getSeriesId());
        values.put("area_id", item.getAreaId());
        values.put("sec_classify_info", item.getSecClassifyInfo());
        values.put("top_classify_id", item.getTopClassifyId());
        values.put("name", item.getName());
        values.put("introduction", item.getIntroduction());
        values.put("director", item.getDirector());
        values.put("actors", item.getActors());
        values.put("publish_time", item.getPublishTime());
        values.put("thumbnail", item.getImgUrl());
        values.put("image_path", item.getImgFilePath());
        values.put("score", item.getScore());
        values.put("movie_count", item.getMovieCnt());
        values.put("guide", item.getGuide());
        values.put("type", listType);
        values.put("update_to", item.getUpdateTo());
        values.put("order_number", item.getOrderNumber());
        return values;
    }

    /**
     * Returns every movie_info row except media file types 1003 and 1004, sorted by order_number.
     */
    public synchronized MediaItemList getLocalList() {
        return getMovieInfos("media_file_type!=1003 AND media_file_type!=1004",
                "order_number");
    }

    /**
     * History is every movie_info row with resume_position 0 or more; removing history sets it to
     * -1 rather than deleting the row. No order is given, so callers get SQLite's row order.
     */
    public synchronized MediaItemList getPlayHistory() {
        return getMovieInfos("resume_position>=0", null);
    }

    /**
     * Returns null when the movie_id has no row, or when its row was taken out of history by a
     * negative resume_position.
     */
    public synchronized MediaItem getItemFromHistory(long movieId) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("movie_info");
        String query = "resume_position>=0 AND "
        + "movie_id=" + movieId;
        Cursor cursor = qb.query(db, null, query, null, null, null, null);
        MediaItem item = null;
        if (cursor.moveToFirst()) {
            item = new MediaItem();
            getMovieItem(cursor, item);
            cursor.close();
        } else {
            cursor.close();
        }
        return item;
    }

    /**
     * query is raw WHERE text without arguments, and orderBy may be null. An empty result gives an
     * empty list.
     */
    private MediaItemList getMovieInfos(String query, String orderBy) {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("movie_info");
        MediaItemList list = new MediaItemList();
        Cursor cursor = qb.query(db, null, query, null, null, null, orderBy);
        if (cursor.moveToFirst()) {
            do {
                MediaItem item = new MediaItem();
                getMovieItem(cursor, item);
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Resets the history fields of one row by _id. resume_position -1 drops the row from
     * getPlayHistory and getItemFromHistory, while the row itself stays for other lists.
     */
    public synchronized void removeHistoryItem(MediaItem item) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("last_play_date", 0);
        values.put("resume_position", -1);
        values.put("last_chapter", 0);
        values.put("last_title", 0);
        db.update("movie_info", values,
                "_id=" + item.getId(), null);
    }

    /**
     * Resets only rows with a positive last_play_date, using the same values as removeHistoryItem.
     */
    public synchronized void removeAllHistory() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("last_play_date", 0);
        values.put("resume_position", -1);
        values.put("last_chapter", 0);
        values.put("last_title", 0);
        db.update("movie_info", values,
                "last_play_date>0", null);
    }

    /**
     * An id of -1 marks an item never stored, so nothing is deleted for it.
     */
    public synchronized void deleteMovieInfo(MediaItem item) {
        if (item.getId() != -1) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            db.delete("movie_info", "_id="
                    + Integer.toString(item.getId()), null);
        }
    }

    /**
     * Maps these movie_info columns onto item. getMovieInfoContentValues writes the same columns,
     * pairing stream_id with the stream index and resume_position with the position, so a new
     * column must be added to both.
     */
    private void getMovieItem(Cursor cs, MediaItem item) {
        int index = cs.getColumnIndex("_id");
        item.setId(cs.getInt(index));

        index = cs.getColumnIndex("movie_id");
        item.setMovieId(cs.getLong(index));

        index = cs.getColumnIndex("series_id");
        item.setSeriesId(cs.getLong(index));

        index = cs.getColumnIndex("movie_index");
        item.setMovieIndex(cs.getInt(index));

        index = cs.getColumnIndex("top_classify_id");
        item.setTopClassifyId(cs.getInt(index));

        index = cs.getColumnIndex("movie_name");
        item.setMovieName(cs.getString(index));

        index = cs.getColumnIndex("path");
        item.setPath(cs.getString(index));

        index = cs.getColumnIndex("phase_number");
        item.setPhaseNumber(cs.getInt(index));

        index = cs.getColumnIndex("resolution");
        item.setResolution(cs.getInt(index));

        index = cs.getColumnIndex("extension");
        item.setExtension(cs.getString(index));

        index = cs.getColumnIndex("file_size");
        item.setFileSize(cs.getLong(index));

        index = cs.getColumnIndex("last_modified");
        item.setLastModified(cs.getLong(index));

        index = cs.getColumnIndex("order_number");
        item.setOrderNumber(cs.getInt(index));

        index = cs.getColumnIndex("last_title");
        item.setLastTitle(cs.getInt(index));

        index = cs.getColumnIndex("last_chapter");
        item.setLastChapter(cs.getInt(index));

        index = cs.getColumnIndex("guide_id");
        item.setGuideId(cs.getString(index));

        index = cs.getColumnIndex("last_guide_update");
        item.setLastGuideUpdate(cs.getLong(index));

        index = cs.getColumnIndex("introduction");
        item.setMovieIntroduction(cs.getString(index));

        index = cs.getColumnIndex("thumbnail");
        item.setImgUrl(cs.getString(index));

        index = cs.getColumnIndex("image_path");
        item.setImgFilePath(cs.getString(index));

        index = cs.getColumnIndex("play_count");
        item.setPlayCnt(cs.getLong(index));

        index = cs.getColumnIndex("media_file_type");
        item.setMediaFileType(cs.getInt(index));

        index = cs.getColumnIndex("last_play_date");
        item.setLastPlayDate(cs.getLong(index));

        index = cs.getColumnIndex("resume_position");
        item.setPosition(cs.getLong(index));

        index = cs.getColumnIndex("duration");
        item.setDuration(cs.getLong(index));

        index = cs.getColumnIndex("stream_id");
        item.setStreamType(cs.getInt(index));

        index = cs.getColumnIndex("stream_url");
        item.setStreamUrl(cs.getString(index));
    }

    /**
     * Records a played item in movie_info and reports whether a row was written.
     */
    public synchronized boolean addItemToPlayHistory(MediaItem mi) {
        boolean ret = false;
        // A negative position or a missing path is refused before any database access, so such
        // items never enter history.
        if (mi.getPosition() < 0 || mi.getPath() == null) {
            return false;
        }

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // A known id updates that row with every field and returns true without checking how many
        // rows changed.
        if (mi.getId() >= 0) {
            ContentValues values = getMovieInfoContentValues(mi);
            db.update("movie_info", values,
                    "_id=" + mi.getId(), null);
            ret = true;
        } else {
            // Without an id, the row to update is found by path for media_file_type below 1003 and
            // by movie_id for 1003 and above; an item with no movie_id (a custom or handed-over
            // stream) is found by path.
            String query = mi.getMovieId() < 0 ? "path=?" : "(path=? AND media_file_type<1003)"
            + " OR (movie_id=" + mi.getMovieId()
            + " AND media_file_type>=1003)";
            Cursor cs = db.query("movie_info",
                    new String[] { "_id",
                            "movie_id", "path",
                            "media_file_type" }, query,
                            new String[] { mi.getPath() }, null, null, null);
            // The first matching row is overwritten. The found _id is not copied back to mi, so a
            // later call without an id searches again.
            if (cs.moveToFirst()) {
                int index = cs.getColumnIndex("_id");
                long id = cs.getLong(index);
                ContentValues values = getMovieInfoContentValues(mi);
                db.update("movie_info", values, "_id="
                        + id, null);
                ret = true;
                cs.close();
            } else {
                cs.close();
                // When nothing matches, a new row is inserted; its id is not stored on mi either.
                ContentValues values = getMovieInfoContentValues(mi);
                long id = db.insert("movie_info",
                        "path", values);
                ret = id != -1 ? true : false;
            }
        }
        return ret;
    }

    /**
     * Upserts by path alone, whatever the media type, and reports success from the update count or
     * the insert result. Unlike addItemToPlayHistory, it copies a newly inserted row id to mi.
     */
    public synchronized boolean addItemToStreamList(MediaItem mi) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String query = "(path=? )";
        Cursor cs = db.query("movie_info",
                new String[] { "_id",
                        "movie_id", "path",
                        "media_file_type" }, query,
                        new String[] { mi.getPath() }, null, null, null);
        ContentValues values = getMovieInfoContentValues(mi);
        boolean ret = false;
        if (cs.moveToFirst()) {
            int index = cs.getColumnIndex("_id");
            long id = cs.getLong(index);
            cs.close();
            int count = db.update("movie_info", values,
                    "_id=" + id, null);
            ret = count > 0;
        } else {
            cs.close();
            long id = db.insert("movie_info", "path",
                    values);
            mi.setId((int)id);
            ret = id != -1 ? true : false;
        }
        return ret;
    }

    /**
     * Writes each item in one transaction: id -1 means a new row, and any other id updates that
     * row with every field. There is no lookup by path, so an unsaved item whose path is already
     * stored is inserted again.
     */
    public synchronized void addMovieInfoList(MediaItemList list) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        int count = list.size();
        for (int i = 0; i < count; i++) {
            MediaItem item = list.get(i);
            boolean isNewItem = false;
            if (item.getId() == -1) {
                isNewItem = true;
            }
            ContentValues values = getMovieInfoContentValues(item);
            if (isNewItem) {
                long row_id = db.insert("movie_info",
                        "movie_name", values);
                // The new row id, or -1 if the insert failed, goes back onto the item, so the next
                // save updates instead of inserting.
                item.setId((int)row_id);
            } else {
                db.update("movie_info", values,
                        "_id=" + Integer.toString(item.getId()), null);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds the full movie_info row except _id. Because resume_position and last_play_date are
     * included, any update through it replaces the stored history state with the item's values.
     */
    private ContentValues getMovieInfoContentValues(MediaItem item) {
        ContentValues values = new ContentValues();
        values.put("movie_id", item.getMovieId());
        values.put("series_id", item.getSeriesId());
        values.put("movie_index", item.getMovieIndex());
        values.put("top_classify_id",
                item.getTopClassifyId());
        values.put("movie_name", item.getMovieName());
        values.put("path", item.getPath());
        values.put("phase_number", item.getPhaseNumber());
        values.put("resolution", item.getResolution());
        values.put("extension", item.getExtension());
        values.put("file_size", item.getFileSize());
        values.put("last_modified", item.getLastModified());
        values.put("order_number", item.getOrderNumber());
        values.put("last_title", item.getLastTitle());
        values.put("last_chapter", item.getLastChapter());
        values.put("guide_id", item.getGuideId());
        values.put("last_guide_update",
                item.getLastGuideUpdate());
        values.put("introduction",
                item.getMovieIntroduction());
        values.put("thumbnail", item.getImgUrl());
        values.put("image_path", item.getImgFilePath());
        values.put("play_count", item.getPlayCnt());
        values.put("media_file_type",
                item.getMediaFileType());
        values.put("last_play_date",
                item.getLastPlayDate());
        values.put("resume_position", item.getPosition());
        values.put("duration", item.getDuration());
        values.put("stream_id", item.getStreamIndex());
        values.put("stream_url", item.getStreamUrl());
        return values;
    }

    /**
     * Returns every stored directory path; an empty table gives an empty list.
     */
    public synchronized ArrayList<String> getDirectories() {
        ArrayList<String> directories = new ArrayList<String>();
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = db.query("directories",
                new String[] { "path" }, null,
                null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                int index = cursor
                .getColumnIndex("path");
                directories.add(cursor.getString(index));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return directories;
    }

    /**
     * Adds only paths not yet stored, inside one transaction. A path repeated within dirs or
     * across calls therefore keeps a single row, because the lookup sees rows inserted earlier in
     * the same transaction.
     */
    public synchronized void addDirectories(String[] dirs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        String query;
        for (String path : dirs) {
            query = "path=?";
            Cursor cursor = db.query("directories",
                    null, query, new String[] { String.valueOf(path) }, null, null, null);
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("path", path);
                db.insert("directories",
                        "path", values);
            }
            cursor.close();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes every row matching each path in one transaction; paths that are not stored are
     * ignored.
     */
    public synchronized void removeDirectories(String[] dirs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        String query;
        for (String path : dirs) {
            query = "path=?";
            db.delete("directories", query, new String[] { String.valueOf(path) });
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public synchronized ArrayList<SambaPath> getSambaPaths() {
        ArrayList<SambaPath> sambaList = new ArrayList<SambaPath>();
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = db.query("samba_paths", null, null,
                null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                SambaPath samba = new SambaPath();
                getSambaPath(cursor, samba);
                sambaList.add(samba);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return sambaList;
    }

    /**
     * Items with an id update that row directly. Items with id -1 are upserted by path, so
     * re-adding a known share replaces its credentials instead of adding a second row. Passwords
     * pass through getSambaPathContentValues in both branches.
     */
    public synchronized void addSambaPaths(ArrayList<SambaPath> sambas) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        String query;
        for (SambaPath samba : sambas) {
            if (samba.getId() != -1) {
                ContentValues values = getSambaPathContentValues(samba);
                db.update("samba_paths", values, "_id=" + samba.getId(),
                        null);
            } else {
                query = "path=?";
                Cursor cursor = db.query("samba_paths", null, query,
                        new String[] { samba.getPath() }, null, null, null);
                ContentValues values = getSambaPathContentValues(samba);
                if (!cursor.moveToFirst()) {
                    db.insert("samba_paths", "path",
                            values);
                } else {
                    db.update("samba_paths", values, query, new String[] { samba.getPath() });
                }
                cursor.close();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removal goes by path, not by id.
     */
    public synchronized void removeSambaPaths(ArrayList<SambaPath> sambas) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        String query;
        for (SambaPath samba : sambas) {
            query = "path=?";
            db.delete("samba_paths", query, new String[] { samba.getPath() });
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The stored password is decrypted with the same key name getSambaPathContentValues uses. If
     * decryption throws, the error is logged and the raw stored string is kept as the password.
     */
    private void getSambaPath(Cursor cs, SambaPath samba) {
        int index = cs.getColumnIndex("username");
        samba.setUserName(cs.getString(index));

        index = cs.getColumnIndex("password");
        String pwd = cs.getString(index);
        try {
            Crypto crypto = new Crypto();
            pwd = crypto.decrypt("samba_password", pwd);
        }
        catch (Exception e) {
            Log.e(TAG, "Samba decpypt password err: " + e.getMessage());
        }
        samba.setPassword(pwd);

        index = cs.getColumnIndex("path");
        samba.setPath(cs.getString(index));

        index = cs.getColumnIndex("_id");
        samba.setId(cs.getInt(index));
    }

    /**
     * Encrypts the password before it reaches the row. If encryption throws, the value is stored
     * as given and only a log entry records it.
     */
    private ContentValues getSambaPathContentValues(SambaPath samba) {
        ContentValues values = new ContentValues();
        values.put("username", samba.getUserName());
        String pwd = samba.getPassword();
        try {
            Crypto crypto = new Crypto();
            pwd = crypto.encrypt("samba_password", pwd);
        }
        catch (Exception e) {
            Log.e(TAG, "Samba encpypt password err: " + e.getMessage());
        }
        values.put("password", pwd);
        values.put("path", samba.getPath());
        return values;
    }

    /**
     * Hands deletion to the helper; the singleton and its helper stay in place for later calls.
     */
    public synchronized void deleteDatebase() {
        mDBHelper.deleteDatabase();
    }

    /**
     * Chooses one filter, in priority order: non-empty searchText, then a positive dayOfWeek, then
     * guideId alone. Results are sorted by start_time, and an empty result is an empty list.
     */
    public synchronized ArrayList<GuideInfo> getGuideInfos(String guideId, int dayOfWeek, String searchText) {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        String selection = null;
        String[] selectionArgs = null;
        if (searchText != null && searchText.length() > 0) {
            // A search matches program names across every guide and ignores guideId and dayOfWeek.
            // Any % or _ in searchText acts as a LIKE wildcard.
            selection = "program_name LIKE ?";
            selectionArgs = new String[] { "%" + searchText + "%" };
        }
        else if (dayOfWeek > 0) {
            long lMin = Utils.getTimeFormWeekDay(dayOfWeek);
            // 86,400,000 is 24 × 60 × 60 × 1000, so the window runs from the time Utils gives for
            // that weekday up to, but not including, the same time a day later. Example: lMin
            // 1,000 gives lMax 86,401,000.
            long lMax = lMin + 86400000L;
            selection = "guide_id=?"
            + " AND start_time >= "  + lMin
            + " AND start_time < " + lMax;
            // String.valueOf turns a null guideId into the text null, so the bound argument is
            // never null.
            selectionArgs = new String[] { String.valueOf(guideId) };
        }
        else {
            selection = "guide_id=?";
            selectionArgs = new String[] { String.valueOf(guideId) };
        }
        Cursor cursor = db.query("guides",
                null, selection, selectionArgs, null, null,
                "start_time");
        ArrayList<GuideInfo> guides;
        if (!cursor.moveToFirst()) {
            cursor.close();
            guides = new ArrayList<GuideInfo>();
        } else {
            guides = new ArrayList<GuideInfo>();
            do {
                GuideInfo guide = new GuideInfo();
                getGuideInfo(cursor, guide);
                guides.add(guide);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return guides;
    }

    /**
     * Without a dayOfWeek from 1 to 7, the whole table is read. Returns null, not an empty map,
     * when nothing matches.
     */
    public synchronized HashMap<String, ArrayList<GuideInfo>> getAllGuideInfos(int dayOfWeek) {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        String selection = null;
        if (dayOfWeek >= 1 && dayOfWeek <= 7) {
            long lMin = Utils.getTimeFormWeekDay(dayOfWeek);
            long lMax = lMin + 86400000L;
            selection = "start_time >= "  + lMin
            + " AND start_time < " + lMax;
        }
        Cursor cursor = db.query("guides",
                null, selection, null, null, null,
                "start_time");
        HashMap<String, ArrayList<GuideInfo>> guides;
        if (!cursor.moveToFirst()) {
            cursor.close();
            guides = null;
        } else {
            guides = new HashMap<String, ArrayList<GuideInfo>>();
            do {
                GuideInfo guide = new GuideInfo();
                getGuideInfo(cursor, guide);
                // Groups rows by guide_id. Since rows arrive sorted by start_time, each list stays
                // in time order.
                if (!guides.containsKey(guide.getGuideId())) {
                    guides.put(guide.getGuideId(), new ArrayList<GuideInfo>());
                }
                ArrayList<GuideInfo> items = guides.get(guide.getGuideId());
                items.add(guide);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return guides;
    }

    private void getGuideInfo(Cursor cursor, GuideInfo guide) {
        int index = cursor.getColumnIndex("start_time");
        guide.setStartTime(cursor.getLong(index));

        index = cursor.getColumnIndex("guide_id");
        guide.setGuideId(cursor.getString(index));

        index = cursor.getColumnIndex("program_name");
        guide.setProgramName(cursor.getString(index));

        index = cursor.getColumnIndex("description_id");
        guide.setProgramDescriptionId(cursor.getString(index));
    }

    /**
     * Inserts every guide in one transaction without looking for existing rows, so saving the same
     * schedule twice adds it twice unless the table itself rejects duplicates.
     */
    public synchronized void saveGuideInfos(ArrayList<GuideInfo> guides) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values;
        for (GuideInfo guide : guides) {
            values = new ContentValues();
            values.put("guide_id", guide.getGuideId());
            values.put("start_time", guide.getStartTime());
            values.put("program_name", guide.getProgramName());
            values.put("description_id", guide.getProgramDescriptionId());
            db.insert("guides", "guide_id", values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Drops guides starting before the value from Utils.getToday; rows at or after it stay.
     */
    public synchronized void deleteOldGuideInfos() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        long today = Utils.getToday();
        db.delete("guides", "start_time<" + today, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public synchronized void deleteAllGuides() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.delete("guides", null, null);
    }

    /**
     * Stores a custom URL item in movie_info and links it in custom_urls with its order number.
     * The movie row is updated by id when known, else found by path among media file type 1003,
     * else inserted.
     */
    public synchronized void addItemToCustomList(MediaItem item) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long id = item.getId();
        ContentValues values = getMovieInfoContentValues(item);
        // order_number is dropped, so updating movie_info never changes the order other lists use.
        // The custom list's order lives in custom_urls.cu_order_number.
        values.remove("order_number");
        if (id != -1) {
            db.update("movie_info", values, "_id=" + id, null);
        }
        else {
            String query = "(path=? AND media_file_type=1003)";
            Cursor cs = db.query("movie_info",
                    new String[] { "_id",
                            "movie_id", "path",
                            "media_file_type" }, query,
                            new String[] { item.getPath() }, null, null, null);
            if (cs.moveToFirst()) {
                int index = cs.getColumnIndex("_id");
                id = cs.getLong(index);
                db.update("movie_info", values, "_id=" + id, null);
            }
            else {
                // If the insert fails, no link row is written and the method returns early.
                id = db.insert("movie_info", null, values);
                if (id == -1) {
                    cs.close();
                    return;
                }
                item.setId((int)id);
            }
            cs.close();
        }

        // Upserts the link keyed by _media_item_id, so re-adding an item updates its order number
        // rather than adding another link.
        CustomUrl customUrl = new CustomUrl();
        customUrl.setMediaItemId((int) id);
        customUrl.setOrderNumber(item.getOrderNumber());
        values = getCustomUrlContentValues(customUrl);
        String query = "_media_item_id=" + id;
        Cursor cs = db.query("custom_urls",
                new String[] { "_media_item_id" }, query,
                null, null, null, null);
        if (cs.moveToFirst()) {
            db.update("custom_urls", values, query, null);
            cs.close();
        }
        else {
            cs.close();
            db.insert("custom_urls", null, values);
        }
    }

    /**
     * Runs addItemToCustomList for each item in one transaction.
     */
    public synchronized void addItemsToCustomList(MediaItemList list) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        for (int i = 0; i < list.size(); i++) {
            MediaItem item = list.get(i);
            addItemToCustomList(item);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes only the link row; the item's movie_info row stays.
     */
    public synchronized void removeItemFromCustomList(MediaItem item) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        String query = "_media_item_id=" + item.getId();
        db.delete("custom_urls", query, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Clears all links; movie rows remain.
     */
    public synchronized void removeCustomList() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.delete("custom_urls", null, null);
    }

    /**
     * Joins custom_urls to movie_info by row id and orders by cu_order_number, so a link whose
     * movie row is gone is skipped.
     */
    public synchronized MediaItemList getCustomList() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("custom_urls,movie_info");
        String query = "custom_urls._media_item_id=movie_info._id";
        Cursor cursor = qb.query(db, null, query, null, null, null, "custom_urls.cu_order_number");
        MediaItemList list = new MediaItemList();
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            do {
                CustomUrl customUrl = new CustomUrl();
                getCustomUrl(cursor, customUrl);
                MediaItem item = new MediaItem();
                getMovieItem(cursor, item);
                list.add(item);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return list;
    }

    private void getCustomUrl(Cursor cs, CustomUrl customUrl) {
        int index = cs.getColumnIndex("_media_item_id");
        customUrl.setMediaItemId(cs.getInt(index));

        index = cs.getColumnIndex("cu_order_number");
        customUrl.setOrderNumber(cs.getInt(index));
    }

    private ContentValues getCustomUrlContentValues(CustomUrl customUrl) {
        ContentValues values = new ContentValues();
        values.put("_media_item_id", customUrl.getMediaItemId());
        values.put("cu_order_number", customUrl.getOrderNumber());
        return values;
    }

    /**
     * Returns the id of an existing reminder with the same series_info_id and start_time,
     * otherwise the new row id, or -1 if the insert fails.
     */
    public synchronized int addItemToRemindList(RemindItem item) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String query = "(series_info_id=" + item.getSeriesInfoId()
        + " AND start_time=" + item.getStartTime() + ")";
        Cursor cs = db.query("remind_list",
                null, query, null, null, null, null);
        long id;
        if (cs.moveToFirst()) {
            int index = cs.getColumnIndex("_id");
            id = cs.getLong(index);
        }
        else {
            ContentValues values = getRemindItemContentValues(item);
            id = db.insert("remind_list", null, values);
        }
        cs.close();
        return (int)id;
    }

    public synchronized void removeItemFromRemindList(int id) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.delete("remind_list", "_id=" + id, null);
    }

    /**
     * Deletes every reminder starting at or before time, inclusive.
     */
    public synchronized void removeItemsFromRemindList(long time) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.delete("remind_list", "start_time<=" + time, null);
    }

    /**
     * Returns all reminders in SQLite's row order, since no sort is given; an empty table gives an
     * empty list.
     */
    public synchronized ArrayList<RemindItem> getRemindList() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor cs = db.query("remind_list", null, null, null, null, null, null);
        ArrayList<RemindItem> list = new ArrayList<RemindItem>();
        if (!cs.moveToFirst()) {
            cs.close();
        } else {
            do {
                RemindItem item = new RemindItem();
                getRemindItem(cs, item);
                list.add(item);
            } while (cs.moveToNext());
            cs.close();
        }
        return list;
    }

    private void getRemindItem(Cursor cs, RemindItem item) {
        int index = cs.getColumnIndex("series_info_id");
        item.setSeriesInfoId(cs.getLong(index));

        index = cs.getColumnIndex("start_time");
        item.setStartTime(cs.getLong(index));

        index = cs.getColumnIndex("_id");
        item.setId((int) cs.getLong(index));
    }

    private ContentValues getRemindItemContentValues(RemindItem item) {
        ContentValues values = new ContentValues();
        values.put("series_info_id", item.getSeriesInfoId());
        values.put("start_time", item.getStartTime());
        return values;
    }

    /**
     * True when any movie_info row with this series_id and movie_index has a media file type of
     * 1003 or above.
     */
    public synchronized boolean isPlayed(long seriesId, int index) {
        boolean ret = false;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String query = "(series_id=" + seriesId
        + " AND movie_index=" + index
        + " AND media_file_type>=1003)";
        Cursor cs = db.query("movie_info",
                new String[] { "_id",
                        "movie_id", "path",
                        "media_file_type" }, query,
                        null, null, null, null);
        ret = cs.moveToFirst();
        cs.close();
        return ret;
    }

    /**
     * Uses the same match as isPlayed, but the row also needs a dl_movie_info row with the same
     * movie_id, joined through the WHERE clause.
     */
    public synchronized boolean isDownloaded(long seriesId, int index) {
        boolean ret = false;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String query = "(series_id=" + seriesId
        + " AND movie_index=" + index
        + " AND media_file_type>=1003)"
        + " AND ( dl_movie_info.movie_id=movie_info.movie_id)";
        Cursor cs = db.query("movie_info,dl_movie_info",
                new String[] { "_id",
                        "movie_info.movie_id", "path",
                        "media_file_type" }, query,
                        null, null, null, null);
        ret = cs.moveToFirst();
        cs.close();
        return ret;
    }

    /**
     * Stores a search string once; an exact repeat leaves the table unchanged.
     */
    public synchronized void addItemToSearchHistory(String content) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String query = "search_content=?";
        Cursor cs = db.query("search_history",
                null, query, new String[] { content }, null, null, null);
        if (!cs.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("search_content", content);
            db.insert("search_history", null, values);
        }
        cs.close();
    }

    public synchronized void removeAllSearchHistory() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.delete("search_history", null, null);
    }

    /**
     * Returns stored searches in SQLite's row order, since no sort is given.
     */
    public synchronized ArrayList<String> getSearchHistory() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Cursor cs = db.query("search_history", null, null, null, null, null, null);
        ArrayList<String> list = new ArrayList<String>();
        if (!cs.moveToFirst()) {
            cs.close();
        } else {
            do {
                int index = cs.getColumnIndex("search_content");
                String content = cs.getString(index);
                list.add(content);
            } while (cs.moveToNext());
            cs.close();
        }
        return list;
    }

    /**
     * Returns null when the movie has no download row or no matching movie_info row. Otherwise it
     * maps the joined row the same way getOfflineList does.
     */
    public synchronized OfflineItem getOfflineItemInfo(long movieId) {
        OfflineItem item = null;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("dl_movie_info,movie_info");
        String query = "dl_movie_info.movie_id=" + movieId + " AND "
        + "dl_movie_info.movie_id=movie_info.movie_id";
        Cursor cs = qb.query(db, null, query, null, null, null, null);
        if (!cs.moveToFirst()) {
            cs.close();
        }
        else {
            item = new OfflineItem();
            getOfflineItem(cs, item);
            cs.close();
        }
        return item;
    }
}
