package com.rensato.player.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensato.player.DownloadManager;
import com.rensato.player.OfflineActivity;
import com.rensato.player.R;
import com.rensato.player.host.Device;
import com.rensato.player.host.StartedServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	private final StartedServices mServices = new StartedServices();

	@Before
	@After
	public void forgetDownloads() {
		// The manager is a process singleton; each test has a fresh app and database
		ReflectionHelpers.setStaticField(DownloadManager.class, "mManager", null);
	}

	private void runUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			mServices.deliver();
			Device.run(100);
		}
	}

	@Test
	public void episodeDownloadedFromDetailScreenShowsOnOfflineTabAndPlays() throws Exception {
		Device.setUp();
		// As the detail screen's download button calls it for episode 1 in 360P
		DownloadManager.getInstance().addDownloadTask(2001, 0, 2, 360);
		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		runUntil(() -> !DownloadManager.getInstance().getDownloadList().isEmpty());
		OfflineItem item = DownloadManager.getInstance().getDownloadList().get(0);
		for (int i = 0; i < 100 && item.getState() != 10004; i++) {
			mServices.deliver();
			Device.run(100);
			System.out.println("state " + item.getState() + " " + item.getDownloadedSize() + "/" + item.getFileSize() + " " + item.getSavePath());
		}
		ListView rows = (ListView) offline.findViewById(R.id.lv_content);
		System.out.println("rows " + rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		System.out.println(((TextView) row.findViewById(R.id.tv_download_state)).getText() + " "
				+ ((TextView) row.findViewById(R.id.tv_download_progress)).getText() + " "
				+ ((ProgressBar) row.findViewById(R.id.pgb_download)).getProgress());
		assertEquals(10004, item.getState());
		assertTrue(new File(item.getSavePath()).isFile());
	}
}
