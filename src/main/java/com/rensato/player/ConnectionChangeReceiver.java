/*
 * Resumes or pauses offline downloads when connectivity changes.
 */
package com.rensato.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rensato.player.common.Connectivity;
import com.rensato.player.stream.OfflineItem;

import java.util.ArrayList;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "ConnectionChangeReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		boolean capability3G = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_3g_download", false);
		
		// Downloads resume on Wi-Fi, or on any connection when the pref_key_3g_download preference
		// is on, which defaults to off.
		if (Connectivity.isConnectedWiFi(context) || 
				(Connectivity.isConnected(context) && capability3G)) {
			// Resume the download task;
			Log.d(TAG, "Wi-Fi connected, resume download task.");
			DownloadManager manager = DownloadManager.getInstance();
			if (manager == null) {
				return;
			}
			ArrayList<OfflineItem> downloadList = manager.getDownloadList();
			for (OfflineItem item : downloadList) {
				// Resumes every item whose state is at or above DOWNLOAD_STATE_ERROR_UNDEFINE.
				if (item.getState() >= OfflineItem.DOWNLOAD_STATE_ERROR_UNDEFINE) {
					manager.resumeTask(item);
				}
			}
		} else if (Connectivity.isConnected(context)) {
			// pause the task
			Log.d(TAG, "3G connected, pause download task.");
			DownloadManager manager = DownloadManager.getInstance();
			ArrayList<OfflineItem> downloadList = manager.getDownloadList();
			for (OfflineItem item : downloadList) {
				if (item.getState() == OfflineItem.DOWNLOAD_STATE_WAITE 
						|| item.getState() == OfflineItem.DOWNLOAD_STATE_DOWNLOADING) {
					manager.pauseTask(item);
				}
			}
		}
	}
}
