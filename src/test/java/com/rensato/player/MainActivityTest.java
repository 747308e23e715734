package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void mainScreenOpensFiveTabsEachWithItsList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = main.getTabHost();
		assertEquals(5, tabHost.getTabWidget().getTabCount());

		Class<?>[] screens = { HomePageActivity.class, ChannelActivity.class, FollowingActivity.class,
				OfflineActivity.class, MoreActivity.class };
		int[] lists = { R.id.elv_content, R.id.lv_content, R.id.lv_content, R.id.lv_content, R.id.lv_content };
		ListView list = null;
		for (int i = 0; i < screens.length; i++) {
			tabHost.setCurrentTab(i);
			shadowOf(Looper.getMainLooper()).idle();
			Activity tab = main.getCurrentActivity();
			assertEquals(screens[i], tab.getClass());
			list = (ListView) tab.findViewById(lists[i]);
			assertTrue(list.isShown());
		}
		// The More tab lists its seven entries.
		assertEquals(7, list.getAdapter().getCount());
	}
}
