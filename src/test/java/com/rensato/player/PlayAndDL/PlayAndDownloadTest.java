/*
 * Drives the sniff-and-download pipeline against an in-process JDK HttpServer on an ephemeral
 * loopback port. Before each test, a 300000-byte pattern is served at /movie.mp4, and every other
 * path under the root returns 404. playlist adds HLS playlist contexts on top. Downloads report
 * through a main-looper Handler that stores copies of each Message. await idles the looper and
 * scans those copies for the wanted event codes. Tests compare the saved file byte-for-byte with
 * the served pattern, or check the error code an event carries.
 */
package com.rensato.player.PlayAndDL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayAndDownloadTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Filled with i cast to byte, so the bytes cycle through 0 to 255. A dropped, duplicated or
	 * reordered chunk then changes the content, not just the length.
	 */
	private final byte[] mMovie = new byte[300000];
	private final List<Message> mMessages = new ArrayList<Message>();
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Looper recycles a Message after handleMessage returns, so a copy is stored to keep
			// what, arg1 and the data Bundle readable later.
			mMessages.add(Message.obtain(msg));
		}
	};
	private HttpServer mServer;
	private String mBase;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < mMovie.length; i++)
			mMovie[i] = (byte) i;
		// Port 0 lets the system pick a free port. The chosen one is read back for mBase.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/movie.mp4");
			// A length of -1 tells HttpServer to send no body, so a 404 carries headers only.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? mMovie.length : -1);
			if (found)
				exchange.getResponseBody().write(mMovie);
			exchange.close();
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/** Sniffs the URL and downloads its first stream to save. */
	private void download(String url, File save) {
		URLSniffing sniff = new URLSniffing();
		// The URL is sniffed first, and the first stream it finds, index 0, is what gets
		// downloaded.
		sniff.StartSniff(url);
		PlayAndDownload download = new PlayAndDownload();
		download.setDownloadStream(sniff.getTypeInfo(0));
		download.setSavePath(save.getPath());
		// Events go to mHandler, so they are only seen once the main looper is idled in await.
		download.setEventHandler(mHandler);
		download.startDownload();
	}

	/** Serves an HLS playlist of the given segments, 3 s each, at path. */
	private void playlist(String path, String... segments) {
		StringBuilder text = new StringBuilder("#EXTM3U\n");
		// Each segment gets an EXTINF duration of 3.0 seconds and a relative URI, resolved against
		// the playlist's path.
		for (String segment : segments)
			text.append("#EXTINF:3.0,\n").append(segment).append("\n");
		// EXT-X-ENDLIST marks the playlist as complete.
		byte[] bytes = text.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
		// HttpServer picks the context with the longest matching path, so this exact path wins
		// over the catch-all root handler.
		mServer.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	@Test
	public void downloadOfSniffedFileEndsCompleteWithItsBytes() throws Exception {
		File save = new File(mFolder.getRoot(), "movie.mp4");
		download(mBase + "movie.mp4", save);

		Message complete = await(PlayAndDownload.EVENT_DL_COMPLETE);
		// The message just before COMPLETE is taken as the last progress report. Its written and
		// total counts must both equal the full 300000 bytes.
		Message last = mMessages.get(mMessages.indexOf(complete) - 1);
		assertEquals(mMovie.length, last.getData().getLong(PlayAndDownload.BUNDLE_DL_WRITED));
		assertEquals(mMovie.length, last.getData().getLong(PlayAndDownload.BUNDLE_DL_TOTAL));
		assertArrayEquals(mMovie, Files.readAllBytes(save.toPath()));
	}

	@Test
	public void oneSegmentHlsDownloadKeepsItsBytes() throws Exception {
		// A one-segment playlist whose segment is the plain movie file, so the merged output must
		// equal it exactly.
		playlist("/one.m3u8", "movie.mp4");
		File save = new File(mFolder.getRoot(), "one.mp4");
		download(mBase + "one.m3u8", save);

		await(PlayAndDownload.EVENT_DL_COMPLETE);
		assertArrayEquals(mMovie, Files.readAllBytes(save.toPath()));
	}

	// A segment gone before the merge (say, removed to free space) leaves the merged file short
	@Test
	public void hlsDownloadMissingASegmentEndsInFileError() throws Exception {
		CountDownLatch removed = new CountDownLatch(1);
		playlist("/two.m3u8", "movie.mp4", "last.mp4");
		// The second segment's handler blocks on the latch, so the first segment's file can be
		// removed while the download is still in progress.
		mServer.createContext("/last.mp4", exchange -> {
			try {
				// Waits at most 10 seconds and ignores interruption, so the handler always answers
				// in the end.
				removed.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, mMovie.length);
			exchange.getResponseBody().write(mMovie);
			exchange.close();
		});
		File save = new File(mFolder.getRoot(), "two.mp4");
		// The name the test expects the first segment to be saved under, next to the target file.
		File first = new File(mFolder.getRoot(), "two_ws_seg_00_3000_.mp4");
		download(mBase + "two.m3u8", save);
		// Polls at most 200 times at 50 ms, about 10 seconds, for the segment to appear.
		for (int i = 0; i < 200 && !first.exists(); i++)
			Thread.sleep(50);
		assertTrue(first.delete());
		removed.countDown();

		// Either end event is accepted, so a wrong outcome fails on the assertion below rather
		// than timing out in await.
		Message end = await(PlayAndDownload.EVENT_DL_COMPLETE, PlayAndDownload.EVENT_DL_ERROR);
		assertEquals(PlayAndDownload.EVENT_DL_ERROR, end.what);
		assertEquals(PlayAndDownloadEvent.ERROR_DL_FILE_READ, end.arg1);
	}

	// Three silent restarts from inside the callback, then the error goes out with curl's HTTP code
	@Test
	public void missingFileEndsInHttpError() throws Exception {
		// MovieDownload is used directly, with no sniff step, against a path the root handler
		// answers with 404.
		MovieDownload download = new MovieDownload();
		download.setDownloadUrl(mBase + "gone.mp4");
		download.setSavePath(new File(mFolder.getRoot(), "gone.mp4").getPath());
		download.setEventHandler(mHandler);
		download.startDownload();

		assertEquals(22, await(MovieDownload.EVENT_DL_ERROR).arg1);
	}

	/**
	 * Each of up to 200 rounds idles the main looper, then scans messages in arrival order for any
	 * wanted code, then sleeps 50 ms. That gives about 10 seconds before failing.
	 */
	private Message await(int... whats) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : mMessages) {
				for (int what : whats) {
					if (m.what == what)
						return m;
				}
			}
			Thread.sleep(50);
		}
		fail("no event " + Arrays.toString(whats));
		// Never reached: fail throws an AssertionError.
		return null;
	}
}
