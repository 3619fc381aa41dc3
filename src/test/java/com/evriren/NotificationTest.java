/*
 * Robolectric tests of the game's local and push notifications, driven through AMTRoot calls made
 * on the game thread and checked through the shadowed AlarmManager, NotificationManager, started
 * services and the calls ShadowAMTRoot records for the engine. onGame is the way in: it runs a
 * callable on the game thread, waits for its result, then runs the main looper so anything the
 * call posted there has happened before a test asserts. Push messages arrive through c2dm, which
 * sends the broadcast a C2DM server would and runs the main looper to deliver it. Engine callbacks
 * come on other threads, so tests use ShadowAMTRoot.waitFor rather than reading the call list
 * once.
 */
package com.evriren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import java.nio.charset.Charset;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
	Application app = RuntimeEnvironment.getApplication();

	<T> T onGame(AMTActivity a, Callable<T> c) throws Exception
	{
		// The FutureTask carries the callable's result or exception back to the test thread; get
		// throws TimeoutException if the game thread has not run it within 5 seconds.
		FutureTask<T> f = new FutureTask<T>(c);
		a.runInGameThread(f);
		T r = f.get(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return r;
	}

	boolean schedule(AMTActivity a, String msg, int tag) throws Exception
	{
		// Text goes to AMTRoot as UTF-32LE bytes, four per character: "Come back ✓" is 11
		// characters, so 44 bytes.
		byte[] m = msg.getBytes(Charset.forName("UTF-32LE"));
		return onGame(a, () -> AMTRoot.scheduleLocalNotification(m, new byte[0], 60, tag, true, false));
	}

	ShadowAlarmManager alarms() { return shadowOf((AlarmManager)app.getSystemService("alarm")); }

	Notification note(int id) { return shadowOf((NotificationManager)app.getSystemService("notification")).getNotification(id); }

	/**
	 * Fails unless tapping the notification starts GameActivity.
	 */
	void opens(Notification n) { assertEquals(GameActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()); }

	// Alarm in 60 s; firing posts the message; opening it reaches the engine, running and at start
	@Test
	public void localNotification() throws Exception
	{
		var c = GameLauncher.start(GameActivity.class);
		// Read from ShadowSystem so the base is the same clock the alarm code sees.
		long now = ShadowSystem.currentTimeMillis();
		assertTrue(schedule(c.get(), "Come back ✓", 5));
		var alarm = alarms().getNextScheduledAlarm();
		// The 60 passed by schedule is taken as seconds: the alarm must fall 60000 ms after now,
		// within 3 s.
		assertEquals(now + 60000, alarm.triggerAtTime, 3000);
		// Sending the alarm's PendingIntent stands for the alarm firing; the idle that follows
		// delivers it so the notification gets posted.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The notification id is the tag given when scheduling.
		Notification n = note(5);
		assertEquals("Come back ✓", n.extras.getString(Notification.EXTRA_TEXT));
		opens(n);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// Opening while the game runs must hand tag 5 to the engine.
		c.newIntent(open);
		ShadowAMTRoot.waitFor("onReceiveLocalNotification(5)", 1000);
		// Finish and pause end the game, which waits for the engine's shutdown before the activity
		// is stopped and destroyed.
		c.get().finish();
		c.pause();
		ShadowAMTRoot.waitFor("shutdown", 5000);
		c.stop().destroy();
		// The same open intent also starts a new game from scratch.
		GameLauncher.start(GameActivity.class, open);
		assertTrue(ShadowAMTRoot.calls().contains("onReceiveLocalNotification(5)"));
	}

	// Same tag replaces; cancel removes that tag's alarm, cancel-all the rest
	@Test
	public void cancel() throws Exception
	{
		GameActivity a = GameLauncher.start();
		// The second tag 3 replaces the first, so four schedules leave three alarms.
		for (int tag : new int[] {1, 2, 3, 3})
			schedule(a, "m", tag);
		assertEquals(3, alarms().getScheduledAlarms().size());
		// The lambdas return 0 only because a Callable must return a value.
		onGame(a, () -> { AMTRoot.cancelLocalNotification(2); return 0; });
		assertEquals(2, alarms().getScheduledAlarms().size());
		onGame(a, () -> { AMTRoot.cancelAllLocalNotifications(); return 0; });
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	void c2dm(String action, String key, String value)
	{
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent." + action).addCategory("com.evriren").putExtra(key, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// REGISTER to gsf with sender; id kept and reported; error reported
	@Test
	public void pushRegistration() throws Exception
	{
		GameActivity a = GameLauncher.start();
		// Cleared first so that the next started service is the REGISTER intent this call sends.
		shadowOf(app).clearStartedServices();
		onGame(a, () -> { AMTRoot.registerForPushNotification(7); return 0; });
		Intent reg = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", reg.getAction());
		assertEquals("com.google.android.gsf", reg.getPackage());
		assertNotNull(reg.getStringExtra("sender"));
		c2dm("REGISTRATION", "registration_id", "id42");
		// The callback number given at registration (7) comes back with the id.
		ShadowAMTRoot.waitFor("onRegisterPushNotification(true, id42, 7)", 5000);
		// The id is also saved in the "c2dmPref" preferences under registrationKey.
		assertEquals("id42", app.getSharedPreferences("c2dmPref", 0).getString("registrationKey", null));
		onGame(a, () -> { AMTRoot.registerForPushNotification(8); return 0; });
		// An error extra reports failure, with the error code in place of the id and the newer
		// callback 8.
		c2dm("REGISTRATION", "error", "ACCOUNT_MISSING");
		ShadowAMTRoot.waitFor("onRegisterPushNotification(false, ACCOUNT_MISSING, 8)", 5000);
	}

	// A push while active goes to the engine; while stopped a notification reopens the game
	@Test
	public void pushMessage() throws Exception
	{
		var c = GameLauncher.start(GameActivity.class);
		c2dm("RECEIVE", "alert", "hi");
		ShadowAMTRoot.waitFor("onReceivePushNotification(hi)", 5000);
		// After pause and stop the game is no longer active, so the push becomes notification 0
		// instead of an engine call.
		c.pause().stop();
		c2dm("RECEIVE", "alert", "later");
		assertEquals("later", note(0).extras.getString(Notification.EXTRA_TEXT));
		opens(note(0));
	}
}
