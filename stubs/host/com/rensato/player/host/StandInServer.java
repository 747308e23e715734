/*
 * Stands for the two web servers the app reaches, as one HTTP server on 127.0.0.1:80 and the same over TLS on
 * 127.0.0.1:443 (stubs/hosts sends both host names there; the certificate, made by keytool into
 * target/standin-tls.p12 on first use, names both hosts and is the JVM's only trusted one):
 * - the streaming catalogue, http://www.streamserver.example/PHP/*.php: the 17 endpoints StreamDataProvider calls,
 *   each answer computed from stubs/catalogue/catalogue.json and the query, and the images and media files under
 *   stubs/catalogue/ that the catalogue lists;
 * - the vendor's update server, http://www.vendor.example/dsplayer/: update_rensato.xml (over https only) and the new version's package
 *   rensato_player_1.3.apk from stubs/update/, and the codec packages codec_<arch>.zip, each holding
 *   libdsplayer_<arch>_v11.so.
 */
package com.rensato.player.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	private static final File CATALOGUE = new File("stubs/catalogue");
	private static final File UPDATE = new File("stubs/update");
	private static final String[] SERIES_KEYS = {"SeriesID", "AreaID", "TopClassifyID", "Name", "Introduction",
			"Director", "Actors", "PublishTime", "Thumbnail", "Score"};
	private static final String[] TOP_KEYS = {"TopClassifyID", "TopClassifyName", "AreaSearch", "TimeSearch",
			"SecondClassfiySearch"};
	private static final String[] URL_KEYS = {"WebsiteID", "WebsiteName", "URL", "PlayID", "Definition"};

	private static final File TLS_KEYS = new File("target/standin-tls.p12");
	private static final char[] TLS_PASSWORD = "standin".toCharArray();

	private static HttpServer sServer;
	private static HttpsServer sTlsServer;
	private static JSONObject sData;

	public static synchronized void start() throws IOException, JSONException, GeneralSecurityException,
			InterruptedException {
		if (sServer != null) {
			return;
		}
		sData = new JSONObject(new String(Files.readAllBytes(new File(CATALOGUE, "catalogue.json").toPath()),
				StandardCharsets.UTF_8));
		try {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			// Already answering: started from another Robolectric sandbox (its own copy of this class) or JVM.
			return;
		}
		sServer.createContext("/", StandInServer::handle);
		sServer.setExecutor(Executors.newCachedThreadPool());
		sServer.start();
		sTlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		sTlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		sTlsServer.createContext("/", StandInServer::handle);
		sTlsServer.setExecutor(Executors.newCachedThreadPool());
		sTlsServer.start();
	}

	// The servers' key and certificate, also made the JVM's trusted ones, as a device trusts the real servers'.
	private static SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
		if (!TLS_KEYS.isFile()) {
			TLS_KEYS.getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=www.vendor.example", "-ext", "SAN=dns:www.vendor.example,dns:www.streamserver.example",
					"-storetype", "PKCS12", "-keystore", TLS_KEYS.getPath(), "-storepass", new String(TLS_PASSWORD))
					.inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(TLS_KEYS)) {
			keys.load(in, TLS_PASSWORD);
		}
		KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		km.init(keys, TLS_PASSWORD);
		TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tm.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		return context;
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
			sTlsServer.stop(0);
			sTlsServer = null;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/PHP/")) {
				Object answer = catalogue(path.substring(5), query(ex.getRequestURI().getRawQuery()));
				if (answer != null) {
					send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
			} else if (path.matches("/dsplayer/codec_\\w+\\.zip")) {
				send(ex, 200, "application/zip", codecPackage(path.substring(16, path.length() - 4)));
				return;
			} else if (!path.equals("/dsplayer/update_rensato.xml") || ex instanceof HttpsExchange) {
				File file = path.startsWith("/dsplayer/") ? new File(UPDATE, path.substring(10)) : new File(CATALOGUE, path);
				if (file.isFile()) {
					sendFile(ex, file);
					return;
				}
			}
			send(ex, 404, "text/plain", "404: not found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// A HEAD request gets the headers only, Content-Length included.
	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.getResponseHeaders().set("Content-Type", type);
		if (head) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		}
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (!head) {
				os.write(body);
			}
		}
	}

	// Honours "Range: bytes=N-", which a resumed download sends.
	private static void sendFile(HttpExchange ex, File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		// Only the start N of "bytes=N-M" is read, so any end M is ignored and the reply always
		// runs to the file's last byte, whereas an HTTP server honours the end too.
		int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
		if (from > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
		}
		String name = file.getName();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
				: name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "text/xml; charset=utf-8";
		send(ex, from > 0 ? 206 : 200, type, Arrays.copyOfRange(bytes, from, bytes.length));
	}

	private static byte[] codecPackage(String arch) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The one entry has the library's name but holds a line of text rather than a shared
			// library, unlike the real package.
			zip.putNextEntry(new ZipEntry("libdsplayer_" + arch + "_v11.so"));
			zip.write(("Stand-in for the codec library libdsplayer_" + arch + "_v11.so; the samba shadow answers its natives.\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	private static int num(Map<String, String> q, String key) {
		String v = q.get(key);
		return v == null ? 0 : Integer.parseInt(v);
	}

	private static Object catalogue(String file, Map<String, String> q) throws JSONException {
		switch (file) {
		case "getArea.php":
			return sData.getJSONArray("Areas");
		case "getAllClassify.php":
			return allClassify();
		case "getAndriodTopRecommendations.php":
			JSONArray top = new JSONArray();
			for (JSONObject s : find(q, "ReThumbnail")) {
				top.put(seriesRow(s).put("ReThumbnail", s.getString("ReThumbnail")));
			}
			return top;
		case "getItemsCnt.php":
		case "getItemsByTSClassifyCnt.php":
		case "getItemsByContentCnt.php":
		case "searchSeriesCNT.php":
		case "getRecommendationsCnt.php":
			return count(find(q, file.startsWith("getRecommendations") ? "Recommended" : null).size());
		case "getItems.php":
		case "getItemsByTSClassify.php":
		case "getItemsByContent.php":
		case "searchSeries.php":
		case "getRecommendations.php":
			return page(find(q, file.startsWith("getRecommendations") ? "Recommended" : null), q);
		case "getMovieCnt.php":
			return count(episodes(series(Long.parseLong(q.get("Series_id")))));
		case "getMovieAndURLInfo.php":
			return movieRows(series(Long.parseLong(q.get("Series_id"))), num(q, "Movie_Begin_index"),
					num(q, "Movie_End_index"));
		case "getMovieURL.php":
			long movieId = Long.parseLong(q.get("Movie_id"));
			JSONObject s = series(movieId / 100);
			return movieId % 100 < episodes(s) ? urlRows(s, movieId) : new JSONArray();
		case "getGuide.php":
			return guide(q.get("searchguide"), Integer.parseInt(q.get("searchday")));
		}
		return null;
	}

	private static JSONObject count(int n) throws JSONException {
		return new JSONObject().put("COUNT(*)", String.valueOf(n));
	}

	private static String secondName(int id) throws JSONException {
		JSONArray all = sData.getJSONArray("SecondClasses");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("SecondClassifyID") == id) {
				return all.getJSONObject(i).getString("SecondClassifyName");
			}
		}
		return "";
	}

	private static boolean contains(JSONArray ids, int id) throws JSONException {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.getInt(i) == id) {
				return true;
			}
		}
		return false;
	}

	// One row per (top class, second class) pair.
	private static JSONArray allClassify() throws JSONException {
		JSONArray rows = new JSONArray();
		JSONArray tops = sData.getJSONArray("Tops");
		for (int i = 0; i < tops.length(); i++) {
			JSONArray ids = tops.getJSONObject(i).getJSONArray("SecondClassifyIDs");
			for (int j = 0; j < ids.length(); j++) {
				rows.put(new JSONObject(tops.getJSONObject(i), TOP_KEYS).put("SecondClassifyID", ids.getInt(j))
						.put("SecondClassifyName", secondName(ids.getInt(j))));
			}
		}
		return rows;
	}

	// Series carrying the key flag (any if null) that pass the query's filters; 0 (and content "0") is no filter,
	// year is a prefix of the publish time (19: before 2000), content a part of the name.
	private static ArrayList<JSONObject> find(Map<String, String> q, String flag) throws JSONException {
		ArrayList<JSONObject> found = new ArrayList<>();
		int top = num(q, "cat_id");
		int second = num(q, "second_cat_id") + num(q, "type_id"); // the endpoint sends one of the two
		int area = num(q, "area_id");
		String year = q.getOrDefault("year", "0");
		String content = q.getOrDefault("content", "0").toLowerCase(Locale.ROOT);
		JSONArray all = sData.getJSONArray("Series");
		for (int i = 0; i < all.length(); i++) {
			JSONObject s = all.getJSONObject(i);
			if ((flag == null || s.has(flag))
					&& (top == 0 || s.getInt("TopClassifyID") == top)
					&& (second == 0 || contains(s.getJSONArray("SecondClassifyIDs"), second))
					&& (area == 0 || s.getInt("AreaID") == area)
					&& (year.equals("0") || s.getString("PublishTime").startsWith(year))
					&& (content.equals("0") || s.getString("Name").toLowerCase(Locale.ROOT).contains(content))) {
				found.add(s);
			}
		}
		return found;
	}

	// Page page_num (from 0) of count_page rows.
	private static JSONArray page(ArrayList<JSONObject> found, Map<String, String> q) throws JSONException {
		JSONArray rows = new JSONArray();
		int size = num(q, "count_page");
		for (int i = num(q, "page_num") * size; i < found.size() && rows.length() < size; i++) {
			rows.put(seriesRow(found.get(i)));
		}
		return rows;
	}

	private static JSONObject seriesRow(JSONObject s) throws JSONException {
		JSONArray ids = s.getJSONArray("SecondClassifyIDs");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < ids.length(); i++) {
			names.append(i == 0 ? "" : ",").append(secondName(ids.getInt(i)));
		}
		return new JSONObject(s, SERIES_KEYS).put("SecClassifyInfo", names.toString())
				.put("MovieCnt", s.getInt("Episodes"))
				.put("UpdateTo", s.getInt("TopClassifyID") == 2 ? s.getInt("Episodes") : 0)
				.put("Guide", s.optString("Guide"));
	}

	private static JSONObject series(long id) throws JSONException {
		JSONArray all = sData.getJSONArray("Series");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getLong("SeriesID") == id) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	private static int episodes(JSONObject s) throws JSONException {
		return s == null ? 0 : s.getInt("Episodes");
	}

	// Movie n (from 0) of series S has the id S*100+n and one URL row per source of the series.
	private static JSONArray urlRows(JSONObject s, long movieId) throws JSONException {
		JSONArray rows = new JSONArray();
		JSONArray sources = sData.getJSONArray("Sources");
		for (int i = 0; i < sources.length(); i++) {
			if (contains(s.getJSONArray("Sites"), sources.getJSONObject(i).getInt("WebsiteID"))) {
				rows.put(new JSONObject(sources.getJSONObject(i), URL_KEYS).put("MovieID", movieId));
			}
		}
		return rows;
	}

	// Movies begin..end (inclusive), one row per URL.
	private static JSONArray movieRows(JSONObject s, int begin, int end) throws JSONException {
		JSONArray rows = new JSONArray();
		for (int n = begin; n <= end && n < episodes(s); n++) {
			JSONArray urls = urlRows(s, s.getLong("SeriesID") * 100 + n);
			for (int i = 0; i < urls.length(); i++) {
				rows.put(urls.getJSONObject(i).put("SeriesID", s.getLong("SeriesID"))
						.put("MovieName", s.getInt("Episodes") > 1 ? s.getString("Name") + " " + (n + 1) : s.getString("Name"))
						.put("MovieIntroduction", s.getString("Introduction"))
						.put("MovieThumbnail", s.getString("Thumbnail"))
						.put("PlayCnt", s.getLong("PlayCnt"))
						.put("PhaseNumber", n + 1));
			}
		}
		return rows;
	}

	// searchguide is "nounID1noun,nounID2noun"; rows of each channel for the week day (1 Monday .. 7 Sunday), by time.
	private static JSONArray guide(String ids, int day) throws JSONException {
		JSONArray rows = new JSONArray();
		JSONObject guide = sData.getJSONObject("Guide");
		for (String id : ids.split(",")) {
			id = id.replaceAll("^noun|noun$", "");
			JSONArray programmes = guide.optJSONArray(id);
			ArrayList<JSONArray> ofDay = new ArrayList<>();
			for (int i = 0; programmes != null && i < programmes.length(); i++) {
				if (programmes.getJSONArray(i).getString(0).contains(String.valueOf(day))) {
					ofDay.add(programmes.getJSONArray(i));
				}
			}
			ofDay.sort(Comparator.comparing(p -> p.optString(1)));
			for (JSONArray p : ofDay) {
				rows.put(new JSONObject().put("Guid", id).put("ProgramName", p.getString(2)).put("PlayTime", p.getString(1))
						.put("Day", day));
			}
		}
		return rows;
	}
}
