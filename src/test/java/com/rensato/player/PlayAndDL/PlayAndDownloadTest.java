package com.rensato.player.PlayAndDL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayAndDownloadTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private final byte[] mMovie = new byte[300000];
	private final List<Message> mMessages = new ArrayList<Message>();
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mMessages.add(Message.obtain(msg));
		}
	};
	private HttpServer mServer;
	private String mBase;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < mMovie.length; i++)
			mMovie[i] = (byte) i;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/movie.mp4");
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

	@Test
	public void downloadOfSniffedFileEndsCompleteWithItsBytes() throws Exception {
		URLSniffing sniff = new URLSniffing();
		sniff.StartSniff(mBase + "movie.mp4");
		File save = new File(mFolder.getRoot(), "movie.mp4");
		PlayAndDownload download = new PlayAndDownload();
		download.setDownloadStream(sniff.getTypeInfo(0));
		download.setSavePath(save.getPath());
		download.setEventHandler(mHandler);
		download.startDownload();

		Message complete = await(PlayAndDownload.EVENT_DL_COMPLETE);
		Message last = mMessages.get(mMessages.indexOf(complete) - 1);
		assertEquals(mMovie.length, last.getData().getLong(PlayAndDownload.BUNDLE_DL_WRITED));
		assertEquals(mMovie.length, last.getData().getLong(PlayAndDownload.BUNDLE_DL_TOTAL));
		assertArrayEquals(mMovie, Files.readAllBytes(save.toPath()));
	}

	// Three silent restarts from inside the callback, then the error goes out with curl's HTTP code
	@Test
	public void missingFileEndsInHttpError() throws Exception {
		MovieDownload download = new MovieDownload();
		download.setDownloadUrl(mBase + "gone.mp4");
		download.setSavePath(new File(mFolder.getRoot(), "gone.mp4").getPath());
		download.setEventHandler(mHandler);
		download.startDownload();

		assertEquals(22, await(MovieDownload.EVENT_DL_ERROR).arg1);
	}

	private Message await(int what) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : mMessages) {
				if (m.what == what)
					return m;
			}
			Thread.sleep(50);
		}
		fail("no event " + what);
		return null;
	}
}
