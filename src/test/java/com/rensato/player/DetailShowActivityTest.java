/*
 * Drives the series detail screen. openFromBanner goes from Home's banner to DetailShowActivity
 * and waits for its episode list; the test then checks the title, area and episode rows. It
 * follows the series, downloads one episode after confirming the mobile-data prompt, and plays
 * one, checking the bundle handed to the player. JobsTest reuses openFromBanner.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.player.host.StandInServer;
import com.rensato.player.stream.OfflineItem;

import com.rensato.player.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DetailShowActivityTest {

	/** Opens the detail screen of Home's third banner series, once it lists its episodes. */
	static ActivityController<DetailShowActivity> openFromBanner() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		Gallery banner = (Gallery) home.findViewById(R.id.gallery_home);
		// The banner fills only after the catalogue answers, so a click before then would find no
		// item.
		Device.runWhile(() -> banner.getAdapter().getCount() == 0);
		// The banner lists the catalogue's four series with a banner picture; the third is an 8-episode series.
		banner.performItemClick(null, 402, 402);
		ActivityController<DetailShowActivity> detail = Robolectric.buildActivity(DetailShowActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		ListView episodes = (ListView) detail.get().findViewById(R.id.lv_detail);
		// The episode list loads after the screen is set up; returning before it has rows would
		// leave callers with an empty list.
		Device.runWhile(() -> episodes.getAdapter().getCount() == 0);
		return detail;
	}

	@Test
	public void bannerSeriesShowsEpisodesFollowsDownloadsAndPlaysOne() throws Exception {
		StandInServer.start();
		DetailShowActivity detail = openFromBanner().get();
		ListView episodes = (ListView) detail.findViewById(R.id.lv_detail);
		assertEquals("Harbour Lights", ((TextView) detail.findViewById(R.id.tv_detail_title)).getText().toString());
		assertEquals("Area: China", ((TextView) detail.findViewById(R.id.tv_detail_area)).getText().toString());
		assertEquals(8, episodes.getAdapter().getCount());
		View row = episodes.getAdapter().getView(2, null, episodes);
		assertEquals("Episode 3", ((TextView) row.findViewById(R.id.tv_episode_name)).getText().toString());

		detail.findViewById(R.id.btn_detail_collect).performClick();
		// Following adds the series to the favourites, and the first favourite must carry series
		// id 2001, the same id later expected in the player bundle.
		assertEquals(2001, DataProviderManager.getInstance().getFavoriteList().get(0).getSeriesId());

		// Robolectric's network is mobile data, so the download asks first.
		row.findViewById(R.id.btn_detail_download).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait below polls the list object getDownloadList returned, so it relies on entries
		// being added to that same list.
		ArrayList<OfflineItem> offline = DownloadManager.getInstance().getDownloadList();
		Device.runWhile(() -> offline.isEmpty());
		assertEquals(200102, offline.get(0).getMovieId());
		assertEquals(360, offline.get(0).getDLResolution());

		episodes.performItemClick(row, 2, 2);
		Bundle bundle = shadowOf(detail).getNextStartedActivity().getBundleExtra("net_video_url");
		// Row position 2 is the third episode; index, count, series id and resolution must match
		// what the detail screen showed and downloaded.
		assertEquals(2, bundle.getInt("index"));
		assertEquals(8, bundle.getInt("count"));
		assertEquals(2001, bundle.getLong("series_id"));
		assertEquals(360, bundle.getInt("resolution"));
	}
}
