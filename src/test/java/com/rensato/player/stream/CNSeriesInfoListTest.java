/*
 * Adds three favourites through the DataProviderManager singleton, then twice sorts them with
 * CNSeriesInfoList as the app does, saves them back with addItemsToFavoriteList and rereads the
 * list, first by name and then by an id list.
 */
package com.rensato.player.stream;

import static org.junit.Assert.assertEquals;

import com.rensato.player.DataProviderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CNSeriesInfoListTest {

	@Test
	public void favouritesOrderSurvivesSortAndReread() {
		DataProviderManager dm = DataProviderManager.getInstance();
		String[] names = {"Gamma", "alpha", "Beta"};
		for (int i = 0; i < names.length; i++) {
			CNSeriesInfo s = new CNSeriesInfo();
			s.setSeriesId(100 + i);
			s.setName(names[i]);
			dm.addItemToFavorite(s);
		}

		// As FollowingPagerContent.sort does it.
		CNSeriesInfoList list = new CNSeriesInfoList();
		list.addAll(dm.getFavoriteList());
		list.sort(false, true);
		dm.addItemsToFavoriteList(list);
		ArrayList<CNSeriesInfo> saved = dm.getFavoriteList();
		// The sort is descending with case ignored; plain character order would give alpha, Gamma,
		// Beta, as a (97) comes after G (71) and B (66).
		assertEquals(Arrays.asList("Gamma", "Beta", "alpha"), names(saved));

		// As it does with the ids CustomSortActivity returns: ids not in the list come first.
		list = new CNSeriesInfoList();
		list.addAll(saved);
		// Only Gamma's and Beta's ids are given, so alpha goes first and the other two follow in
		// the order of the id list.
		list.sortWithIdList(new ArrayList<Integer>(Arrays.asList(saved.get(0).getId(), saved.get(1).getId())));
		dm.addItemsToFavoriteList(list);
		assertEquals(Arrays.asList("alpha", "Gamma", "Beta"), names(dm.getFavoriteList()));
	}

	private static List<String> names(List<CNSeriesInfo> list) {
		List<String> names = new ArrayList<String>();
		for (CNSeriesInfo s : list)
			names.add(s.getName());
		return names;
	}
}
