/*
 * Sorts MediaItemList by name and by user order, and reads the names back through toArrayList.
 */
package com.rensato.player.stream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaItemAlphanumComparatorTest {

	@Test
	public void digitRunsCompareByValue() {
		MediaItemList list = new MediaItemList();
		for (String name : new String[] {"Ep 10", "ep 2", null, "Ep 1"}) {
			MediaItem item = new MediaItem();
			item.setMovieName(name);
			list.add(item);
		}
		// Ascending puts null first, ignores case and compares digit runs as numbers, so 2 comes
		// before 10; text order would put Ep 10 before ep 2, as 1 sorts before 2.
		list.sort(true, true);
		assertEquals(Arrays.asList(null, "Ep 1", "ep 2", "Ep 10"), names(list));
		// Descending is the exact reverse, with null last.
		list.sort(false, true);
		assertEquals(Arrays.asList("Ep 10", "ep 2", "Ep 1", null), names(list));
	}

	@Test
	public void userOrderPutsUnorderedItemsLast() {
		MediaItemList list = new MediaItemList();
		for (int order : new int[] {5, -1, 3}) {
			MediaItem item = new MediaItem();
			item.setMovieName("Order " + order);
			item.setOrderNumber(order);
			list.add(item);
		}
		// 3 and 5 come in number order and -1 goes last, not first as its value alone would place
		// it.
		list.sortByOrderNumber(true, true);
		assertEquals(Arrays.asList("Order 3", "Order 5", "Order -1"), names(list));
	}

	private static List<String> names(MediaItemList list) {
		List<String> names = new ArrayList<String>();
		for (MediaItem item : list.toArrayList())
			names.add(item.getMovieName());
		return names;
	}
}
