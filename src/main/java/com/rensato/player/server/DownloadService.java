/*
 * Android service that keeps one DownloadTask per movie id, created on first use from the
 * OfflineItem that DownloadManager returns for that id. Each start intent carries a command type
 * and a movie id. handleCommand pauses, resumes or deletes the matching task, and drops it from
 * the map on delete. START_STICKY lets the system restart the service with a null intent, which
 * onStartCommand skips. On destroy, only tasks still downloading are released.
 */
package com.rensato.player.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.rensato.player.DownloadManager;
import com.rensato.player.stream.DownloadTask;
import com.rensato.player.stream.OfflineItem;

import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {

	static final String TAG = "DownloadService";
	private Map<Long, DownloadTask> tasks = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		tasks = new HashMap<Long, DownloadTask>();
		DownloadManager.getInstance();
		Log.d(TAG, "onCreate");
		
	}
	
	@Override
	public void onStart(Intent intent, int startId) {

		handleCommand(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand intent = " + ((intent == null)?"null":"not null") + ", flags = " + flags + ", startId = " + startId);
		if (intent != null) {
			handleCommand(intent);
		}
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		for (Long key : tasks.keySet())
		{
			DownloadTask task = tasks.get(key);
			if(task.getDownloadState() == OfflineItem.DOWNLOAD_STATE_DOWNLOADING)
				task.releaseTask();
		}
	}

	protected void handleCommand(Intent intent) {
		// Missing extras default to CMD_TYPE_UNKNOW and movie id 0. CMD_TYPE_UNKNOW only ensures
		// the task exists.
		final int type = intent.getIntExtra(Types.CMD_TYPE, Types.CMD_TYPE_UNKNOW);
		final long movieId = intent.getLongExtra(Types.CMD_MOVIE_INDEX, 0);

		DownloadTask task = null;
		// An id with no matching item ends the command without creating or storing any task.
		if (!tasks.containsKey(movieId)) {
			OfflineItem item = DownloadManager.getInstance().getOfflineItemById(movieId);
			if(null == item) {
				return;
			}
			
			task = new DownloadTask(item,  DownloadManager.getInstance());
			tasks.put(movieId, task);
		}
		
		task = tasks.get(movieId);
		// CMD_TYPE_START_TASK, like the unknown type, matches no branch and only ensures the task
		// exists.
		if (type == Types.CMD_TYPE_DEELTE_TASK) {
			boolean removeFiles = intent.getBooleanExtra(Types.CMD_IS_REMOVE_FILE, false);
			task.delete(removeFiles);
			// Removing the task after deleting it means a later command for the same id builds a
			// fresh task.
			tasks.remove(movieId);
		} else if (type == Types.CMD_TYPE_PAUSE_TASK) {
			task.pause();
		} else if (type == Types.CMD_TYPE_RESUME_TASK) {
			task.resume();
		}
	}
}
