/*
 * Robolectric checks of the list screens: local files, play history, help and about, log sending
 * and folder browsing, plus local scanning run through DataProviderManager. Helpers open an
 * activity fully set up, build an options menu outside any action bar, long-press a row with real
 * touch events, and create empty files on external storage. optionsMenu and
 * longPressOnlyShowsTheBar are also used from other tests.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.rensato.player.host.Device;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static Menu optionsMenu(Activity activity) {
		// A PopupMenu only supplies an empty Menu to inflate into. Create and prepare are called
		// in the framework's order, so items hidden in prepare stay hidden.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Holds a finger on list's row at position past the long-press timeout, then lifts it. */
	static void longPress(ListView list, int position) {
		// Child views are indexed from the first visible row, so the position is shifted by it.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Touches land at the row's centre in list coordinates.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling twice the long-press timeout with the finger down fires the long press before the
		// up event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses list's first row of activity: its quick action bar shows and no screen is started. */
	static void longPressOnlyShowsTheBar(Activity activity, ListView list) {
		// Position 0 assumes the first row is laid out on screen.
		longPress(list, 0);
		// A long press must open the quick action popup and start nothing; a started activity here
		// would mean the press also counted as a click.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	private static File mediaFile(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// Parent folders are created so names with subfolders also work; the file is left empty.
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		return file;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void localFilesShowPropertiesAndDeleteItems() throws Exception {
		File file = mediaFile("clip.mp4");
		DataProviderManager.getInstance().addItemToLocalList(file.getPath());
		VideoListActivity videos = open(VideoListActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class));
		assertEquals("Local files", text(videos, R.id.ActionBar_Title));
		Menu menu = optionsMenu(videos);
		assertTrue(menu.findItem(R.id.menu_sort_by_custom) != null);

		ListView list = (ListView) videos.findViewById(R.id.VideoListActivity_ListView);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("clip.mp4", ((TextView) row.findViewById(R.id.media_file_name)).getText().toString());
		// Calls the long-click listener directly rather than touching, to reach the quick action
		// bar.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		ViewGroup actions = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.gdi_quick_action_items);
		// Quick action 3 must open the properties dialog, and the size row must be hidden for this
		// file.
		actions.getChildAt(3).performClick();
		Dialog properties = ShadowDialog.getLatestDialog();
		assertTrue(properties instanceof MediaFilePropertiesDialog);
		assertEquals("clip.mp4", ((TextView) properties.findViewById(R.id.MediaDialog_NameText)).getText().toString());
		assertEquals(View.GONE, properties.findViewById(R.id.MediaDialog_Row_Size).getVisibility());

		// Delete in the menu starts the delete screen, whose result is fed back by hand.
		videos.onOptionsItemSelected(menu.findItem(R.id.menu_delete_item));
		Intent asked = shadowOf(videos).getNextStartedActivity();
		DeleteItemActivity delete = open(DeleteItemActivity.class, asked);
		ListView items = (ListView) delete.findViewById(R.id.delete_item_list_view);
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		// Picking one row makes the OK button count it.
		assertEquals("Delete (1)", text(delete, R.id.delete_item_ok_button));
		// OK with "delete files" left unticked takes the row off the list and keeps the file.
		delete.findViewById(R.id.delete_item_ok_button).performClick();
		shadowOf(videos).receiveResult(asked, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
		// Waits while the list is empty, then checks the file itself was left on disk.
		Device.runWhile(() -> list.getAdapter().getCount() == 0);
		assertTrue(file.exists());
	}

	@Test
	public void longPressOnALocalFileOnlyShowsItsActions() throws Exception {
		DataProviderManager.getInstance().addItemToLocalList(mediaFile("clip.mp4").getPath());
		VideoListActivity videos = open(VideoListActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class));
		longPressOnlyShowsTheBar(videos, (ListView) videos.findViewById(R.id.VideoListActivity_ListView));
	}

	@Test
	public void firstScanTakesAnUppercaseIsoAsADiscAndSortWaitsForIt() throws Exception {
		// The file has an upper-case ISO extension, and the first list item must report media type
		// 1002 for it.
		mediaFile("FILM.ISO");
		VideoListActivity videos;
		// The scan thread waits for the database while the user sorts.
		synchronized (DatabaseProvider.getInstance()) {
			// The lock is released only after the sort is chosen, so the sort request comes before
			// the scan can finish.
			videos = open(VideoListActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class));
			videos.onOptionsItemSelected(optionsMenu(videos).findItem(R.id.menu_sort_by_asc));
		}
		ListView list = (ListView) videos.findViewById(R.id.VideoListActivity_ListView);
		Device.runWhile(() -> list.getAdapter().getCount() == 0);
		assertEquals(1002, ((MediaItem) list.getAdapter().getItem(0)).getMediaFileType());
	}

	@Test
	public void rescanAskedDuringAScanListsEachFileOnce() throws Exception {
		// A thousand files make the first scan long enough that the second refresh is asked for
		// while it still runs.
		for (int i = 0; i < 1000; i++) {
			mediaFile("clip" + i + ".mp4");
		}
		// A Vector, because onGetDataComplete may be called from a worker thread while the test
		// thread reads the size.
		final List<MediaItemList> lists = new Vector<MediaItemList>();
		RequestListener listener = new RequestListener() {
			public void onGetDataComplete(Object response, Object state) {
				lists.add((MediaItemList) response);
			}

			public void onDataChanged(int offset) {
			}

			public boolean onException(Exception e, Object state) {
				return false;
			}
		};
		DataProviderManager.getInstance().refreshLocalFileList(listener, true, null);
		DataProviderManager.getInstance().refreshLocalFileList(listener, true, null);
		Device.runWhile(() -> lists.size() < 2);
		// The second scan's list must have exactly 1000 entries, so the overlapping scan added no
		// duplicates.
		assertEquals(1000, lists.get(1).size());
	}

	@Test
	public void listScrollsWithItsScrollListenerCleared() {
		ListViewWithDownloadImg list = new ListViewWithDownloadImg(RuntimeEnvironment.getApplication());
		// With the scroll listener set to null, both scroll callbacks must still run without
		// throwing.
		list.setOnScrollListener(null);
		list.onScroll(list, 0, 0, 0);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void historyStartsEmptyWithItsMenu() {
		HistoryListActivity history = open(HistoryListActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryListActivity.class));
		assertEquals("Play history", text(history, R.id.ActionBar_Title));
		// The empty-view text must show when there is no history.
		assertEquals("No play history.", text(history, R.id.listview_empty));
		// The clear-all item must exist even when there is nothing to clear.
		assertTrue(optionsMenu(history).findItem(R.id.menu_clear_all) != null);
	}

	/** A file played halfway, so it shows in the play history. */
	private static MediaItem playedFile() throws Exception {
		DataProviderManager manager = DataProviderManager.getInstance();
		manager.addItemToLocalList(mediaFile("clip.mp4").getPath());
		MediaItem item = manager.getLocalFileList().get(0);
		// Position 5000 is set before adding, so the stored entry carries it.
		item.setPosition(5000);
		manager.addItemToPlayHistory(item);
		return item;
	}

	@Test
	public void longPressOnAHistoryRowOnlyShowsItsActions() throws Exception {
		playedFile();
		HistoryListActivity history = open(HistoryListActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryListActivity.class));
		longPressOnlyShowsTheBar(history, (ListView) history.findViewById(R.id.HistoryActivity_ListView));
	}

	@Test
	public void historyRowOfAFileGoneFromTheLocalListStillPlaysIt() throws Exception {
		MediaItem item = playedFile();
		HistoryListActivity history = open(HistoryListActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryListActivity.class));
		// A rescan drops the file from the local list while the history shows it.
		DataProviderManager.getInstance().removeLocalItem(item);
		// The item was removed after the screen opened, so the row still shows while its item is
		// gone from the local list.
		ListView rows = (ListView) history.findViewById(R.id.HistoryActivity_ListView);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// The player's bundle gives an index into the play list, and that entry must still be the
		// removed file's path.
		int index = shadowOf(history).getNextStartedActivity().getBundleExtra("playlist").getInt("index");
		assertEquals(item.getPath(), DataProviderManager.getInstance().getPlayList().get(index).getPath());
	}

	@Test
	public void helpShowsFaqAndChangeLogTabs() {
		HelpActivity help = open(HelpActivity.class, new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class));
		// Tab 0's label is checked first, then each tab is opened by tag so its activity loads its
		// page.
		TabHost tabs = help.getTabHost();
		assertEquals("FAQ", ((TextView) tabs.getTabWidget().getChildTabViewAt(0)).getText().toString());
		tabs.setCurrentTabByTag("faq");
		// mCache holds the loaded HTML. The FAQ page is checked by its title and style boundary,
		// the change log by a version heading.
		assertTrue(((HelpFaqTab) help.getCurrentActivity()).mCache.contains("</title>\n<style"));
		tabs.setCurrentTabByTag("changelog");
		HelpFaqTab changes = (HelpFaqTab) help.getCurrentActivity();
		assertTrue(changes.mCache.contains("<h3>1.2</h3>"));
	}

	@Test
	public void aboutShowsVersionAndText() {
		HelpAboutTab about = open(HelpAboutTab.class, new Intent(RuntimeEnvironment.getApplication(), HelpAboutTab.class));
		// The version text is checked exactly and the about text by its prefix.
		assertEquals("Version 1.2", text(about, R.id.HelpAboutTab_VersionText));
		assertTrue(text(about, R.id.HelpAboutTab_AboutText).startsWith("A video player"));
	}

	@Test
	public void feedbackIntentOpensSendLog() {
		Intent intent = new Intent("com.rensato.intent.action.SEND_LOG");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
		intent.putExtra("com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION", Intent.ACTION_SEND);
		// The SEND_LOG action must resolve through the manifest to SendLogActivity.
		assertEquals(SendLogActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		SendLogActivity send = open(SendLogActivity.class, intent);
		assertEquals("Feedback", text(send, R.id.editTextTitle));
		// OK starts disabled even with the title filled.
		assertFalse(send.findViewById(R.id.send_log_ok_button).isEnabled());
	}

	@Test
	public void addFolderOpensFolderBrowser() {
		VideoFoldersActivity folders = open(VideoFoldersActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoFoldersActivity.class));
		// Add folder must start the file browser.
		folders.findViewById(R.id.add_folder_button).performClick();
		FileBrowserActivity browser = open(FileBrowserActivity.class, shadowOf(folders).getNextStartedActivity());
		assertEquals("Add a folder", text(browser, R.id.ActionBar_Title));
		// The browser starts at the external storage root.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), text(browser, R.id.file_browser_current_path));
		ListView list = (ListView) browser.findViewById(R.id.file_list);
		View up = list.getAdapter().getView(0, null, list);
		// Row 0 is the parent-folder entry, drawn with a bitmap icon.
		assertEquals("..", ((TextView) up.findViewById(R.id.file_directory_name)).getText().toString());
		assertTrue(((ImageView) up.findViewById(R.id.file_directory_icon)).getDrawable() instanceof BitmapDrawable);
	}
}
