package com.rensato.player.common;

import static org.junit.Assert.assertEquals;

import com.rensato.player.DatabaseProvider;
import com.rensato.player.StreamDataProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private HttpServer mServer;
	private final Map<String, Map<String, String>> mQueries = new ConcurrentHashMap<String, Map<String, String>>();

	// stubs/hosts maps www.streamserver.example to 127.0.0.1; other paths get the server's 404
	@Before
	public void startServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		mServer.createContext("/PHP/getItemsByContent.php", e -> answer(e, "[]"));
		mServer.createContext("/PHP/getGuide.php", e -> answer(e, "[{\"Guid\":\"T1\",\"ProgramName\":\"News\",\"PlayTime\":\"00:10\",\"Day\":"
				+ query(e).get("searchday") + "}]"));
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	private Map<String, String> query(HttpExchange e) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : e.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=");
			query.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		mQueries.put(e.getRequestURI().getPath(), query);
		return query;
	}

	private void answer(HttpExchange e, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		e.sendResponseHeaders(200, bytes.length);
		e.getResponseBody().write(bytes);
		e.close();
	}

	@Test
	public void pagingQueryIsSentUrlEncoded() throws Exception {
		assertEquals(0, StreamDataProvider.queryItemsByContent("新闻 & 体育=1", 2, 10).size());
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("content", "新闻 & 体育=1");
		expected.put("page_num", "2");
		expected.put("count_page", "10");
		assertEquals(expected, mQueries.get("/PHP/getItemsByContent.php"));
	}

	@Test(expected = IOException.class)
	public void failedRequestThrows() throws Exception {
		StreamDataProvider.getArea();
	}

	// 1 is Monday, 7 Sunday; a guide fetched for a day is read back for that day, even at 00:10
	@Test
	public void weekDaysRunFromMondayToSunday() throws Exception {
		long sundayNight = new GregorianCalendar(2024, 0, 7, 23, 30).getTimeInMillis();
		assertEquals(7, Utils.getWeekDay(sundayNight));
		assertEquals(1, Utils.getWeekDay(sundayNight + 3600000L));

		DatabaseProvider db = DatabaseProvider.getInstance();
		db.saveGuideInfos(StreamDataProvider.getGuide(new String[] { "T1" }, 7).get("T1"));
		assertEquals(1, db.getGuideInfos("T1", 7, null).size());
		assertEquals(0, db.getGuideInfos("T1", 1, null).size());
	}
}
