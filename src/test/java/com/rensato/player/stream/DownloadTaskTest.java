/*
 * Drives DownloadManager and DownloadTask on the Robolectric device that Device sets up, in three
 * tests. Two served episodes must download in turn, show on the offline tab and play from the
 * file. A stream that keeps failing must be retried on the main looper's clock. A task held by
 * mobile data must survive a rebuilt manager and finish once resumed. mServices is a
 * StartedServices, and the tests call its deliver() between runs of the device.
 */
package com.rensato.player.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.player.DownloadManager;
import com.rensato.player.MediaPlayerManager;
import com.rensato.player.OfflineActivity;
import com.rensato.player.PlayerActivity;
import com.rensato.player.R;
import com.rensato.player.host.Device;
import com.rensato.player.host.StandInServer;
import com.rensato.player.host.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	private StartedServices mServices = new StartedServices();

	/**
	 * Alternates mServices.deliver() and Device.run(100) until done holds, for at most 300 rounds;
	 * running out of rounds is not an error, so the asserts after each call are what catch a task
	 * that never got there.
	 */
	private void runUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			mServices.deliver();
			Device.run(100);
		}
	}

	private static void setNetwork(int type) throws Exception {
		Device.setNetwork(type);
		// Broadcasts the change so whatever listens for CONNECTIVITY_ACTION sees the new type,
		// then runs the device so it can act on it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Device.run(100);
	}

	@Test
	public void servedEpisodesDownloadOneAtATimeShowOnOfflineTabAndPlay() throws Exception {
		Device.setUp();
		// As the detail screen's download button calls it, for episodes 1 and 2 in 360P
		DownloadManager.getInstance().addDownloadTask(2001, 0, 2, 360);
		DownloadManager.getInstance().addDownloadTask(2001, 1, 2, 360);
		ArrayList<OfflineItem> list = DownloadManager.getInstance().getDownloadList();
		// The lambda reads list on every round, so it relies on getDownloadList returning the list
		// the manager keeps filling; once the first task is at 10004, the second must still be at
		// 10001, which is how the test checks that only one runs at a time.
		runUntil(() -> list.size() == 2 && list.get(0).getState() == 10004);
		assertEquals(10001, list.get(1).getState());
		runUntil(() -> list.get(1).getState() == 10004);
		for (OfflineItem item : list)
			assertEquals(29541, new File(item.getSavePath()).length());

		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		// Runs the device so the new activity's pending work is done before its views are read.
		Device.run(500);
		assertEquals(View.VISIBLE, offline.findViewById(R.id.layout_storage_state).getVisibility());
		ListView rows = (ListView) offline.findViewById(R.id.lv_content);
		// Builds row 0 straight from the adapter, not from the list's laid-out children.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Finished", ((TextView) row.findViewById(R.id.tv_download_state)).getText().toString());
		assertEquals("28.8KB/28.8KB", ((TextView) row.findViewById(R.id.tv_download_progress)).getText().toString());

		// The click starts PlayerActivity; the intent the shadow recorded is then used to build
		// that activity.
		rows.performItemClick(row, 0, 0);
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
				shadowOf(offline).getNextStartedActivity()).setup();
		MediaPlayerManager mediaPlayer = MediaPlayerManager.getInstance();
		// Up to 50 rounds of showing the window's surfaces and running the device, stopping once
		// the shared MediaPlayerManager reports playing.
		for (int i = 0; i < 50 && !mediaPlayer.isPlaying(); i++) {
			Device.showSurfaces(player.get().getWindow().getDecorView());
			Device.run(100);
		}
		// The sample clip's length, read from the downloaded file
		assertEquals(6000, mediaPlayer.getDuration());
		// Takes the player activity through pause, stop and destroy before the test ends.
		player.pause().stop().destroy();
	}

	@Test
	public void removedStreamIsRetriedFiveTimesTenSecondsApartThenFails() throws Exception {
		// This test builds its own DownloadTask and needs only StandInServer to answer the stream
		// address.
		StandInServer.start();
		OfflineItem item = new OfflineItem();
		item.setMediaFileType(1004);
		item.setPath("http://www.streamserver.example/media/removed_360p.m3u8");
		item.setMovieName("Removed");
		item.setDLResolution(360);
		item.setState(10001);
		final ArrayList<Integer> states = new ArrayList<Integer>();
		// Only onStateChange is overridden, and it records every state the task reports, in order.
		new DownloadTask(item, new DownloadManager.NULLDownloadListener() {
			@Override
			public void onStateChange(long id, int state, int oldState) {
				states.add(state);
			}
		}).resume();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		int retries = 0;
		// Each pass gives the task's thread 20 ms of real time and runs what is due on the main
		// looper; if something is scheduled later, it must be exactly 10000 ms away, and the clock
		// jumps to it. The loop stops when the state leaves 10003 or after 500 passes, about 10 s
		// of sleep.
		for (int i = 0; i < 500 && item.getState() == 10003; i++) {
			Thread.sleep(20);
			looper.idle();
			// Robolectric's clock stands still until the test moves it on.
			long wait = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			if (wait > 0) {
				assertEquals(10000, wait);
				looper.idleFor(Duration.ofMillis(wait));
				retries++;
			}
		}
		// Five jumps of 10000 ms, yet only two states: the retries report no state change of their
		// own, only the start at 10003 and the final 10105.
		assertEquals(5, retries);
		assertEquals(Arrays.asList(10003, 10105), states);
	}

	@Test
	public void downloadPausedOnMobileDataWhileWaitingStaysPausedAndResumesAfterRelaunch() throws Exception {
		Device.setUp();
		DownloadManager.getInstance().addDownloadTask(2001, 0, 2, 360);
		// Waits until the manager lists the new task.
		Device.runWhile(() -> DownloadManager.getInstance().getDownloadList().isEmpty());
		// Mobile data comes before the service gets the command to start the task.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		mServices.deliver();
		Device.run(2000);
		// After the command is delivered and 2000 of device time, the task must still be at 10002
		// with no save path chosen.
		OfflineItem paused = DownloadManager.getInstance().getDownloadList().get(0);
		assertEquals(10002, paused.getState());
		assertNull(paused.getSavePath());

		// The task restored on the next launch knows only its catalogue ids.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// Clearing the static mManager makes the next getInstance build a new manager, which has
		// to bring back the list the old one kept; Wi-Fi is set before that.
		ReflectionHelpers.setStaticField(DownloadManager.class, "mManager", null);
		mServices = new StartedServices();
		OfflineItem restored = DownloadManager.getInstance().getDownloadList().get(0);
		DownloadManager.getInstance().resumeTask(restored);
		runUntil(() -> restored.getState() == 10004);
		assertEquals(10004, restored.getState());
		// Though it came back with its ids alone, the task still gets a save path and writes a
		// real file.
		assertTrue(new File(restored.getSavePath()).isFile());
	}
}
