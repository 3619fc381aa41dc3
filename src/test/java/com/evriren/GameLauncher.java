package com.evriren;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game under Robolectric, its host here: builds GameActivity, does the window's part
 * for the main view's surface and waits until the engine reports loading complete. The tests
 * start the game through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher
{
	public static ActivityController<? extends AMTActivity> start(Class<? extends AMTActivity> activityClass)
	{
		return start(activityClass, null);
	}

	/** Starts the activity with the intent (null: a plain launch), the engine having received nothing yet. */
	public static ActivityController<? extends AMTActivity> start(Class<? extends AMTActivity> activityClass, Intent intent)
	{
		ShadowAMTRoot.forget();
		ActivityController<? extends AMTActivity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		AMTActivity activity = controller.get();
		SurfaceHolder holder = activity.mMainView.getHolder();
		activity.mMainView.surfaceCreated(holder);
		activity.mMainView.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
		for (int waited = 0; activity.isSplashVisible() && waited < 10000; waited += 10)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { break; }
		}
		return controller;
	}

	public static GameActivity start()
	{
		return (GameActivity)start(GameActivity.class).get();
	}

	@Test
	public void launch()
	{
		GameActivity activity = start();
		System.out.println("engine got " + ShadowAMTRoot.processCount.get() + " process() calls");
		System.out.println("splash: " + (activity.mSplashScreen == null ? "gone" : "showing"));
		assertFalse(activity.isSplashVisible());
	}
}
