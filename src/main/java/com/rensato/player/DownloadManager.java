package com.rensato.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rensato.player.common.Connectivity;
import com.rensato.player.common.RemindNotification;
import com.rensato.player.common.SystemUtility;
import com.rensato.player.common.Utils;
import com.rensato.player.interfaces.DownloadListener;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.server.DownloadService;
import com.rensato.player.server.Types;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.OfflineItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Process-wide singleton holding the offline task list. mDownloadingTaskId holds the id of the
 * task it last started through the service, or -1 when none holds the slot. Commands reach
 * DownloadService as intents.
 */
public class DownloadManager implements DownloadListener
{
	private static final String TAG = "download_manager";

	private static DownloadManager mManager = null;
	private DownloadListener mListener = new NULLDownloadListener();
	private ArrayList<OfflineItem> mDownloadList;
	private long mDownloadingTaskId = -1;

	/**
	 * Every restored task is already in mDownloadList, so addDownloadTask finds it and does not
	 * append. Appending while this loop iterates would throw ConcurrentModificationException.
	 */
	private DownloadManager()
	{
		DataProviderManager dataManager = DataProviderManager.getInstance();
		mDownloadList = dataManager.getOfflineList();
		ArrayList<OfflineItem> tasksWithoutImage = new ArrayList<OfflineItem>();
		
		Context context = DataProviderManager.getAppContext();
		boolean flag3GActive = Connectivity.isConnected(context) && !Connectivity.isConnectedWiFi(context);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean allow3GDownload = sharedPref.getBoolean("pref_key_3g_download", false);
		for(OfflineItem task : mDownloadList)
		{
			// Pause running and waiting tasks when on a mobile connection without 3G download allowed
			if ((flag3GActive && !allow3GDownload) &&
				((task.getState() == OfflineItem.DOWNLOAD_STATE_DOWNLOADING) || (task.getState() == OfflineItem.DOWNLOAD_STATE_WAITE)))
			{
				task.setState(OfflineItem.DOWNLOAD_STATE_PAUSE);
			}
			if (task.getImgFilePath() == null && task.getTaskType() == OfflineItem.TASK_TYPE_NORMAL)
			{
				tasksWithoutImage.add(task);
			}
			addDownloadTask(task);
		}
		// Runs when no restored task was downloading; the first waiting task is then started.
		if (mDownloadingTaskId == -1)
		{
			resumeFirstWaitTask();
		}
		dataManager.downloadImages(tasksWithoutImage.toArray(new OfflineItem[tasksWithoutImage.size()]), mRequestListener);
	}

	/**
	 * Synchronized so concurrent first calls build a single manager. releaseDownload clears
	 * mManager, so a later call rebuilds from the saved list.
	 */
	synchronized public static DownloadManager getInstance()
	{
		if (mManager == null)
		{
			mManager = new DownloadManager();
		}
		return mManager;
	}

	public DownloadListener getDownloadListener()
	{
		return mListener;
	}

	/**
	 * Null becomes a no-op listener, so callbacks never need a null check.
	 */
	public void setDownloadListener(DownloadListener l)
	{
		if (l == null)
		{
			mListener = new NULLDownloadListener();
		}
		else
		{
			mListener = l;
		}
	}

	public ArrayList<OfflineItem> getDownloadList()
	{
		return mDownloadList;
	}

	/**
	 * Any task neither downloading nor waiting becomes waiting. It is sent the resume command only
	 * when the slot is free; otherwise it waits for resumeFirstWaitTask.
	 */
	public void resumeTask(OfflineItem task)
	{
		if ((task.getState() != OfflineItem.DOWNLOAD_STATE_DOWNLOADING) &&
			(task.getState() != OfflineItem.DOWNLOAD_STATE_WAITE))
		{
			int oldState = task.getState();
			task.setState(OfflineItem.DOWNLOAD_STATE_WAITE);
			this.onStateChange(task.getMovieId(), OfflineItem.DOWNLOAD_STATE_WAITE, oldState);
			if (mDownloadingTaskId == -1)
			{
				handleService(task.getMovieId(), Types.CMD_TYPE_RESUME_TASK, false);
				mDownloadingTaskId = task.getMovieId();
			}
		}
	}

