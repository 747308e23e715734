/*
 * All task state lives in the OfflineItem, and the event handler drops events unless the item is
 * downloading. resume runs its prepare in an AsyncTask whose onPostExecute runs on the main
 * thread, as the handler does, so both write to the item there. pause, delete and releaseTask each
 * cancel a prepare still running before stopping the transfer.
 */
package com.rensato.player.stream;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rensato.player.DownloadManager;
import com.rensato.player.PlayAndDL.MovieStreamType;
import com.rensato.player.PlayAndDL.PlayAndDownload;
import com.rensato.player.PlayAndDL.PlayAndDownloadEvent;
import com.rensato.player.StreamDataProvider;
import com.rensato.player.common.Utils;
import com.rensato.player.interfaces.DownloadListener;

/**
 * Downloads one offline item for DownloadService. resume() sniffs the item's stream off the main
 * thread, gives the item a save path under the download folder and runs the transfer; the
 * transfer's events become the item's states, each reported to the listener with the old state.
 */
public class DownloadTask extends PlayAndDownload {

	/**
	 * Holds the state, sizes, stream and save path that all progress is written to.
	 */
	private OfflineItem mItem;
	private DownloadListener mListener;
	/**
	 * Kept so that pause, delete and releaseTask can cancel a prepare still running.
	 */
	private AsyncTask<Void, Void, Boolean> mPrepareTask;

