/*
 * Acts as the process-wide entry point to the app's data. onCreate publishes the Application
 * instance in a static field so that getInstance and getAppContext work anywhere, then creates the
 * database and local-file providers that most synchronous methods simply forward to. Network reads
 * run as private AsyncTask subclasses that the public getters start and return as InterruptTask
 * handles. Results reach the caller's RequestListener on the UI thread through onGetDataComplete
 * or onException, with the caller's state object passed back. List tasks then chain image
 * downloads, and for live channels guide downloads, whose progress arrives as onDataChanged. The
 * tasks share outer state: mChannelClassify feeds the name lookups, mLiveList lets live requests
 * be filtered locally, and three temp fields hold results reused by the GET_DATA_TYPE modes.
 */
package com.rensato.player;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.rensato.player.common.SystemUtility;
import com.rensato.player.common.Utils;
import com.rensato.player.interfaces.DownloadImgInterface;
import com.rensato.player.interfaces.InterruptTask;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.interfaces.SampleDataChangeListener;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.CNSeriesInfoList;
import com.rensato.player.stream.ChannelClassify;
import com.rensato.player.stream.Classification;
import com.rensato.player.stream.FollowingItem;
import com.rensato.player.stream.GuideInfo;
import com.rensato.player.stream.MediaCntAndSource;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;
import com.rensato.player.stream.MediaUrlInfo;
import com.rensato.player.stream.OfflineItem;
import com.rensato.player.stream.RemindItem;
import com.rensato.player.stream.SambaPath;
import com.rensato.player.stream.TopClassification;
import com.rensato.player.stream.TopClassifyAndTopRecommendations;
import com.rensato.player.stream.TopRecommendation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataProviderManager extends Application {

	/**
	 * Progress codes passed through publishProgress; the onProgressUpdate overrides in this class
	 * act on OnDataChange only.
	 */
	private static final int OnGetDataComplete = 1;
	private static final int OnDataChange = 2;
	private static final int OnException = 3;
	/**
	 * Type value given to RequestListener.onDataChanged both when cover images reach the cache and
	 * when guide data finishes downloading, so listeners cannot tell the two apart by this code.
	 */
	public static final int DATA_CHANGE_IMAGE = 0x1001;
	
	/**
	 * Cache modes read by the classify, classify-plus-recommendations and recommendations tasks.
	 * ONLY_GET always queries the server. GET_AND_CATCH returns the held result if there is one,
	 * and the two classify tasks store whatever they deliver back into their temp field.
	 * GET_CATCH_AND_CLEAR returns the held result and empties the field; when nothing is held it
	 * queries the server and stores nothing.
	 */
	public static final int GET_DATA_TYPE_ONLY_GET = 0;
	public static final int GET_DATA_TYPE_GET_AND_CATCH = 1;
	public static final int GET_DATA_TYPE_GET_CATCH_AND_CLEAR = 2;
	
	/**
	 * Page size used to split server queries. It is static, so setCountPerPage affects every task
	 * that has not yet read it. GetChannelListTask copies it once before paging, while
	 * GetRecommendationsTask reads it again on each page.
	 */
	private static int mCountPerPage = 16;
	/**
	 * Set in onCreate; before that, getInstance and getAppContext both return null.
	 */
	private static DataProviderManager mRef;
	private DatabaseProvider mDatabaseProvider = null;
	private FileDVDDataProvider mFileDVDDataProvider = null;
	/**
	 * Last classification tree built by either classify task, written from its worker thread and
	 * read by the name lookups and the live-list filter. getAreaName falls back to a placeholder
	 * while it is null, but getTopClassifyName and getSecondClassifyName dereference it directly,
	 * so a classify task must have finished before they are called.
	 */
	private ChannelClassify mChannelClassify;
	/**
	 * Holds the reference given to setPlayList; nothing here copies it.
	 */
	private MediaItemList mPlayList;
	/**
	 * Full live channel list from the last live query. While it is non-null, GetChannelListTask
	 * filters it locally instead of querying, and dropLiveList sends the next live request back to
	 * the server.
	 */
	private ArrayList<CNSeriesInfo> mLiveList;
	/**
	 * Set true when a guide download finishes. resumeDownloadGuideInfo starts nothing once it is
	 * true, and no method here sets it back to false.
	 */
	private boolean mGotGuideList = false;

	/**
	 * Results held across calls for the GET_DATA_TYPE modes. Each is read, and in
	 * GET_CATCH_AND_CLEAR mode emptied, in its task's doInBackground; the two classify fields are
	 * stored in onPostExecute when the mode is GET_AND_CATCH.
	 */
	private ArrayList<CNSeriesInfo> mTempForRecommendChildren;
	private ChannelClassify mTempForRecommandParent;
	private TopClassifyAndTopRecommendations mTempForTopClassifyAndTopRecommendations;
	/**
	 * Called synchronously on the caller's thread by the favorite add methods and
	 * removeItemFromFavorite.
	 */
	private ArrayList<SampleDataChangeListener> mFavoriteAddListener = new ArrayList<SampleDataChangeListener>();
	/**
	 * Notified only by the two offline add methods.
	 */
	private ArrayList<SampleDataChangeListener> mOfflineAddListener = new ArrayList<SampleDataChangeListener>();
	
	private static final String TAG = "DataProviderManager";

	/**
	 * mRef is set first because getExternalFilesDir reaches the context through getAppContext,
	 * which would return null before that. The return value of DownloadManager.getInstance is
	 * discarded.
	 */
	public void onCreate() {
		mRef = this;
		mDatabaseProvider = DatabaseProvider.getInstance();
		mFileDVDDataProvider = new FileDVDDataProvider();
		DownloadManager.getInstance();
		
		String path = getExternalFilesDir();
		if (path == null || path.equalsIgnoreCase(""))
			Toast.makeText(this, R.string.can_not_get_external_file_dir, Toast.LENGTH_LONG).show();
	}

	public static DataProviderManager getInstance() {
		return mRef;
	}

	public static Context getAppContext() {
		if (mRef == null)
			return null;
		else
			return mRef.getApplicationContext();
	}
	
	/**
	 * Image cache folder, for example the external directory followed by "/img/". DownloadImgTask
	 * creates it on demand and names each file after the MD5 of the image URL.
	 */
	public String getCachePath() {
		return getExternalFilesDir() + "/img/";
	}
	
	/**
	 * Uses the app-specific external directory on API 8 (FROYO) and later. On older APIs, or when
	 * the platform returns null because external storage is unavailable, it uses the fixed sdcard
	 * path instead. onCreate must have run first, since this goes through getAppContext.
	 */
	public String getExternalFilesDir() {
		String path = "/sdcard/dsplayer";
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
    		File file = getAppContext().getExternalFilesDir(null);
    		if (file == null)
    			path = "/sdcard/dsplayer";
    		else
    			path = file.getAbsolutePath();
    	}
		return path;
	}
	
	public int getCountPerPage() {
		return mCountPerPage;
	}
	
	public void setCountPerPage(int countPerPage) {
		mCountPerPage = countPerPage;
	}
	
	/** 获取所有的父类以及地区分类，结果通过listener返回
	 */
	public InterruptTask getClassify(int type, RequestListener listener, Object state) {
		// Starts the fetch at once; doInBackground does not read the argument 0. After the
		// returned handle is interrupted, the listener gets no callback, because onPostExecute
		// checks isCancelled. type is one of the GET_DATA_TYPE constants.
		GetClassifyTask task = new GetClassifyTask();
		task.setParams(type, listener, state);
		task.execute(0);
		return task;
	}

	/** 获取所有的父类以及地区分类，结果通过listener返回
	 */
	public InterruptTask getClassify(RequestListener listener, Object state) {
		// Same as the typed overload with type 0, GET_DATA_TYPE_ONLY_GET, so it always queries the
		// server.
		return getClassify(0, listener, state);
	}

	/** 获取所有分类以及首页推荐，结果通过listener返回
	 */
	public InterruptTask getClassifyAndTopRecommendations(int type, RequestListener listener, Object state) {
		// Like getClassify, but it also fetches the home-page recommendations and delivers a
		// TopClassifyAndTopRecommendations, which it holds in its own temp field.
		GetClassifyAndTopRecommendationsTask task = new GetClassifyAndTopRecommendationsTask();
		task.setParams(type, listener, state);
		task.execute(0);
		return task;
	}
	
	/** 申请某一父类的频道列表
	 */
	public InterruptTask getChannelList(int topClassify, int startAt, int count, RequestListener listener, Object state) {
		// A zero second classification, year and area with null content make GetChannelListTask
		// use the count-and-page queries by top classification alone.
		return getChannelList(topClassify, 0, 0, 0, null, startAt, count, listener, state);
	}

	/** 申请某一分类列表
	 */
	public InterruptTask  getChannelList(int topClassify, int secondClassify, long startAt, int count, RequestListener listener, Object state) {
		// With a nonzero secondClassify, zero year and area and null content select the
		// top-plus-second queries. The exception is the live channel, which always uses the
		// top-only query and is filtered by second classification locally.
		return getChannelList(topClassify, secondClassify, 0, 0, null, startAt, count, listener, state);
	}

	/** 按内容搜索频道列表
	 */
	public InterruptTask getChannelList(String content, long startAt, int count, RequestListener listener, Object state) {
		// All numeric filters zero with non-empty content select the text-search queries. Empty or
		// null content instead falls through to the top-only query with top classification 0.
		return getChannelList(0, 0, 0, 0, content, startAt, count, listener, state);
	}

	/** 申请某一分类下的频道搜索列表
	 */
	public InterruptTask getChannelList(int topClassify, int secondClassify, int year, int areaId, String content, long startAt, int count, RequestListener listener, Object state) {
		// The general form the other overloads call; any mix of filters not matched by the simpler
		// cases goes to the combination query. The listener gets an ArrayList of CNSeriesInfo,
		// then image-change notifications.
		GetChannelListTask task = new GetChannelListTask();
		task.setParams(topClassify, secondClassify, year, areaId, content, startAt, count, listener, state);
		task.execute(0);
		return task;
	}
	
	/**
	 * type selects a GET_DATA_TYPE mode. Only an already held recommendation list can be returned
	 * without a query, and this task never stores its own result back.
	 */
	public InterruptTask getRecommendations(int type, int topClassify, long startAt, int count, RequestListener listener, Object state) {
		GetRecommendationsTask task = new GetRecommendationsTask();
		task.setParams(type, topClassify, startAt, count, listener, state);
		task.execute(0);
		return task;
	}
	
	/** 获取某一频道下的某一分类的推荐节目列表
	 */
	public InterruptTask getRecommendations(int topClassify, long startAt, int count, RequestListener listener, Object state) {
		// Always queries the server, as GET_DATA_TYPE_ONLY_GET.
		return getRecommendations(GET_DATA_TYPE_ONLY_GET, topClassify, startAt, count, listener, state);
	}
	
	public InterruptTask getMovieCountAndSource(long seriesId, RequestListener listener, Object state) {
		// Delivers a MediaCntAndSource that holds the movie count and the resolutions parsed from
		// the first movie's first URL record.
		GetMovieCountAndSource task = new GetMovieCountAndSource();
		task.setParams(seriesId, listener, state);
		task.execute(0);
		return task;
	}
	
	public InterruptTask getMovieInfo(long seriesId, int topClassifyId, int movieBeginIndex, int movieEndIndex, boolean isGetImg, RequestListener listener, Object state) {
		// movieBeginIndex and movieEndIndex go unchanged to the server query. isGetImg decides
		// whether cover images are fetched after the items are delivered.
		GetMovieInfoTask task = new GetMovieInfoTask();
		task.setParams(seriesId, topClassifyId, movieBeginIndex, movieEndIndex, isGetImg, listener, state);
		task.execute(0);
		return task;
	}
	
	public InterruptTask getMovieUrl(long movieId, RequestListener listener, Object state) {
		// Delivers the ArrayList of MediaUrlInfo for one movie; no images are fetched.
		GetMovieUrlTask task = new GetMovieUrlTask();
		task.setParams(movieId, listener, state);
		task.execute(0);
		return task;
	}
	
	public void getUpdateOfFollowingList(int startAt, int count, RequestListener listener, Object state) {
		
	}
	
	/** 添加某一个分类列表到关注列表
	 * @return 成功返回true,否则false
	 */
	public boolean addItemToFollowingList(int topClassify, int secondClassify, int year, int areaId, String content) {
		// Builds the item from the same five filter values GetChannelListTask uses, and returns
		// whatever the database add returns.
		FollowingItem followingItem = new FollowingItem();
		followingItem.setTopClassifyId(topClassify);
		followingItem.setSecondClassifyId(secondClassify);
		followingItem.setAreaId(areaId);
		followingItem.setYear(year);
		followingItem.setContent(content);
		return mDatabaseProvider.addItemToFollowingList(followingItem);
	}
	
	public ArrayList<CNSeriesInfo> getFavoriteList() {
		return mDatabaseProvider.getFavoriteList();
	}
	
	/**
	 * Listeners get onDataAdded only when the database reports the item as added.
	 */
	public boolean addItemToFavorite(CNSeriesInfo item) {
		boolean isAdded = mDatabaseProvider.addItemToFavoriteList(item);
		if (isAdded) {
			for (SampleDataChangeListener listener: mFavoriteAddListener) {
				listener.onDataAdded();
			}
		}
		return isAdded;
	}
	
	public int addItemsToFavoriteList(CNSeriesInfoList list) {
		// Each listener gets one onDataAdded call per added item. For example, cnt 3 with two
		// listeners makes six calls; cnt 0 makes none.
		int cnt = mDatabaseProvider.addItemsToFavoriteList(list);
		for (int i=0; i<cnt; i++)
			for (SampleDataChangeListener listener: mFavoriteAddListener) {
				listener.onDataAdded();
			}
		return cnt;
	}
	
	public void removeItemFromFavorite(CNSeriesInfo item) {
		// The single item is wrapped in a one-element list so the batch removal can be reused.
		// Listeners get onDataReduced whether or not a row was actually removed.
		ArrayList<CNSeriesInfo> arrayList = new ArrayList<CNSeriesInfo>();
		arrayList.add(item);
		mDatabaseProvider.removeItemsFromFavorite(arrayList);
		for (SampleDataChangeListener listener: mFavoriteAddListener) {
			listener.onDataReduced();
		}
	}

	public void removeItemsFromFavorite(List<CNSeriesInfo> list) {
		// Unlike the single-item remove, this batch remove sends no listener notification.
		mDatabaseProvider.removeItemsFromFavorite(list);
	}
	
	public int getItemIdFromFavorite(CNSeriesInfo item) {
		return mDatabaseProvider.isItemAddedToFavorite(item);
	}
	
	public ArrayList<OfflineItem> getOfflineList() {
		return mDatabaseProvider.getOfflineList();
	}
	
	public int addItemToOfflineList(OfflineItem item) {
		// Listeners fire only when the database returns 2; any other code is returned to the
		// caller with no notification.
		int result = mDatabaseProvider.addItemToOfflineList(item);
		if (result == 2)
			for (SampleDataChangeListener listener: mOfflineAddListener) {
				listener.onDataAdded();
			}
		return result;
	}

	public int addItemsToOfflineList(ArrayList<OfflineItem> list) {
		// Each listener gets one onDataAdded call for each of the cnt items the database reports
		// as added.
		int cnt = mDatabaseProvider.addItemsToOfflineList(list);
		for (int i=0; i<cnt; i++)
			for (SampleDataChangeListener listener: mOfflineAddListener) {
				listener.onDataAdded();
			}
		return cnt;
	}
	
	public void removeItemsFromOffline(ArrayList<OfflineItem> removeItemList) {
		// None of the offline remove or save methods notify the offline listeners.
		mDatabaseProvider.removeItemsFromOffline(removeItemList);
	}
	
	public void removeAllOffline() {
		mDatabaseProvider.removeAllOffline();
	}
	
	public void removeItemFromOffline(OfflineItem item) {
		mDatabaseProvider.removeItemFromOffline(item);
	}
	
	public void saveOfflineList(ArrayList<OfflineItem> list) {
		mDatabaseProvider.saveOfflineList(list);
	}
	
	public boolean addItemToLocalList(String path) {
		// Returns false without touching the database when the path does not exist. Otherwise the
		// path is stored as a media file titled with its file name; for example, "/x/a.mp4" is
		// titled "a.mp4".
		File file = new File(path);
		if (file.exists() == false)
			return false;
		MediaItem item = new MediaItem();
		item.setPath(path);
		item.setMovieName(file.getName());
		item.setMediaFileType(MediaItem.TYPE_MEDIA_FILE);
		return mDatabaseProvider.addItemToStreamList(item);
	}
	
	public boolean addItemToStreamList(MediaItem item) {
		return mDatabaseProvider.addItemToStreamList(item);
	}
	
	public MediaItemList getLocalFileList() {
		return mDatabaseProvider.getLocalList();
	}

	public void removeLocalItem(MediaItem item) {
		mDatabaseProvider.deleteMovieInfo(item);
	}
	
	public void refreshLocalFileList(RequestListener listener, boolean scanSubDir, Object state) {
		// The file provider does the scanning and reports through the given listener.
		mFileDVDDataProvider.list(scanSubDir, listener, state);
	}
	
	public boolean addItemToPlayHistory(MediaItem item) {
		return mDatabaseProvider.addItemToPlayHistory(item);
	}
	
	public MediaItemList getPlayHistory() {
		return mDatabaseProvider.getPlayHistory();
	}
	
	public MediaItem getItemFromHistory(long seriesId) {
		return mDatabaseProvider.getItemFromHistory(seriesId);
	}
	
	public void removeAllHistory() {
		mDatabaseProvider.removeAllHistory();
	}
	
	public void removeHistoryItem(MediaItem item) {
		mDatabaseProvider.removeHistoryItem(item);
	}
	
	public ArrayList<String> getDirectories() {
		return mDatabaseProvider.getDirectories();
	}

	public void addDirectories(String[] directories) {
		mDatabaseProvider.addDirectories(directories);
	}

	public void removeDirectories(String[] directories) {
		mDatabaseProvider.removeDirectories(directories);
	}

	public ArrayList<SambaPath> getSambaPaths() {
		return mDatabaseProvider.getSambaPaths();
	}

	public void addSambaPaths(ArrayList<SambaPath> sambaPaths) {
		mDatabaseProvider.addSambaPaths(sambaPaths);
	}

	public void removeSambaPaths(ArrayList<SambaPath> sambaPaths) {
		mDatabaseProvider.removeSambaPaths(sambaPaths);
	}
	
	public void deleteDatabase() {
		mDatabaseProvider.deleteDatebase();
	}
	
	public String getAreaName(int id) {
		// Falls back to the detail_tv_empty text while no classification has been loaded.
		String areaName;
		if (mChannelClassify == null)
			areaName = getAppContext().getString(R.string.detail_tv_empty);
		else
			areaName = getClassifyName(mChannelClassify.getAreaClassifications(), id);
		return areaName;
	}

	public String getTopClassifyName(int id) {
		// Linear search of the top classifications; the detail_tv_empty text is returned when no
		// id matches.
		for (TopClassification tc: mChannelClassify.getTopClassifications()) {
			if (tc.getId() == id) {
				return tc.getName();
			}
		}
		return getString(R.string.detail_tv_empty);
	}
	
	public String getSecondClassifyName(int id) {
		// Walks each top classification's second-level list and stops at the first name that
		// differs, ignoring case, from the placeholder text. A classification whose real name
		// equals that text is therefore passed over.
		String defaultStr = getString(R.string.detail_tv_empty);
		String name;
		for (TopClassification tc: mChannelClassify.getTopClassifications()) {
			name = getClassifyName(tc.getSecondClassification(), id);
			if (name.equalsIgnoreCase(defaultStr) == false)
				return name;
		}
		return defaultStr;
	}

	public String getClassifyName(ArrayList<Classification> classification, int id) {
		// Returns the first match, so when ids repeat the earlier entry wins.
		for (Classification cl: classification) {
			if (cl.getId() == id) {
				return cl.getName();
			}
		}
		return getString(R.string.detail_tv_empty);
	}
	
	public ArrayList<GuideInfo> getGuideInfos(String guideId, int dayOfWeek, String searchText) {
		return mDatabaseProvider.getGuideInfos(guideId, dayOfWeek, searchText);
	}
	
	public void saveGuideInfos(ArrayList<GuideInfo> guideInfoList) {
		mDatabaseProvider.saveGuideInfos(guideInfoList);
	}
	
	public void deleteOldGuideInfos() {
		mDatabaseProvider.deleteOldGuideInfos();
	}

	public void deleteAllGuides() {
		mDatabaseProvider.deleteAllGuides();
	}
	
	public void setPlayList(MediaItemList mediaItemList) {
		// Stores a shared reference, so later changes to the list by its owner show through
		// getPlayList.
		mPlayList = mediaItemList;
	}
	
	public MediaItemList getPlayList() {
		return mPlayList;
	}
	
	public ArrayList<CNSeriesInfo> getLiveList() {
		return mLiveList;
	}
	
	public int getLiveItemIndex(long id) {
		// Returns the position of the first item with the given series id, or mLiveList.size()
		// when none matches; for example, 5 items with no match give 5. Callers must compare the
		// result with the size, and mLiveList must be non-null.
		int i = 0;
		for (CNSeriesInfo info: mLiveList) {
			if (info.getSeriesId() == id)
				break;
			i++;
		}
		return i;
	}
	
	public void addItemToCustomList(MediaItem item) {
		mDatabaseProvider.addItemToCustomList(item);
	}
	
	public void addItemsToCustomList(MediaItemList itemList) {
		mDatabaseProvider.addItemsToCustomList(itemList);
	}

	public void removeItemFromCustomList(MediaItem item) {
		mDatabaseProvider.removeItemFromCustomList(item);
	}
	
	public void removeCustomList() {
		mDatabaseProvider.removeCustomList();
	}
	
	public MediaItemList getCustomList() {
		return mDatabaseProvider.getCustomList();
	}
	
	public int addItemToRemindList(RemindItem item) {
		return mDatabaseProvider.addItemToRemindList(item);
	}
	
	public void removeItemFromRemindList(int remindId) {
		mDatabaseProvider.removeItemFromRemindList(remindId);
	}
	
	public void removeItemsFromRemindList(long remindTime) {
		mDatabaseProvider.removeItemsFromRemindList(remindTime);
	}
	
	public ArrayList<RemindItem> getRemindList() {
		return mDatabaseProvider.getRemindList();
	}
	
	public boolean isPlayed(long movieId, int movieIndex) {
		return mDatabaseProvider.isPlayed(movieId, movieIndex);
	}
	
	public boolean isDownloaded(long seriesId, int movieIndex) {
		return mDatabaseProvider.isDownloaded(seriesId, movieIndex);
	}
	
	public void addFavoriteChangeListener(SampleDataChangeListener listener) {
		mFavoriteAddListener.add(listener);
	}
	
	public void removeFavoriteChangeListener(SampleDataChangeListener listener) {
		mFavoriteAddListener.remove(listener);
	}

	public void addOfflineChangeListener(SampleDataChangeListener listener) {
		mOfflineAddListener.add(listener);
	}
	
	public void removeOfflineChangeListener(SampleDataChangeListener listener) {
		mOfflineAddListener.remove(listener);
	}

	public void addItemToSearchHistory(String content) {
		mDatabaseProvider.addItemToSearchHistory(content);
	}

	public void removeAllSearchHistory() {
		mDatabaseProvider.removeAllSearchHistory();
	}
	
	public ArrayList<String> getSearchHistory() {
		return mDatabaseProvider.getSearchHistory();
	}
	
	public InterruptTask downloadImages(DownloadImgInterface[] downloadImgList, RequestListener listener) {
		// The array goes in as the single varargs element, so doInBackground reads it from
		// params[0]. Each item gets its local file path set when its image is available.
		DownloadImgTask task = new DownloadImgTask();
		task.setParams(listener);
		task.execute(downloadImgList);
		return task;
	}

	public InterruptTask resumeDownloadGuideInfo(RequestListener listener) {
		// Returns null when there is no live list, the list is empty, or guides were already
		// fetched. Otherwise it starts one guide task with the guide id of every live item, in
		// list order.
		InterruptTask interruptTask = null;
		if (mLiveList != null && mLiveList.size() > 0 && mGotGuideList == false) {
			String[] guideIds = new String[mLiveList.size()];
			for (int i = 0; i < mLiveList.size(); i++) {
				guideIds[i] = mLiveList.get(i).getGuide();
			}
			GetGuideInfoListTask task = new GetGuideInfoListTask();
			task.setParams(listener);
			task.execute(guideIds);
			interruptTask = task;
		}
		return interruptTask;
	}
	
	public void clearLiveListImg() {
		// Clears only the stored paths; the cached image files stay on disk.
		if (mLiveList != null) {
			for (CNSeriesInfo info : mLiveList) {
				info.setImgFilePath(null);
			}
		}
	}
	
	public void dropLiveList() {
		// Makes the next live channel request query the server again instead of filtering this
		// list.
		mLiveList = null;
	}
	
	public void addMovieInfoList(MediaItemList list) {
		mDatabaseProvider.addMovieInfoList(list);
	}
	
	/**
	 * Puts live, episodes and movie in slots 0, 1 and 2, then appends every other id in input
	 * order. A slot with no matching id stays null, and a repeated id overwrites the earlier one.
	 * For example, input ids MOVIE, X, LIVE give LIVE, null, MOVIE, X. The size argument only sets
	 * the initial capacity.
	 */
	private ArrayList<TopClassification> handleTopClassifyData(ArrayList<TopClassification> topClassify) {
		ArrayList<TopClassification> sortedTopClassify = new ArrayList<TopClassification>(topClassify.size());
		for (int i = 0; i < 3; i ++) {
			sortedTopClassify.add(null);
		}
		for (TopClassification topClassifyItem : topClassify) {
			switch (topClassifyItem.getId()) {
			case MediaItem.CHANNEL_ID_LIVE:
				sortedTopClassify.set(0, topClassifyItem);
				break;
			case MediaItem.CHANNEL_ID_EPISODES:
				sortedTopClassify.set(1, topClassifyItem);
				break;
			case MediaItem.CHANNEL_ID_MOVIE:
				sortedTopClassify.set(2, topClassifyItem);
				break;
				default:
					sortedTopClassify.add(topClassifyItem);
			}
		}
		return sortedTopClassify;
	}
	
	/**
	 * Caches cover images for a batch of items and reports progress through
	 * onDataChanged(DATA_CHANGE_IMAGE). Images already in the cache only get their path assigned,
	 * and a run of such hits is announced with one notification, sent just before the next network
	 * download or at the end. For example, cached, cached, new produces two notifications: one
	 * before fetching the new image and one after it is saved.
	 */
	private class DownloadImgTask extends AsyncTask<DownloadImgInterface[], Integer, Integer> implements InterruptTask {
		private RequestListener mListener;
		public void setParams(RequestListener listener) {
			mListener = listener;
		}

		@Override 
		protected Integer doInBackground(DownloadImgInterface[]... params) {
			DownloadImgInterface[] downloadImgList = params[0];
			// Starts true so that a first item needing download sends no notification for cache
			// hits that never happened.
			boolean isDownloaded = true;
			for (DownloadImgInterface imgItem : downloadImgList) {
				// Checked once per item, so a cancel or loss of storage stops before the next
				// image; returning here skips the final notification.
				if (isCancelled() || !SystemUtility.isExternalStorageExist()) {
					Log.d(TAG, "Download image canceled, interrupt or external storage unavailable");
					return null;
				}
				Utils.ensurePathExist(getCachePath(), true);
				String urlPath = imgItem.getImgUrl();
				// The file name is the MD5 of the URL plus ".png", so a given URL always maps to
				// the same file, whatever its image format.
				String fileName = getCachePath() + Utils.md5(urlPath)+".png";
				
				File file = new File(fileName);
				if (!file.exists()) {
					// 通知之前已缓存的图片
					if (!isDownloaded) {
						// Sent before the network fetch so that the earlier hits are not held back
						// by its delay.
						publishProgress(OnDataChange);
					}
					byte[] buffer = null;
					boolean isValid = false;
					try {
						// Up to two fetches, with i at 0 and then 1. Each fetch reads the whole
						// stream into memory before checking it, and the decoded bitmap is used
						// for nothing else.
						for (int i = 0; i <= 1; i ++) {
							InputStream is = Utils.getNetStream(urlPath);
							ByteArrayOutputStream outStream = new ByteArrayOutputStream();
							// Reads in 128 KB chunks; the whole image builds up in outStream, so
							// memory use grows with image size.
							byte[] read_buffer = new byte[128 * 1024];
							int read;
							try {
								while((read = is.read(read_buffer)) > 0) {
									outStream.write(read_buffer, 0, read);
								}
							} finally {
								// Closing in finally keeps the stream from leaking when read
								// throws.
								is.close();
							}
							buffer = outStream.toByteArray();
							// 判断是否下载完全
							Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
							if (bm != null) {
								isValid = true;
								break;
							}
						}
						// 两次都不完整则跳过该图片
						if (!isValid) {
							// A skipped item gets no file path and raises no notification;
							// isDownloaded keeps its previous value.
							continue;
						}
						// Bytes are written only after they have decoded, so the cache holds only
						// images that decoded once.
						file.createNewFile();
						FileOutputStream fileOut = new FileOutputStream(file);
						try {
							fileOut.write(buffer, 0, buffer.length);
						} finally {
							fileOut.close();
						}
						// Marks this item as a fresh download so the notification below fires at
						// once.
						isDownloaded = true;
					} catch(Exception e) {
						// Any failure, network or file, skips the item without setting its path.
						Log.d(TAG, "Download image failed: " + e.getMessage());
						// A file the write left unfinished would pass the exists() check later.
						file.delete();
						continue;
					} 
				} else {
					// Cache hit: its notification is deferred and merged with those of other hits.
					isDownloaded = false;
				}
				// Every item that reaches this line gets the cache file path, whether it was
				// downloaded or already cached.
				imgItem.setImgFilePath(fileName);
				if (isDownloaded) {
					publishProgress(OnDataChange);
				}
			}
			// Sends the pending notification for cache hits that ended the batch.
			if (!isDownloaded) {
				publishProgress(OnDataChange);
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread and forwards only OnDataChange, as
		 * onDataChanged(DATA_CHANGE_IMAGE).
		 */
		protected void onProgressUpdate(Integer... values) { 
			switch(values[0]) {
			case OnDataChange:
				if (mListener != null) {
					mListener.onDataChanged(DATA_CHANGE_IMAGE);
				}
				break;
				default:
					break;
			}
		}
		
		/**
		 * cancel(true) asks for the worker thread to be interrupted; the loop notices at its next
		 * per-item check.
		 */
		@Override
		public void interrupt() {
			cancel(true);
		}
	}
	
	/**
	 * Fetches program guides for today's weekday for a set of guide ids through GuideDataManager.
	 * When its listener reports the end, the task marks guides as fetched and tells its
	 * RequestListener through onDataChanged.
	 */
	private class GetGuideInfoListTask extends AsyncTask<String[], Integer, Integer> implements InterruptTask {
		private RequestListener mListener;
		
		public void setParams(RequestListener listener) {
			mListener = listener;
		}

		@Override 
		protected Integer doInBackground(String[]... params) {
			try {
				String[] guideIds = params[0];
				int curWeekDay = Utils.getWeekDay(System.currentTimeMillis());
				GuideDataManager guideDataManager = new GuideDataManager();
				guideDataManager.getGuideList(guideIds, curWeekDay, false, null, mGuideDownloadListener);
			} catch(Exception e) {
				Log.d(TAG, "Download image failed: " + e.getMessage());
			}
			return null;
		}
		
		/**
		 * Drops the notification if the task was cancelled in the meantime.
		 */
		protected void onProgressUpdate(Integer... params) { 
			if (!isCancelled()) {
				switch (params[0]) {
				case OnDataChange:
					if (mListener != null) {
						mListener.onDataChanged(DATA_CHANGE_IMAGE);
					}
					break;
				default:
					break;
				}
			}
		}
		@Override
		public void interrupt() {
			cancel(true);
		}
		/**
		 * The field initializer runs at construction, so the listener exists before doInBackground
		 * uses it. The downloaded data map is not read here; only the flag and the notification
		 * follow from the end callback.
		 */
		private DownloadGuideListTask.DownloadGuideListTaskListener mGuideDownloadListener = new DownloadGuideListTask.DownloadGuideListTaskListener() {
			
			@Override
			public void onGuideListDownloadEnd(
					HashMap<String, ArrayList<GuideInfo>> data, Object param) {
				// Sets the outer flag so that resumeDownloadGuideInfo will not start another guide
				// fetch.
				mGotGuideList = true;
				publishProgress(OnDataChange);
			}
			
			@Override
			public void onGuideListDownloadBegin(Object param) {
				
			}
		};
	}

	/**
	 * Loads the top and area classifications, reorders the top list, and keeps the tree in
	 * mChannelClassify for the name lookups.
	 */
	private class GetClassifyTask extends AsyncTask<Integer, Integer, ChannelClassify> implements InterruptTask {
		private RequestListener mListener;
		private Object mState;
		private int mType;
		private Exception mException;

		public void setParams(int type, RequestListener listener, Object state) {
			mType = type;
			mListener = listener;
			mState = state;
		}

		@Override 
		protected ChannelClassify doInBackground(Integer... params) {
			ChannelClassify channel = null;
			
			// Reusing the held tree skips the server calls and leaves mChannelClassify unchanged.
			if ((mType == GET_DATA_TYPE_GET_AND_CATCH || mType == GET_DATA_TYPE_GET_CATCH_AND_CLEAR) && mTempForRecommandParent != null) {
				channel = mTempForRecommandParent;
				if (mType == GET_DATA_TYPE_GET_CATCH_AND_CLEAR)
					mTempForRecommandParent = null;
			} else {
				try {
					ArrayList<TopClassification> topClassify = StreamDataProvider.getAllClassify();
					ArrayList<Classification> areaClassify = StreamDataProvider.getArea();
					
					topClassify = handleTopClassifyData(topClassify);
					channel = new ChannelClassify(topClassify, areaClassify);
					// Written from the worker thread, so it is updated before the listener hears
					// of the result.
					mChannelClassify = channel;
				} catch (Exception e) {
					// Failure leaves channel null; onPostExecute uses the null result together
					// with this exception to choose onException.
					mException = e;
					Log.d(TAG, "GetClassifyTask " + e.getMessage());
				}
			}
			return channel;
		}
		
		/**
		 * In GET_AND_CATCH mode the delivered tree, whether fetched or reused, is stored for the
		 * next call.
		 */
		@Override
		protected void onPostExecute(ChannelClassify result) {
			if (!isCancelled()) {
				if (result == null && mException != null) {
					if (mListener != null) {
						mListener.onException(mException, mState);
					}
				} else {
					if (mListener != null) {
						mListener.onGetDataComplete(result, mState);
					}
					if (mType == GET_DATA_TYPE_GET_AND_CATCH) {
						mTempForRecommandParent = result;
					}
				}
			}
		}
		
		@Override
		public void interrupt() {
			cancel(true);
		}
	}
	
	/**
	 * Follows the same flow as GetClassifyTask with a third server call for the home-page
	 * recommendations. The result pairs those recommendations with the rebuilt classification
	 * tree, and mChannelClassify is refreshed as well.
	 */
	private class GetClassifyAndTopRecommendationsTask extends AsyncTask<Integer, Integer, TopClassifyAndTopRecommendations> implements InterruptTask{
		
		private RequestListener mListener;
		private Object mState;
		private int mType;
		private Exception mException;
		
		public void setParams(int type, RequestListener listener, Object state) {
			mType = type;
			mListener = listener;
			mState = state;
		}

		@Override
		protected TopClassifyAndTopRecommendations doInBackground(Integer... params) {
			TopClassifyAndTopRecommendations result = null;
			// Reusing the held result skips all three server calls.
			if ((mType == GET_DATA_TYPE_GET_AND_CATCH || mType == GET_DATA_TYPE_GET_CATCH_AND_CLEAR) && mTempForTopClassifyAndTopRecommendations != null) {
				result = mTempForTopClassifyAndTopRecommendations;
				if (mType == GET_DATA_TYPE_GET_CATCH_AND_CLEAR)
					mTempForTopClassifyAndTopRecommendations = null;
			} else {
				try {
					ArrayList<TopClassification> topClassify = StreamDataProvider.getAllClassify();
					ArrayList<Classification> areaClassify = StreamDataProvider.getArea();
					ArrayList<TopRecommendation> topRecommendations = StreamDataProvider.queryItemsOfTopRecommendations();
					
					topClassify = handleTopClassifyData(topClassify);
					ChannelClassify channelClassify = new ChannelClassify(topClassify, areaClassify);
					mChannelClassify = channelClassify;
					// Built only when all three calls succeed; any exception leaves result null.
					result = new TopClassifyAndTopRecommendations(topRecommendations, channelClassify);
				} catch(Exception e) {
					mException = e;
					Log.d(TAG, "GetClassifyTask " + e.getMessage());
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(TopClassifyAndTopRecommendations result) {
			if (!isCancelled()) {
				if (result == null && mException != null) {
					if (mListener != null) {
						mListener.onException(mException, mState);
					}
				} else {
					if (mListener != null) {
						mListener.onGetDataComplete(result, mState);
					}
					// Stores the delivered result, fetched or reused, when the mode is
					// GET_AND_CATCH.
					if (mType == GET_DATA_TYPE_GET_AND_CATCH) {
						mTempForTopClassifyAndTopRecommendations = result;
					}
				}
			}
		}
		@Override
		public void interrupt() {
			cancel(true);
		}
	}
	
	/**
	 * Fetches one window of channels, defined by startAt and count, by stitching together the
	 * server's fixed-size pages. Live channels are fetched whole once, kept in mLiveList, and
	 * filtered locally by second classification or name text. After delivery the task starts image
	 * downloads for the result and, for live channels, guide downloads, forwarding their
	 * onDataChanged calls to the caller.
	 */
	private class GetChannelListTask extends AsyncTask<Integer, Integer, ArrayList<CNSeriesInfo>> implements InterruptTask {
		private RequestListener mListener;
		private Object mState;

		private int mTopClassify;
		private int mSecondClassify;
		private int mYear;
		private int mAreaId;
		private String mContent;
		private long mStartAt;
		private int mCount;
		private Exception mException;
		/**
		 * Chained tasks, set in onPostExecute so that interrupt can stop them.
		 */
		private InterruptTask mDownloadImgTask;
		private InterruptTask mGetGuideInfoListTask;
		/**
		 * Forwards only onDataChanged from the chained image and guide tasks; their completion and
		 * exception callbacks are ignored.
		 */
		private RequestListener mRequestListener = new RequestListener() {
			
			@Override
			public void onGetDataComplete(Object result, Object state) {
			}
			
			@Override
			public boolean onException(Exception exception, Object state) {
				return false;
			}
			
			@Override
			public void onDataChanged(int type) {
				if (mListener != null) {
					mListener.onDataChanged(type);
				}
			}
		};

		public void setParams(int topClassify, int secondClassify, int year, int areaId, String content, long startAt, int count, RequestListener listener, Object state) {
			mTopClassify = topClassify;
			mSecondClassify = secondClassify;
			mYear = year;
			mAreaId = areaId;
			mContent = content;
			mStartAt = startAt;
			mCount = count;
			mListener = listener;
			mState = state;
		}
		
		@Override 
		protected ArrayList<CNSeriesInfo> doInBackground(Integer... params) {
			ArrayList<CNSeriesInfo> seriesList = null;
			// Reuses the stored live list with no network access.
			if (mTopClassify == MediaItem.CHANNEL_ID_LIVE && mLiveList != null) {
				seriesList = filterLiveList();
				publishProgress(OnGetDataComplete);
				publishProgress(OnDataChange);
			} else {
				boolean getFirst = true;
				try {
					long totalCnt;
					int type;
					// Picks the query family: 1 for live or no filters, 2 when only a second
					// classification is set, 3 for text alone with every numeric filter zero, and
					// 4 for anything else. The live channel always uses 1 because filterLiveList
					// applies its filters afterwards.
					if (mTopClassify == MediaItem.CHANNEL_ID_LIVE || (mSecondClassify == 0 && mYear == 0 && mAreaId == 0 && (mContent == null || mContent.equals("")))) {
						totalCnt = StreamDataProvider.queryItemsCountByTopClassify(mTopClassify);
						type = 1;
					} else if (mYear == 0 && mAreaId == 0 && (mContent == null || mContent.equals(""))) {
						totalCnt = StreamDataProvider.queryItemsCountByTopAndSecondClassify(mTopClassify, mSecondClassify);
						type = 2;
					} else if (mContent != null && !mContent.equals("") && mTopClassify == 0 && mSecondClassify == 0 && mYear == 0 && mAreaId == 0) {
						totalCnt = StreamDataProvider.queryItemsCountByContent(mContent);
						type = 3;
					} else {
						totalCnt = StreamDataProvider.queryItemsCountByCombination(mTopClassify, mSecondClassify, mYear, mAreaId, mContent);
						type = 4;
					}
					seriesList = new ArrayList<CNSeriesInfo>();
					// A start at or beyond the total returns an empty list, not null, so the
					// caller still gets onGetDataComplete.
					if (mStartAt < totalCnt) {
						int countPerPage = mCountPerPage;
						int startAt = (int)mStartAt;
						int count = mCount;
						// 直播列表一次取全部
						if (mTopClassify == MediaItem.CHANNEL_ID_LIVE) {
							// For live, the caller's paging values are ignored; the page size
							// equals the total, so the loop below runs once.
							startAt = 0;
							countPerPage = (int)totalCnt;
							count = (int)totalCnt;
						}
						// Converts the item offset to a page. For example, page size 16 and
						// startAt 20 give page 1, with a start of 4 inside it.
						int startPageIndex = startAt / countPerPage;
						
						int pageIndex = startPageIndex;
						while (true) {
							if (isCancelled()) {
								return null;
							}
							ArrayList<CNSeriesInfo> seriesInfoArray;
							switch (type) {
							case 1:
								seriesInfoArray = StreamDataProvider.queryItemsByTopClassify(mTopClassify, pageIndex, countPerPage);
								break;
							case 2:
								seriesInfoArray = StreamDataProvider.queryItemsByTopAndSecondClassify(mTopClassify, mSecondClassify, pageIndex, countPerPage);
								break;
							case 3:
								seriesInfoArray = StreamDataProvider.queryItemsByContent(mContent, pageIndex, countPerPage);
								break;
							default:
								seriesInfoArray = StreamDataProvider.queryItemsByCombination(mTopClassify, mSecondClassify, mYear, mAreaId, mContent, pageIndex, countPerPage);
								break;
							}
							int startIndex, endIndex;
							
							if (getFirst) {
								startIndex = startAt % countPerPage;
								getFirst = false;
							} else {
								startIndex = 0;
							}
							// Takes the rest of this page or just enough to reach count. With
							// startAt 20, count 10 and a full page of 16, 10 is not above 16 - 4,
							// so endIndex is 14 and items 4 to 13 are added.
							if (count - seriesList.size() > seriesInfoArray.size() - startIndex) {
								endIndex = seriesInfoArray.size();
							} else {
								endIndex = startIndex + count - seriesList.size();
							}
							seriesList.addAll(seriesInfoArray.subList(startIndex, endIndex));
							// A short page means the server has no more items. A full page with
							// count not yet reached moves on to the next page; with startAt 20 and
							// count 20, the first page adds 12 items and the first 8 of the next
							// page complete the 20.
							if (seriesInfoArray.size() < countPerPage) {
								break;
							}
							pageIndex++;
							if (seriesList.size() >= count) {
								break;
							}
						}
					}
					if (mTopClassify == MediaItem.CHANNEL_ID_LIVE) {
						// The unfiltered live list is kept before filtering so that later requests
						// with other filters can reuse it.
						mLiveList = seriesList;
						seriesList = filterLiveList();
					}
				} catch (Exception e) {
					mException = e;
					Log.d(TAG, "GetChannelListTask " + e.getMessage());
					// A null list together with mException sends onPostExecute to onException.
					seriesList = null;
				}
			}
			return seriesList;
		}
		
		/**
		 * Runs on the UI thread. After delivery, the image download covers every returned item.
		 */
		protected void onPostExecute(ArrayList<CNSeriesInfo> result) {
			if (!isCancelled()) {
				if (result == null && mException != null) {
					if (mListener != null) {
						mListener.onException(mException, mState);
					}
				} else {
					if (mListener != null) {
						mListener.onGetDataComplete(result, mState);
					}
					DownloadImgInterface[] downloadImgList = result.toArray(new CNSeriesInfo[result.size()]);
					mDownloadImgTask = downloadImages(downloadImgList, mRequestListener);
					// Guide ids come from mLiveList, so filters do not narrow the guide fetch;
					// unlike resumeDownloadGuideInfo, this does not check mGotGuideList.
					if (mTopClassify == MediaItem.CHANNEL_ID_LIVE && mLiveList != null && mLiveList.size() > 0) {
						String[] guideIds = new String[mLiveList.size()];
						for (int i = 0; i < mLiveList.size(); i++) {
							guideIds[i] = mLiveList.get(i).getGuide();
						}
						GetGuideInfoListTask task = new GetGuideInfoListTask();
						mGetGuideInfoListTask = task;
						task.setParams(mRequestListener);
						task.execute(guideIds);
					}
				}
			}
		}
		
		/**
		 * Cancels this task and any chained task already started. If it runs before onPostExecute,
		 * the chained tasks never start at all, because a cancelled task skips onPostExecute.
		 */
		@Override
		public void interrupt() {
			cancel(true);
			if (mDownloadImgTask != null) {
				mDownloadImgTask.interrupt();
			}
			if (mGetGuideInfoListTask != null) {
				mGetGuideInfoListTask.interrupt();
			}
		}
		
		/**
		 * Second classification takes precedence over search text. The id becomes a name through
		 * getSecondClassifyName, which needs mChannelClassify loaded, and that name is matched,
		 * ignoring case, against each comma-separated entry of an item's secClassifyInfo; an item
		 * is added once per matching entry. Text matching is a case-sensitive substring test on
		 * the name. With neither filter set, mLiveList itself is returned, not a copy.
		 */
		private ArrayList<CNSeriesInfo> filterLiveList() {
			ArrayList<CNSeriesInfo> data;
			if (mSecondClassify != 0) {
				data = new ArrayList<CNSeriesInfo>();
				String secName = getSecondClassifyName(mSecondClassify);
				for (CNSeriesInfo item : mLiveList) {
					String[] secClassify = item.getSecClassifyInfo().split(",");
					for (String secItem : secClassify) {
						if (secItem.equalsIgnoreCase(secName)) {
							data.add(item);
						}
					}
				}
			} else if (mContent != null && mContent.length() > 0) {
				data = new ArrayList<CNSeriesInfo>();
				for (CNSeriesInfo item : mLiveList) {
					String name  = item.getName();
					if (name.contains(mContent)) {
						data.add(item);
					}
				}
			} else {
				data = mLiveList;
			}
			return data;
		}
	}
	
	/**
	 * Fetches a window of recommended series for one top classification, using the same page
	 * stitching as GetChannelListTask, then starts image downloads for the result. In the cache
	 * modes it can return mTempForRecommendChildren instead of querying.
	 */
	private class GetRecommendationsTask extends AsyncTask<Integer, Integer, ArrayList<CNSeriesInfo>> implements InterruptTask {
		private RequestListener mListener;
		private Object mState;
		private int mType;
		private int mTopClassify;
		private long mStartAt;
		private int mCount;
		private Exception mException;
		private InterruptTask mDownloadImgTask;
		private RequestListener mRequestListener = new RequestListener() {
			
			@Override
			public void onGetDataComplete(Object result, Object state) {
			}
			
			@Override
			public boolean onException(Exception exception, Object state) {
				return false;
			}
			
			@Override
			public void onDataChanged(int type) {
				if (mListener != null) {
					mListener.onDataChanged(type);
				}
			}
		};

		public void setParams(int type, int topClassify, long startAt, int count, RequestListener listener, Object state) {
			mType = type;
			mTopClassify = topClassify;
			mStartAt = startAt;
			mCount = count;
			mListener = listener;
			mState = state;
		}
		
		@Override 
		protected ArrayList<CNSeriesInfo> doInBackground(Integer... params) {
			ArrayList<CNSeriesInfo> list = null;
			try {
				if ((mType == GET_DATA_TYPE_GET_AND_CATCH || mType == GET_DATA_TYPE_GET_CATCH_AND_CLEAR) && mTempForRecommendChildren != null) {
					list = mTempForRecommendChildren;
					if (mType == GET_DATA_TYPE_GET_CATCH_AND_CLEAR) {
						mTempForRecommendChildren = null;
					}
				} else {
					list = new ArrayList<CNSeriesInfo>();
					boolean getFirst = true;
					long totalCnt = StreamDataProvider.queryItemsCountOfRecommendations(mTopClassify);
					if (mStartAt < totalCnt) {
						// For example, page size 16 and startAt 35 start on page 2 at offset 3.
						int startPageIndex = (int)mStartAt / mCountPerPage;
						int pageIndex = startPageIndex;
						while (true) {
							if (isCancelled()) {
								// A cancelled task returns what it has so far, but a cancelled
								// task skips onPostExecute, so nothing is delivered.
								return list;
							}
							ArrayList<CNSeriesInfo> seriesInfoArray = StreamDataProvider.queryItemsOfRecommendations(mTopClassify, pageIndex, mCountPerPage);
							int startIndex, endIndex;
							if (getFirst) {
								startIndex = (int)(mStartAt % mCountPerPage);
								getFirst = false;
							} else {
								startIndex = 0;
							}
							if (mCount - list.size() > seriesInfoArray.size() - startIndex) {
								endIndex = seriesInfoArray.size();
							} else {
								endIndex = startIndex + mCount - list.size();
							}
							list.addAll(seriesInfoArray.subList(startIndex, endIndex));
							if (seriesInfoArray.size() < mCountPerPage) {
								break;
							}
							pageIndex++;
							if (list.size() >= mCount) {
								break;
							}
						}
					}
				}
			} catch(Exception e) {
				mException = e;
				Log.d(TAG, "GetRecommendationsTask " + e.getMessage());
				// A recorded exception with a null list leads onPostExecute to onException.
				publishProgress(OnException);
				list = null;
			}
			return list;
		}
		
		protected void onPostExecute(ArrayList<CNSeriesInfo> result) {
			if (!isCancelled()) {
				if (result == null && mException != null) {
					if (mListener != null) {
						mListener.onException(mException, mState);
					}
				} else {
					if (mListener != null) {
						mListener.onGetDataComplete(result, mState);
					}
					// Images are fetched for every returned item, and their progress reaches the
					// caller through mRequestListener.
					DownloadImgInterface[] downloadImgList = result.toArray(new CNSeriesInfo[result.size()]);
					mDownloadImgTask = downloadImages(downloadImgList, mRequestListener);
				}
			}
		}
		
		@Override
		public void interrupt() {
			cancel(true);
			if (mDownloadImgTask != null) {
				mDownloadImgTask.interrupt();
			}
		}
	}
	
	/**
	 * Reads the movie count for a series, then the first movie's first URL record, and turns that
	 * record's comma-separated definition field into the list of resolutions.
	 */
	private class GetMovieCountAndSource extends AsyncTask<Integer, Integer, MediaCntAndSource> implements InterruptTask {
		private RequestListener mListener;
		private Object mState;
		private long mSeriesId;
		private Exception mException;
		
		public void setParams(long seriesId, RequestListener listener, Object state) {
			mSeriesId = seriesId;
			mListener = listener;
			mState = state;
		}

		@Override 
		protected MediaCntAndSource doInBackground(Integer... params) {
			MediaCntAndSource cntAndSource = null;
			try {
				cntAndSource = new MediaCntAndSource();
				int cnt = (int)StreamDataProvider.getMovieCount(mSeriesId);
				cntAndSource.setMovieCount(cnt);
				// A cancel between the two server calls yields null with no exception;
				// onPostExecute is skipped anyway because the task is cancelled.
				if (isCancelled()) {
					cntAndSource = null;
				} else {
					// Queries with zero classification and range values. An empty item list or URL
					// list throws, which is reported through onException. A definition such as
					// "a,b" yields two resolutions.
					MediaItem item = StreamDataProvider.getMovieAndURLInfo(mSeriesId, 0, 0, 0).get(0);
					MediaUrlInfo urlInfo = item.getUrlInfo().get(0);
					String[] sources = urlInfo.getDefinition().split(",");
					for (String source : sources) {
						cntAndSource.addResolution(source);
					}
				}
			} catch(Exception e) {
				mException = e;
				Log.d(TAG, "GetMovieCountAndSource " + e.getMessage());
				cntAndSource = null;
			}
			return cntAndSource;
		}
		
		protected void onPostExecute(MediaCntAndSource result) {
			if (!isCancelled()) {
				if (result == null && mException != null) {
					if (mListener != null) {
						mListener.onException(mException, mState);
					}
				} else {
					if (mListener != null) {
						mListener.onGetDataComplete(result, mState);
					}
				}
			}
		}
		
		/**
		 * Only cancels; no tasks are chained from this one.
		 */
		@Override
		public void interrupt() {
			cancel(true);
		}
	}

	
	/**
	 * Fetches the items of a series in the requested index range, then fetches their images if
	 * asked to.
	 */
	private class GetMovieInfoTask extends AsyncTask<Integer, Integer, ArrayList<MediaItem>> implements InterruptTask {
		private RequestListener mListener;
		private Object mState;
		private long mSeriesId;
		private int mTopClassifyId;
		private int mMovieBeginIndex;
		private int mMovieEndIndex;
		private boolean mIsGetImg;
		private Exception mException;
		private InterruptTask mDownloadImgTask;
		private RequestListener mRequestListener = new RequestListener() {
			
			@Override
			public void onGetDataComplete(Object result, Object state) {
			}
			
			@Override
			public boolean onException(Exception exception, Object state) {
				return false;
			}
			
			@Override
			public void onDataChanged(int type) {
				if (mListener != null) {
					mListener.onDataChanged(type);
				}
			}
		};

		public void setParams(long seriesId, int topClassifyId, int movieBeginIndex, int movieEndIndex, boolean isGetImg, RequestListener listener, Object state) {
			mSeriesId = seriesId;
			mMovieBeginIndex = movieBeginIndex;
			mMovieEndIndex = movieEndIndex;
			mTopClassifyId = topClassifyId;
			mIsGetImg = isGetImg;
			mListener = listener;
			mState = state;
		}
		
		/**
		 * Any exception leaves itemArray null and is kept for onException.
		 */
		@Override 
		protected ArrayList<MediaItem> doInBackground(Integer... params) {
			ArrayList<MediaItem> itemArray = null;
			try {
				itemArray = StreamDataProvider.getMovieAndURLInfo(mSeriesId, mTopClassifyId, mMovieBeginIndex, mMovieEndIndex);
			} catch(Exception e) {
				mException = e;
				Log.d(TAG, "GetMovieInfo " + e.getMessage());
			}
			return itemArray;
		}
		
		protected void onPostExecute(ArrayList<MediaItem> result) {
			if (!isCancelled()) {
				if (result == null && mException != null) {
					if (mListener != null) {
						mListener.onException(mException, mState);
					}
				} else {
					if (mListener != null) {
						mListener.onGetDataComplete(result, mState);
					}
					if (mIsGetImg) {
						// The array is accepted as DownloadImgInterface[] only because MediaItem
						// implements that interface; each item gets its cached image path.
						DownloadImgInterface[] downloadImgList = result.toArray(new MediaItem[result.size()]);
						mDownloadImgTask = downloadImages(downloadImgList, mRequestListener);
					}
				}
			}
		}
		@Override
		public void interrupt() {
			cancel(true);
			if (mDownloadImgTask != null) {
				mDownloadImgTask.interrupt();
			}
		}
	}
	
	/**
	 * Fetches the URL records for one movie id and delivers them unchanged.
	 */
	private class GetMovieUrlTask extends AsyncTask<Integer, Integer, ArrayList<MediaUrlInfo>> implements InterruptTask {
		private RequestListener mListener;
		private Object mState;
		private long mMovieId;
		private Exception mException;

		public void setParams(long movieId, RequestListener listener, Object state) {
			mMovieId = movieId;
			mListener = listener;
			mState = state;
		}
		
		@Override 
		protected ArrayList<MediaUrlInfo> doInBackground(Integer... params) {
			ArrayList<MediaUrlInfo> itemArray = null;
			try {
				itemArray = StreamDataProvider.getMovieUrlInfo(mMovieId);
			} catch(Exception e) {
				mException = e;
				Log.d(TAG, "GetMovieUrlTask " + e.getMessage());
			}
			return itemArray;
		}
		
		/**
		 * A null list without an exception would still be passed to onGetDataComplete.
		 */
		protected void onPostExecute(ArrayList<MediaUrlInfo> result) {
			if (!isCancelled()) {
				if (result == null && mException != null) {
					if (mListener != null) {
						mListener.onException(mException, mState);
					}
				} else {
					if (mListener != null) {
						mListener.onGetDataComplete(result, mState);
					}
				}
			}
		}
		
		@Override
		public void interrupt() {
			cancel(true);
		}
	}
}