	/**
	 * The pause command is sent only for a task that was downloading. Going through onStateChange
	 * frees the slot if this task held it and starts the next waiting task.
	 */
	public void pauseTask(OfflineItem task)
	{
		if ((task.getState() == OfflineItem.DOWNLOAD_STATE_DOWNLOADING) ||
			(task.getState() == OfflineItem.DOWNLOAD_STATE_WAITE))
		{
			int oldState = task.getState();
			task.setState(OfflineItem.DOWNLOAD_STATE_PAUSE);
			this.onStateChange(task.getMovieId(), OfflineItem.DOWNLOAD_STATE_PAUSE, oldState);
			if (oldState != OfflineItem.DOWNLOAD_STATE_WAITE)
			{
				handleService(task.getMovieId(), Types.CMD_TYPE_PAUSE_TASK, false);
			}
		}
	}

	/**
	 * Import tasks are plain files deleted here. Other types are removed by the service through
	 * the delete command, the only command carrying isDelFile. The slot is freed only if the task
	 * was downloading, or was the waiting task holding it.
	 */
	public void deleteTask(OfflineItem task, boolean isDelFile)
	{
		DataProviderManager dataManager = DataProviderManager.getInstance();
		dataManager.removeItemFromOffline(task);
		mDownloadList.remove(task);
		long downId = task.getMovieId();
		int oldState = task.getState();
		if (task.getTaskType() == OfflineItem.TASK_TYPE_IMPORT)
		{
			File file = new File(task.getSavePath());
			file.delete();
		}
		else
		{
			handleService(task.getMovieId(), Types.CMD_TYPE_DEELTE_TASK, isDelFile);
		}
		if ((oldState == OfflineItem.DOWNLOAD_STATE_DOWNLOADING) ||
			((oldState == OfflineItem.DOWNLOAD_STATE_WAITE) && (mDownloadingTaskId == downId)))
		{
			mDownloadingTaskId = -1;
			resumeFirstWaitTask();
		}
	}

	public OfflineItem getOfflineItemById(long id)
	{
		for (OfflineItem offlineItem : mDownloadList)
		{
			if (offlineItem.getMovieId() == id)
			{
				return offlineItem;
			}
		}
		return null;
	}

	public void addDownloadTask(long seriesId, int movieIndex, int topClassifyId, int quality)
	{
		GetMovieInfoTask movieTask = new GetMovieInfoTask();
		movieTask.setParams(seriesId, movieIndex, topClassifyId, quality);
		movieTask.execute(0);
	}

	/**
	 * Downloading or waiting tasks end as waiting; only a downloading task arriving while the slot
	 * is free takes it. Duplicates (same movie id for a normal task, same save path ignoring case
	 * for an import) are not re-added, but the start command is still sent for every normal task.
	 */
	public void addDownloadTask(OfflineItem task)
	{
		boolean takesSlot = false;
		if ((task.getState() == OfflineItem.DOWNLOAD_STATE_DOWNLOADING) || (task.getState() == OfflineItem.DOWNLOAD_STATE_WAITE))
		{
			if ((mDownloadingTaskId == -1) && (task.getState() == OfflineItem.DOWNLOAD_STATE_DOWNLOADING))
			{
				mDownloadingTaskId = task.getMovieId();
				takesSlot = true;
			}
			task.setState(OfflineItem.DOWNLOAD_STATE_WAITE);
		}

		boolean isExist = false;
		for (OfflineItem offItem : mDownloadList)
		{
			if (((task.getTaskType() == OfflineItem.TASK_TYPE_NORMAL) && (offItem.getMovieId() == task.getMovieId())) ||
			(task.getTaskType() == OfflineItem.TASK_TYPE_IMPORT && (task.getSavePath().equalsIgnoreCase(offItem.getSavePath()))))
			{
				isExist = true;
				break;

			}
		}
		if (!isExist)
		{
			mDownloadList.add(task);
			DataProviderManager dataManager = DataProviderManager.getInstance();
			dataManager.addItemToOfflineList(task);
		}
		if (task.getTaskType() == OfflineItem.TASK_TYPE_NORMAL)
		{
			handleService(task.getMovieId(), Types.CMD_TYPE_START_TASK, false);
		}
		if (takesSlot)
		{
			handleService(task.getMovieId(), Types.CMD_TYPE_RESUME_TASK, false);
		}
	}

