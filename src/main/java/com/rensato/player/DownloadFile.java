/*
 * Downloads one URL to a local file on a background thread and mirrors its progress in an ongoing
 * status-bar notification. The caller sets the URL, save path, texts and an outer Handler, then
 * calls download(). The download thread posts progress, completion or failure messages to an inner
 * Handler, which redraws the shared Notification on the Looper thread that built this object. It
 * then forwards each message's what, arg1 and arg2 to the outer Handler, while cancel() sets a
 * volatile flag the copy loop polls.
 */
package com.rensato.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile
{
	/**
	 * Message codes used on the inner Handler and in the copies forwarded to the outer Handler;
	 * arg1 carries the percent.
	 */
	public static final int NOTIFY_DOWNLOAD_PROGRESS = 0x1000;
	public static final int NOTIFY_DOWNLOAD_COMPLETE = 0x1001;
	public static final int NOTIFY_DOWNLOAD_EXCEPTION = 0x1002;

	private String mUrl = null;
	private Handler mHandlerOutter = null;
	private Handler mHandlerInner = null;
	private String mSavePath = null;
	private String mName = null;
	private String mDescription = null;
	private volatile boolean mCanceled = false;
	private Context mContext = null;
	private NotificationManager mNotificationManager = null;

	private static final int DOWNLOAD_BLOCK_SIZE = 10 * 1024;
	private static final int NOTIFICATION_ID = 100;

	/**
	 * The no-argument Handler built in initHandler binds to the Looper of the thread running this
	 * constructor, so that thread must have one, and every notification update happens there.
	 */
	public DownloadFile(Context context)
	{
		mContext = context;
		initHandler();

		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}

	public void setHandler(Handler handler)
	{
		mHandlerOutter = handler;
	}

	public void setSavePath(String path)
	{
		mSavePath = path;
	}

	public String getSavePath()
	{
		return mSavePath;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public void setDescription(String desc)
	{
		mDescription = desc;
	}

	/**
	 * Each call starts a new thread; the URL, save path and outer Handler must already be set,
	 * since doDownload reads them and every message is forwarded to that Handler.
	 */
	public void download()
	{
		(new Thread()
		{
			@Override
			public void run()
			{
				doDownload();
			}
		}).start();
	}
	
	/**
	 * Only raises the flag; the copy loop notices it after the block it is writing, then removes
	 * the notification and deletes the partial file.
	 */
	public void cancel()
	{
		mCanceled  = true;
	}

	private void doDownload()
	{
		// Used for notification about progress.
		Notification notify = new Notification(android.R.drawable.stat_sys_download, mName, System.currentTimeMillis());
		// Ongoing and not clearable while the download runs; the completion and error branches
		// replace these flags with FLAG_AUTO_CANCEL.
		notify.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		notify.contentView = new RemoteViews(mContext.getPackageName(), R.layout.status_bar_ongoing_event_progress_bar);
		notify.contentView.setProgressBar(R.id.downloadProgress, 100, 0, false);
		notify.contentView.setTextViewText(R.id.downloadText, mName);
		notify.contentView.setTextViewText(R.id.description, mDescription);

		Context cxt = mContext.getApplicationContext();
		Intent intent = new Intent("com.rensato.downloading");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(cxt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notify.contentIntent = contentIntent;

		sendNotify(NOTIFY_DOWNLOAD_PROGRESS, 0, notify);

		int percent = 0;
		File file = new File(mSavePath);

		HttpURLConnection urlConn = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			urlConn = (HttpURLConnection)(new URL(mUrl).openConnection());
			inputStream = urlConn.getInputStream();
			outputStream = new FileOutputStream(file);

			byte[] buffer = new byte[DOWNLOAD_BLOCK_SIZE];
			long size = 0;
			// getContentLength returns -1 when the server sends no length, so the percentage below
			// is then negative and no progress message is posted.
			long length = urlConn.getContentLength();
			int readCount = 0;

			while (true)
			{
				readCount = inputStream.read(buffer);
				if (readCount == -1)
				{
					break;
				}

				outputStream.write(buffer, 0, readCount);
				size += readCount;
				// Example: 51200 of 204800 bytes gives 25; a message is posted only when the value
				// rises, so at most one per whole percent.
				int nowPercent = (int)(size * 100 / length);
				if (nowPercent > percent)
				{
					percent = nowPercent;

					sendNotify(NOTIFY_DOWNLOAD_PROGRESS, percent, notify);
				}

				// Checked after the block is written, so a cancel deletes whatever part of the
				// file already exists.
				if (mCanceled)
				{
					mNotificationManager.cancel(NOTIFICATION_ID);
					file.delete();
					break;
				}
			}

			// Send download complete notification immediently
			if (!mCanceled)
			{
				outputStream.flush();
				
				sendNotify(NOTIFY_DOWNLOAD_COMPLETE, 100, notify);
			}
			else
			{
				mNotificationManager.cancel(NOTIFICATION_ID);
			}
		}
		catch (Exception e)
		{
			// A failure while opening or reading the connection or writing the file ends in the
			// error notification with percent 0.
			sendNotify(NOTIFY_DOWNLOAD_EXCEPTION, 0, notify);
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (outputStream != null)
				{
					outputStream.close();
				}
				if (inputStream != null)
				{
					inputStream.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void sendNotify(int notifyId, int value, Notification notify)
	{
		// arg1 carries the percent, arg2 the notification id and obj the one Notification shared
		// by every message, so each update edits the same views.
		Message msg = Message.obtain(mHandlerInner, notifyId, value, NOTIFICATION_ID, notify);
		mHandlerInner.sendMessage(msg);
	}

	private void initHandler()
	{
		mHandlerInner = new Handler()
		{
			public void handleMessage(Message msg)
			{
				Notification notify = (Notification)msg.obj;
				int id = msg.arg2;
				switch (msg.what)
				{
				case NOTIFY_DOWNLOAD_PROGRESS:
				{
					// Progress queued before a cancel must not bring back the notification it removed.
					if (mCanceled)
					{
						break;
					}
					int percent = msg.arg1;
					notify.contentView.setProgressBar(R.id.downloadProgress, 100, percent, false);
					notify.contentView.setTextViewText(R.id.percetText, percent + "%");
					mNotificationManager.notify(id, notify);
				}
					break;

				case NOTIFY_DOWNLOAD_COMPLETE:
				{
					//Send download complete notification
					notify.flags = Notification.FLAG_AUTO_CANCEL;
					notify.icon = android.R.drawable.stat_sys_download_done;
					notify.contentView.setProgressBar(R.id.downloadProgress, 100, 100, false);
					notify.contentView.setTextViewText(R.id.downloadText, mContext.getString(R.string.msg_download_finished));
					mNotificationManager.notify(id, notify);
				}
					break;

				case NOTIFY_DOWNLOAD_EXCEPTION:
				{
					//Send download error notification
					notify.flags = Notification.FLAG_AUTO_CANCEL;
					notify.icon = android.R.drawable.stat_notify_error;
					notify.contentView.setImageViewResource(R.id.downloadImg, android.R.drawable.stat_sys_warning);
					notify.contentView.setTextViewText(R.id.downloadText, mContext.getString(R.string.msg_check_update_error));
					notify.contentView.setTextColor(R.id.downloadText, Color.RED);
					mNotificationManager.notify(id, notify);
				}
					break;

				default:
					break;
				}// End 'switch'

				// Runs after every code, including progress dropped after a cancel; only what,
				// arg1 and arg2 are copied, so the outer Handler never receives the Notification.
				Message outterMsg = new Message();
				outterMsg.what = msg.what;
				outterMsg.arg1 = msg.arg1;
				outterMsg.arg2 = msg.arg2;
				mHandlerOutter.sendMessage(outterMsg);
			}
		};
	}
}