	public DownloadTask(OfflineItem item, DownloadListener listener) {
		mItem = item;
		mListener = listener;
		setUserAgent(Utils.getUserAgent());
		// Events go to the main looper, so the item and the listener are used only on the main
		// thread.
		setEventHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Events still queued when the task was paused or stopped are dropped.
				if (mItem.getState() != OfflineItem.DOWNLOAD_STATE_DOWNLOADING)
					return;
				switch (msg.what) {
				case EVENT_DL_DOWNLOADING:
					Bundle bundle = msg.getData();
					// Both values are written into the item before the listener gets the bundle.
					mItem.setDownloadedSize(bundle.getLong(BUNDLE_DL_WRITED));
					mItem.setFileSize(bundle.getLong(BUNDLE_DL_TOTAL));
					mListener.onDownloadingInfo(mItem.getMovieId(), bundle);
					break;
				case EVENT_DL_COMPLETE:
					// An m3u8 stream's events count segments; the finished row shows the file's size.
					mItem.setFileSize(getOccupySpace(mItem.getSavePath()));
					changeState(OfflineItem.DOWNLOAD_STATE_FINISH);
					break;
				case EVENT_DL_ERROR:
					// Every error other than range, file read and timeout maps to the undefined
					// error state.
					if (msg.arg1 == PlayAndDownloadEvent.ERROR_DL_RANGE)
						changeState(OfflineItem.DOWNLOAD_STATE_ERROR_RANGE);
					else if (msg.arg1 == PlayAndDownloadEvent.ERROR_DL_FILE_READ)
						changeState(OfflineItem.DOWNLOAD_STATE_ERROR_DL_FILE_READ);
					else if (msg.arg1 == PlayAndDownloadEvent.ERROR_DL_TIMEOUT)
						changeState(OfflineItem.DOWNLOAD_STATE_ERROR_DL_TIMEOUT);
					else
						changeState(OfflineItem.DOWNLOAD_STATE_ERROR_UNDEFINE);
					break;
				case EVENT_DL_RETRY:
					// Restarting zeroes the retry count, so the retries made so far are added
					// back and the limit holds; the lock holds the restart's first error till then.
					synchronized (DownloadTask.this) {
						// Example: after two retries the restart resets the count to 0; adding 2
						// back makes the next retry count as the third.
						int retried = mRetryCount;
						resumeDownload();
						mRetryCount += retried;
					}
					break;
				}
			}
		});
	}

	public int getDownloadState() {
		return mItem.getState();
	}

	/**
	 * Starts only a task still waiting: one paused since the manager sent the command stays paused.
	 */
	public void resume() {
		if (mItem.getState() != OfflineItem.DOWNLOAD_STATE_WAITE)
			return;
		// Set before the prepare starts, so a second resume returns at once and events arriving
		// later are not dropped.
		changeState(OfflineItem.DOWNLOAD_STATE_DOWNLOADING);
		mPrepareTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// A restored item has no stream yet, nor URLs to sniff: the catalogue gives them again.
				// Both are blocking network work.
				if (mItem.getStreamType() == null) {
					if (mItem.getUrlInfo() == null && mItem.getPath() == null) {
						try {
							// The movie index is used as both ends of the range and the first
							// result's URL info is taken; any failure, an empty result included,
							// fails the prepare.
							mItem.setUrlInfo(StreamDataProvider.getMovieAndURLInfo(mItem.getSeriesId(),
									mItem.getTopClassifyId(), mItem.getMovieIndex(), mItem.getMovieIndex())
									.get(0).getUrlInfo());
						} catch (Exception e) {
							return false;
						}
					}
					// Sniffs at the item's chosen download resolution; a null result fails the
					// prepare below.
					mItem.setDLStreamType(mItem.startSniff(mItem.getDLResolution()));
				}
				return mItem.getStreamType() != null;
			}

			@Override
			protected void onPostExecute(Boolean hasStream) {
				// After cancel, AsyncTask skips onPostExecute, so a task paused during the prepare
				// does not reach this point.
				if (!hasStream) {
					changeState(OfflineItem.DOWNLOAD_STATE_ERROR_UNDEFINE);
					return;
				}
				// A path already set, as on a restored item, is kept, so the partly written file
				// is found again.
				if (mItem.getSavePath() == null) {
					// Named after the movie and unique by its id, with the extension of the format.
					String dir = DownloadManager.getInstance().getSavePath();
					Utils.ensurePathExist(dir, true);
					// Example: the movie A/B with id 42 and FLV format gives dir + A_B_42.flv; dir
					// is joined directly, so it must end in a separator.
					mItem.setSavePath(dir + Utils.getValidFileName(mItem.getMovieName()) + "_"
							+ mItem.getMovieId() + getExtension(mItem.getStreamType().getFormat()));
				}
				setDownloadStream(mItem.getStreamType());
				setSavePath(mItem.getSavePath());
				// Bytes already recorded mean a partial file, so the transfer continues instead of
				// starting over.
				if (mItem.getDownloadedSize() > 0)
					resumeDownload();
				else
					startDownload();
			}
		}.execute();
	}

	public void pause() {
		// The item's state is not changed here.
		cancelPrepare();
		stopDownload();
	}

	public void delete(boolean removeFiles) {
		cancelPrepare();
		stopDownload();
		if (removeFiles) {
			// Set again because a task deleted before its prepare finished never gave the
			// downloader its path.
			setSavePath(mItem.getSavePath());
			delDownloadFiles();
		}
		release();
	}

	/**
	 * Leaves the state at downloading, so the saved task takes the slot again on the next launch.
	 */
	public void releaseTask() {
		cancelPrepare();
		stopDownload();
		release();
	}

	/**
	 * Events come on the downloader's thread; a retry's restart holds the lock meanwhile.
	 */
	@Override
	public synchronized void onPlayAndDLEvent(PlayAndDownloadEvent event) {
		super.onPlayAndDLEvent(event);
	}

	private void cancelPrepare() {
		if (mPrepareTask != null)
			mPrepareTask.cancel(true);
	}

	private void changeState(int state) {
		// The item holds the new state before the listener runs, and the listener also gets the
		// old state.
		int oldState = mItem.getState();
		mItem.setState(state);
		mListener.onStateChange(mItem.getMovieId(), state, oldState);
	}

	private static String getExtension(int format) {
		switch (format) {
		case MovieStreamType.VIDEO_FORMAT_FLV:
			return ".flv";
		case MovieStreamType.VIDEO_FORMAT_M3U8:
			// The segments are merged into one MPEG transport stream.
			return ".ts";
		case MovieStreamType.VIDEO_FORMAT_WEBM:
			return ".webm";
		// Any other format, known or not, is saved as .mp4.
		default:
			return ".mp4";
		}
	}
}
