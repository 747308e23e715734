/*
 * Sorts media items by movie name. Runs of digits compare by numeric value and other text compares
 * ignoring case, and setASC(false) negates every result to give descending order. compare hands
 * both names to compareNames, which uses chunkEnd to cut each name into alternating digit and
 * non-digit chunks and compares them pair by pair.
 */
package com.rensato.player.stream;

import java.util.Comparator;

/**
 * Orders items by name in natural order: runs of digits compare by their value, so "Ep 2" comes
 * before "Ep 10", and other text compares ignoring case. A null name counts as empty.
 */
public class MediaItemAlphanumComparator implements Comparator<MediaItem> {
	private boolean mASC = true;

	public void setASC(boolean asc) {
		mASC = asc;
	}

	@Override
	public int compare(MediaItem n1, MediaItem n2) {
		int result = compareNames(n1.getMovieName(), n2.getMovieName());
		return mASC ? result : -result;
	}

	static int compareNames(String s1, String s2) {
		if (s1 == null)
			s1 = "";
		if (s2 == null)
			s2 = "";
		int i1 = 0, i2 = 0;
		while (i1 < s1.length() && i2 < s2.length()) {
			int end1 = chunkEnd(s1, i1);
			int end2 = chunkEnd(s2, i2);
			String c1 = s1.substring(i1, end1);
			String c2 = s2.substring(i2, end2);
			int result;
			if (isDigit(c1.charAt(0)) && isDigit(c2.charAt(0))) {
				// Leading zeros do not count, so "007" and "7" are equal.
				c1 = c1.replaceFirst("^0+", "");
				c2 = c2.replaceFirst("^0+", "");
				// With zeros stripped, the shorter digit string is the smaller number, so "9"
				// sorts before "10" by length alone. Equal lengths compare character by character,
				// which matches numeric order for ASCII digits. No number is ever parsed, so digit
				// runs of any length work without overflow.
				result = c1.length() != c2.length() ? c1.length() - c2.length() : c1.compareTo(c2);
			} else
				result = c1.compareToIgnoreCase(c2);
			if (result != 0)
				return result;
			i1 = end1;
			i2 = end2;
		}
		// The name that ran out first comes first.
		return (s1.length() - i1) - (s2.length() - i2);
	}

	private static int chunkEnd(String s, int start) {
		boolean digit = isDigit(s.charAt(start));
		int end = start + 1;
		while (end < s.length() && isDigit(s.charAt(end)) == digit)
			end ++;
		return end;
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
