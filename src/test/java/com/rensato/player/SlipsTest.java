/*
 * Exercises a mixed set of user flows end to end: importing a streams file, programme reminders
 * with their alarms and notifications, filters for a type chosen from home, poster downloads, the
 * live buffering guide, folder removal, the offline tab, and a stream handed in by a view intent.
 * Both fields hold the Robolectric application, and one of them is cast to DataProviderManager, so
 * each test reads stored lists from the same manager the screens write to. Tests that need server
 * data call Device.setUp first. channelList requests a page of channels through the manager and
 * blocks with Device.runWhile until the listener answers.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rensato.player.common.RemindNotification;
import com.rensato.player.host.Device;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;

/** The jobs issues 17 and 23 mend, each as the program runs it. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final DataProviderManager mManager = (DataProviderManager) RuntimeEnvironment.getApplication();

	/** Asks for a channel list as the channel and search pages do; returns the list once delivered. */
	@SuppressWarnings("unchecked")
	private ArrayList<CNSeriesInfo> channelList(int topClassify, final ArrayList<Integer> changes) throws Exception {
		// Results and exceptions both go into answers, so the wait below ends on either one.
		final ArrayList<Object> answers = new ArrayList<Object>();
		mManager.getChannelList(topClassify, 0, mManager.getCountPerPage(), new RequestListener() {
			public void onGetDataComplete(Object response, Object state) {
				answers.add(response);
			}

			// The change types are collected for callers that check later updates, such as poster
			// downloads.
			public void onDataChanged(int type) {
				changes.add(type);
			}

			public boolean onException(Exception e, Object state) {
				answers.add(e);
				return false;
			}
		}, null);
		// Polls until the first answer arrives, and only that first answer is returned.
		Device.runWhile(() -> answers.isEmpty());
		return (ArrayList<CNSeriesInfo>) answers.get(0);
	}

	@Test
	public void importReadsTheStreamsFile() throws Exception {
		// The streams file is written at the root of external storage before the import is chosen
		// from the options menu.
		FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "stream.xml"));
		out.write("<?xml version='1.0' encoding='utf-8'?>\n<list><item><title>Radio One</title>"
				+ "<url>http://stream.example/one</url></item></list>");
		out.close();
		FollowingActivity following = Robolectric.buildActivity(FollowingActivity.class).setup().get();
		// The PopupMenu serves only as a source of a Menu instance, so the activity can fill its
		// options menu and an item can be selected without an action bar.
		Menu menu = new PopupMenu(following, following.getWindow().getDecorView()).getMenu();
		following.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		following.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_import));
		// Confirming the import dialog starts the import, and the wait below ends once the custom
		// list is no longer empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.runWhile(() -> mManager.getCustomList().size() == 0);
		MediaItemList streams = mManager.getCustomList();
		assertEquals(1, streams.size());
		assertEquals("Radio One", streams.get(0).getMovieName());
		assertEquals("http://stream.example/one", streams.get(0).getPath());
	}

	@Test
	public void eachReminderKeepsItsOwnAlarm() throws Exception {
		Device.setUp();
		// The class 3 channel list is loaded before the guide screen is opened.
		channelList(3, new ArrayList<Integer>());
		GuideInfoActivity guide = Robolectric.buildActivity(GuideInfoActivity.class).setup().get();
		// Tomorrow's programmes (today's on a Sunday, when the week ends)
		guide.findViewById(R.id.button_next_day).performClick();
		// If no loading dialog was shown, the latest dialog may be null, and the wait treats null
		// as done.
		Dialog loading = ShadowDialog.getLatestDialog();
		Device.runWhile(() -> loading != null && loading.isShowing());
		ListView programmes = (ListView) guide.findViewById(R.id.list_view_programes);
		ArrayList<ToggleButton> reminders = new ArrayList<ToggleButton>();
		// Walks the programmes from the last row upward and takes the first two rows whose
		// play-now marker is hidden.
		for (int i = programmes.getAdapter().getCount() - 1; i >= 0 && reminders.size() < 2; i--) {
			View row = programmes.getAdapter().getView(i, null, programmes);
			if (row.findViewById(R.id.image_view_play_now).getVisibility() != View.VISIBLE) {
				reminders.add((ToggleButton) row.findViewById(R.id.remind_record));
			}
		}
		AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		// Alarms are counted relative to those already scheduled. Two reminders must add two
		// distinct alarms, and turning off the first must cancel only its own, leaving one.
		int before = shadowOf(alarms).getScheduledAlarms().size();
		reminders.get(0).performClick();
		reminders.get(1).performClick();
		assertEquals(before + 2, shadowOf(alarms).getScheduledAlarms().size());
		reminders.get(0).performClick();
		assertEquals(before + 1, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void typeChosenFromHomeGetsItsOwnFilters() throws Exception {
		Device.setUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The Movies group's "more" row
		ChannelActivity channel = MainActivityTest.more(main, 1);
		ListView channels = (ListView) channel.findViewById(R.id.lv_content);
		Device.runWhile(() -> channels.getCount() == 0);
		channel.findViewById(R.id.action_btn_filter).performClick();
		View filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ViewGroup second = (ViewGroup) filters.findViewById(R.id.layout_filter_type_button_group);
		// Filter buttons are added after data loads, so the test waits for at least two children
		// before it reads the second one.
		Device.runWhile(() -> second.getChildCount() < 2);
		assertEquals("Action", ((TextView) second.getChildAt(1)).getText().toString());
		assertEquals(View.VISIBLE, filters.findViewById(R.id.filter_second_line_layout).getVisibility());
		assertEquals(View.VISIBLE, filters.findViewById(R.id.pw_filter_area_layout).getVisibility());
		assertEquals(View.VISIBLE, filters.findViewById(R.id.pw_filter_time_layout).getVisibility());
	}

	@Test
	public void newChannelListGetsItsPosters() throws Exception {
		Device.setUp();
		ArrayList<Integer> changes = new ArrayList<Integer>();
		ArrayList<CNSeriesInfo> movies = channelList(1, changes);
		// The wait keys on the last movie getting an image path. Every movie is then checked for a
		// path that names an existing file, and at least one data change must have been reported.
		Device.runWhile(() -> movies.get(movies.size() - 1).getImgFilePath() == null);
		for (CNSeriesInfo movie : movies) {
			assertNotNull(movie.getImgFilePath());
			assertTrue(new File(movie.getImgFilePath()).isFile());
		}
		assertTrue(changes.size() > 0);
	}

	@Test
	public void liveBufferingShowsTheProgrammeNowOn() throws Exception {
		Device.setUp();
		channelList(3, new ArrayList<Integer>());
		Bundle live = new Bundle();
		// The bundle names one live series in class 3, the class whose channel list was loaded
		// just above.
		live.putLong("series_id", 3001);
		live.putInt("top_classify_id", 3);
		live.putInt("count", 1);
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(mContext, PlayerActivity.class).putExtra("net_video_url", live)).setup();
		PlayerActivity player = controller.get();
		TextView status = (TextView) player.findViewById(R.id.player_status_text);
		// Waits until the status text shows the prepare-to-play string before any events are sent
		// to the player.
		Device.runWhile(() -> !player.getString(R.string.text_prepare_to_play).equals(status.getText().toString()));
		// The stream stalls at first (the buffering views hide after 5 s), then buffers at 40%.
		Handler events = ReflectionHelpers.getField(player, "mEventHandler");
		events.obtainMessage(16385, 0, 0).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		events.obtainMessage(16385, 40, 0).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		TextView now = (TextView) player.findViewById(R.id.player_status_guide);
		assertTrue(now.isShown());
		// The guide line must name the programme that GuideDataManager reports as current for
		// "NEWS1".
		assertEquals("Now playing: " + GuideDataManager.getCurrentGuide("NEWS1").getProgramName(), now.getText().toString());
		controller.pause().stop().destroy();
	}

	@Test
	public void removingEveryFolderLeavesExternalStorage() {
		VideoFoldersActivity folders = Robolectric.buildActivity(VideoFoldersActivity.class).setup().get();
		ListView list = folders.getListView();
		// Row 0 is removed and the removal is confirmed. After OK, the saved directories must fall
		// back to exactly the external storage root.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		folders.findViewById(R.id.video_folders_ok_button).performClick();
		ArrayList<String> dirs = mManager.getDirectories();
		assertEquals(1, dirs.size());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), dirs.get(0));
	}

	@Test
	public void offlineTabButtonStaysCheckedOnTap() {
		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		ToggleButton tab = (ToggleButton) ((ViewGroup) offline.findViewById(R.id.layout_tb_group)).getChildAt(0);
		// A tap on the first tab must leave it checked.
		tab.performClick();
		assertTrue(tab.isChecked());
	}

	@Test
	public void eachReminderOpensItsOwnProgramme() {
		String[] programmes = { "Evening News", "Match of the Day" };
		// Two notifications with ids 0 and 1 are posted through the receiver. Each content intent
		// must then still carry its own programme name, so posting the second did not replace the
		// first one's extras.
		for (int id = 0; id < programmes.length; id++) {
			Bundle bundle = new Bundle();
			bundle.putInt("notificationId", id);
			bundle.putString("programName", programmes[id]);
			new RemindNotification.TimeToNotice().onReceive(mContext, new Intent().putExtras(bundle));
		}
		NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int id = 0; id < programmes.length; id++) {
			Notification n = shadowOf(notifications).getNotification(id);
			assertEquals(programmes[id], shadowOf(n.contentIntent).getSavedIntent().getStringExtra("programName"));
		}
	}

	@Test
	public void handedOverStreamLeavesSavedStreamsAlone() throws Exception {
		Device.setUp();
		Device.installCodec();
		MediaItem saved = new MediaItem();
		saved.setMovieName("Harbour cam");
		saved.setPath("http://www.streamserver.example/media/sample.m3u8");
		saved.setMediaFileType(1003);
		mManager.addItemToCustomList(saved);
		// The viewed URL shares host and path with the saved stream but ends in .mp4 rather than
		// .m3u8. Playing it and going back must add one history entry and leave the saved stream's
		// name and path unchanged.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.streamserver.example/media/sample.mp4"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
		// JobsTest.started returns the intent MainActivity used to start the player, so the player
		// is built from that same intent.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, JobsTest.started(main, PlayerActivity.class))
				.setup().get();
		JobsTest.play(player);
		JobsTest.back(player);
		assertEquals(1, mManager.getPlayHistory().size());
		MediaItem stream = mManager.getCustomList().get(0);
		assertEquals("Harbour cam", stream.getMovieName());
		assertEquals("http://www.streamserver.example/media/sample.m3u8", stream.getPath());
	}
}
