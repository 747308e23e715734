/*
 * Robolectric tests for the main tab screen and the Home and Channels tabs behind it. MainActivity
 * hosts the tabs, and each tab's activity is read back with getCurrentActivity after idling the
 * main looper, because tab switches are only carried out when it runs. Lists that fill from the
 * catalogue asynchronously are polled with Device.runWhile before assertions. openHomeGroup and
 * more are package-visible so other tests can drive Home's groups the same way. The After hook
 * stops StandInServer so a test that starts it leaves nothing answering later tests.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.rensato.player.host.Device;
import com.rensato.player.host.StandInServer;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.ChannelClassify;
import com.rensato.player.stream.Classification;
import com.rensato.player.stream.TopClassification;
import com.rensato.player.stream.TopClassifyAndTopRecommendations;
import com.rensato.player.stream.TopRecommendation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// Leaves no catalogue answering the tests that start none.
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void mainScreenOpensFiveTabsEachWithItsList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = main.getTabHost();
		// setup() drives create, start and resume, so the TabHost already holds all five tabs
		// here.
		assertEquals(5, tabHost.getTabWidget().getTabCount());

		// screens and lists are parallel arrays indexed by tab position. Home alone uses an
		// expandable list, and the other four share the lv_content id.
		Class<?>[] screens = { HomePageActivity.class, ChannelActivity.class, FollowingActivity.class,
				OfflineActivity.class, MoreActivity.class };
		int[] lists = { R.id.elv_content, R.id.lv_content, R.id.lv_content, R.id.lv_content, R.id.lv_content };
		// Declared outside the loop so the More tab's list, the last one visited, is still in hand
		// for the entry count after the loop.
		ListView list = null;
		for (int i = 0; i < screens.length; i++) {
			tabHost.setCurrentTab(i);
			// Idling runs the posted tab change, so getCurrentActivity returns the activity of the
			// tab just selected.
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
		// Waits until at least three groups have arrived, so the type lookup below sees the loaded
		// catalogue rather than an empty adapter.
		Device.runWhile(() -> home.getExpandableListAdapter().getGroupCount() < 3);
		ExpandableListAdapter groups = home.getExpandableListAdapter();
		int group = 0;
		// Linear search with no bound: the caller must pass a type that one of Home's groups has.
		while (((Classification) groups.getGroup(group)).getId() != type) {
			group++;
		}
		// A final copy, so the lambda below can capture the index.
		final int chosen = group;
		home.expandGroup(chosen);
		// Expanding a group fetches its rows asynchronously. Polling until it has children lets
		// the caller read the last row.
		Device.runWhile(() -> groups.getChildrenCount(chosen) == 0);
		return chosen;
	}

	/** Taps "More" under Home's group of the given type; returns the Channels tab it opens. */
	static ChannelActivity more(MainActivity main, int type) throws Exception {
		int chosen = openHomeGroup(main, type);
		ExpandableListView home = (ExpandableListView) main.getCurrentActivity().findViewById(R.id.elv_content);
		ExpandableListAdapter groups = home.getExpandableListAdapter();
		// The "More" control sits in the group's last child row.
		int last = groups.getChildrenCount(chosen) - 1;
		// A null convertView makes the adapter build a fresh row. Its load-more view is clicked
		// directly, without scrolling the list.
		groups.getChildView(chosen, last, true, null, home).findViewById(R.id.tv_loadMore).performClick();
		// The click switches to the Channels tab through the looper, so it must be idled before
		// reading the current activity.
		shadowOf(Looper.getMainLooper()).idle();
		return (ChannelActivity) main.getCurrentActivity();
	}

	@Test
	public void homeWithNoTypesIsLeftAndShownAgain() throws Exception {
		Device.setUp();
		// The catalogue answers with no types and no recommendations.
		ReflectionHelpers.setField(DataProviderManager.getInstance(), "mTempForTopClassifyAndTopRecommendations",
				new TopClassifyAndTopRecommendations(new ArrayList<TopRecommendation>(),
						new ChannelClassify(new ArrayList<TopClassification>(), new ArrayList<Classification>())));
		// HomePageActivity is built on its own here, outside the tab host.
		ActivityController<HomePageActivity> screen = Robolectric.buildActivity(HomePageActivity.class).setup();
		TextView state = (TextView) screen.get().findViewById(R.id.tv_Load);
		String empty = screen.get().getString(R.string.pagercontent_empty);
		// Polls until the load-state text shows the empty-page string, meaning the empty answer
		// has been handled.
		Device.runWhile(() -> !empty.equals(state.getText().toString()));
		// A full pause, stop, restart, resume cycle. The text must still read empty afterwards, so
		// coming back to the screen does not clear it.
		screen.pause().stop().restart().resume();
		assertEquals(empty, state.getText().toString());
	}

	@Test
	public void homeViewMadeAgainKeepsItsBanner() throws Exception {
		Device.setUp();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		Gallery banner = (Gallery) home.findViewById(R.id.gallery_home);
		// Waits for the banner adapter to fill before the fragment's view is rebuilt.
		Device.runWhile(() -> banner.getAdapter().getCount() == 0);
		FragmentManager fragments = home.getSupportFragmentManager();
		Fragment content = fragments.findFragmentById(R.id.fragment_home_content);
		// Detaching and then attaching the content fragment, each committed immediately, destroys
		// its view and creates a new one.
		fragments.beginTransaction().detach(content).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(content).commit();
		fragments.executePendingTransactions();
		Gallery shown = (Gallery) home.findViewById(R.id.gallery_home);
		// The Gallery found now must be a new instance, yet its adapter must already hold items,
		// with no second wait.
		assertTrue(shown != banner && shown.getAdapter().getCount() > 0);
		// The layout_point container must hold four child views after the rebuild.
		assertEquals(4, ((ViewGroup) home.findViewById(R.id.layout_point)).getChildCount());
	}

	@Test
	public void addedHomeGroupShowsItsRows() {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<Classification> groups = new ArrayList<Classification>();
		ArrayList<ArrayList<CNSeriesInfo>> children = new ArrayList<ArrayList<CNSeriesInfo>>();
		// The adapter shares the groups and children lists passed in, and is given a null second
		// argument.
		HomepageListAdapter adapter = new HomepageListAdapter(context, null, groups, children);
		adapter.setGroupsData(groups);
		CNSeriesInfo series = new CNSeriesInfo();
		series.setName("Harbour Lights");
		series.setPublishTime("2011-03-01");
		// The child rows are added to the shared list after setGroupsData and before
		// addGroupsData. The group's rows must come from that list.
		children.add(new ArrayList<CNSeriesInfo>(Arrays.asList(series, series)));
		adapter.addGroupsData(new Classification());
		// Child (0, 0) is the first row of the only group, built into a fresh FrameLayout parent.
		View row = adapter.getChildView(0, 0, false, null, new FrameLayout(context));
		assertEquals("Harbour Lights", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void typeFromHomeTheChannelsLackGivesTheFirstType() throws Exception {
		Device.setUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 9 is a type the Channels tab has no list for. The tab must then fall back to its first
		// type.
		main.setTbType(9);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.getCurrentActivity().findViewById(R.id.lv_content);
		// The channel list carries header views, so its adapter is a HeaderViewListAdapter and the
		// items are read from the wrapped one.
		ListAdapter channels = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Device.runWhile(() -> channels.getCount() == 0);
		// The first type is live TV.
		assertEquals(3, ((CNSeriesInfo) channels.getItem(0)).getTopClassifyId());
	}

	@Test
	public void moreOnEachHomeGroupListsItsType() throws Exception {
		Device.setUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Types 2 and then 1 run on the same MainActivity, so the second pass also checks that
		// switching from one group's "More" to another's reloads the list.
		for (int type : new int[] { 2, 1 }) {
			ListView list = (ListView) more(main, type).findViewById(R.id.lv_content);
			ListAdapter channels = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			// The list may still show the previous type's rows, so the wait lasts until the first
			// item carries the requested type.
			Device.runWhile(() -> channels.getCount() == 0 || ((CNSeriesInfo) channels.getItem(0)).getTopClassifyId() != type);
			assertEquals(type, ((CNSeriesInfo) channels.getItem(0)).getTopClassifyId());
		}
	}
}
