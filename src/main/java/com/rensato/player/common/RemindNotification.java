/*
 * Schedules reminder notifications through AlarmManager and posts them when the alarm fires.
 * setNotification reads notificationId and time from a bundle and sets an RTC_WAKEUP alarm that
 * broadcasts to TimeToNotice with the whole bundle. cancelNotification rebuilds a matching
 * PendingIntent to cancel that alarm. TimeToNotice hands the bundle to showNotification.
 * showNotification builds a notification with a title and ticker from resources and the bundle's
 * programName as text. Tapping it opens MainActivity with RemindAction and the same extras.
 */
package com.rensato.player.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rensato.player.MainActivity;
import com.rensato.player.R;

import java.util.Calendar;

public class RemindNotification {
	private Calendar mCalendar;
	public final static int GuideRemindId = 1001;
	public final static int OfflineRemindId =1002;
	public static String RemindAction = "com.rensato.player.remind";

	public RemindNotification() {
		mCalendar = Calendar.getInstance();
	}

	public void setNotification(Context context, Bundle bundle) {
		int notificationId = bundle.getInt("notificationId");
		long time = bundle.getLong("time");
		mCalendar.setTimeInMillis(time);

		Intent intent = new Intent(context, TimeToNotice.class);
		intent.putExtras(bundle);
		// The request code is the notification id, so alarms for different ids stay separate; time
		// is an absolute wall-clock value in milliseconds.
		PendingIntent operation = PendingIntent.getBroadcast(context, notificationId, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), operation);
	}

	public void cancelNotification(Context context, int notificationId) {
		Intent intent = new Intent(context, TimeToNotice.class);
		// PendingIntent matching ignores extras, so an intent for the same receiver with the same
		// id matches the alarm set by setNotification.
		PendingIntent operation = PendingIntent.getBroadcast(context, notificationId, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(operation);
	}

	public static class TimeToNotice extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			showNotification(context,R.drawable.icon,
					context.getString(R.string.remind_ticker),
					context.getString(R.string.remind_title),
					RemindAction,  bundle);
		}
	}

	public static void showNotification(Context context,int icon,
			String ticker, String title,String action, Bundle bundle){
		NotificationManager notificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent notifyIntent = new Intent();
        if (action!=null)
        {
        	notifyIntent = new Intent(context, MainActivity.class);
        	notifyIntent.setAction(action);
        	notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
        			| Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	notifyIntent.putExtras(bundle);
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same id, so the
        // opened MainActivity sees this bundle.
        PendingIntent contentIntent = PendingIntent.getActivity(context, bundle.getInt("notificationId"), 
        		notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
 
        String message =bundle.getString("programName");

        int notificationId = bundle.getInt("notificationId");
 
        Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(ticker)
        		.setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true)
        		.setContentTitle(title).setContentText(message).setContentIntent(contentIntent).build();
        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, notification);
	}
}
