package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.rensato.player.host.Device;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.Classification;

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

	/** Opens Home's group of the given type once it has its rows; returns the group's position. */
	static int openHomeGroup(MainActivity main, int type) throws Exception {
		main.getTabHost().setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView home = (ExpandableListView) main.getCurrentActivity().findViewById(R.id.elv_content);
		Device.runWhile(() -> home.getExpandableListAdapter().getGroupCount() < 3);
		ExpandableListAdapter groups = home.getExpandableListAdapter();
		int group = 0;
		while (((Classification) groups.getGroup(group)).getId() != type) {
			group++;
		}
		final int chosen = group;
		home.expandGroup(chosen);
		Device.runWhile(() -> groups.getChildrenCount(chosen) == 0);
		return chosen;
	}

	/** Taps "More" under Home's group of the given type; returns the Channels tab it opens. */
	static ChannelActivity more(MainActivity main, int type) throws Exception {
		int chosen = openHomeGroup(main, type);
		ExpandableListView home = (ExpandableListView) main.getCurrentActivity().findViewById(R.id.elv_content);
		ExpandableListAdapter groups = home.getExpandableListAdapter();
		int last = groups.getChildrenCount(chosen) - 1;
		groups.getChildView(chosen, last, true, null, home).findViewById(R.id.tv_loadMore).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ChannelActivity) main.getCurrentActivity();
	}

	@Test
	public void moreOnEachHomeGroupListsItsType() throws Exception {
		Device.setUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int type : new int[] { 2, 1 }) {
			ListView list = (ListView) more(main, type).findViewById(R.id.lv_content);
			ListAdapter channels = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			Device.runWhile(() -> channels.getCount() == 0 || ((CNSeriesInfo) channels.getItem(0)).getTopClassifyId() != type);
			assertEquals(type, ((CNSeriesInfo) channels.getItem(0)).getTopClassifyId());
		}
	}
}
