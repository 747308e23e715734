/*
 * Wraps a list of series kept in insertion order; addAll appends, and the two sorts reorder the
 * list in place and then write each item's new index into its order number.
 */
package com.rensato.player.stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * The CNSeriesInfo counterpart of MediaItemList. Both sorts renumber the order numbers from 0,
 * which is the order the favourites are saved and read back in.
 */
public class CNSeriesInfoList {
	private ArrayList<CNSeriesInfo> mSeriesInfoArray = new ArrayList<CNSeriesInfo>();

	public CNSeriesInfo get(int index) {
		return mSeriesInfoArray.get(index);
	}

	public int size() {
		return mSeriesInfoArray.size();
	}

	public boolean addAll(Collection<? extends CNSeriesInfo> seriesInfos) {
		return mSeriesInfoArray.addAll(seriesInfos);
	}

	/**
	 * byName is ignored; the items are sorted by name in natural order.
	 */
	public void sort(final boolean defaultAsc, boolean byName) {
		Comparator<CNSeriesInfo> comparator = new Comparator<CNSeriesInfo>() {
			@Override
			public int compare(CNSeriesInfo n1, CNSeriesInfo n2) {
				int result = MediaItemAlphanumComparator.compareNames(n1.getName(), n2.getName());
				// Descending order only negates the alphanumeric result.
				return defaultAsc ? result : -result;
			}
		};
		// Collections.sort is stable, so equal names keep their earlier relative order.
		Collections.sort(mSeriesInfoArray, comparator);
		resetOrderNumber();
	}

	/**
	 * Orders by the position of the id in the list; ids not in the list come first.
	 */
	public void sortWithIdList(final ArrayList<Integer> list) {
		Comparator<CNSeriesInfo> comparator = new Comparator<CNSeriesInfo>() {
			@Override
			public int compare(CNSeriesInfo n1, CNSeriesInfo n2) {
				// Each comparison scans the id list twice with indexOf.
				return list.indexOf(n1.getId()) - list.indexOf(n2.getId());
			}
		};
		Collections.sort(mSeriesInfoArray, comparator);
		resetOrderNumber();
	}

	private void resetOrderNumber() {
		// Afterwards the order numbers run from 0 to size - 1 in list order, e.g. three items get
		// 0, 1, 2.
		for (int i = 0; i < mSeriesInfoArray.size(); i ++)
			mSeriesInfoArray.get(i).setOrderNumber(i);
	}
}
