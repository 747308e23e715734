/*
 * Checks StreamDataProvider's catalogue queries against what StandInServer serves: a count and one
 * page of a combined query, and the episode list of a series whose episodes each have two links. A
 * third test reads a play id through MediaUrlInfo and needs no server. The two server tests each
 * start StandInServer, and JUnit runs the @After method even when a test fails.
 */
package com.rensato.player;

import static org.junit.Assert.assertEquals;

import com.rensato.player.host.StandInServer;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaUrlInfo;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamDataProviderTest {

	// Frees port 80 for the other tests' own servers.
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void combinationCountAndSecondPage() throws Exception {
		StandInServer.start();
		// Movies published before 2000 ("19"), two to a page.
		assertEquals(5, StreamDataProvider.queryItemsCountByCombination(1, 0, 19, 0, null));
		// Page 1 of two-item pages is the second page, so pages count from 0; of the five matches,
		// pages 0 and 1 hold two each and page 2 would hold the last one.
		ArrayList<CNSeriesInfo> page = StreamDataProvider.queryItemsByCombination(1, 0, 19, 0, null, 1, 2);
		assertEquals(2, page.size());
		assertEquals("Night Ferry", page.get(0).getName());
		assertEquals("Glass Orchard", page.get(1).getName());
		assertEquals("1996-10-04", page.get(1).getPublishTime());
	}

	@Test
	public void episodesWithTwoLinksKeepTheirPositions() throws Exception {
		StandInServer.start();
		// "The Ledger" offers each of its six episodes from two sites.
		ArrayList<MediaItem> episodes = StreamDataProvider.getMovieAndURLInfo(2002, 2, 0, 5);
		// There must be six items, one per episode: an episode's two links end up together in its
		// url info rather than as a second item, and entry i carries movie index i.
		assertEquals(6, episodes.size());
		for (int i = 0; i < episodes.size(); i++) {
			assertEquals(2, episodes.get(i).getUrlInfo().size());
			assertEquals(i, episodes.get(i).getMovieIndex());
		}
	}

	@Test
	public void playIdEntryWithNoValueIsPassedOver() {
		MediaUrlInfo link = new MediaUrlInfo();
		// The play id holds key:value entries split by ";"; protocol has an empty value, and the
		// rule entry after it must still be read.
		link.setPlayId("protocol:;rule:segments");
		assertEquals("segments", link.getRule());
	}
}
