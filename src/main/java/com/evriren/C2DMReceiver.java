/*
 * Handles registration and incoming messages for Android Cloud to Device Messaging. register
 * stores a game callback address and asks the Google services package for a registration. The
 * broadcast reply lands in onReceive, which stores the token in private preferences and reports
 * success, or the error string, to the game thread. Incoming messages go straight to the game when
 * the activity is active; otherwise they become a status-bar notification that reopens the app.
 * unregister sends the matching request, and its reply is only logged.
 */
package com.evriren;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class C2DMReceiver extends BroadcastReceiver
{
	
	private static String KEY = "c2dmPref";
	private static String REGISTRATION_KEY = "registrationKey";

	/**
	 * Set by the static register and read when the reply reaches a receiver instance; the reply
	 * that reports it resets it to zero, so the callback fires once per register call.
	 */
	private static int msCompleteCallbackAddress = 0;

	
	@Override
	public void onReceive(Context context, Intent intent)
	{
        // Actions other than these two are ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
        	handleRegistration(context, intent);
        else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
       		handleMessage(context, intent);
    }

	public void handleRegistration(final Context context, Intent intent)
	{
		final String token = intent.getStringExtra("registration_id");
		// An error extra takes precedence over any token in the same intent; error names are
		// logged only when AMTActivity.isDebug() is true, but the raw error string always reaches
		// the game callback.
		if (intent.getStringExtra("error") != null)
		{
			final String error = intent.getStringExtra("error");
			if (AMTActivity.isDebug())
			{
				AMTActivity.log("c2dm", "registration failed");
				if ("SERVICE_NOT_AVAILABLE".equals(error))
					AMTActivity.log("c2dm", "SERVICE_NOT_AVAILABLE");
				else if ("ACCOUNT_MISSING".equals(error))
					AMTActivity.log("c2dm", "ACCOUNT_MISSING");
				else if ("AUTHENTICATION_FAILED".equals(error))
					AMTActivity.log("c2dm", "AUTHENTICATION_FAILED");
				else if ("TOO_MANY_REGISTRATIONS".equals(error)) 
					AMTActivity.log("c2dm", "TOO_MANY_REGISTRATIONS");
				else if ("INVALID_SENDER".equals(error))
					AMTActivity.log("c2dm", "INVALID_SENDER");
				else if ("PHONE_REGISTRATION_ERROR".equals(error))
					AMTActivity.log("c2dm", "PHONE_REGISTRATION_ERROR");
			}
			
			AMTActivity activity = AMTActivity.get();
			// With no activity, the callback address is kept, not reset.
			if (activity != null)
			{
				final int completeAddress = msCompleteCallbackAddress;
				msCompleteCallbackAddress = 0;
				activity.runInGameThread(new Runnable() { public void run() { AMTRoot.onRegisterPushNotification(false, error, completeAddress); } });
			}
		} else if (intent.getStringExtra("unregistered") != null)
			AMTActivity.log("c2dm", "unregistered");
		else if (token != null)
		{
			AMTActivity.log("c2dm", token);
			// The token is kept under registrationKey in the c2dmPref file.
			SharedPreferences preferences = context.getSharedPreferences(C2DMReceiver.KEY, Context.MODE_PRIVATE);
	        SharedPreferences.Editor tempEditor = preferences.edit();
	        tempEditor.putString(C2DMReceiver.REGISTRATION_KEY, token);
	        // commit writes synchronously, on the receiver's thread.
	        tempEditor.commit();
			
			AMTActivity activity = AMTActivity.get();
			if (activity != null)
			{
				final int completeAddress = msCompleteCallbackAddress;
				msCompleteCallbackAddress = 0;
				activity.runInGameThread(new Runnable() { public void run() { AMTRoot.onRegisterPushNotification(true, token, completeAddress); } });
			}
		}
	}

	public void handleMessage(final Context context, Intent intent)
	{
		AMTActivity activity = AMTActivity.get();
		if (activity == null)
			return;
		
		if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
		{
			// The text is read from the alert extra and may be null; it is still passed on.
			final String message = intent.getExtras().getString("alert");
			if (message != null)
				AMTActivity.log("c2dm", "!!!!!handleMessage: message is " + message);
			
			// An active game gets the text directly; otherwise the user is notified instead.
			if (activity.isActive())
				activity.runInGameThread(new Runnable() { public void run() { AMTRoot.onReceivePushNotification(message); } });
			else
			{
				Intent notificationIntent = new Intent(context, activity.getAppClass());
				notificationIntent.setAction("android.intent.action.MAIN");
				notificationIntent.addCategory("android.intent.category.LAUNCHER");
				// CLEAR_TOP with SINGLE_TOP brings an existing instance of the app's activity to
				// the front instead of starting a second one.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
				Notification notification = new Notification.Builder(context)
					.setContentTitle(activity.getAppName())
					.setContentText(message)
					.setSmallIcon(activity.getRValue("drawable.status_icon"))
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_LIGHTS)
						.getNotification();
				
				NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id 0 makes each new message replace the previous notification rather
				// than stacking.
				notificationMgr.notify(0, notification);
			}
		}
	}

	public static void register(Context context, int completeCallback)
	{
		C2DMReceiver.msCompleteCallbackAddress = completeCallback;
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		// The app extra is a PendingIntent that identifies this package to the registration
		// service.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		
		// The sender names the account allowed to send messages to this app.
		registrationIntent.putExtra("sender", "push-sender@mail.example");
		context.startService(registrationIntent);
	}

	public static void unregister(Context context)
	{
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.setPackage("com.google.android.gsf");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(unregIntent);
	}
}
