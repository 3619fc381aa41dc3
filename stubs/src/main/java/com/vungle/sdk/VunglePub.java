/*
 * Stand-in for Vungle's video ad SDK (com.vungle.sdk.VunglePub), which no registry serves. A video
 * is available once initialised with an app id; displayAdvert "plays" it on the main thread,
 * telling the listener start, view (watched, duration) and end. It is watched to the end unless a
 * run sets a smaller fraction with setWatchedFraction.
 */
package com.vungle.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub
{
	public interface EventListener
	{
		void onVungleAdStart();
		void onVungleView(double watchedMillis, double videoDurationMillis);
		void onVungleAdEnd();
	}

	private static final double DURATION_MILLIS = 15000;

	private static String msAppId = "";
	private static EventListener msListener;
	private static double msWatchedFraction = 1.0;

	/** Run's setting: the part of the video the viewer watches. */
	public static void setWatchedFraction(double aFraction)
	{
		msWatchedFraction = aFraction;
	}

	public static void init(Context aContext, String aAppId)
	{
		msAppId = aAppId;
	}

	public static void setEventListener(EventListener aListener)
	{
		msListener = aListener;
	}

	public static void onResume()
	{
	}

	public static void onPause()
	{
	}

	public static boolean isVideoAvailable()
	{
		return msAppId != null && msAppId.length() > 0;
	}

	public static void displayAdvert()
	{
		final EventListener listener = msListener;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				listener.onVungleAdStart();
				listener.onVungleView(DURATION_MILLIS * msWatchedFraction, DURATION_MILLIS);
				listener.onVungleAdEnd();
			}
		});
	}
}
