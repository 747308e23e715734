/*
 * Drives MediaPlayerManager directly, without PlayerActivity, for local files and a transcoded
 * network stream. play makes two surface views, registers one as the default and the other with
 * setSurfaceViewDaroon, and installs a handler that copies each event into mEvents. It then sets
 * the item, creates the player, and fires surfaceChanged on the view that the chosen decoder mode
 * draws to. await idles the main looper and scans mEvents, so tests wait for event codes and
 * argument thresholds instead of fixed sleeps. The manager is a shared instance and is released
 * after every test.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rensato.player.stream.MediaItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SoftwarePlaybackTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	/**
	 * Copies are stored because the handler's Message objects are recycled once handleMessage
	 * returns.
	 */
	private final ArrayList<Message> mEvents = new ArrayList<Message>();
	private final MediaPlayerManager mManager = MediaPlayerManager.getInstance();

	@After
	public void tearDown() {
		mManager.release();
	}

	/** Starts software playback the way PlayerActivity does, then delivers the surface. */
	private void play(String path) {
		MediaItem item = new MediaItem();
		item.setPath(path);
		play(item, MediaPlayerManager.DECODER_MODE_SOFTWARE);
	}

	/** Starts playback of item in the decoder mode, then delivers the surface of that mode's view. */
	private void play(MediaItem item, int decodeMode) {
		SurfaceView daroon = new SurfaceView(RuntimeEnvironment.getApplication());
		SurfaceView android = new SurfaceView(RuntimeEnvironment.getApplication());
		mManager.setSurfaceViewDefault(android);
		mManager.setSurfaceViewDaroon(daroon);
		mManager.setEventHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				mEvents.add(Message.obtain(msg));
			}
		});
		mManager.setMediaItem(item);
		mManager.createMediaPlayer(decodeMode);
		// Software mode draws to the daroon view and the other modes to the default view; only the
		// chosen mode's view gets a surface.
		SurfaceView view = decodeMode == MediaPlayerManager.DECODER_MODE_SOFTWARE ? daroon : android;
		// Robolectric's fake holder keeps the registered callbacks, and calling surfaceChanged
		// with 320x240 plays the part of the system reporting a ready surface.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 320, 240);
		}
	}

	/**
	 * Runs up to 100 rounds of idle, scan and a 50 ms sleep, about 5 s in all. A message matches
	 * when its what is equal and its arg1 is at least minArg1. If none arrives, fail ends the
	 * test.
	 */
	private Message await(int what, int minArg1) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message msg : mEvents) {
				if (msg.what == what && msg.arg1 >= minArg1) {
					return msg;
				}
			}
			Thread.sleep(50);
		}
		fail("no event " + what);
		return null;
	}

	@Test
	public void localFilePlaysWithAdvancingPosition() throws Exception {
		// An MP4 header saying 10 s: ftyp, moov with a short mvhd (timescale 1000), then mdat
		File file = mFolder.newFile("clip.mp4");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(16);
		out.writeBytes("ftypisom");
		out.writeInt(0);
		// The moov size counts its own 8-byte header plus the 28-byte mvhd: 4 for size, 4 for
		// type, 4 for version and flags, 8 for the two times, 4 for the timescale and 4 for the
		// duration.
		out.writeInt(8 + 28);
		out.writeBytes("moov");
		out.writeInt(28);
		out.writeBytes("mvhd");
		out.writeInt(0);
		out.writeLong(0);
		out.writeInt(1000);
		// A duration of 10000 at a timescale of 1000 gives the 10000 ms that the 16396 event must
		// carry in arg1.
		out.writeInt(10000);
		// mdat holds 4096 zero bytes after its 8-byte header.
		out.writeInt(8 + 4096);
		out.writeBytes("mdat");
		out.write(new byte[4096]);
		out.close();

		play(file.getPath());
		// The test waits for 16392, then for a 16396 carrying the duration, then for a 16390 with
		// arg1 of at least 400. It ends by checking that the manager is playing at 400 ms or
		// later.
		await(16392, 0);
		assertEquals(10000, await(16396, 0).arg1);
		await(16390, 400);
		assertTrue(mManager.isPlaying() && mManager.getPosition() >= 400);
	}

	@Test
	public void missingFileReportsError() throws Exception {
		play(new File(mFolder.getRoot(), "missing.mp4").getPath());
		await(16387, 0);
		// Once 16387 has arrived, no 16392 may have been recorded for the missing file.
		for (Message msg : mEvents) {
			assertTrue(msg.what != 16392);
		}
	}

	// Two segments of 4 s; the Android player plays what the transcoder makes of the current one
	@Test
	public void compatibleModeTranscodesTheSegmentSoughtTo() throws Exception {
		// A copy-on-write list is used because the server's thread adds paths while the test
		// thread reads them.
		List<String> fetched = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			fetched.add(exchange.getRequestURI().getPath());
			// Any .m3u8 path gets a playlist of two 4 s segments, a.ts and b.ts; every other path
			// gets 4096 zero bytes.
			byte[] body = exchange.getRequestURI().getPath().endsWith(".m3u8")
					? "#EXTM3U\n#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n#EXT-X-ENDLIST\n".getBytes("UTF-8") : new byte[4096];
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// ShadowMediaPlayer reports 4000 ms for every source, the length of one segment.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
			MediaItem item = new MediaItem();
			item.setMediaFileType(MediaItem.TYPE_VIDEO_URL);
			item.setPath("http://127.0.0.1:" + server.getAddress().getPort() + "/index.m3u8");
			item.startSniff(0);
			item.setStreamType(0);
			item.setMediaFileType(MediaItem.TYPE_NET_STREAM);
			play(item, MediaPlayerManager.DECODER_MODE_COMPATIBLE);
			await(16389, 0);
			// 5000 ms falls in the second segment, which covers 4 to 8 s, so the transcoder must
			// fetch /b.ts. The loop polls for that request for about 5 s.
			mManager.seekTo(5000);
			for (int i = 0; i < 100 && !fetched.contains("/b.ts"); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			// The list of fetched paths is passed as the failure message, so a failure shows which
			// paths were requested.
			assertTrue(fetched.toString(), fetched.contains("/b.ts"));
		} finally {
			// stop(0) closes the server at once, even when an assertion has thrown.
			server.stop(0);
		}
	}
}
