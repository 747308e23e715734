/*
 * End-to-end Robolectric runs of user jobs, each started from the screen the app opens. They cover
 * the first-run guide, quitting, following, search, sharing, handed-over, detail, local, HLS and
 * live playback, a database upgrade and live recording. The shared helpers work as follows:
 * started skips unrelated started activities, play keeps offering surfaces until the player
 * reports playing, and back sends a full Back key press. Tests also reuse
 * DetailShowActivityTest.openFromBanner, MainActivityTest.openHomeGroup and
 * ListScreensTest.optionsMenu. Results between activities are handed over with receiveResult.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.player.common.Utils;
import com.rensato.player.host.Device;
import com.rensato.player.stream.MediaItemList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The jobs, each from the screen the app opens. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	/** The next activity that from started of the given class, passing over the others it started. */
	static Intent started(Activity from, Class<?> cls) {
		Intent intent;
		do {
			// Each call consumes one started intent. Intents of other classes are dropped, and
			// null comes back once none are left.
			intent = shadowOf(from).getNextStartedActivity();
		} while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	/** Gives the player its surfaces (again once it changes decoder) and lets it play for a second and a half. */
	static void play(PlayerActivity player) throws Exception {
		// Gives up after 100 rounds of 100 ms, about ten seconds, without failing itself; callers'
		// later asserts catch a player that never started.
		for (int i = 0; i < 100 && !MediaPlayerManager.getInstance().isPlaying(); i++) {
			Device.showSurfaces(player.getWindow().getDecorView());
			Device.run(100);
		}
		// The extra playback keeps positions saved on exit above zero.
		Device.run(1500);
	}

	/** Presses Back on activity, as the device's key does. */
	static void back(Activity activity) {
		// Sends both phases so handlers keyed to either the down or the up event see the press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static MainActivity openMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Counts the dialogs Robolectric records as shown in this test that are instances of cls.
	 */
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
		// Paging to 1, 2 and 3 reaches the last page; the guide must finish itself without any
		// button press.
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
		}
		assertTrue(pages.isFinishing());
		// The guide's result is fed back to main by hand, after which exactly one update log
		// dialog must have shown.
		shadowOf((Activity) main).receiveResult(guide, shadowOf(pages).getResultCode(), null);
		assertEquals(1, shown(CheckUpdateLogDialog.class));
		// A second MainActivity must not start the guide again, and the count staying at 1 shows
		// the log dialog is not shown a second time.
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
		// Idling lets any work queued by the confirm button run before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void followingOnHomeRaisesTheBadgeUntilTheTabOpens() throws Exception {
		Device.setUp();
		MainActivity main = openMain();
		ExpandableListView home = (ExpandableListView) main.getCurrentActivity().findViewById(R.id.elv_content);
		// Waits for Home's first group to have children, so row 0 exists to be followed.
		Device.runWhile(() -> home.getExpandableListAdapter().getChildrenCount(0) == 0);
		home.getExpandableListAdapter().getChildView(0, 0, false, null, home).findViewById(R.id.tb_collect).performClick();
		// The badge is taken as the second child of the following tab label's parent layout.
		View badge = ((ViewGroup) main.findViewById(R.id.tv_tab_following).getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", ((TextView) badge).getText().toString());
		main.getTabHost().setCurrentTabByTag("following");
		// Opening the following tab must clear the badge by hiding it.
		assertEquals(View.GONE, badge.getVisibility());
	}

	/** The search screen's results, without the list's "More" footer. */
	private static ListAdapter results(ListView list) {
		// The footer makes the list adapter a HeaderViewListAdapter; unwrapping it gives counts
		// without the footer row.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Searches for text and waits for the first results; returns the search screen's list. */
	private static ListView searched(String text) throws Exception {
		Device.setUp();
		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
		ListView list = (ListView) search.findViewById(R.id.search_list_view);
		// Polls results without the footer, so a list showing only More counts as empty.
		Device.runWhile(() -> results(list).getCount() == 0);
		return list;
	}

	@Test
	public void searchListsMatchesAndKeepsTheQuery() throws Exception {
		ListView list = searched("Harbour");
		ListAdapter results = results(list);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < results.getCount(); i++) {
			names.add(((TextView) results.getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
		}
		// The names go into the failure message so a miss shows what was listed.
		assertTrue(names.toString(), names.contains("Harbour Lights") && names.contains("The Long Harbour"));
		// The suggestion provider takes the typed prefix as its selection argument; "Harb" must
		// find the saved query "Harbour" in column 1.
		Cursor suggestions = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
				null, null, new String[] { "Harb" }, null);
		assertTrue(suggestions.moveToFirst());
		assertEquals("Harbour", suggestions.getString(1));
	}

	@Test
	public void wholeStarScoreDrawsNoPartStar() throws Exception {
		ListView list = searched("Old Bridge");
		View row = results(list).getView(0, null, list);
		assertEquals("8.0", ((TextView) row.findViewById(R.id.tv_score)).getText().toString());
		ViewGroup stars = (ViewGroup) row.findViewById(R.id.layout_score_star);
		// An 8.0 score must fill the fourth star fully and leave the fifth empty, with no partial
		// star. Drawables are compared by constant state because separate getDrawable calls yield
		// distinct objects.
		assertEquals(list.getContext().getDrawable(R.drawable.score_star).getConstantState(),
				((ImageView) stars.getChildAt(3)).getDrawable().getConstantState());
		assertEquals(list.getContext().getDrawable(R.drawable.score_star_empty).getConstantState(),
				((ImageView) stars.getChildAt(4)).getDrawable().getConstantState());
	}

	@Test
	public void moreTappedBeforeTheTypesCome() throws Exception {
		Device.setUp();
		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "e");
		// Only create runs, so the screen is not yet started or resumed when More is tapped.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, query).create().get();
		ListView list = (ListView) search.findViewById(R.id.search_list_view);
		// "More" is tapped before any reply has come.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.tv_loadMore).performClick();
		Device.runWhile(() -> results(list).getCount() == 0);
		assertTrue(results(list).getCount() > 0);
	}

	@Test
	public void searchLeftWhileLoadingLoadsOnReturn() throws Exception {
		Device.setUp();
		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Harbour");
		ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, query).create().start();
		// The screen is left before the replies come, then shown again.
		screen.stop().restart().resume();
		// Leaving and returning happen before any reply; afterwards both the results and the type
		// buttons must fill.
		ListView list = (ListView) screen.get().findViewById(R.id.search_list_view);
		ListAdapter results = results(list);
		ViewGroup types = (ViewGroup) screen.get().findViewById(R.id.layout_type_button_group);
		// Waits for both parts, since either may come second.
		Device.runWhile(() -> results.getCount() == 0 || types.getChildCount() == 0);
		assertEquals(2, results.getCount());
		assertTrue(types.getChildCount() > 0);
	}

	@Test
	public void shareRowOpensThePage() {
		MainActivity main = openMain();
		main.getTabHost().setCurrentTabByTag("more");
		// Idles so the More tab's activity and list are ready before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		Activity more = main.getCurrentActivity();
		ListView rows = (ListView) more.findViewById(R.id.lv_content);
		// Row 4 of the More list is the share row.
		rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, 4);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://weibo.com/exampleaccount", view.getDataString());
	}

	@Test
	public void handedOverStreamPlaysAndIsSaved() throws Exception {
		Device.setUp();
		Device.installCodec();
		// Opening main with a VIEW intent on this URL must pass it on to PlayerActivity.
		String url = "http://www.streamserver.example/media/sample.mp4";
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))
				.setup().get();
		Intent extract = started(main, PlayerActivity.class);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, extract).setup().get();
		play(player);
		assertTrue(MediaPlayerManager.getInstance().getPosition() > 0);
		back(player);
		// After Back, the player's result goes to main by hand. Main then asks whether to keep the
		// stream, and the positive answer must save the URL to the custom list and finish main.
		shadowOf((Activity) main).receiveResult(extract, shadowOf(player).getResultCode(), null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url, DataProviderManager.getInstance().getCustomList().get(0).getPath());
		assertTrue(main.isFinishing());
	}

	@Test
	public void episodePlayedFromDetailIsKeptAndMarked() throws Exception {
		Device.setUp();
		ActivityController<DetailShowActivity> screen = DetailShowActivityTest.openFromBanner();
		DetailShowActivity detail = screen.get();
		ListView episodes = (ListView) detail.findViewById(R.id.lv_detail);
		episodes.performItemClick(episodes.getAdapter().getView(2, null, episodes), 2, 2);
		// The detail screen is paused while the player runs and resumed afterwards, so its rows
		// must be refreshed on resume to mark the third episode as played.
		screen.pause();
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		play(player);
		back(player);
		MediaItemList history = DataProviderManager.getInstance().getPlayHistory();
		// The history entry must be the episode just played, with a saved position from play's
		// extra second and a half.
		assertEquals(200102, history.get(0).getMovieId());
		assertTrue(history.get(0).getPosition() > 0);
		screen.resume();
		// A fresh row view is taken so its state text reflects the data after resume, not the view
		// built before.
		View row = episodes.getAdapter().getView(2, null, episodes);
		assertEquals(detail.getString(R.string.detail_tv_played),
				((TextView) row.findViewById(R.id.tv_episode_state)).getText().toString());
	}

	/** Plays clip.mp4 of external storage from Local files. */
	private static PlayerActivity playLocalClip() throws Exception {
		Device.setUp();
		File file = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
		// An empty file is enough, since only its path is added to the local list.
		new FileOutputStream(file).close();
		DataProviderManager.getInstance().addItemToLocalList(file.getPath());
		VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		ListView files = (ListView) videos.findViewById(R.id.VideoListActivity_ListView);
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(videos).getNextStartedActivity())
				.setup().get();
		play(player);
		return player;
	}

	@Test
	public void playedFileIsInHistoryAndResumes() throws Exception {
		PlayerActivity player = playLocalClip();
		back(player);
		HistoryListActivity history = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
		ListView rows = (ListView) history.findViewById(R.id.HistoryActivity_ListView);
		View row = rows.getAdapter().getView(0, null, rows);
		long saved = DataProviderManager.getInstance().getPlayHistory().get(0).getPosition();
		assertTrue(saved > 0);
		assertEquals(history.getString(R.string.resume_at) + Utils.getTimeString(history, saved),
				((TextView) row.findViewById(R.id.history_last_position)).getText().toString());
		rows.performItemClick(row, 0, 0);
		player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();
		play(player);
		assertTrue(MediaPlayerManager.getInstance().getPosition() >= saved);
	}

	@Test
	public void databaseFromVersion5TakesHistoryOfStreams() throws Exception {
		// A database file is built by hand with only the columns version 5 had, then set to
		// version 5.
		File path = RuntimeEnvironment.getApplication().getDatabasePath("version5.db");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE series_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, series_id INTEGER NOT NULL)");
		old.execSQL("CREATE TABLE movie_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, movie_id INTEGER NOT NULL, path TEXT)");
		old.setVersion(5);
		old.close();
		// The wrapper points DatabaseHelper at that file, so opening it for writing runs the
		// upgrade from 5.
		SQLiteDatabase db = new DatabaseHelper(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public File getDatabasePath(String name) {
				return path;
			}
		}).getWritableDatabase();
		ContentValues stream = new ContentValues();
		stream.put("movie_id", -1);
		stream.put("stream_url", "http://www.streamserver.example/media/sample.m3u8");
		stream.put("stream_id", 1);
		// Inserting stream_url and stream_id succeeds only if the upgrade added those columns to
		// movie_info; insert returns -1 on failure.
		assertTrue(db.insert("movie_info", null, stream) >= 0);
	}

	@Test
	public void stopInTheMenuReleasesThePlayerAndKeepsThePosition() throws Exception {
		PlayerActivity player = playLocalClip();
		// The stop item is picked through a menu built by ListScreensTest.optionsMenu. The player
		// must then finish, stop playing and keep the position in history.
		player.onOptionsItemSelected(ListScreensTest.optionsMenu(player).findItem(R.id.menu_stop));
		assertTrue(player.isFinishing());
		assertTrue(!MediaPlayerManager.getInstance().isPlaying());
		assertTrue(DataProviderManager.getInstance().getPlayHistory().get(0).getPosition() > 0);
	}

	@Test
	public void hlsStreamPlaysAndATakenDownOneFails() throws Exception {
		Device.setUp();
		Device.installCodec();
		// Opens Following and presses the second button of its toggle group, the view where stream
		// URLs are added.
		FollowingActivity following = Robolectric.buildActivity(FollowingActivity.class).setup().get();
		((ViewGroup) following.findViewById(R.id.layout_tb_group)).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String[] streams = { "sample.m3u8", "removed_360p.m3u8" };
		// Each URL goes through the add dialog, with an idle after each so the list updates before
		// the next one.
		for (String stream : streams) {
			following.findViewById(R.id.ib_add).performClick();
			AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
			((TextView) add.findViewById(R.id.editTextUrl)).setText("http://www.streamserver.example/media/" + stream);
			add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		ViewPager pager = (ViewPager) following.findViewById(R.id.pager);
		// Page 1's fragment view holds the list the added streams show in.
		ListView list = (ListView) ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView()
				.findViewById(R.id.lv_content);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(following).getNextStartedActivity())
				.setup().get();
		play(player);
		long position = MediaPlayerManager.getInstance().getPosition();
		// The stream must report 6000 ms and keep advancing a second later, so playback is moving
		// rather than stalled.
		assertEquals(6000, MediaPlayerManager.getInstance().getDuration());
		Device.run(1000);
		assertTrue(MediaPlayerManager.getInstance().getPosition() > position);
		back(player);

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(following).getNextStartedActivity()).setup().get();
		// The last dialog before playing is kept so a new one, titled as a playback failure, can
		// be told apart.
		Dialog added = ShadowDialog.getLatestDialog();
		play(player);
		assertTrue(ShadowDialog.getLatestDialog() != added);
		assertEquals(player.getString(R.string.title_playback_failure), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	/** Opens Home's live TV group on main and plays its first channel. */
	private static ActivityController<PlayerActivity> playFirstLiveChannel(MainActivity main) throws Exception {
		// Group 3 of Home is opened and its index returned; its first child is then clicked by
		// flat list position.
		int group = MainActivityTest.openHomeGroup(main, 3);
		ExpandableListView home = (ExpandableListView) main.getCurrentActivity().findViewById(R.id.elv_content);
		home.performItemClick(null, home.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
		ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		play(screen.get());
		return screen;
	}

	@Test
	public void previousOnTheFirstLiveChannelKeepsItPlaying() throws Exception {
		Device.setUp();
		PlayerActivity player = playFirstLiveChannel(openMain()).get();
		// MEDIA_PREVIOUS on the first channel has no earlier channel to go to; playback must go
		// on.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		Device.run(500);
		assertTrue(MediaPlayerManager.getInstance().isPlaying());
	}

	@Test
	public void liveRecordingIsListedOffline() throws Exception {
		Device.setUp();
		MainActivity main = openMain();
		ActivityController<PlayerActivity> screen = playFirstLiveChannel(main);
		PlayerActivity player = screen.get();
		// Record is pressed, play runs at least another second and a half, and record is pressed
		// again. Destroying the player then leaves the recording to be listed.
		player.findViewById(R.id.player_button_record).performClick();
		play(player);
		player.findViewById(R.id.player_button_record).performClick();
		screen.pause().stop().destroy();

		main.getTabHost().setCurrentTabByTag("offline");
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) main.getCurrentActivity().findViewById(R.id.lv_content);
		Device.runWhile(() -> rows.getAdapter().getCount() == 0);
		View row = rows.getAdapter().getView(0, null, rows);
		// The row title must start with the programme the guide gives for channel NEWS1 at this
		// time.
		String programme = GuideDataManager.getCurrentGuide("NEWS1").getProgramName();
		assertTrue(((TextView) row.findViewById(R.id.tv_title)).getText().toString().startsWith(programme));
	}
}