	public String getDefaultSavePath()
	{
		DataProviderManager dataManager = DataProviderManager.getInstance();
		return dataManager.getExternalFilesDir() + "/downloaded/";
	}

	public String getSavePath()
	{
		String defPath = getDefaultSavePath();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DataProviderManager.getAppContext());
		String path = sharedPref.getString("offline_folder", defPath);
		return path;
	}

	public void saveAllTask()
	{
		DataProviderManager dataManager = DataProviderManager.getInstance();
		dataManager.saveOfflineList(mDownloadList);
	}

	public static class NULLDownloadListener implements DownloadListener
	{
		public void onDownloadingInfo(long id, Bundle data)
		{
		}

		public void onStateChange(long id, int state, int oldState)
		{
		}
	}

	public void onDownloadingInfo(long taskId, Bundle data)
	{
		mListener.onDownloadingInfo(taskId, data);
	}

	/**
	 * The matching task is persisted on every change. A file read error frees the slot, pauses
	 * every waiting task without starting another, and posts the offline notification.
	 */
	public void onStateChange(long taskId, int state, int oldState)
	{
		mListener.onStateChange(taskId, state, oldState);
		for (OfflineItem task : mDownloadList)
		{
			if (task.getMovieId() == taskId)
			{
				DataProviderManager dataManager = DataProviderManager.getInstance();
				dataManager.addItemToOfflineList(task);
			}
		}
		if (state == OfflineItem.DOWNLOAD_STATE_ERROR_DL_FILE_READ)
		{
			mDownloadingTaskId = -1;
			for(OfflineItem task: mDownloadList)
			{
				if (task.getState() == OfflineItem.DOWNLOAD_STATE_WAITE)
				{
					task.setState(OfflineItem.DOWNLOAD_STATE_PAUSE);
				}
			}
			Context cxt = DataProviderManager.getAppContext();
			Bundle option = new Bundle();
			option.putInt("notificationId", RemindNotification.OfflineRemindId);
			option.putString("programName", cxt.getString(R.string.offline_task_write_failed_summary));
			RemindNotification.showNotification(cxt,
					R.drawable.icon,
					cxt.getString(R.string.offline_task_write_failed),
					cxt.getString(R.string.offline_task_write_failed),
					null,
					option);
		}
		else if (taskId == mDownloadingTaskId && state != OfflineItem.DOWNLOAD_STATE_DOWNLOADING)
		{
			mDownloadingTaskId = -1;
			resumeFirstWaitTask();
		}
	}

	/**
	 * Picks the first waiting task in list order, and does nothing while a task holds the slot.
	 */
	private void resumeFirstWaitTask()
	{
		if (mDownloadingTaskId == -1)
		{
			for (OfflineItem task : mDownloadList)
			{
				if (task.getState() == OfflineItem.DOWNLOAD_STATE_WAITE)
				{
					handleService(task.getMovieId(), Types.CMD_TYPE_RESUME_TASK, false);
					mDownloadingTaskId = task.getMovieId();
					break;
				}
			}

		}

	}

	/**
	 * Does nothing until the application context is available.
	 */
	public void handleService(long movieId, int cmdType, boolean isDeleteFile)
	{

		Context context = DataProviderManager.getAppContext();
		if (context != null)
		{
			Intent serviceIntent = new Intent(context, DownloadService.class);
			serviceIntent.putExtra("movieIndex", movieId);
			serviceIntent.putExtra("cmd_type", cmdType);
			if (cmdType == Types.CMD_TYPE_DEELTE_TASK)
			{
				serviceIntent.putExtra("isFileRemove", isDeleteFile);
			}
			context.startService(serviceIntent);
		}
	}

	/**
	 * Saves the list first, then stops the service and drops the singleton.
	 */
	public void releaseDownload()
	{
		saveAllTask();
		Context context = DataProviderManager.getAppContext();
		Intent serviceIntent = new Intent(context, DownloadService.class);
		context.stopService(serviceIntent);
		mListener = new NULLDownloadListener();
		mManager = null;
	}

	private class GetMovieInfoTask extends AsyncTask<Integer, Integer, Integer>
	{
		private static final int OnGetDataComplete = 1;
		private static final int OnDataChange   = 2;
		
		private long mSeriesId;
		private int mMovieIndex;
		private int mTopClassifyId;
		private int mQuality;
		
		private OfflineItem mData;

		public GetMovieInfoTask()
		{
		}
		
		public void setParams(long seriesId, int movieIndex, int topClassifyId, int quality)
		{
			mSeriesId = seriesId;
			mMovieIndex = movieIndex;
			mTopClassifyId = topClassifyId;
			mQuality = quality;
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{
			try
			{
				// Start and end index are both mMovieIndex, so one movie is requested. An empty
				// result throws and is only logged, so no task is added.
				MediaItem item = StreamDataProvider.getMovieAndURLInfo(mSeriesId, mTopClassifyId, mMovieIndex, mMovieIndex).get(0);
				mData = new OfflineItem(item);
				mData.setDLResolution(mQuality);
				mData.setState((mDownloadingTaskId == -1) ? OfflineItem.DOWNLOAD_STATE_DOWNLOADING : OfflineItem.DOWNLOAD_STATE_WAITE);
				
				// Published before the cover download, so the task is listed even if the cover
				// fetch fails.
				publishProgress(new Integer[]{OnGetDataComplete});
				
				if (!isCancelled() && SystemUtility.isExternalStorageExist())
				{
					Utils.ensurePathExist(getSavePath(), true);

					String imgUrl = item.getImgUrl();
					DataProviderManager dataManager = DataProviderManager.getInstance();
					// Covers are cached under the md5 of their URL, so an existing file is reused
					// without a network call. A cover is written beside it and renamed only once
					// complete, so one that breaks off leaves no file to reuse.
					String imgPath = dataManager.getCachePath() + Utils.md5(imgUrl) + ".png";
					File file = new File(imgPath);
					if (!file.exists())
					{
						InputStream is = Utils.getNetStream(imgUrl);
						File part = new File(imgPath + ".part");
						part.createNewFile();
						FileOutputStream fos = new FileOutputStream(part);

						byte[] buf = new byte[128 * 1024];

						int count = -1;
						while ((count = is.read(buf)) > 0)
						{
							fos.write(buf, 0, count);
						}
						fos.close();
						is.close();
						part.renameTo(file);
					}
					mData.setImgFilePath(imgPath);
					publishProgress(new Integer[]{OnDataChange});
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "get movie info error seriesId = " + mSeriesId + ", movie index = " + mMovieIndex);
			}
			return null;
		}

		protected void onProgressUpdate(Integer... values)
		{
			if (!isCancelled())
			{
				switch (values[0])
				{
					case OnGetDataComplete:
						addDownloadTask(mData);
						break;
					case OnDataChange:
						mListener.onStateChange(0, 0 ,0);
						break;
				}
			}
		}
	}
	
	private RequestListener mRequestListener = new RequestListener(){

		@Override
		public void onGetDataComplete(Object data, Object param) {
			
		}

		@Override
		public boolean onException(Exception e, Object param) {
			return false;
		}

		@Override
		public void onDataChanged(int movieIndex) {
			mListener.onStateChange(0,0,0);
			
		}
		
	};
}
