/*
 * Wraps an ordered list of media items and offers several sorts. After every sort the items are
 * renumbered 0, 1, 2… in their new order, so each stored order number reflects the last sort.
 * OfflineItem entries get their download order number set instead. toArrayList hands out the
 * backing list itself, so changes made through it affect this list.
 */
package com.rensato.player.stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class MediaItemList {
	private ArrayList<MediaItem> mMediaItemArray = new ArrayList<MediaItem>();
	
	public MediaItem get(int index) {
		return mMediaItemArray.get(index);
	}
	
	public int size() {
		return mMediaItemArray.size();
	}
	
	public boolean add(MediaItem mediaItem) {
		return mMediaItemArray.add(mediaItem);
	}

	public boolean addAll(Collection<? extends MediaItem> medias) {
		return mMediaItemArray.addAll(medias);
	}
	
	public int indexOf(MediaItem mediaItem) {
		return mMediaItemArray.indexOf(mediaItem);
	}
	
	public boolean remove(MediaItem mediaItem) {
		return mMediaItemArray.remove(mediaItem);
	}
	
	public MediaItem remove(int index) {
		return mMediaItemArray.remove(index);
	}
	
	/**
	 * Moves the items from index one place to the right by carrying each displaced item forward,
	 * then appends the last one: [A,B,C] with insert(1,X) gives [A,X,B,C]. An index at or past the
	 * end returns false and changes nothing, so insert cannot append.
	 */
	public boolean insert(int index, MediaItem mediaItem) {
		int itemCnt = mMediaItemArray.size();
		if (index >= itemCnt)
			return false;
		MediaItem tmpItem = mediaItem;
		for (int i = index; i < itemCnt; i ++) {
			MediaItem item = mMediaItemArray.get(i);
			mMediaItemArray.set(i, tmpItem);
			tmpItem = item;
		}
		mMediaItemArray.add(tmpItem);
		return true;
	}
	
	public MediaItem replace(int index, MediaItem mediaItem) {
		return mMediaItemArray.set(index, mediaItem);
	}
	
	public void clear() {
		mMediaItemArray.clear();
	}
	
	public void sort(boolean defaultAsc, boolean byName) {
		// Ordering comes from MediaItemAlphanumComparator, ascending or descending as defaultAsc
		// says.
		MediaItemAlphanumComparator comparator = new MediaItemAlphanumComparator();
		comparator.setASC(defaultAsc);
		Collections.sort(mMediaItemArray, comparator);
		resetOrderNumber();
	}
	
	/**
	 * Falls back to the name sort only when byName is set and every item has order number -1.
	 */
	public void sortByOrderNumber(boolean defaultAsc, boolean byName) {
		boolean bHasOrderNumber = false;
		for (MediaItem mi : mMediaItemArray) {
			if (mi.getOrderNumber() != -1) {
				bHasOrderNumber = true;
				break;
			}
		}
		if (!bHasOrderNumber && byName) {
			sort(defaultAsc, true);
			return;
		}
		// Non-negative numbers sort ascending and any negative number goes after them: orders 2,
		// -1, 0 become 0, 2, -1, then are renumbered 0, 1, 2.
		Comparator<MediaItem> comparator = new Comparator<MediaItem>() {
			@Override
			public int compare(MediaItem n1, MediaItem n2) {
				return n1.getOrderNumber() == n2.getOrderNumber() ? 0
						: (n1.getOrderNumber() < n2.getOrderNumber() || n2.getOrderNumber() < 0)
						&& n1.getOrderNumber() >= 0 ? -1 : 1;
			}
		};
		Collections.sort(mMediaItemArray, comparator);
		resetOrderNumber();
	}
	
	public void sortByLastPlayTime() {
		Comparator<MediaItem> comparator = new Comparator<MediaItem>() {//降序，最近播放的在前面
			@Override
			public int compare(MediaItem n1, MediaItem n2) {
				return n1.getLastPlayDate() == n2.getLastPlayDate() ? 0
						: n1.getLastPlayDate() < n2.getLastPlayDate() ? 1 : -1;
			}
		};
		Collections.sort(mMediaItemArray, comparator);
		resetOrderNumber();
	}
	
	public void sortWithIdList(final ArrayList<Integer> list) {
		Comparator<MediaItem> comparator = new Comparator<MediaItem>() {//按列表中的位置升序，不在列表中的在前面
			@Override
			public int compare(MediaItem n1, MediaItem n2) {
				return getItemIndex(n1) == getItemIndex(n2) ? 0 : getItemIndex(n1)
						< getItemIndex(n2) ? -1 : 1;
			}
			// Searches the id list linearly on each comparison; an id missing from the list gives
			// -1, which is why such items sort first.
			private int getItemIndex(MediaItem item) {
				int index = 0;
				for (int id : list) {
					if (id == item.getId())
						return index;
					index ++;
				}
				return -1;
			}
		};
		Collections.sort(mMediaItemArray, comparator);
		resetOrderNumber();
	}
	
	private void resetOrderNumber() {
		int orderNumber = 0;
		for (MediaItem mi : mMediaItemArray) {
			if (mi instanceof OfflineItem)
				((OfflineItem)mi).setDLOrderNumber(orderNumber);
			else
				mi.setOrderNumber(orderNumber);
			orderNumber ++;
		}
	}
	
	/**
	 * Updates only the first item with the same id, copying just the position, last play date,
	 * name, path, chapter and title; all other fields and the list entry itself stay. With no
	 * match, nothing changes.
	 */
	public void replaceItem(MediaItem item) {
		for (MediaItem existing: mMediaItemArray) {
			if (existing.getId() != item.getId())
				continue;
			existing.setPosition(item.getPosition());
			existing.setLastPlayDate(item.getLastPlayDate());
			existing.setMovieName(item.getMovieName());
			existing.setPath(item.getPath());
			existing.setLastChapter(item.getLastChapter());
			existing.setLastTitle(item.getLastTitle());
			return;
		}
	}
	
	public ArrayList<MediaItem> toArrayList() {
		return mMediaItemArray; 
	}
}
