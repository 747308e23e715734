/*
 * Checks long presses on the list screens: a long press on a saved stream in the following screen,
 * or on a finished download in the offline screen, should raise the quick action bar, and the
 * bar's remove entry should delete the pressed stream. Each test seeds its data through a manager
 * before building the activity, so the screen reads that data during setup. pageList then switches
 * the pager to the wanted page and drains the main looper, so the page's fragment has a view
 * before its list is looked up.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;
import com.rensato.player.stream.OfflineItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class QuickActionBarTest {

	private static MediaItem stream(String name) {
		MediaItem item = new MediaItem();
		item.setMovieName(name);
		item.setPath("http://stream.example/" + name);
		item.setMediaFileType(1003);
		return item;
	}

	/** The list on page position of the activity's pager, once shown. */
	private static ListView pageList(Activity activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Selecting the page and then idling the looper lets the pager create and attach that
		// page's fragment, so getView below is not null when it is read.
		pager.setCurrentItem(position);
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView()
				.findViewById(R.id.lv_content);
	}

	@Test
	public void longPressOnCustomStreamShowsTheBarWithoutPlaying() {
		DataProviderManager.getInstance().addItemToCustomList(stream("first"));
		FollowingActivity activity = Robolectric.buildActivity(FollowingActivity.class).setup().get();
		// Page 1 of the following screen is the one that lists custom streams; the shared
		// assertions live in ListScreensTest.longPressOnlyShowsTheBar.
		ListScreensTest.longPressOnlyShowsTheBar(activity, pageList(activity, 1));
	}

	@Test
	public void longPressOnFinishedDownloadShowsTheBarWithoutPlaying() {
		OfflineItem done = new OfflineItem(stream("done"));
		done.setMovieId(1);
		// The download is marked finished before it is registered, so the offline screen sees it
		// as a completed item when it is set up.
		done.setState(OfflineItem.DOWNLOAD_STATE_FINISH);
		DownloadManager.getInstance().addDownloadTask(done);
		OfflineActivity activity = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		ListScreensTest.longPressOnlyShowsTheBar(activity, pageList(activity, 0));
	}

	@Test
	public void longPressOnCustomStreamThenRemoveDeletesIt() {
		// The application object is cast to DataProviderManager, and every add and read below goes
		// through that object.
		DataProviderManager dm = (DataProviderManager) RuntimeEnvironment.getApplication();
		dm.addItemToCustomList(stream("first"));
		dm.addItemToCustomList(stream("second"));
		FollowingActivity activity = Robolectric.buildActivity(FollowingActivity.class).setup().get();
		ListView list = pageList(activity, 1);
		MediaItem pressed = (MediaItem) list.getItemAtPosition(0);

		// The listener is called directly with row 0 and id 0, so only the long-click path runs
		// and no touch handling is involved.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// The popup most recently shown through the application is the quick action bar raised by
		// the long press.
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(bar.isShowing());
		ViewGroup items = (ViewGroup) bar.getContentView().findViewById(R.id.gdi_quick_action_items);
		// The remove action is expected as the second child of the bar's item row; the text check
		// on the next line guards that position.
		TextView remove = (TextView) items.getChildAt(1);
		assertEquals(activity.getString(R.string.quick_action_remove), remove.getText().toString());
		remove.performClick();

		// After remove, the bar must close, and the stored list must keep only the other stream,
		// so its name differs from the pressed one. The adapter count must also fall from 2 to 1
		// without the screen being rebuilt.
		assertFalse(bar.isShowing());
		MediaItemList left = dm.getCustomList();
		assertEquals(1, left.size());
		assertFalse(pressed.getMovieName().equals(left.get(0).getMovieName()));
		assertEquals(1, list.getAdapter().getCount());
	}
}
