/*
 * Each start marks the previous thread's flag as stopped and gives the new thread a flag of its
 * own, so a superseded thread quits at its next loop check and sends no more events.
 */
package com.rensato.player.host;

import com.rensato.player.PlayAndDL.MovieDownload;
import com.rensato.player.PlayAndDL.PlayAndDownloadEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the downloader of libplayanddownload.so behind PlayAndDL.MovieDownload
 * (asynchronous): downloads the URL over HTTP on its own thread into "<savePath>.ds" (continuing
 * it with a Range request when resuming), renames it to the save path when complete, and calls
 * onPlayAndDLEvent on the MovieDownload: 100 connecting, 101 downloading, 102 complete, 103 error
 * with a libcurl code (7 connect, 22 HTTP error, 23 range refused, 26 file write, 28 timeout,
 * 56 receive). A stopped download keeps its ".ds" file and sends nothing more.
 */
@Implements(MovieDownload.class)
public class ShadowMovieDownload {
	private static final int TIMEOUT_MS = 15000;
	private static final int PROGRESS_MS = 500;
	private static final AtomicInteger sLastInst = new AtomicInteger();

	@RealObject
	private MovieDownload mRealObject;
	private String mUrl;
	private String mSavePath;
	private String mUserAgent;
	private volatile long mLength;
	// Flag of the running download; a stop or a new start sets it
	private AtomicBoolean mStopped = new AtomicBoolean();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int nativeCreateDownload() {
		// Instance numbers only count up, and every method ignores pdInstance and works on this
		// object's own fields.
		return sLastInst.incrementAndGet();
	}

	@Implementation
	protected void nativeSetUrl(int pdInstance, String url) {
		mUrl = url;
	}

	@Implementation
	protected void nativeSetSavePath(int pdInstance, String savePath) {
		mSavePath = savePath;
	}

	@Implementation
	protected void nativeSetUserAgent(int pdInstance, String useragent) {
		mUserAgent = useragent;
	}

	// May be called from inside the running download's own event callback
	@Implementation
	protected synchronized int nativeStartDownload(int pdInstance, int resume) {
		mStopped.set(true);
		AtomicBoolean stopped = mStopped = new AtomicBoolean();
		String url = mUrl, savePath = mSavePath, userAgent = mUserAgent;
		Thread thread = new Thread(() -> download(url, savePath, userAgent, resume == 1, stopped), "MovieDownload");
		thread.setDaemon(true);
		thread.start();
		return 0;
	}

	@Implementation
	protected synchronized void nativeStopDownload(int pdInstance) {
		mStopped.set(true);
	}

	@Implementation
	protected void nativeReleaseDownload(int pdInstance) {
		nativeStopDownload(pdInstance);
	}

	@Implementation
	protected long nativeGetDownloadLength(int pdInstance) {
		return mLength;
	}

	private void download(String url, String savePath, String userAgent, boolean resume, AtomicBoolean stopped) {
		File part = new File(savePath + ".ds");
		long written = resume ? part.length() : 0;
		long start = System.currentTimeMillis();
		int error = 7;
		event(stopped, PlayAndDownloadEvent.EVENT_DL_CONNECTING, 0, 0, 0, 0);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			if (userAgent != null)
				c.setRequestProperty("User-Agent", userAgent);
			if (written > 0)
				c.setRequestProperty("Range", "bytes=" + written + "-");
			int code = c.getResponseCode();
			if (code >= 400) {
				event(stopped, PlayAndDownloadEvent.EVENT_DL_ERROR, 0, 0, 0, code == 416 ? 23 : 22);
				return;
			}
			// Without 206 the server sends the whole file again
			if (code != 206)
				written = 0;
			long resumed = written;
			long total = c.getContentLengthLong() < 0 ? 0 : written + c.getContentLengthLong();
			long lastEvent = 0;
			error = 26;
			try (OutputStream out = new FileOutputStream(part, written > 0); InputStream in = c.getInputStream()) {
				byte[] buffer = new byte[65536];
				while (!stopped.get()) {
					error = 56;
					int n = in.read(buffer);
					if (n < 0)
						break;
					error = 26;
					out.write(buffer, 0, n);
					written += n;
					long now = System.currentTimeMillis();
					if (now - lastEvent >= PROGRESS_MS) {
						lastEvent = now;
						event(stopped, PlayAndDownloadEvent.EVENT_DL_DOWNLOADING, written, total, speed(written - resumed, start), 0);
					}
				}
			}
			if (stopped.get())
				return;
			if (written < total)
				throw new IOException("connection closed after " + written + " of " + total + " bytes");
			event(stopped, PlayAndDownloadEvent.EVENT_DL_DOWNLOADING, written, total, speed(written - resumed, start), 0);
			error = 26;
			Files.move(part.toPath(), Paths.get(savePath), StandardCopyOption.REPLACE_EXISTING);
			// mLength changes only when a download completes, so while a download runs
			// nativeGetDownloadLength gives 0 or the size of the last completed one.
			mLength = written;
			event(stopped, PlayAndDownloadEvent.EVENT_DL_COMPLETE, written, total, 0, 0);
		} catch (SocketTimeoutException e) {
			event(stopped, PlayAndDownloadEvent.EVENT_DL_ERROR, 0, 0, 0, PlayAndDownloadEvent.ERROR_DL_TIMEOUT);
		} catch (IOException e) {
			event(stopped, PlayAndDownloadEvent.EVENT_DL_ERROR, 0, 0, 0, error);
		}
	}

	private static long speed(long bytes, long start) {
		return bytes * 1000 / Math.max(1, System.currentTimeMillis() - start);
	}

	private void event(AtomicBoolean stopped, int type, long written, long total, long speed, int errorCode) {
		if (stopped.get())
			return;
		PlayAndDownloadEvent e = new PlayAndDownloadEvent();
		e.mEventType = type;
		e.mByteWrited = written;
		e.mByteTotal = total;
		e.mDLSpeed = speed;
		e.mErrorCode = errorCode;
		mRealObject.onPlayAndDLEvent(e);
	}
}
