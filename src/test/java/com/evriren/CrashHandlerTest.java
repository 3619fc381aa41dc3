/*
 * Checks the crash screen. A native crash reported on the game thread must start CrashHandler, and
 * its report and close buttons must treat the saved state and the log as the test comments say.
 * crashScreen seeds the state preferences with level 3 before building the screen and sets the
 * forget box, so each test can see whether that state survives. until polls a condition while
 * idling the main looper, because the report finishes through posted work.
 */
package com.evriren;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest
{
	static void until(BooleanSupplier done) throws Exception
	{
		// Each round idles the main looper and sleeps 10 ms, and the test fails once 5 seconds
		// pass without the condition.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static CrashHandler crashScreen(GameActivity a, boolean forget)
	{
		a.getSharedPreferences("state", 0).edit().putInt("level", 3).commit();
		CrashHandler c = Robolectric.buildActivity(CrashHandler.class, new Intent(a, CrashHandler.class)).setup().get();
		((CheckBox)c.findViewById(R.id.forget)).setChecked(forget);
		return c;
	}

	static SharedPreferences state(GameActivity a) { return a.getSharedPreferences("state", 0); }

	// engine's nativeCrashed() on the game thread opens CrashHandler
	@Test
	public void nativeCrashedOpensCrashScreen() throws Exception
	{
		GameActivity a = GameLauncher.start();
		a.runInGameThread(AMTRoot::nativeCrashed);
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled, so the assertion after
		// the loop can read it.
		until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(CrashHandler.class.getName(), next[0].getComponent().getClassName());
	}

	// Report with forget: progress, then e-mail chooser to support, state cleared, finished
	@Test
	public void reportWithForgetMailsLogAndClearsState() throws Exception
	{
		GameActivity a = GameLauncher.start();
		CrashHandler c = crashScreen(a, true);
		c.findViewById(R.id.report).performClick();
		ProgressDialog p = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue(p.isShowing());
		// The progress dialog must show while the log is gathered and be gone once the screen
		// finishes.
		assertEquals(c.getString(R.string.getting_log), shadowOf(p).getMessage().toString());
		until(c::isFinishing);
		assertFalse(p.isShowing());
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(EXTRA_INTENT);
		assertEquals(ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		assertArrayEquals(new String[] { a.getSupportEMail() }, send.getStringArrayExtra(EXTRA_EMAIL));
		assertEquals(a.getAppName(), send.getStringExtra(EXTRA_SUBJECT));
		// With forget checked, every entry in the state preferences is removed, including the
		// seeded level.
		assertTrue(state(a).getAll().isEmpty());
	}

	// With no log to be had, the error is shown and the report goes on without it
	@Test
	public void reportWithoutLogShowsTheError() throws Exception
	{
		GameActivity a = GameLauncher.start();
		CrashHandler c = crashScreen(a, false);
		// Clearing the execute bit on the logcat file at stubs/bin makes log capture fail. The
		// finally block restores the bit, so later tests can run it again.
		File logcat = new File("stubs/bin/logcat");
		logcat.setExecutable(false, false);
		try
		{
			c.findViewById(R.id.report).performClick();
			until(c::isFinishing);
		}
		finally
		{
			logcat.setExecutable(true, false);
		}
		// The toast names the failing logcat, and the mail chooser still starts without the log.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("logcat"));
		assertEquals(ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
	}

	// Close without forget finishes and keeps the state
	@Test
	public void closeWithoutForgetKeepsState()
	{
		GameActivity a = GameLauncher.start();
		CrashHandler c = crashScreen(a, false);
		c.findViewById(R.id.close).performClick();
		assertTrue(c.isFinishing());
		// Without forget, the seeded level 3 is still stored.
		assertEquals(3, state(a).getInt("level", 0));
	}
}
