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

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SoftwarePlaybackTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private final ArrayList<Message> mEvents = new ArrayList<Message>();
	private final MediaPlayerManager mManager = MediaPlayerManager.getInstance();

	@After
	public void tearDown() {
		mManager.release();
	}

	/** Starts software playback the way PlayerActivity does, then delivers the surface. */
	private void play(String path) {
		SurfaceView daroon = new SurfaceView(RuntimeEnvironment.getApplication());
		mManager.setSurfaceViewDefault(new SurfaceView(RuntimeEnvironment.getApplication()));
		mManager.setSurfaceViewDaroon(daroon);
		mManager.setEventHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				mEvents.add(Message.obtain(msg));
			}
		});
		MediaItem item = new MediaItem();
		item.setPath(path);
		mManager.setMediaItem(item);
		mManager.createMediaPlayer(MediaPlayerManager.DECODER_MODE_SOFTWARE);
		for (SurfaceHolder.Callback callback : shadowOf(daroon).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(daroon.getHolder(), PixelFormat.RGB_565, 320, 240);
		}
	}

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
		out.writeInt(8 + 28);
		out.writeBytes("moov");
		out.writeInt(28);
		out.writeBytes("mvhd");
		out.writeInt(0);
		out.writeLong(0);
		out.writeInt(1000);
		out.writeInt(10000);
		out.writeInt(8 + 4096);
		out.writeBytes("mdat");
		out.write(new byte[4096]);
		out.close();

		play(file.getPath());
		await(16392, 0);
		assertEquals(10000, await(16396, 0).arg1);
		await(16390, 400);
		assertTrue(mManager.isPlaying() && mManager.getPosition() >= 400);
	}

	@Test
	public void missingFileReportsError() throws Exception {
		play(new File(mFolder.getRoot(), "missing.mp4").getPath());
		await(16387, 0);
		for (Message msg : mEvents) {
			assertTrue(msg.what != 16392);
		}
	}
}
