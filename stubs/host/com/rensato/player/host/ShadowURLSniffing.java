package com.rensato.player.host;

import com.rensato.player.PlayAndDL.MovieStreamSegment;
import com.rensato.player.PlayAndDL.MovieStreamType;
import com.rensato.player.PlayAndDL.URLSniffing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the sniffer of libplayanddownload.so behind PlayAndDL.URLSniffing (synchronous):
 * fetches the URL with the given User-Agent and tells its stream types from the real response.
 * An HLS playlist gives one M3U8 type per variant (a media playlist one type), one segment per
 * #EXTINF entry; a media file gives one type with one segment of Content-Length bytes; an HTML
 * page gives the files its <video>/<source> tags name. Unreachable or nothing found: 0 types.
 */
@Implements(URLSniffing.class)
public class ShadowURLSniffing {
	private static final int TIMEOUT_MS = 15000;
	private static final String[] FORMATS = {"mp4", "flv", "m3u8", "webm"};	// codes 1001..1004
	private static final String[] QUALITIES = {"360", "480", "720", "1080"};	// codes 2001..2004
	private static final Pattern QUALITY = Pattern.compile("(?<!\\d)(360|480|720|1080)(?!\\d)");
	private static final Pattern SOURCE = Pattern.compile(
			"<(?:video|source)\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);
	private static final AtomicInteger sLastInst = new AtomicInteger();

	private static class Segment {
		String mUrl;
		int mFileSize;
		long mDuration;
	}

	private static class Type {
		int mFormat;
		int mQuality;
		int mBitrate;
		List<Segment> mSegments = new ArrayList<Segment>();
	}

	private final List<Type> mTypes = new ArrayList<Type>();

	/**
	 * This is empty, so URLSniffing's own static initializer never runs under this shadow, unlike
	 * the real class.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int nativeCreate() {
		return sLastInst.incrementAndGet();
	}

	@Implementation
	protected void nativeStartSniff(int nInst, String sURL, String sUserAgent) {
		mTypes.clear();
		try {
			sniff(sURL, sUserAgent, null);
		} catch (Exception e) {
			// unreachable or unreadable: the types found so far stay
		}
	}

	@Implementation
	protected int nativeGetTypeCount(int nInst) {
		return mTypes.size();
	}

	@Implementation
	protected MovieStreamType nativeGetTypeInfo(int nInst, int nTypeIndex) {
		if (nTypeIndex < 0 || nTypeIndex >= mTypes.size())
			return null;
		Type type = mTypes.get(nTypeIndex);
		MovieStreamType info = new MovieStreamType();
		ReflectionHelpers.setField(info, "mFormat", type.mFormat);
		ReflectionHelpers.setField(info, "mQuality", type.mQuality);
		ReflectionHelpers.setField(info, "mBitrate", type.mBitrate);
		ReflectionHelpers.setField(info, "mSegmentCnt", type.mSegments.size());
		ReflectionHelpers.setField(info, "mSeekable", 1);
		return info;
	}

	@Implementation
	protected MovieStreamSegment nativeGetSegmentInfo(int nInst, int nTypeIndex, int nSegIndex) {
		Segment segment = segment(nTypeIndex, nSegIndex);
		if (segment == null)
			return null;
		MovieStreamSegment info = new MovieStreamSegment();
		ReflectionHelpers.setField(info, "mFileSize", segment.mFileSize);
		ReflectionHelpers.setField(info, "mDuration", segment.mDuration);
		return info;
	}

	// Segments are seekable inside (1), so the URL is the same for any seek time
	@Implementation
	protected String nativeGetSegmentURL(int nInst, int nTypeIndex, int nSegIndex, long nSeekTime) {
		Segment segment = segment(nTypeIndex, nSegIndex);
		return segment == null ? null : segment.mUrl;
	}

	private Segment segment(int nTypeIndex, int nSegIndex) {
		if (nTypeIndex < 0 || nTypeIndex >= mTypes.size())
			return null;
		List<Segment> segments = mTypes.get(nTypeIndex).mSegments;
		return nSegIndex < 0 || nSegIndex >= segments.size() ? null : segments.get(nSegIndex);
	}

	// tag: the <video>/<source> tag that named the URL, null for the URL given to the sniffer
	private void sniff(String url, String userAgent, String tag) throws IOException {
		HttpURLConnection c = open(url, userAgent);
		String kind = String.valueOf(c.getContentType()).toLowerCase(Locale.ROOT);
		int format = formatOf(url, kind);
		int quality = qualityOf(tag == null ? url : tag);
		if (format == MovieStreamType.VIDEO_FORMAT_M3U8 || kind.contains("mpegurl")) {
			playlist(url, read(c), userAgent, quality, 0);
		} else if (format != MovieStreamType.VIDEO_FORMAT_UNKNOWN || kind.startsWith("video/") || kind.startsWith("audio/")) {
			Type type = new Type();
			type.mFormat = format;
			type.mQuality = quality;
			Segment segment = new Segment();
			segment.mUrl = url;
			segment.mFileSize = (int) Math.max(0, c.getContentLengthLong());
			type.mSegments.add(segment);
			mTypes.add(type);
			c.disconnect();
		} else {
			String text = read(c);
			if (text.startsWith("#EXTM3U")) {
				playlist(url, text, userAgent, quality, 0);
			} else if (tag == null) {
				Matcher m = SOURCE.matcher(text);
				while (m.find())
					sniff(new URL(new URL(url), m.group(1)).toString(), userAgent, m.group());
			}
		}
	}

	// A master playlist adds a type per variant, a media playlist one type with its segments
	private void playlist(String url, String text, String userAgent, int quality, int bitrate) throws IOException {
		Type type = new Type();
		type.mFormat = MovieStreamType.VIDEO_FORMAT_M3U8;
		type.mQuality = quality;
		type.mBitrate = bitrate;
		String info = null;
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			if (line.startsWith("#EXT-X-STREAM-INF:") || line.startsWith("#EXTINF:")) {
				info = line;
			} else if (info != null && line.length() > 0 && !line.startsWith("#")) {
				String target = new URL(new URL(url), line).toString();
				if (info.startsWith("#EXTINF:")) {
					Segment segment = new Segment();
					segment.mUrl = target;
					segment.mDuration = Math.round(Double.parseDouble(info.substring(8).split(",")[0].trim()) * 1000);
					type.mSegments.add(segment);
				} else {
					Matcher m = Pattern.compile("BANDWIDTH=(\\d+)").matcher(info);
					playlist(target, read(open(target, userAgent)), userAgent,
							qualityOf(info), m.find() ? Integer.parseInt(m.group(1)) : 0);
				}
				info = null;
			}
		}
		if (type.mSegments.size() > 0)
			mTypes.add(type);
	}

	private static int formatOf(String url, String kind) {
		String path = url.replaceAll("[?#].*", "").toLowerCase(Locale.ROOT);
		for (int i = 0; i < FORMATS.length; i++) {
			if (path.endsWith("." + FORMATS[i]) || kind.contains(FORMATS[i]))
				return MovieStreamType.VIDEO_FORMAT_MP4 + i;
		}
		return MovieStreamType.VIDEO_FORMAT_UNKNOWN;
	}

	// From a RESOLUTION=WxH, height="720", data-quality="720p" or a 720p token in the name
	private static int qualityOf(String text) {
		Matcher m = QUALITY.matcher(text);
		if (!m.find())
			return MovieStreamType.VIDEO_QUALITY_UNKNOWN;
		return MovieStreamType.VIDEO_QUALITY_360P + Arrays.asList(QUALITIES).indexOf(m.group(1));
	}

	private static HttpURLConnection open(String url, String userAgent) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT_MS);
		c.setReadTimeout(TIMEOUT_MS);
		if (userAgent != null)
			c.setRequestProperty("User-Agent", userAgent);
		if (c.getResponseCode() >= 400)
			throw new IOException(url + ": HTTP " + c.getResponseCode());
		return c;
	}

	private static String read(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
