package com.rensato.player;

import static org.junit.Assert.assertEquals;

import com.rensato.player.host.StandInServer;
import com.rensato.player.stream.CNSeriesInfo;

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
		ArrayList<CNSeriesInfo> page = StreamDataProvider.queryItemsByCombination(1, 0, 19, 0, null, 1, 2);
		assertEquals(2, page.size());
		assertEquals("Night Ferry", page.get(0).getName());
		assertEquals("Glass Orchard", page.get(1).getName());
		assertEquals("1996-10-04", page.get(1).getPublishTime());
	}
}
