package com.rensato.player;

import android.os.Handler;
import android.view.SurfaceHolder;

import com.rensato.player.interfaces.MediaPlayerBase;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import jcifs.smb.SmbFileInputStream;

/**
 * Stand-in for DaroonMediaPlayer, the native software player engine (it decodes and renders on
 * the surface), which is not part of this project. This one decodes and draws nothing. It really
 * opens and reads its source (a local file, a VIDEO_TS folder as one stream, http(s), smb:// through
 * jcifs, an HLS playlist as its segments in turn), takes the duration from an HLS playlist that ends or
 * from an MP4 header, and the picture size from the MP4 header (a source with no duration is live
 * and ends with its data), and drives the position events with a clock. Given a
 * :sout= option it starts on setDataSource and copies the bytes it reads to the file the option
 * names. Tracks, titles, chapters and programs are not known without decoding: -1 or 0.
 */
public class DaroonMediaPlayer implements MediaPlayerBase {
	private static final int TICK_MS = 500;
	private static final int FTYP = 0x66747970, MOOV = 0x6d6f6f76, TRAK = 0x7472616b,
			MVHD = 0x6d766864, TKHD = 0x746b6864;

	/**
	 * release() clears this, so the next getInstance builds a new player.
	 */
	private static MediaPlayerBase instance = null;
	private Handler mEventHandler = null;
	private String mPath = null;
	private String mSout = null;
	/**
	 * The reading of the current source; a replaced reader posts nothing and stops reading.
	 */
	private volatile Reader mReader = null;
	private Timer mTimer = null;
	private int mMediaState = 0;
	private long mDuration = 0;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * Position in ms when the clock last started; the clock runs while mClockStart >= 0.
	 */
	private long mPosition = 0;
	private long mClockStart = -1;
	private long mLastRead = 0;
	private int mSpeed = 0;

	public static synchronized MediaPlayerBase getInstance() {
		if (instance == null) {
			instance = new DaroonMediaPlayer();
		}
		return instance;
	}

	public synchronized void setOptions(String[] options) {
		for (String option : options) {
			if (option.startsWith(":sout=")) {
				mSout = option;
			}
		}
	}

	@Override
	public synchronized void setEventHandler(Handler handler) {
		mEventHandler = handler;
	}

	@Override
	public synchronized void setDataSource(String path) {
		mPath = path;
		if (mSout != null) {
			start();
		}
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
	}

	@Override
	public void prepare() {
	}

	/**
	 * Opens the source on a thread and starts playing by itself once it is open.
	 */
	@Override
	public synchronized void prepareAsync() {
		if (mReader == null) {
			start();
		}
	}

	private void start() {
		String dst = null;
		int i = mSout == null ? -1 : mSout.indexOf("file{dst=");
		if (i >= 0) {
			dst = mSout.substring(i + 9, mSout.indexOf('}', i));
		}
		mReader = new Reader(mPath, dst);
		mReader.start();
	}

	@Override
	public synchronized void play() {
		if (mMediaState == MediaState.MediaState_Paused) {
			mClockStart = now();
			mMediaState = MediaState.MediaState_Playing;
			post(MEDIA_PLAYER_STATE_PLAYING, 0);
		}
	}

	@Override
	public synchronized void pause() {
		if (mMediaState == MediaState.MediaState_Playing) {
			mPosition = getPosition();
			mClockStart = -1;
			mMediaState = MediaState.MediaState_Paused;
			post(MEDIA_PLAYER_STATE_PAUSED, 0);
		}
	}

	@Override
	public synchronized void stop() {
		close();
		mMediaState = MediaState.MediaState_Stopped;
		post(MEDIA_PLAYER_STATE_STOPED, 0);
	}

	@Override
	public synchronized void reset() {
		close();
		mPath = null;
		mSout = null;
		mMediaState = MediaState.MediaState_NothingSpecial;
		mDuration = 0;
		mVideoWidth = 0;
		mVideoHeight = 0;
		mPosition = 0;
		mSpeed = 0;
	}

