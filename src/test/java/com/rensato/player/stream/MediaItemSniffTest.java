/*
 * Serves a two-variant HLS master playlist and its two media playlists from a JDK HttpServer on a
 * free port. It then checks what MediaItem.startSniff(720) learns from them: which variant matches
 * the height, one url info per variant with its height, and the chosen variant's segments with
 * their durations and absolute URLs.
 */
package com.rensato.player.stream;

import static org.junit.Assert.assertEquals;

import com.rensato.player.PlayAndDL.MovieStreamType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaItemSniffTest {
	private HttpServer mServer;

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	@Test
	public void startSniff_hlsPlaylistGivesItsVariantsAndSegments() throws Exception {
		Map<String, String> files = new HashMap<String, String>();
		files.put("/live/master.m3u8", "#EXTM3U\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nhigh/index.m3u8\n");
		files.put("/live/low/index.m3u8", "#EXTM3U\n#EXTINF:4.0,\na.ts\n#EXT-X-ENDLIST\n");
		files.put("/live/high/index.m3u8", "#EXTM3U\n#EXTINF:4.0,\na.ts\n#EXTINF:2.5,\nb.ts\n#EXT-X-ENDLIST\n");
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single root context answers every path from the files map, with the HLS media type.
		mServer.createContext("/", exchange -> {
			byte[] bytes = files.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		mServer.start();
		String base = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/live/";

		MediaItem item = new MediaItem();
		item.setMediaFileType(MediaItem.TYPE_VIDEO_URL);
		item.setPath(base + "master.m3u8");
		// 720 matches the second variant's RESOLUTION=1280x720, hence index 1; setStreamType gets
		// that index before the stream type is read.
		int index = item.startSniff(720);
		item.setStreamType(index);

		assertEquals(1, index);
		// One url info per variant, in playlist order; the first is 640x360, so its height is 360.
		assertEquals(2, item.getUrlInfo().size());
		assertEquals(360, item.getUrlInfo().get(0).getHeight());
		MovieStreamType type = item.getStreamType();
		assertEquals(MovieStreamType.VIDEO_FORMAT_M3U8, type.getFormat());
		// Two segments match the high playlist (the low one has one), so the chosen variant's
		// playlist is the one read; #EXTINF:2.5 gives b.ts 2500 ms.
		assertEquals(2, type.getSegmentCnt());
		assertEquals(2500, type.getSegmentInfo(1).getDuration());
		// b.ts is resolved against high/index.m3u8, which was resolved against the master URL,
		// giving base followed by high/b.ts.
		assertEquals(base + "high/b.ts", type.getSegmentURL(1, 0));
	}
}
