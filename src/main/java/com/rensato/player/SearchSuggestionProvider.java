/*
 * Content provider that answers the search suggestion query with a MatrixCursor of id, display
 * text and query text. With empty input it lists the whole search history that SearchActivity
 * records. With typed text it lists history entries containing that text, then matches from
 * StreamDataProvider.queryItemsByContent. Shortcut refresh URIs return null, other URIs throw, and
 * insert, update and delete change nothing.
 */
package com.rensato.player;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.rensato.player.stream.CNSeriesInfo;

import java.util.ArrayList;

public class SearchSuggestionProvider extends ContentProvider {
	private static final String TAG = "SearchSuggestion";
    /**
     * This is the providers authority that has to be included in the Manifest file
     */
    public static final String AUTHORITY = "com.rensato.player.search.suggestion";
    
    private static final int SEARCH_SUGGEST = 0;
    private static final int SHORTCUT_REFRESH = 1;
    /**
     * Built once when the class loads; each path matches both bare and with one trailing segment.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    /**
     * SUGGEST_COLUMN_QUERY makes choosing a row start a search for that row's text.
     */
    private static final String[] COLUMNS = {"_id",SearchManager.SUGGEST_COLUMN_TEXT_1,SearchManager.SUGGEST_COLUMN_QUERY};
    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
    	return 0;
    }
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY,SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
        matcher.addURI(AUTHORITY,SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
        return matcher;
    }
	@Override
	public String getType(Uri arg0) {
		return null;
	}
	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		return null;
	}
	@Override
	public boolean onCreate() {
		return true;
	}
	/**
	 * The typed text is read from selectionArgs[0]. History rows carry _id 0, and catalog rows
	 * carry their series id. For history "abc" and "xbz", input "b" lists both, while input ""
	 * lists both without the catalog lookup.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String arg2,
			String[] selectionArgs, String arg4) {
		MatrixCursor cursor = null;
		switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
            	DataProviderManager mgr = DataProviderManager.getInstance();
            	ArrayList<String> searchHistory = mgr.getSearchHistory();
            	cursor = new MatrixCursor(COLUMNS);
            	if(selectionArgs[0].length() <= 0){
            		// empty input: offer the whole search history
            		for (String item : searchHistory) {
            	        String[] row = new String[] {String.valueOf(0),item,item};
            	        cursor.addRow(row);
            	    }
            	} else {
            		for (String item : searchHistory) {
            			// String.contains, so the match is case-sensitive and may sit anywhere in
            			// the entry.
            			if(item.contains(selectionArgs[0])){
            				String[] row = new String[] {String.valueOf(0),item,item};
            	        	cursor.addRow(row);
            			}
            	    }
            		try{
            			ArrayList<CNSeriesInfo> seriesInfos = StreamDataProvider.queryItemsByContent(selectionArgs[0],0, 16);
            			for (CNSeriesInfo channel : seriesInfos) {
                	        String[] row = new String[] {String.valueOf(channel.getSeriesId()),channel.getName(),channel.getName()};
                	        cursor.addRow(row);
                	    }
            		} catch (Exception e) {
            			Log.d(TAG, "search item by content: " + selectionArgs[0] + ". " + e.getMessage());
            		}
            	}
                break;
            case SHORTCUT_REFRESH:
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return cursor;
	}
	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2,
			String[] arg3) {
		return 0;
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