	@Override
	public synchronized void release() {
		reset();
		mEventHandler = null;
		synchronized (DaroonMediaPlayer.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private void close() {
		if (mReader != null) {
			mReader.close();
			mReader = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mPosition = getPosition();
		mClockStart = -1;
	}

	@Override
	public synchronized void seekTo(long where) {
		if (mDuration > 0) {
			mPosition = Math.max(0, Math.min(where, mDuration));
			if (mClockStart >= 0) {
				mClockStart = now();
			}
			post(MEDIA_PLAYER_PROGRESS_UPDATE, (int) mPosition);
		}
	}

	@Override
	public synchronized boolean isPlaying() {
		return mMediaState == MediaState.MediaState_Playing;
	}

	@Override
	public synchronized int getMediaState() {
		return mMediaState;
	}

	@Override
	public synchronized long getDuration() {
		return mDuration;
	}

	@Override
	public synchronized long getPosition() {
		long position = mClockStart < 0 ? mPosition : mPosition + now() - mClockStart;
		return mDuration > 0 ? Math.min(position, mDuration) : position;
	}

	@Override
	public synchronized boolean isSeekable() {
		return mDuration > 0;
	}

	@Override
	public synchronized boolean hasVideo() {
		return mVideoWidth > 0;
	}

	/**
	 * KB/s read from the source over the last clock tick.
	 */
	@Override
	public synchronized int getDownloadSpeed() {
		return mSpeed;
	}

	private synchronized void onOpened(Reader reader, long duration, int width, int height) {
		if (reader != mReader) {
			return;
		}
		mDuration = duration;
		mVideoWidth = width;
		mVideoHeight = height;
		post(MEDIA_PLAYER_BUFFERING_UPDATE, 10000);
		mMediaState = MediaState.MediaState_Playing;
		mClockStart = now();
		post(MEDIA_PLAYER_STATE_PLAYING, 0);
		if (mDuration > 0) {
			post(MEDIA_PLAYER_DURATION_CHANGED, (int) mDuration);
		}
		if (mVideoWidth > 0) {
			post(MEDIA_PLAYER_VIDEO_SIZE_CHANGED, mVideoWidth, mVideoHeight);
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				tick();
			}
		}, 0, TICK_MS);
	}

	private synchronized void tick() {
		if (mReader == null || mMediaState != MediaState.MediaState_Playing) {
			return;
		}
		mSpeed = (int) ((mReader.mRead - mLastRead) * 1000 / TICK_MS / 1024);
		mLastRead = mReader.mRead;
		long position = getPosition();
		post(MEDIA_PLAYER_PROGRESS_UPDATE, (int) position);
		if (mDuration > 0 && position >= mDuration) {
			end();
		}
	}

	/**
	 * A live source (no duration) ends with its data.
	 */
	private synchronized void onSourceEnd(Reader reader) {
		if (reader == mReader && mDuration == 0) {
			end();
		}
	}

	private void end() {
		mTimer.cancel();
		mTimer = null;
		mPosition = getPosition();
		mClockStart = -1;
		mMediaState = MediaState.MediaState_Stopped;
		post(MEDIA_PLAYER_COMPLETION, 0);
	}

	private synchronized void onError(Reader reader) {
		if (reader == mReader) {
			close();
			mMediaState = MediaState.MediaState_Stopped;
			post(MEDIA_PLAYER_ERROR, 0);
		}
	}

	private void post(int what, int arg1) {
		post(what, arg1, 0);
	}

	private void post(int what, int arg1, int arg2) {
		if (mEventHandler != null) {
			mEventHandler.sendMessage(mEventHandler.obtainMessage(what, arg1, arg2));
		}
	}

	private static long now() {
		return System.nanoTime() / 1000000;
	}

	private static InputStream open(String path) throws IOException {
		if (path.startsWith("smb://")) {
			return new SmbFileInputStream(path);
		}
		if (path.startsWith("http://") || path.startsWith("https://")) {
			InputStream in = new BufferedInputStream(new URL(path).openStream());
			byte[] head = new byte[7];
			in.mark(head.length);
			int n = in.read(head);
			in.reset();
			return n == head.length && new String(head, "US-ASCII").equals("#EXTM3U")
					? HlsStream.open(new URL(path), in) : in;
		}
		File file = new File(path.startsWith("file://") ? path.substring(7) : path);
		if (file.isDirectory()) {
			// A VIDEO_TS folder: its .VOB files in name order
			File[] files = file.listFiles();
			Arrays.sort(files);
			Vector<InputStream> parts = new Vector<InputStream>();
			for (File part : files) {
				if (part.getName().toUpperCase().endsWith(".VOB")) {
					parts.add(new FileInputStream(part));
				}
			}
			if (parts.isEmpty()) {
				throw new IOException("no VOB files in " + file);
			}
			return new SequenceInputStream(parts.elements());
		}
		return new FileInputStream(file);
	}

	/**
	 * An HLS playlist read as one source: the first variant of a master playlist, then the
	 * segments of the media playlist in turn, each opened when the one before it ends. The
	 * duration is the playlist's total when it has #EXT-X-ENDLIST, else 0 (live).
	 */
	private static class HlsStream extends InputStream {
		private final ArrayList<URL> mSegments = new ArrayList<URL>();
		private long mDuration = 0;
		private InputStream mSegment = null;
		private int mNext = 0;

		static InputStream open(URL url, InputStream in) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			HlsStream hls = new HlsStream();
			double seconds = 0;
			boolean variant = false;
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					if (line.startsWith("#EXT-X-STREAM-INF")) {
						variant = true;
					} else if (line.startsWith("#EXTINF:")) {
						seconds += Double.parseDouble(line.substring(8).split(",")[0]);
					} else if (line.equals("#EXT-X-ENDLIST")) {
						hls.mDuration = Math.round(seconds * 1000);
					} else if (line.length() > 0 && !line.startsWith("#")) {
						URL uri = new URL(url, line);
						if (variant) {
							return DaroonMediaPlayer.open(uri.toString());
						}
						hls.mSegments.add(uri);
					}
				}
			} finally {
				reader.close();
			}
			return hls;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			while (true) {
				if (mSegment == null) {
					if (mNext >= mSegments.size()) {
						return -1;
					}
					mSegment = mSegments.get(mNext++).openStream();
				}
				int n = mSegment.read(b, off, len);
				if (n >= 0) {
					return n;
				}
				mSegment.close();
				mSegment = null;
			}
		}

		@Override
		public void close() throws IOException {
			if (mSegment != null) {
				mSegment.close();
			}
		}
	}

	/**
	 * Opens and reads one source to its end, copying what it reads to the recording file if any.
	 */
	private class Reader extends Thread {
		private final String mSource;
		private final String mDst;
		private volatile InputStream mIn = null;
		private volatile long mRead = 0;
		private byte[] mBuffer = new byte[65536];

		Reader(String source, String dst) {
			mSource = source;
			mDst = dst;
		}

		@Override
		public void run() {
			OutputStream out = null;
			try {
				mIn = open(mSource);
				if (mDst != null) {
					out = new FileOutputStream(mDst);
				}
				final OutputStream copy = out;
				DataInputStream in = new DataInputStream(new FilterInputStream(mIn) {
					@Override
					public int read() throws IOException {
						int b = super.read();
						if (b >= 0) {
							count(new byte[] { (byte) b }, 0, 1);
						}
						return b;
					}

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						int n = super.read(b, off, len);
						count(b, off, n);
						return n;
					}

					private void count(byte[] b, int off, int n) throws IOException {
						if (n > 0) {
							mRead += n;
							if (copy != null) {
								copy.write(b, off, n);
							}
						}
					}
				});
				probe(in);
				while (mReader == this && in.read(mBuffer) != -1) {
				}
				onSourceEnd(this);
			} catch (IOException e) {
				onError(this);
			} finally {
				close();
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
			}
		}

		/**
		 * Walks the MP4 boxes up to the end of moov (stepping into moov and trak) for the
		 * duration (mvhd) and the picture size (the first tkhd with a width), then reports the
		 * source open. A source that does not start with ftyp is taken as live.
		 */
		private void probe(DataInputStream in) throws IOException {
			long duration = 0;
			int width = 0;
			int height = 0;
			long moovEnd = Long.MAX_VALUE;
			boolean first = true;
			while (mRead < moovEnd) {
				long start = mRead;
				long size = in.readInt() & 0xffffffffL;
				int type = in.readInt();
				if (first && type != FTYP) {
					break;
				}
				first = false;
				if (size == 1) {
					size = in.readLong();
				} else if (size == 0) {
					break; // the last box, to the end of the source
				}
				if (type == MOOV) {
					moovEnd = start + size;
				} else if (type != TRAK) {
					if (type == MVHD) {
						int version = in.readInt() >>> 24;
						skip(in, version == 1 ? 16 : 8);
						long scale = in.readInt() & 0xffffffffL;
						long length = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
						duration = scale > 0 ? length * 1000 / scale : 0;
					} else if (type == TKHD && width == 0) {
						int version = in.readInt() >>> 24;
						skip(in, version == 1 ? 84 : 72);
						width = in.readInt() >> 16;
						height = in.readInt() >> 16;
					}
					skip(in, start + size - mRead);
				}
			}
			onOpened(this, mIn instanceof HlsStream ? ((HlsStream) mIn).mDuration : duration, width, height);
		}

		private void skip(DataInputStream in, long n) throws IOException {
			while (n > 0) {
				int r = in.read(mBuffer, 0, (int) Math.min(mBuffer.length, n));
				if (r < 0) {
					throw new EOFException();
				}
				n -= r;
			}
		}

		void close() {
			try {
				if (mIn != null) {
					mIn.close();
				}
			} catch (IOException e) {
			}
		}
	}

	@Override
	public int getChapterCount() {
		return -1;
	}

	@Override
	public int getChapterCountForTitle(int title) {
		return -1;
	}

	@Override
	public void nextChapter() {
	}

	@Override
	public void previousChapter() {
	}

	@Override
	public int getChapter() {
		return -1;
	}

	@Override
	public void setChapter(int chapter) {
	}

	@Override
	public int getTitle() {
		return -1;
	}

	@Override
	public void setTitle(int title) {
	}

	@Override
	public int getTitleCount() {
		return -1;
	}

	@Override
	public int getProgram() {
		return 0;
	}

	@Override
	public void setProgram(int program) {
	}

	@Override
	public int getProgramCount() {
		return 0;
	}

	@Override
	public void getProgramDescription(ArrayList<String> descriptions) {
	}

	@Override
	public int getAudioTrack() {
		return -1;
	}

	@Override
	public void setAudioTrack(int index) {
	}

	@Override
	public int getAudioTrackCount() {
		return -1;
	}

	@Override
	public int getAudioChannel() {
		return 0;
	}

	@Override
	public void setAudioChannel(int channel) {
	}

	@Override
	public void getAudioChannelDescription(ArrayList<String> descriptions) {
	}

	@Override
	public int getSubtitle() {
		return -1;
	}

	@Override
	public void setSubtitle(int index) {
	}

	@Override
	public int getSubtitleCount() {
		return -1;
	}

	@Override
	public int setSubtitleFile(String subtitlePath) {
		return -1;
	}

	@Override
	public void getSubtitleDescription(ArrayList<String> descriptions) {
	}

	@Override
	public byte[] getThumbnailMediaInfo(MediaItem mediaItem, int width, int height) {
		return null;
	}

	@Override
	public void getAudioDescription(ArrayList<String> descriptions) {
	}

	@Override
	public int selectDVDMenuButton(int x, int y) {
		return -1;
	}

	@Override
	public void navigate(int navigateType) {
	}

	@Override
	public void gotoDVDMenu(int dvdMenu) {
	}

	@Override
	public int getMediaFileType(String path) {
		return 0;
	}

	@Override
	public int setPlayerSettings(PlayerSettings playerSetting) {
		return -1;
	}

	@Override
	public void setTimeshiftSettings(TimeshiftSettings settings) {
	}
}
