/*
 * Robolectric tests of app start. The launcher intent must name SplashActivity, the splash must
 * then start MainActivity, and Main's Home tab must fill from the catalogue. The second test
 * checks that leaving the splash with Back before anything answers starts no activity at all.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.rensato.player.host.Device;
import com.rensato.player.host.StandInServer;
import com.rensato.player.stream.CNSeriesInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherIntentReachesMainWithTheCataloguesRecommendations() throws Exception {
		Device.setUp();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Checks the manifest: the package's launch intent resolves to the splash screen, not to
		// MainActivity directly.
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		Robolectric.buildActivity(SplashActivity.class, launch).setup();
		// Device.run is given 3500 ms here so the splash has its time to hand over before the next
		// started activity is read.
		Device.run(3500);

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());

		ExpandableListAdapter home = ((ExpandableListView) main.getCurrentActivity()
				.findViewById(R.id.elv_content)).getExpandableListAdapter();
		// The Home list fills asynchronously, so the test waits while it has no groups before
		// counting them.
		Device.runWhile(() -> home.getGroupCount() == 0);
		assertEquals(3, home.getGroupCount());
		boolean listed = false;
		for (int g = 0; g < home.getGroupCount(); g++) {
			for (int c = 0; c < home.getChildrenCount(g); c++) {
				// The series may sit in any group, so every child of every group is checked by
				// name.
				listed |= "News One".equals(((CNSeriesInfo) home.getChild(g, c)).getName());
			}
		}
		assertTrue(listed);
	}

	@Test
	public void backDuringTheSplashStartsNothing() throws Exception {
		// No catalogue answers, so only the splash's own timer could start the main screen.
		StandInServer.stop();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		JobsTest.back(splash.get());
		splash.pause().stop().destroy();
		Device.run(4000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
