package com.evriren;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Schedules local notifications as alarms, one per tag, and posts them when the alarm fires. The
 * scheduled tags are kept in the "localNotifications" preferences, so cancelAll finds them after
 * a restart.
 */
public class LocalNotification extends BroadcastReceiver
{

	private static final String KEY = "localNotifications";

	public static boolean schedule(String message, int delaySeconds, int tag, boolean hasSound, boolean hasVibration)
	{
		AMTActivity activity = AMTActivity.get();
		if (activity == null)
			return false;
		Context context = activity.getApplicationContext();
		// The activity may be gone when the alarm fires, so the intent carries all the
		// notification needs.
		Intent intent = new Intent(context, LocalNotification.class);
		intent.putExtra("message", message);
		intent.putExtra("tag", tag);
		intent.putExtra("sound", hasSound);
		intent.putExtra("vibration", hasVibration);
		intent.putExtra("appName", activity.getAppName());
		intent.putExtra("icon", activity.getRValue("drawable.status_icon"));
		intent.putExtra("activity", activity.getAppClass().getName());
		// The tag is the request code, so a new alarm for the same tag replaces the old one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, pendingIntent);
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putBoolean(Integer.toString(tag), true).commit();
		return true;
	}

	public static void cancel(int tag)
	{
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
			cancel(activity.getApplicationContext(), tag);
	}

	public static void cancelAll()
	{
		AMTActivity activity = AMTActivity.get();
		if (activity == null)
			return;
		Context context = activity.getApplicationContext();
		for (String tag : context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getAll().keySet())
			cancel(context, Integer.parseInt(tag));
	}

	private static void cancel(Context context, int tag)
	{
		// Extras do not count when PendingIntents are matched, so a bare intent finds the alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tag, new Intent(context, LocalNotification.class), 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().remove(Integer.toString(tag)).commit();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		int tag = intent.getIntExtra("tag", 0);
		Intent notificationIntent = new Intent();
		notificationIntent.setClassName(context, intent.getStringExtra("activity"));
		notificationIntent.putExtra("localNotificationTag", tag);
		// These flags bring an existing instance forward instead of stacking a new one on top.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, tag, notificationIntent, 0);

		int defaults = 0;
		if (intent.getBooleanExtra("sound", false))
			defaults |= Notification.DEFAULT_SOUND;
		if (intent.getBooleanExtra("vibration", false))
			defaults |= Notification.DEFAULT_VIBRATE;

		Notification notification = new Notification.Builder(context)
			.setContentTitle(intent.getStringExtra("appName"))
			.setContentText(intent.getStringExtra("message"))
			.setSmallIcon(intent.getIntExtra("icon", 0))
			.setContentIntent(contentIntent)
			.setAutoCancel(true)
			.setDefaults(defaults)
				.getNotification();

		NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMgr.notify(tag, notification);
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().remove(Integer.toString(tag)).commit();
	}

}
