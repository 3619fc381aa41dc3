/*
 * Checks startup, lifecycle, touch input and device queries as they reach the engine, which
 * ShadowAMTRoot records as call texts and counts of process() calls. Most tests start through
 * GameLauncher, which waits for the splash to go. ExpansionGame instead declares a main expansion
 * file of version 3 and 5 bytes, and points the OBB folder at the cache so the test can create
 * that file. The recorder is reset after each test because its statics outlive it.
 */
package com.evriren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest
{
	public static class ExpansionGame extends GameActivity
	{
		@Override
		public ExpansionFile getExpansionFile()
		{
			// With the package com.evriren this names main.3.com.evriren.obb, and the file counts
			// only when its length is exactly 5 bytes.
			return new ExpansionFile(true, 3, 5);
		}

		@Override
		public File getObbDir()
		{
			// The host has no shared storage for OBB files.
			return getCacheDir();
		}
	}

	@After
	public void reset()
	{
		ShadowAMTRoot.reset();
	}

	@Test
	public void startInitialisesTheEngineAndHidesTheSplash()
	{
		GameActivity activity = GameLauncher.start();
		String apk = activity.getApplicationInfo().sourceDir;
		String files = activity.getFilesDir().getAbsolutePath();
		// With no expansion file, init gets the APK path first and the files folder twice.
		// onActivate must be the very next call.
		assertEquals(Arrays.asList("init(" + apk + ", " + files + ", " + files + ", null, , 1.0)", "onActivate()"),
				ShadowAMTRoot.calls().subList(0, 2));
		TextView loading = activity.findViewById(R.id.loadingText);
		assertEquals("Loading 100%", loading.getText().toString());
		assertEquals(View.GONE, loading.getVisibility());
		assertTrue(((ProgressBar)activity.findViewById(R.id.loadingBar)).isIndeterminate());
		assertNull(activity.mSplashScreen);
	}

	@Test
	public void expansionFileGoesToInitOnlyWhenPresentWithItsSize() throws Exception
	{
		// A 5-byte file matches the declared size, so its path goes to init. Rewritten with 4
		// bytes, it no longer matches and init falls back to the APK path.
		File obb = new File(RuntimeEnvironment.getApplication().getCacheDir(), "main.3.com.evriren.obb");
		new FileOutputStream(obb).write(new byte[5]);
		GameLauncher.start(ExpansionGame.class);
		assertTrue(ShadowAMTRoot.calls().get(0).startsWith("init(" + obb.getAbsolutePath() + ", "));
		new FileOutputStream(obb).write(new byte[4]);
		AMTActivity activity = GameLauncher.start(ExpansionGame.class).get();
		assertTrue(ShadowAMTRoot.calls().get(0).startsWith("init(" + activity.getApplicationInfo().sourceDir + ", "));
	}

	@Test
	public void lifecycleReachesTheEngine() throws Exception
	{
		ActivityController<? extends AMTActivity> controller = GameLauncher.start(GameActivity.class);
		AMTActivity activity = controller.get();
		// Lets process() keep running for 1 second after deactivation. The test then checks that
		// it ticks while paused (more than 3 calls in 500 ms) and is still once the interval has
		// passed.
		ShadowAMTRoot.runInBgSeconds = 1;
		controller.pause();
		activity.mMainView.surfaceDestroyed(activity.mMainView.getHolder());
		ShadowAMTRoot.waitFor("onDeactivate", 5000);
		int before = ShadowAMTRoot.processCount.get();
		Thread.sleep(500);
		assertTrue("process() runs while paused", ShadowAMTRoot.processCount.get() > before + 3);
		Thread.sleep(1000);
		before = ShadowAMTRoot.processCount.get();
		Thread.sleep(300);
		assertEquals("and stops after the interval", before, ShadowAMTRoot.processCount.get());
		// Cleared so that the onActivate waited for below has to come from the resume, not from
		// startup.
		ShadowAMTRoot.calls.clear();
		controller.resume();
		activity.mMainView.surfaceCreated(activity.mMainView.getHolder());
		ShadowAMTRoot.waitFor("onActivate", 5000);
		activity.onBackPressed();
		ShadowAMTRoot.waitFor("onBackBtnPressed", 5000);
		// exitApp must make the activity finish. The pause after it then shuts the engine down,
		// clears the activity and the purchase center, and stops process().
		activity.runInGameThread(AMTRoot::exitApp);
		for (int i = 0; i < 500 && !activity.isFinishing(); i++)
			Thread.sleep(10);
		controller.pause();
		ShadowAMTRoot.waitFor("shutdown", 5000);
		assertNull(AMTActivity.get());
		assertNull(activity.mPurchaseCenter);
		// The short sleep lets a process() call already under way end before the count is taken.
		Thread.sleep(50);
		before = ShadowAMTRoot.processCount.get();
		Thread.sleep(300);
		assertEquals("no process() after shutdown", before, ShadowAMTRoot.processCount.get());
	}

	@Test
	public void backIsIgnoredWhileTheSplashShows() throws Exception
	{
		// Built without GameLauncher, so the splash is still showing when back is pressed. Waiting
		// for onActivate gives a queued back event time to be recorded.
		AMTActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		activity.onBackPressed();
		activity.runInGameThread(() -> AMTRoot.onActivate());
		ShadowAMTRoot.waitFor("onActivate", 5000);
		assertFalse(ShadowAMTRoot.calls().contains("onBackBtnPressed()"));
	}

	@Test
	public void touchesReachTheEngine()
	{
		GameActivity activity = GameLauncher.start();
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++)
			activity.mMainView.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100 + i, 200, 0));
		ShadowAMTRoot.waitFor("onInputEvent([102.0", 5000);
		// Each event goes as 8 coordinates with the unused ones -1, then 4, then the action index:
		// 0 down, 1 move, 2 up.
		for (int i = 0; i < 3; i++)
			assertTrue(ShadowAMTRoot.calls().contains("onInputEvent([" + (100 + i) + ".0, 200.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0], 4, " + i + ")"));
	}

	@Test
	public void deviceAndPlatformCalls()
	{
		GameActivity activity = GameLauncher.start();
		ShadowBuild.setModel("Tab (10)");
		assertEquals("Tab [10]", AMTRoot.getPlatformParam(0));
		assertEquals("androidOS", AMTRoot.getPlatformParam(1));
		assertEquals("com.evriren", AMTRoot.getPlatformParam(5));
		assertEquals("", AMTRoot.getPlatformParam(6));
		assertEquals(java.util.Locale.getDefault().getLanguage(), AMTRoot.getLanguage());
		// With no Wi-Fi info set the type is 2. A connecting Wi-Fi network turns it to 1, so Wi-Fi
		// is checked before other networks.
		assertEquals(2, AMTRoot.getNetType());
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		assertEquals("wifi first", 1, AMTRoot.getNetType());
		// Turning background mode off keeps the screen on. The looper must idle before the view
		// and the wait dialog reflect these calls.
		AMTRoot.deviceBGModeEnable(false);
		AMTRoot.setWaitDialogVisible(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.mMainView.getKeepScreenOn());
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		AMTRoot.deviceBGModeEnable(true);
		AMTRoot.setWaitDialogVisible(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.mMainView.getKeepScreenOn());
		assertFalse(wait.isShowing());
		assertFalse(AMTRoot.createContextForLoading());
		assertFalse(AMTRoot.releaseContextForLoading());
	}
}
