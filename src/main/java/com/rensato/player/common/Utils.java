/*
 * Static helpers with no shared state: HTTP fetches, hashing, time and size text, image bounds,
 * paths, reachability and storage sizes. The image methods share getImgBounds, and the storage
 * sizes rely on SystemUtility for the mount check and path.
 */
package com.rensato.player.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.rensato.player.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;

import org.apache.commons.io.IOUtils;

public class Utils {
	/**
	 * The long side, in pixels, that getFitBmp aims at when it picks a sample size.
	 */
	private static final int FIT_SIZE = 480;

	/**
	 * The query is built from the Bundle's strings, UTF-8 URL-encoded; null params send none.
	 * An HTTP error status throws IOException.
	 */
	public static String openUrl(String url, String method, Bundle params) throws MalformedURLException, IOException {
		if (params != null) {
			StringBuilder query = new StringBuilder();
			for (String key : params.keySet()) {
				// The first pair gets "?" and later ones "&", e.g. keys a and b give ?a=1&b=2.
				query.append(query.length() == 0 ? "?" : "&");
				query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(params.getString(key), "UTF-8"));
			}
			url += query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			// The whole body is read as UTF-8 before the connection is closed in finally.
			return IOUtils.toString(conn.getInputStream(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	public static InputStream getNetStream(String url) throws IOException {
		return new URL(url).openStream();
	}

	/**
	 * 32 lowercase hex digits; null is hashed as "null".
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes("UTF-8"));
			// BigInteger(1, ...) reads the digest as positive, and %032x pads leading zeros so a
			// digest that starts with zero bytes still gives 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void ensurePathExist(String path, boolean isDir) {
		File file = new File(path);
		(isDir ? file : file.getParentFile()).mkdirs();
	}

	/**
	 * 1 is Monday, 7 is Sunday.
	 */
	public static int getWeekDay(long timeMs) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeMs);
		// Calendar counts Sunday 1 to Saturday 7; the shift turns Sunday 1 into 7 and Monday 2
		// into 1, e.g. Saturday gives (7 + 5) % 7 + 1 = 6.
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
	}

	/**
	 * Today's 00:00 moved by whole days to the week day, as StreamDataProvider dates the guides.
	 */
	public static long getTimeFormWeekDay(int weekDay) {
		// Example: on a Wednesday (3), week day 1 gives today's midnight minus two days, and 7
		// gives plus four days.
		return getToday() + (weekDay - getWeekDay(System.currentTimeMillis())) * DateUtils.DAY_IN_MILLIS;
	}

	public static long getToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static String getTimeFromMs(long ms) {
		// Negative times show as zero and hours do not wrap: 3725000 ms gives 01:02:05, 90000000
		// ms gives 25:00:00.
		long s = Math.max(ms, 0) / 1000;
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	public static String getTimeString(Context ctx, long ms) {
		long s = Math.max(ms, 0) / 1000;
		String str = "";
		// Bigger units appear only once reached: 45 s shows seconds only, while 3605 s shows a
		// zero minute part.
		if (s >= 3600) {
			str += s / 3600 + ctx.getString(R.string.time_hour_short);
		}
		if (s >= 60) {
			str += s / 60 % 60 + ctx.getString(R.string.time_minute_short);
		}
		return str + s % 60 + ctx.getString(R.string.time_second_short);
	}

	public static String getFileSizeString(long bytes) {
		String[] units = { "B", "KB", "MB", "GB" };
		double size = bytes;
		int i = 0;
		// Stops at GB: 1536 gives 1.5KB, and 1024 GB or more stays in GB.
		while (Math.abs(size) >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		// Formatted in the default locale, so the decimal separator may be a comma.
		return String.format("%.1f%s", size, units[i]);
	}

	/**
	 * Null when the file is missing or can't be decoded.
	 */
	public static Bitmap getFitBmp(String path) {
		BitmapFactory.Options opts = getImgBounds(path);
		opts.inJustDecodeBounds = false;
		// Example: 2000x1500 gives 2000 / 480 = 4; below 960 pixels on the long side the image is
		// decoded at full size.
		opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / FIT_SIZE);
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 0 or less when the path is null or not an image.
	 */
	public static int getImgWidth(String path) {
		return getImgBounds(path).outWidth;
	}

	public static int getImgHeight(String path) {
		return getImgBounds(path).outHeight;
	}

	private static BitmapFactory.Options getImgBounds(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the header is read, so no pixel memory is taken.
		opts.inJustDecodeBounds = true;
		if (path != null) {
			BitmapFactory.decodeFile(path, opts);
		}
		return opts;
	}

	/**
	 * Without the dot; null when the file name has none.
	 */
	public static String getExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// Only the last dot counts: a.tar.gz gives gz, and a name ending in a dot gives an empty
		// string.
		return dot < 0 ? null : name.substring(dot + 1);
	}

	public static String getParentFolder(String path) {
		return new File(path).getParent();
	}

	public static String getPathFileName(String url) {
		return Uri.parse(url).getLastPathSegment();
	}

	public static String getValidFileName(String name) {
		// Backslash, slash, colon, star, question mark, quote, angle brackets, bar and control
		// characters become underscores; null becomes the text null.
		return String.valueOf(name).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	public static boolean isStringEmpty(String s) {
		// A string of only whitespace counts as empty.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Time in ms to connect to the url's host and port; negative when it can't be reached in time.
	 */
	public static long addrIsReachable(String url, int timeoutMs) {
		Uri uri = Uri.parse(url);
		int port = uri.getPort();
		if (port < 0) {
			String scheme = String.valueOf(uri.getScheme()).toLowerCase();
			// Default port by scheme: any rtmp variant 1935, rtsp 554, mms 1755, https 443,
			// anything else (a missing scheme included) 80.
			port = scheme.startsWith("rtmp") ? 1935 : scheme.equals("rtsp") ? 554 : scheme.equals("mms") ? 1755 : scheme.equals("https") ? 443 : 80;
		}
		// The clock starts before the address is built, so the host name lookup counts in the
		// time.
		long start = System.currentTimeMillis();
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(uri.getHost(), port), timeoutMs);
			return System.currentTimeMillis() - start;
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 0 when the external storage is not mounted.
	 */
	public static long getAvailableExternalMemorySize() {
		if (!SystemUtility.isExternalStorageExist()) {
			return 0;
		}
		StatFs stat = new StatFs(SystemUtility.getExternalStoragePath());
		// The cast comes first, so the product is computed in long and does not overflow int on
		// large storage.
		return (long) stat.getBlockSize() * stat.getAvailableBlocks();
	}

	public static long getTotalExternalMemorySize() {
		if (!SystemUtility.isExternalStorageExist()) {
			return 0;
		}
		StatFs stat = new StatFs(SystemUtility.getExternalStoragePath());
		return (long) stat.getBlockSize() * stat.getBlockCount();
	}

	public static long getConsumePathMemorySize(File dir) {
		// listFiles is null for plain files, which count by their length; folders add only their
		// contents.
		File[] files = dir.listFiles();
		if (files == null) {
			return dir.length();
		}
		long size = 0;
		for (File f : files) {
			size += getConsumePathMemorySize(f);
		}
		return size;
	}

	public static void deleteDirectory(File dir, boolean deleteSelf) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children go first, since a folder can be deleted only when empty; deleteSelf
				// false empties the folder but keeps it.
				deleteDirectory(f, true);
			}
		}
		if (deleteSelf) {
			dir.delete();
		}
	}

	public static String getUniqueDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getUserAgent() {
		// Browser-style agent from the device's Android release, model and build id.
		return "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
	}
}
