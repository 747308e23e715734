/*
 * Fetches catalogue, paging, episode, link and programme-guide data from a fixed HTTP server and
 * turns the JSON replies into model objects for the player. Every public method builds its query
 * as string pairs in a Bundle, passes it with the endpoint name appended to StreamServer to
 * Utils.openUrl as a GET, then parses the reply with org.json. Count queries expect a single
 * object holding a COUNT(*) field, while list queries expect an array whose rows go through the
 * private jsonArrayTo... converters. Some converters group flat rows under a shared key, so one
 * reply row need not map to one result object. No state is kept between calls, and network, URL
 * and JSON errors are all passed up to the caller.
 */
package com.rensato.player;

import android.os.Bundle;
import android.text.format.Time;

import com.rensato.player.common.Utils;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.Classification;
import com.rensato.player.stream.GuideInfo;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaUrlInfo;
import com.rensato.player.stream.TopClassification;
import com.rensato.player.stream.TopRecommendation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamDataProvider {
	/**
	 * Base address that every endpoint name below is appended to, so each request URL is this
	 * prefix plus a script name such as getItems.php.
	 */
	public static final String StreamServer = "http://www.streamserver.example/PHP/";
	
	private static final String GetTopClassfications = "getInfo.php";
	
	//无参数
	private static final String GetSecondClassifyinfo = "getSecondClassifyInfo.php";
	
	//无参数
	private static final String GetArea = "getArea.php";
	
	//GET, 返回COUNT(*) 
	//参数 cat_id：TopClassifyID
	private static final String QueryItemsCountByTopClassfy = "getItemsCnt.php";
	
	//GET, 返回COUNT(*) 
	//参数 cat_id:TopClassifyID
	//参数 second_cat_id:SecondClassifyID
	private static final String QueryItemsCountByTSClassfy = "getItemsByTSClassifyCnt.php";
	
	//GET, 返回COUNT(*) 
	//参数 content 
	private static final String QueryItemsCountByContent = "getItemsByContentCnt.php";
	
	//GET, 返回COUNT(*) 
	//参数 :
	//cat_id: TopClassifyID
	//type_id: SecondClassifyID
	//year, 
	//area_id: AreaID
	//content 
	private static final String QueryItemsCountByCombination = "searchSeriesCNT.php";
	
	//GET, 返回COUNT(*), 获取推荐信息的个数
	//参数：
	//cat_id:TopClassifyID
	private static final String QueryItemsCountOfRecommendations = "getRecommendationsCnt.php";
	
	//GET, 获取推荐信息的详细信息
	//参数：
	//cat_id:TopClassifyID
	//count_page;
	//page_num
	private static final String QueryItemsOfRecommendations = "getRecommendations.php";
	
	//GET, 无参数
	private static final String QueryItemsOfTopRecommendations = "getAndriodTopRecommendations.php";
	
	//GET 
	//参数 ：
	//cat_id：TopClassifyID
	//count_page:每页显示数量
	//page_num:页数
	private static final String QueryItemsByTopClassfy = "getItems.php";
	
	//GET  
	//参数 ：
	//cat_id：TopClassifyID
	//second_cat_id:SecondClassifyID
	//count_page:每页显示数量
	//page_num:页数
	private static final String QueryItemsByTSClassfy = "getItemsByTSClassify.php";
	
	//GET, 无参数
	private static final String GetAllClassification = "getAllClassify.php";
	
	//GET , required variables of PHP: 
	//content 
	//count_page; 
	//page_num 
	private static final String QueryItemsByContent = "getItemsByContent.php";
	
	//GET, required variables of search series: 
	//cat_id, type_id, year, area_id, content, count_page, page_num
	private static final String QueryItemsByCombination = "searchSeries.php";
	
	
	//GET , required variables of PHP: 
	//Series_id
	private static final String GetMovieCount = "getMovieCnt.php";

	//GET , required variables of PHP: 
	//Series_id Movie_Begin_index Movie_End_index
	private static final String GetMovieInfo = "getMovieInfo.php";

	//GET , required variables of PHP: 
	//Movie_id
	private static final String GetMovieUrl = "getMovieURL.php";
	
	//GET , required variables of PHP: 
	//searchguide searchday
	private static final String GetGuide = "getGuide.php";
	
	//GET , required variables of PHP: 
	//Series_id Movie_Begin_index Movie_End_index
	private static final String GetMovieAndUrlInfo = "getMovieAndURLInfo.php";


	/**
	 * Linear search used while grouping rows; returns the first match or null, so the caller must
	 * create and add the entry itself when nothing is found.
	 */
	private static TopClassification getTopClassificationById(ArrayList<TopClassification> array, int id) {
		for (TopClassification item : array) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Reads an id and a name from whichever pair of keys the caller names, so the same helper
	 * serves top, second-level and area rows; a missing key or non-integer id throws
	 * JSONException.
	 */
	private static Classification jsonObjectToClassification(JSONObject ob, String idStr, String nameStr) throws JSONException {
		Classification cl = new Classification();
		cl.setId(ob.getInt(idStr));
		cl.setName(ob.getString(nameStr));
		return cl;
	}
	
	/**
	 * Expects one row per second-level classification, with its parent's fields repeated on each
	 * row, and folds the rows into one TopClassification per TopClassifyID, in order of first
	 * appearance.
	 */
	private static ArrayList<TopClassification> jsonArrayToTopClassifies(JSONArray array) throws JSONException {
		ArrayList<TopClassification> result = new ArrayList<TopClassification>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject ob = array.getJSONObject(i);
			int id = ob.getInt("TopClassifyID");
			
			// Rows for the same parent need not be adjacent, because the whole result list is
			// searched each time, at a cost of one scan per row.
			TopClassification topClass = getTopClassificationById(result, id);
			// Only the first row seen for a parent sets its name and search flags; later rows for
			// that parent add a child only, so differing flag values on later rows are ignored.
			if ( topClass == null) {
				topClass = new TopClassification();
				topClass.setId(id);
				topClass.setName(ob.getString("TopClassifyName"));
				// The three flags are sent as integers, and any non-zero value counts as true.
				topClass.setHasAreaSearch((ob.getInt("AreaSearch") != 0));
				topClass.setHasTimeSearch((ob.getInt("TimeSearch") != 0));
				topClass.setHasSecondClassifySearch((ob.getInt("SecondClassfiySearch") != 0));
				
				result.add(topClass);
			}
			
			Classification cl = jsonObjectToClassification(ob, "SecondClassifyID", "SecondClassifyName");
			// Every row adds a child, so a reply listing the same second-level pair twice yields a
			// duplicate child.
			topClass.addSecondClassifyItem(cl);
		}
		return result;
	}
	
	/**
	 * Flat one-row-to-one-object conversion; an empty array gives an empty list, and any row
	 * lacking either key aborts the whole list with JSONException.
	 */
	private static ArrayList<Classification> jsonArrayToClassifications(JSONArray array, String idStr, String nameStr) throws JSONException {
		ArrayList<Classification> result = new ArrayList<Classification>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject ob = array.getJSONObject(i);
			
			Classification classification = new Classification();
			classification.setId(ob.getInt(idStr));
			classification.setName(ob.getString(nameStr));
			result.add(classification);
		}
		return result;
	}
	
	/**
	 * Fills an object the caller supplies, not a new one, so the same field mapping also serves
	 * TopRecommendation, which the caller creates and then extends; every key is required.
	 */
	private static void jsonObjectToCNSeriesInfo(JSONObject ob, CNSeriesInfo seriesInfo) throws JSONException {
		seriesInfo.setSeriesId(ob.getLong("SeriesID"));
		seriesInfo.setAreaId(ob.getInt("AreaID"));
		seriesInfo.setSecClassifyInfo(ob.getString("SecClassifyInfo"));
		seriesInfo.setTopClassifyId(ob.getInt("TopClassifyID"));
		seriesInfo.setName(ob.getString("Name"));
		seriesInfo.setIntroduction(ob.getString("Introduction"));
		seriesInfo.setDirector(ob.getString("Director"));
		seriesInfo.setActors(ob.getString("Actors"));
		seriesInfo.setPublishTime(ob.getString("PublishTime"));
		seriesInfo.setImgUrl(ob.getString("Thumbnail"));
		// Score is read as a double and the counters as int, so a score sent as a numeric string
		// is still parsed by org.json, while a non-numeric value throws.
		seriesInfo.setScore(ob.getDouble("Score"));
		seriesInfo.setMovieCnt(ob.getInt("MovieCnt"));
		seriesInfo.setGuide(ob.getString("Guide"));
		seriesInfo.setUpdateTo(ob.getInt("UpdateTo"));
	}
	
	/**
	 * Series lists carry one row per series with no grouping, so order and duplicates follow the
	 * server reply.
	 */
	private static ArrayList<CNSeriesInfo> jsonArrayToCNSeriesInfos(JSONArray array) throws JSONException {
		ArrayList<CNSeriesInfo> result = new ArrayList<CNSeriesInfo>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject ob = array.getJSONObject(i);
			CNSeriesInfo seriesInfo = new CNSeriesInfo();
			jsonObjectToCNSeriesInfo( ob,  seriesInfo);
			result.add(seriesInfo);
		}
		return result;
	}

	/**
	 * Same mapping as a series list plus the extra ReThumbnail image field that only this endpoint
	 * returns.
	 */
	private static ArrayList<TopRecommendation> jsonArrayToTopRecommendations(JSONArray array) throws JSONException {
		ArrayList<TopRecommendation> result = new ArrayList<TopRecommendation>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject ob = array.getJSONObject(i);
			TopRecommendation seriesInfo = new TopRecommendation();
			jsonObjectToCNSeriesInfo( ob,  seriesInfo);
			seriesInfo.setReThumbnail(ob.getString("ReThumbnail"));
			result.add(seriesInfo);
		}
		return result;
	}
	
	/**
	 * One row per episode, so each item's index is its array position offset by the requested
	 * start; with movieBeginIndex 20 the third row gets index 22.
	 */
	private static ArrayList<MediaItem> jsonArrayToMovieInfos(JSONArray array, int topClassify, int movieBeginIndex) throws JSONException {
		ArrayList<MediaItem> result = new ArrayList<MediaItem>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject ob = array.getJSONObject(i);
			MediaItem movieInfo = jsonToMediaItem( ob, topClassify, i + movieBeginIndex);
			result.add(movieInfo);
		}
		return result;
	}
	/**
	 * Lookup by episode id, used to attach further link rows to an item already built.
	 */
	private static MediaItem getMediaItemById(ArrayList<MediaItem> array, long id) {
		for (MediaItem item : array) {
			if (item.getMovieId() == id) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * The third parameter is this item's own index, not the start of a range; callers compute it
	 * before the call.
	 */
	private static MediaItem jsonToMediaItem(JSONObject ob, int topClassify, int movieBeginIndex ) throws JSONException{
		MediaItem movieInfo = new MediaItem();
		movieInfo.setTopClassifyId(topClassify);
		// Live-channel classification items are marked as network streams, and all others as video
		// URLs.
		movieInfo.setMediaFileType(topClassify == MediaItem.CHANNEL_ID_LIVE ? MediaItem.TYPE_NET_STREAM : MediaItem.TYPE_VIDEO_URL);
		movieInfo.setMovieIndex(movieBeginIndex);
		movieInfo.setMovieId(ob.getLong("MovieID"));
		movieInfo.setSeriesId(ob.getLong("SeriesID"));
		movieInfo.setMovieName(ob.getString("MovieName"));
		movieInfo.setMovieIntroduction(ob.getString("MovieIntroduction"));
		movieInfo.setImgUrl(ob.getString("MovieThumbnail"));
		movieInfo.setPlayCnt(ob.getLong("PlayCnt"));
		movieInfo.setPhaseNumber(ob.getInt("PhaseNumber"));
		return movieInfo;
	}
	
	/**
	 * Each reply row joins one episode with one of its playback links, so rows are grouped by
	 * MovieID and each row's link is appended to its episode.
	 */
	private static ArrayList<MediaItem> jsonArrayToMovieAndUrlInfos(JSONArray array, int topClassify, int movieBeginIndex) throws JSONException {
		ArrayList<MediaItem> result = new ArrayList<MediaItem>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject ob = array.getJSONObject(i);
			
			long id = ob.getLong("MovieID");
			
			MediaItem item = getMediaItemById(result, id);
			// For example, with movieBeginIndex 10 and rows for episodes A, A and B, A gets index
			// 10 with two links and B gets index 11.
			if (item == null) {
				// Each movie may have several link rows, so its index counts movies, not rows.
				item = jsonToMediaItem(ob, topClassify, result.size() + movieBeginIndex);
				result.add(item);        
			}
			
			// The link is parsed from the same row as the episode, so the first row of an episode
			// supplies both its fields and its first link.
			MediaUrlInfo urlInfo = jsonToMovieUrlInfos(ob);
			item.addUrlInfo(urlInfo);
		}
		return result;
	}
	
	/**
	 * Maps one link row; Definition and PlayID are kept as strings exactly as sent.
	 */
	private static MediaUrlInfo jsonToMovieUrlInfos(JSONObject ob) throws JSONException {
		MediaUrlInfo movieUrlInfo = new MediaUrlInfo();
		movieUrlInfo.setMovieId(ob.getLong("MovieID"));
		movieUrlInfo.setWebsiteId(ob.getInt("WebsiteID"));
		movieUrlInfo.setWeisiteName(ob.getString("WebsiteName"));
		movieUrlInfo.setUrl(ob.getString("URL"));
		movieUrlInfo.setPlayId(ob.getString("PlayID"));
		movieUrlInfo.setDefinition(ob.getString("Definition"));
		return movieUrlInfo;
	}
	
	
	/**
	 * Used for the links-only endpoint; rows are not grouped, so the list mirrors the reply order.
	 */
	private static ArrayList<MediaUrlInfo> jsonArrayToMovieUrlInfos(JSONArray array) throws JSONException {
		ArrayList<MediaUrlInfo> result = new ArrayList<MediaUrlInfo>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject ob = array.getJSONObject(i);
			MediaUrlInfo movieUrlInfo = jsonToMovieUrlInfos(ob);
			result.add(movieUrlInfo);
		}
		return result;
	}

	/**
	 * Turns a guide row's weekday number and clock time into an absolute start time in
	 * milliseconds within the current week, using the device's local time zone.
	 */
	private static GuideInfo jsonObjectToGuideInfo(JSONObject ob) throws JSONException {
		GuideInfo gi = new GuideInfo();
		gi.setGuideId(ob.getString("Guid"));
		gi.setProgramName(ob.getString("ProgramName"));
		String time = ob.getString("PlayTime");
		int day = ob.getInt("Day");
		// Day from the reply is compared with this value, so both must use the same weekday
		// numbering.
		int weekDay = Utils.getWeekDay(System.currentTimeMillis());
		
		// Starts from today at local midnight; the shift to the target day happens next.
		Time currentDay = new Time();
		currentDay.setToNow();
		currentDay.hour = 0;
		currentDay.minute = 0;
		currentDay.second= 0;
		
		// Moves midnight by whole days to the listed weekday; with weekDay 3 and Day 5 it moves
		// two days ahead, and with Day 1 it moves two days back, so the date always falls in the
		// current week.
		currentDay.set(currentDay.toMillis(false) + 24*60*60*1000L * (day - weekDay));
		
		// PlayTime is expected as hours and minutes separated by a colon; with fewer than two
		// parts the start stays at that day's midnight.
		String[] timeArray = time.split(":");
		long lStartTime = currentDay.toMillis(false);
		if (timeArray.length >= 2) {
			// Hours are taken modulo 24, so "25:30" adds 1 h 30 min to the same day rather than
			// rolling into the next; non-numeric parts throw NumberFormatException.
			int hour = Integer.parseInt(timeArray[0]) % 24;
			int minute = Integer.parseInt(timeArray[1]);
			// The sum is done in int before the cast, which is enough because at most 23 h 59 min
			// of milliseconds fit in an int.
			lStartTime += (long)(hour * 60*60*1000 + minute * 60 * 1000);
		}
		
		if ( gi.getGuideId().equalsIgnoreCase("CCTV4")){
			Time test = new Time();
			test.set(lStartTime);
		}
		
		gi.setStartTime(lStartTime);
		return gi;
	}
	/**
	 * Groups guide entries by their Guid, keeping each channel's entries in reply order; the
	 * HashMap gives no order between channels.
	 */
	private static HashMap<String, ArrayList<GuideInfo>> jsonArrayToGuideList(JSONArray array) throws JSONException {
		HashMap<String, ArrayList<GuideInfo>> result = new HashMap<String, ArrayList<GuideInfo>>();
		for (int i = 0 ; i < array.length(); ++i) {
			JSONObject ob = array.getJSONObject(i);
			GuideInfo item = jsonObjectToGuideInfo(ob);
			
			// Guid is read from the row again rather than from the parsed entry, so both parse the
			// same field.
			String guideId = ob.getString("Guid");
			
			ArrayList<GuideInfo> list = result.get(guideId);
			if (list == null) {
				list = new ArrayList<GuideInfo>();
				result.put(guideId, list);
			}
			
			list.add(item);
		}
		return result;
	}
	
	/**
	 * Returns top-level classifications only, without their second-level children; getAllClassify
	 * supplies the nested form.
	 */
	public static ArrayList<Classification> getTopClassifications() throws MalformedURLException, IOException, JSONException {
		String result = Utils.openUrl(StreamServer + GetTopClassfications, "GET", null);
		JSONArray array = new JSONArray(result);
		return jsonArrayToClassifications(array,"TopClassifyID","TopClassifyName");
	}
	
	/**
	 * Second-level classifications come back as one flat list with no link to their parent.
	 */
	public static ArrayList<Classification> getSecodeClassification() throws MalformedURLException, IOException, JSONException {
		String result = Utils.openUrl(StreamServer + GetSecondClassifyinfo, "GET", null);
		JSONArray array = new JSONArray(result);
		return jsonArrayToClassifications(array,"SecondClassifyID","SecondClassifyName");
	}

	/**
	 * Areas reuse the classification shape, with AreaID and AreaName as id and name.
	 */
	public static ArrayList<Classification> getArea() throws JSONException, MalformedURLException, IOException {
		String result = Utils.openUrl(StreamServer + GetArea, "GET", null);
		JSONArray array = new JSONArray(result);
		return jsonArrayToClassifications(array,"AreaID","AreaName");
	}
	
	//GET , return result looks like:
	//{"COUNT(*)":"389"}
	private static long queryItemsCount(String url, Bundle b) throws MalformedURLException, IOException, JSONException {
		// The count arrives as a quoted string, as in the example above, and org.json's getLong
		// converts a numeric string to long; any other reply shape throws JSONException.
		String result = Utils.openUrl(url, "GET", b);
		JSONObject ob = new JSONObject(result);
		return ob.getLong("COUNT(*)");
	}
	
	/**
	 * Count for one top classification, used alongside the paged list query on the same key.
	 */
	public static long queryItemsCountByTopClassify(int cat_id) throws MalformedURLException, IOException, JSONException {
		Bundle b = new Bundle();
		b.putString("cat_id", String.valueOf(cat_id));
		
		return queryItemsCount(StreamServer + QueryItemsCountByTopClassfy, b);
	}
	
	/**
	 * The second-level id is sent as second_cat_id here, while the combined search sends it as
	 * type_id.
	 */
	public static long queryItemsCountByTopAndSecondClassify(int cat_id, int sec_id) throws MalformedURLException, IOException, JSONException {
		Bundle b = new Bundle();
		b.putString("cat_id", String.valueOf(cat_id));
		b.putString("second_cat_id", String.valueOf(sec_id));
		
		return queryItemsCount(StreamServer + QueryItemsCountByTSClassfy, b);
	}
	
	/**
	 * The search text is passed unchanged; a null content is handed to the Bundle as is, unlike
	 * the combined search.
	 */
	public static long queryItemsCountByContent(String content) throws MalformedURLException, IOException, JSONException {
		Bundle b = new Bundle();
		b.putString("content", content);
		
		return queryItemsCount(StreamServer + QueryItemsCountByContent, b);
	}
	
	
	public static long queryItemsCountByCombination(
			int cat_id, int sec_id, int year, int area_id, String content) throws MalformedURLException, IOException, JSONException {
		Bundle b = new Bundle();
		b.putString("cat_id", String.valueOf(cat_id));
		b.putString("type_id", String.valueOf(sec_id));
		b.putString("year", String.valueOf(year));
		b.putString("area_id", String.valueOf(area_id));
		// A null or empty search text is sent as "0", so this count and the paged combined search
		// must treat "0" the same way to agree.
		b.putString("content", (content == null || content.isEmpty())?"0":content);
		
		return queryItemsCount(StreamServer + QueryItemsCountByCombination, b);
	}
	
	/**
	 * Counts recommendation entries in one classification, to be paired with
	 * queryItemsOfRecommendations for paging.
	 */
	public static long queryItemsCountOfRecommendations(int cat_id) throws MalformedURLException, IOException, JSONException {
		Bundle b = new Bundle();
		b.putString("cat_id", String.valueOf(cat_id));
		
		return queryItemsCount(StreamServer + QueryItemsCountOfRecommendations, b);
	}
	
	//GET
	private static ArrayList<CNSeriesInfo> queryItems(String url, Bundle b) throws MalformedURLException, IOException, JSONException {
		// Shared by every series-list query; the reply must be a JSON array, since an object reply
		// throws JSONException.
		String result  = Utils.openUrl(url, "GET", b);
		
		JSONArray array = new JSONArray(result);
		
		return jsonArrayToCNSeriesInfos(array);
	}
	
	/**
	 * Page number and page size are sent as given without any range checks; the server decides how
	 * to read them.
	 */
	public static ArrayList<CNSeriesInfo> queryItemsByTopClassify(int cat_id, int pageNumber, int countPerPage) throws MalformedURLException, IOException, JSONException {
		Bundle b= new Bundle();
		b.putString("cat_id", String.valueOf(cat_id));
		b.putString("count_page",  String.valueOf(countPerPage));
		b.putString("page_num", String.valueOf(pageNumber));
		
		return queryItems(StreamServer + QueryItemsByTopClassfy, b);
	}
	
	/**
	 * Same paging parameters as the top-level query, narrowed by second_cat_id.
	 */
	public static ArrayList<CNSeriesInfo> queryItemsByTopAndSecondClassify(int cat_id, int sec_id, int pageNumber, int countPerPage) throws MalformedURLException, IOException, JSONException {
		Bundle b= new Bundle();
		b.putString("cat_id", String.valueOf(cat_id));
		b.putString("second_cat_id", String.valueOf(sec_id));
		b.putString("count_page",  String.valueOf(countPerPage));
		b.putString("page_num", String.valueOf(pageNumber));
		
		return queryItems(StreamServer + QueryItemsByTSClassfy, b);
	}
		
	/**
	 * The paged form of queryItemsByContent's count query, sending the same content value.
	 */
	public static ArrayList<CNSeriesInfo> queryItemsByContent(String content, int pageNumber, int countPerPage) throws MalformedURLException, IOException, JSONException {
		Bundle b= new Bundle();
		b.putString("content", content);
		b.putString("count_page",  String.valueOf(countPerPage));
		b.putString("page_num", String.valueOf(pageNumber));
		
		return queryItems(StreamServer + QueryItemsByContent, b);
	}
			
	/**
	 * Sends the same filter keys as queryItemsCountByCombination, including the "0" substitute for
	 * empty content, plus the paging pair.
	 */
	public static ArrayList<CNSeriesInfo> queryItemsByCombination(
			int cat_id, int sec_id, int year, int area_id, String content, int pageNumber, int countPerPage) throws MalformedURLException, IOException, JSONException {
		Bundle b = new Bundle();
		b.putString("cat_id", String.valueOf(cat_id));
		b.putString("type_id", String.valueOf(sec_id));
		b.putString("year", String.valueOf(year));
		b.putString("area_id", String.valueOf(area_id));
		b.putString("content", (content == null || content.isEmpty())?"0":content);
		
		b.putString("count_page",  String.valueOf(countPerPage));
		b.putString("page_num", String.valueOf(pageNumber));
		
		return queryItems(StreamServer + QueryItemsByCombination, b);
	}

	/**
	 * Recommendation rows share the series-list shape, so they reuse the same converter.
	 */
	public static ArrayList<CNSeriesInfo> queryItemsOfRecommendations(int topClassfy,int pageNumber, int countPerPage) throws MalformedURLException, IOException, JSONException {
		Bundle b = new Bundle();
		b.putString("cat_id", String.valueOf(topClassfy));
		b.putString("count_page", String.valueOf(countPerPage));
		b.putString("page_num", String.valueOf(pageNumber));
		return queryItems(StreamServer + QueryItemsOfRecommendations, b);
	}
	
	
	/**
	 * Reuses the generic count parser, so the reply must hold the same COUNT(*) field as the other
	 * counts.
	 */
	public static long getMovieCount(long seriesId) throws MalformedURLException, IOException, JSONException {
		Bundle b= new Bundle();
		b.putString("Series_id", String.valueOf(seriesId));
		
		return queryItemsCount(StreamServer + GetMovieCount, b);
	}
	
	/**
	 * beginIndex goes to the server as the range start and also numbers the returned items, so it
	 * should match the server's numbering for results to line up.
	 */
	public static ArrayList<MediaItem> getMovieInfo(long seriesId, int topClassify, int beginIndex, int endIndex) throws MalformedURLException, IOException, JSONException {
		Bundle b = new Bundle();
		b.putString("Series_id", String.valueOf(seriesId));
		b.putString("Movie_Begin_index", String.valueOf(beginIndex));
		b.putString("Movie_End_index", String.valueOf(endIndex));
		
		String result = Utils.openUrl(StreamServer + GetMovieInfo, "GET", b);
		
		JSONArray array = new JSONArray(result);
		
		return jsonArrayToMovieInfos(array,topClassify, beginIndex);
	}
	
	/**
	 * Returns every link for one episode, unmerged, in reply order.
	 */
	public static ArrayList<MediaUrlInfo> getMovieUrlInfo(long movieId) throws MalformedURLException, IOException, JSONException {
		Bundle b = new Bundle();
		b.putString("Movie_id", String.valueOf(movieId));
		
		String result = Utils.openUrl(StreamServer + GetMovieUrl, "GET", b);
		
		JSONArray array = new JSONArray(result);
		
		return jsonArrayToMovieUrlInfos(array);
	}
	
	/**
	 * Returns each top classification with its second-level children nested, built from one flat
	 * joined reply.
	 */
	public static ArrayList<TopClassification> getAllClassify() throws MalformedURLException, IOException, JSONException {
		String result = Utils.openUrl(StreamServer + GetAllClassification, "GET", null);
		
		JSONArray array = new JSONArray(result);
		
		return jsonArrayToTopClassifies(array);
	}
	
	
	/**
	 * Fetches episodes and their links in one request; items are numbered from beginIndex by
	 * distinct episode, not by reply row.
	 */
	public static ArrayList<MediaItem> getMovieAndURLInfo(long seriesId, int topClassify, int beginIndex, int endIndex) throws MalformedURLException, IOException, JSONException {
		Bundle b = new Bundle();
		b.putString("Series_id", String.valueOf(seriesId));
		b.putString("Movie_Begin_index", String.valueOf(beginIndex));
		b.putString("Movie_End_index", String.valueOf(endIndex));
		
		String result = Utils.openUrl(StreamServer + GetMovieAndUrlInfo, "GET", b);
		JSONArray array = new JSONArray(result);
		return jsonArrayToMovieAndUrlInfos(array, topClassify, beginIndex);
	}
	
	/**
	 * Fetches guide entries for several channels on one weekday and returns them keyed by channel
	 * Guid.
	 */
	public static HashMap<String, ArrayList<GuideInfo>> getGuide(String[] guideIds, int weekDay) throws MalformedURLException, IOException, JSONException {
		
		
		StringBuilder builder = new StringBuilder();
		// Each id is wrapped in "noun" on both sides and followed by a comma, so ids X and Y
		// become nounXnoun,nounYnoun.
		for (String id : guideIds) {
			builder.append("noun" + id + "noun,");
		}
		// Drops the trailing comma; an empty guideIds array leaves the builder empty, so this call
		// throws StringIndexOutOfBoundsException, and callers must pass at least one id.
		builder.deleteCharAt(builder.length()-1);
		
		String guideParam =  builder.toString();
		
		Bundle b = new Bundle();
		b.putString("searchguide", guideParam);
		// weekDay only selects the day sent to the server; entry start times are placed using each
		// row's own Day value.
		b.putString("searchday", String.valueOf(weekDay));
		
		String result = Utils.openUrl(StreamServer + GetGuide, "GET", b);
		JSONArray array = new JSONArray(result);
		
		return jsonArrayToGuideList(array);
	}
	
	//GET
	public static ArrayList<TopRecommendation> queryItemsOfTopRecommendations() throws MalformedURLException, IOException, JSONException {
		
		// Takes no parameters, so the server alone decides which entries and how many are
		// returned.
		String result  = Utils.openUrl(StreamServer + QueryItemsOfTopRecommendations, "GET", null);
		
		JSONArray array = new JSONArray(result);
		
		return jsonArrayToTopRecommendations(array);
	}
	
}
