/*
 * Covers Utils.openUrl against a JDK HttpServer whose only context records the raw query of each
 * getItemsByContent.php request, and Utils.getWeekDay together with a round trip of a day's guide
 * through DatabaseProvider. startServer binds port 0, and the base URL it returns carries whatever
 * port was picked. The @After method stops this server and StandInServer alike.
 */
package com.rensato.player.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.rensato.player.DatabaseProvider;
import com.rensato.player.StreamDataProvider;
import com.rensato.player.host.Device;
import com.rensato.player.host.StandInServer;
import com.rensato.player.stream.GuideInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private HttpServer mServer;
	/**
	 * Written on the server's dispatcher thread and read on the test thread, hence volatile.
	 */
	private volatile String mQuery;

	// A server of its own on a free port, as the stand-in on port 80 can't show the raw query.
	private String startServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/PHP/getItemsByContent.php", e -> {
			mQuery = e.getRequestURI().getRawQuery();
			// Every request gets 200 with the body [], which the first test expects openUrl to
			// return unchanged.
			byte[] body = "[]".getBytes("UTF-8");
			e.sendResponseHeaders(200, body.length);
			e.getResponseBody().write(body);
			e.close();
		});
		mServer.start();
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/PHP/";
	}

	@After
	public void stopServers() {
		// Null when the test never called startServer.
		if (mServer != null) {
			mServer.stop(0);
		}
		StandInServer.stop();
	}

	// The Bundle StreamDataProvider.queryItemsByContent builds, with text that needs encoding
	@Test
	public void pagingQueryIsSentUrlEncoded() throws Exception {
		Bundle b = new Bundle();
		b.putString("content", "新闻 & 体育=1");
		b.putString("count_page", "10");
		b.putString("page_num", "2");
		assertEquals("[]", Utils.openUrl(startServer() + "getItemsByContent.php", "GET", b));

		Map<String, String> query = new HashMap<String, String>();
		// Splitting on & and = only works because the encoded values carry those characters as %26
		// and %3D; sent raw, "新闻 & 体育=1" would break into extra pairs and the map would not match.
		// URLDecoder also turns + into a space, so either form of the space passes.
		for (String pair : mQuery.split("&")) {
			String[] kv = pair.split("=");
			query.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("content", "新闻 & 体育=1");
		expected.put("count_page", "10");
		expected.put("page_num", "2");
		assertEquals(expected, query);
	}

	@Test(expected = IOException.class)
	public void failedRequestThrows() throws Exception {
		// The server has no context that matches getArea.php, so it answers 404, and openUrl must
		// throw rather than return the error body.
		Utils.openUrl(startServer() + "getArea.php", "GET", null);
	}

	// 1 is Monday, 7 Sunday; a day's guide from the catalogue is read back for that day only,
	// its 00:00 programme too
	@Test
	public void weekDaysRunFromMondayToSunday() throws Exception {
		long sundayNight = new GregorianCalendar(2024, 0, 7, 23, 30).getTimeInMillis();
		// 23:30 on a Sunday gives 7; one hour (3600000 ms) later it is 00:30 on Monday, which
		// gives 1.
		assertEquals(7, Utils.getWeekDay(sundayNight));
		assertEquals(1, Utils.getWeekDay(sundayNight + 3600000L));

		Device.setUp();
		ArrayList<GuideInfo> sunday = StreamDataProvider.getGuide(new String[] { "NEWS24" }, 7).get("NEWS24");
		DatabaseProvider db = DatabaseProvider.getInstance();
		db.saveGuideInfos(sunday);
		Set<Long> readForSunday = startTimes(db.getGuideInfos("NEWS24", 7, null));
		Set<Long> readForSaturday = startTimes(db.getGuideInfos("NEWS24", 6, null));
		// Keeps the loop below from passing with nothing to check.
		assertFalse(sunday.isEmpty());
		for (GuideInfo gi : sunday) {
			assertTrue(readForSunday.contains(gi.getStartTime()));
			assertFalse(readForSaturday.contains(gi.getStartTime()));
		}
	}

	/**
	 * Collects start times into a set, so the checks above are plain membership tests and a
	 * repeated time counts once.
	 */
	private static Set<Long> startTimes(ArrayList<GuideInfo> guides) {
		Set<Long> times = new HashSet<Long>();
		for (GuideInfo gi : guides) {
			times.add(gi.getStartTime());
		}
		return times;
	}
}
