package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.player.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The jobs issue 24 names, each from the screen the app opens. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	/** The next activity that from started of the given class, passing over the others it started. */
	static Intent started(Activity from, Class<?> cls) {
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedActivity();
		} while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	/** Gives the player its surfaces and lets it play for a second and a half. */
	static void play(PlayerActivity player) throws Exception {
		Device.showSurfaces(player.getWindow().getDecorView());
		Device.runWhile(() -> !MediaPlayerManager.getInstance().isPlaying());
		Device.run(1500);
	}

	/** Presses Back on activity, as the device's key does. */
	static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static MainActivity openMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static int shown(Class<?> cls) {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			count += cls.isInstance(dialog) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void firstRunGuideLeadsToWhatIsNewOnce() {
		MainActivity main = openMain();
		Intent guide = started(main, NewUserView.class);
		NewUserView pages = Robolectric.buildActivity(NewUserView.class, guide).setup().get();
		ViewPager pager = (ViewPager) pages.findViewById(R.id.newuser_pager);
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
		}
		assertTrue(pages.isFinishing());
		shadowOf((Activity) main).receiveResult(guide, shadowOf(pages).getResultCode(), null);
		assertEquals(1, shown(CheckUpdateLogDialog.class));
		main = openMain();
		assertEquals(null, started(main, NewUserView.class));
		assertEquals(1, shown(CheckUpdateLogDialog.class));
	}

	@Test
	public void backOnATabAsksThenQuits() {
		MainActivity main = openMain();
		back(main);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof ConfirmDialog && ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void followingOnHomeRaisesTheBadgeUntilTheTabOpens() throws Exception {
		Device.setUp();
		MainActivity main = openMain();
		ExpandableListView home = (ExpandableListView) main.getCurrentActivity().findViewById(R.id.elv_content);
		Device.runWhile(() -> home.getExpandableListAdapter().getChildrenCount(0) == 0);
		home.getExpandableListAdapter().getChildView(0, 0, false, null, home).findViewById(R.id.tb_collect).performClick();
		View badge = ((ViewGroup) main.findViewById(R.id.tv_tab_following).getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", ((TextView) badge).getText().toString());
		main.getTabHost().setCurrentTabByTag("following");
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void searchListsMatchesAndKeepsTheQuery() throws Exception {
		Device.setUp();
		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Harbour");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
		ListView list = (ListView) search.findViewById(R.id.search_list_view);
		ListAdapter results = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Device.runWhile(() -> results.getCount() == 0);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < results.getCount(); i++) {
			names.add(((TextView) results.getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
		}
		assertTrue(names.toString(), names.contains("Harbour Lights") && names.contains("The Long Harbour"));
		Cursor suggestions = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
				null, null, new String[] { "Harb" }, null);
		assertTrue(suggestions.moveToFirst());
		assertEquals("Harbour", suggestions.getString(1));
	}

	@Test
	public void shareRowOpensThePage() {
		MainActivity main = openMain();
		main.getTabHost().setCurrentTabByTag("more");
		shadowOf(Looper.getMainLooper()).idle();
		Activity more = main.getCurrentActivity();
		ListView rows = (ListView) more.findViewById(R.id.lv_content);
		rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, 4);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://weibo.com/exampleaccount", view.getDataString());
	}
}
