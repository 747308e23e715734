/*
 * Robolectric tests for screens and helpers around playback. They cover the local player's menu,
 * the live guide, closing a live channel whose list cannot be fetched, and combining guides of
 * different days. They also check the reminder notification and how DownloadFile reports failure
 * and cancellation through notification 100. Network-backed tests start with Device.setUp, and
 * liveList fetches the live channel list the way the Channel tab does before guide screens read
 * it.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.player.common.RemindNotification;
import com.rensato.player.common.Utils;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.GuideInfo;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;

import com.rensato.player.host.Device;
import com.rensato.player.host.StandInServer;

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
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * The application object itself is cast to DataProviderManager, so these tests need the app's
	 * Application class to be that type.
	 */
	private final DataProviderManager mManager = (DataProviderManager) RuntimeEnvironment.getApplication();
	private final NotificationManager mNotificationManager =
			(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void localPlayerMenuOpensSeekToAndSubtitleBrowser() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		MediaItem item = new MediaItem();
		item.setPath(file.getPath());
		item.setMovieName(file.getName());
		// The media file type is set to 1001 directly, and the player is given a one-item
		// playlist.
		item.setMediaFileType(1001);
		MediaItemList list = new MediaItemList();
		list.add(item);
		DataProviderManager.getInstance().setPlayList(list);
		Bundle bundle = new Bundle();
		// The player reads the "playlist" Bundle for the index to start at and a decode mode of 0.
		bundle.putInt("index", 0);
		bundle.putInt("decode_mode", 0);
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(mContext, PlayerActivity.class).putExtra("playlist", bundle)).setup();
		PlayerActivity player = controller.get();
		// The record button's background must be an AnimationDrawable once setup finishes.
		assertTrue(player.findViewById(R.id.player_button_record).getBackground() instanceof AnimationDrawable);

		Menu menu = ListScreensTest.optionsMenu(player);
		// Menu items 0, 1 and 4 each hold a submenu, and item 3 is the plain item that opens
		// SeekToDialog.
		assertTrue(menu.getItem(0).hasSubMenu() && menu.getItem(1).hasSubMenu() && menu.getItem(4).hasSubMenu());
		player.onOptionsItemSelected(menu.getItem(3));
		assertTrue(ShadowDialog.getLatestDialog() instanceof SeekToDialog);
		player.onOptionsItemSelected(menu.getItem(0).getSubMenu().findItem(R.id.menu_open_subtitle_file));
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
				shadowOf(player).getNextStartedActivity()).setup().get();
		// The browser started from the subtitle item must carry the subtitle title in its action
		// bar.
		assertEquals("Choose a subtitle file", ((TextView) browser.findViewById(R.id.ActionBar_Title)).getText().toString());

		// Tearing the player down ends the test without leaving it resumed.
		controller.pause().stop().destroy();
	}

	/** Fetches the live channel list, as the Channel tab does, and waits for it. */
	private void liveList() throws Exception {
		final ArrayList<Object> answers = new ArrayList<Object>();
		// Asks for type 3, starting at offset 0, with the manager's page size.
		mManager.getChannelList(3, 0, mManager.getCountPerPage(), new RequestListener() {
			public void onGetDataComplete(Object response, Object state) {
				answers.add(response);
			}

			public void onDataChanged(int imgIndex) {
			}

			public boolean onException(Exception e, Object state) {
				// An exception is stored too, so the wait below ends on either outcome. Returning
				// false is the listener's answer to the exception.
				answers.add(e);
				return false;
			}
		}, null);
		// Polls until the listener has recorded the response or the exception.
		Device.runWhile(() -> answers.isEmpty());
	}

	@Test
	public void liveGuideOpensAsThePlayerAsksForIt() throws Exception {
		Device.setUp();
		DataProviderManager manager = DataProviderManager.getInstance();
		liveList();
		Bundle channel = new Bundle();
		// "channelIndex" picks the first live channel as the current one, wrapped in a
		// "currentChannel" Bundle as the player sends it.
		channel.putInt("channelIndex", 0);
		Intent intent = new Intent(mContext, GuideInfoActivity.class).putExtra("themeDialog", true).putExtra("currentChannel", channel);
		GuideInfoActivity guide = Robolectric.buildActivity(GuideInfoActivity.class, intent).setup().get();
		ListView channels = (ListView) guide.findViewById(R.id.list_view_channels);
		// The guide's channel list must be the same length as the live list fetched above.
		assertEquals(manager.getLiveList().size(), channels.getAdapter().getCount());
		View row = channels.getAdapter().getView(0, null, channels);
		assertEquals("News One", ((TextView) row.findViewById(R.id.text_view_channel_name)).getText().toString());
		ListView programmes = (ListView) guide.findViewById(R.id.list_view_programes);
		// Programmes load after the screen opens, so the list is polled until non-empty.
		Device.runWhile(() -> programmes.getAdapter().getCount() == 0);
		row = programmes.getAdapter().getView(0, null, programmes);
		assertEquals("Overnight News", ((TextView) row.findViewById(R.id.text_view_program)).getText().toString());
	}

	// As a programme reminder opens a channel, with the catalogue server out of reach
	@Test
	public void liveChannelWhoseListCannotBeHadCloses() throws Exception {
		Device.setUp();
		// Stopped after Device.setUp, so the channel-list request below cannot reach the catalogue
		// server.
		StandInServer.stop();
		Bundle channel = new Bundle();
		channel.putInt("count", 1);
		// The channel is given by series id and type only, as a reminder supplies it, so the
		// player must fetch the live list to play it.
		channel.putLong("series_id", 3001);
		channel.putInt("top_classify_id", 3);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(mContext, PlayerActivity.class).putExtra("net_video_url", channel)).setup().get();
		// Polls until the failed fetch makes the player finish.
		Device.runWhile(() -> !player.isFinishing());
		assertTrue(player.isFinishing());
	}

	/** Takes a guide download's end and asks nothing more. */
	private static final DownloadGuideListTask.DownloadGuideListTaskListener IGNORED =
			new DownloadGuideListTask.DownloadGuideListTaskListener() {
		public void onGuideListDownloadBegin(Object param) {
		}

		public void onGuideListDownloadEnd(HashMap<String, ArrayList<GuideInfo>> guides, Object param) {
		}
	};

	@Test
	public void anotherDaysGuideLeavesTheProgrammeNowOn() throws Exception {
		Device.setUp();
		String[] news = { "NEWS1" };
		int today = Utils.getWeekDay(System.currentTimeMillis());
		// Tomorrow's guide is kept as well (on a Sunday the week's Monday, which is past and so dropped).
		int other = today % 7 + 1;
		// Loads today's guide first, so a programme on air now is known.
		new GuideDataManager().getGuideList(news, today, false, null, IGNORED);
		// The other day's guide is read from StreamDataProvider and saved straight into the
		// manager.
		mManager.saveGuideInfos(StreamDataProvider.getGuide(news, other).get("NEWS1"));
		// Asking for the other day must not replace the programme now on air.
		new GuideDataManager().getGuideList(news, other, false, null, IGNORED);
		// The current programme must start before the end of today, not on the other day.
		assertTrue(GuideDataManager.getCurrentGuide("NEWS1").getStartTime() < Utils.getToday() + DateUtils.DAY_IN_MILLIS);
	}

	@Test
	public void guideOfAnotherDayListsWhenNoProgrammeIsKnownOnAir() throws Exception {
		Device.setUp();
		// Only News One's guide for today is kept, as when the guide screen alone fetched it.
		int today = Utils.getWeekDay(System.currentTimeMillis());
		new GuideDataManager().getGuideList(new String[] { "NEWS1" }, today, false, null, IGNORED);
		// The live list is fetched after today's guide, and both are in place before the guide
		// screen opens.
		liveList();
		// World News 24, on another day
		Bundle channel = new Bundle();
		// Channel index 1 has no programme known to be on air.
		channel.putInt("channelIndex", 1);
		Intent intent = new Intent(mContext, GuideInfoActivity.class).putExtra("themeDialog", true).putExtra("currentChannel", channel);
		GuideInfoActivity guide = Robolectric.buildActivity(GuideInfoActivity.class, intent).setup().get();
		// Today below 7 moves forward a day, and 7 moves back, so the requested day stays inside
		// the week.
		guide.findViewById(today < 7 ? R.id.button_next_day : R.id.button_prev_day).performClick();
		ListView programmes = (ListView) guide.findViewById(R.id.list_view_programes);
		Device.runWhile(() -> programmes.getAdapter().getCount() == 0);
		View row = programmes.getAdapter().getView(0, null, programmes);
		// The first programme listed for that day must be shown even though nothing is known on
		// air now.
		assertEquals("Overnight Headlines", ((TextView) row.findViewById(R.id.text_view_program)).getText().toString());
	}

	@Test
	public void reminderPostsItsNotification() {
		Bundle bundle = new Bundle();
		// The reminder posts its notification under this id, which is read back below.
		bundle.putInt("notificationId", 7);
		bundle.putString("programName", "News");
		// The receiver is called directly with the extras, as the reminder delivers them.
		new RemindNotification.TimeToNotice().onReceive(mContext, new Intent().putExtras(bundle));
		Notification n = shadowOf(mNotificationManager).getNotification(7);
		assertEquals("Programme reminder", shadowOf(n).getContentTitle().toString());
		assertEquals("News", shadowOf(n).getContentText().toString());
	}

	@Test
	public void failedDownloadShowsTheErrorInItsNotification() throws Exception {
		DownloadFile download = new DownloadFile(mContext);
		// Nothing listens on port 1 on loopback, so the connection is refused and the download
		// fails.
		download.setUrl("http://127.0.0.1:1/codec.zip");
		download.setSavePath(new File(mContext.getCacheDir(), "codec.zip").getPath());
		download.setName("codec");
		download.setDescription("Rensato Player");
		// The handler is on the main looper, so its updates run when the test idles or polls.
		download.setHandler(new Handler(Looper.getMainLooper()));
		download.download();
		// The notification may first show progress. The wait lasts until it exists and carries the
		// system error icon.
		Device.runWhile(() -> shadowOf(mNotificationManager).getNotification(100) == null
				|| shadowOf(mNotificationManager).getNotification(100).icon != android.R.drawable.stat_notify_error);
		Notification n = shadowOf(mNotificationManager).getNotification(100);
		// The custom RemoteViews are inflated into a throwaway parent, so their text views can be
		// read.
		View view = n.contentView.apply(mContext, new FrameLayout(mContext));
		assertEquals("Download failed.", ((TextView) view.findViewById(R.id.downloadText)).getText().toString());
		assertEquals("Rensato Player", ((TextView) view.findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void cancelledDownloadLeavesNoNotification() throws Exception {
		Device.setUp();
		// An existing file at the save path lets the test observe the worker deleting it.
		File saved = new File(mContext.getCacheDir(), "rensato_player_1.3.apk");
		new FileOutputStream(saved).close();
		DownloadFile download = new DownloadFile(mContext);
		download.setUrl("http://www.vendor.example/dsplayer/rensato_player_1.3.apk");
		download.setSavePath(saved.getPath());
		download.setHandler(new Handler(Looper.getMainLooper()));
		download.download();
		// Cancelled at once, before the download can finish.
		download.cancel();
		// The worker deletes the partial file once it sees the cancel; its queued progress is handled after.
		while (saved.exists()) {
			Thread.sleep(50);
		}
		// Runs the progress updates still queued, so the check below sees the final state.
		shadowOf(Looper.getMainLooper()).idle();
		// No notification 100 may remain after a cancel, not even one added by those late updates.
		assertNull(shadowOf(mNotificationManager).getNotification(100));
	}
}
