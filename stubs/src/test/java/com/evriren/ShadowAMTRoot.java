/*
 * Stand-in for the native game engine (libamt), which is not part of this project: a Robolectric
 * shadow of AMTRoot's native methods. It records each call it receives, in order, and prints it;
 * process() is counted instead. The first process() after init reports loading progress and
 * completion, as the engine does once its first data are loaded. Its answers come from the
 * settings below, which a run may change.
 */
package com.evriren;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replaces the native engine calls with Java bodies: every void callback, and each download
 * callback, only records its name and arguments, while getVerifyReceiptUrl,
 * multiplayerNeedRunInBg, getAdServiceParams and isAmazonBuild return the public settings without
 * being recorded. The loading reports run synchronously inside process(), on whatever thread calls
 * it. waitFor idles the main looper in 10 ms steps until a recorded call matches. forget clears
 * only the record, while reset also restores the settings.
 */
@Implements(AMTRoot.class)
public class ShadowAMTRoot
{
	public static final List<String> calls = new ArrayList<String>();
	/** The arguments of the last call of each name. */
	public static final Map<String, Object[]> last = new HashMap<String, Object[]>();
	public static final AtomicInteger processCount = new AtomicInteger();

	public static boolean amazonBuild = false;
	public static final Map<Integer, String> adServiceParams = new HashMap<Integer, String>();
	public static String verifyReceiptUrl = "";
	public static int runInBgSeconds = 0;
	public static boolean streamingAnswer = true;
	public static boolean progressAnswer = true;

	static boolean msLoading = false;

	/** Forgets the calls received. */
	public static synchronized void forget()
	{
		calls.clear();
		last.clear();
		processCount.set(0);
	}

	/** Forgets the calls and sets the settings back to their defaults. */
	public static synchronized void reset()
	{
		forget();
		amazonBuild = false;
		adServiceParams.clear();
		verifyReceiptUrl = "";
		runInBgSeconds = 0;
		streamingAnswer = true;
		progressAnswer = true;
		msLoading = false;
	}

	public static synchronized List<String> calls()
	{
		return new ArrayList<String>(calls);
	}

	/** Runs the main looper until a call starting with prefix has come, and returns it. */
	public static String waitFor(String prefix, long timeoutMs)
	{
		// Counted in steps: the host's clock stands still while the main looper is idle.
		for (long waited = 0; waited < timeoutMs; waited += 10)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (String call : calls())
				if (call.startsWith(prefix))
					return call;
			try { Thread.sleep(10); } catch (InterruptedException e) { break; }
		}
		throw new AssertionError("engine got no " + prefix + " within " + timeoutMs + " ms; it got " + calls());
	}

	static String text(Object arg)
	{
		if (arg instanceof byte[])
			return new String((byte[])arg, StandardCharsets.UTF_8);
		if (arg instanceof float[])
			return Arrays.toString((float[])arg);
		if (arg instanceof Bitmap)
			return "Bitmap " + ((Bitmap)arg).getWidth() + "x" + ((Bitmap)arg).getHeight();
		return String.valueOf(arg);
	}

	static void record(String name, Object... args)
	{
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++)
			sb.append(i > 0 ? ", " : "").append(text(args[i]));
		String call = sb.append(')').toString();
		synchronized (ShadowAMTRoot.class)
		{
			calls.add(call);
			last.put(name, args);
		}
		System.out.println("engine got " + call);
	}

	@Implementation protected static void onSurfaceChanged(int width, int height) { record("onSurfaceChanged", width, height); }

	@Implementation
	protected static boolean init(String localDataPath, String externalDataPath, String iniFileName, String rootFolderName, String dataPackName, float scale)
	{
		record("init", localDataPath, externalDataPath, iniFileName, rootFolderName, dataPackName, scale);
		msLoading = true;
		return true;
	}

	@Implementation
	protected static void process()
	{
		processCount.incrementAndGet();
		if (msLoading)
		{
			msLoading = false;
			for (int percent = 50; percent <= 100; percent += 50)
			{
				System.out.println("engine reports loading " + percent + "%");
				AMTRoot.onInitialLoadingProgress(percent);
			}
			System.out.println("engine reports loading complete");
			AMTRoot.onInitialLoadingComplete();
		}
	}

	@Implementation protected static void shutdown() { record("shutdown"); }
	@Implementation protected static void onBackBtnPressed() { record("onBackBtnPressed"); }
	@Implementation protected static void onActivate() { record("onActivate"); }
	@Implementation protected static void onDeactivate() { record("onDeactivate"); }
	@Implementation protected static void onInputEvent(float[] data, int size, int count) { record("onInputEvent", data, size, count); }
	@Implementation protected static void onRenderTextComplete(Bitmap bitmap, int width, int height) { record("onRenderTextComplete", bitmap, width, height); }
	@Implementation protected static void onTextEntered(String text, int addr, boolean processed) { record("onTextEntered", text, addr, processed); }
	@Implementation protected static void onDownloadComplete(String url, int addr, byte[] data, int len) { record("onDownloadComplete", url, addr, data, len); }

	@Implementation
	protected static boolean onDownloadStreaming(String url, int addr, byte[] data, int len)
	{
		record("onDownloadStreaming", url, addr, data, len);
		return streamingAnswer;
	}

	@Implementation
	protected static boolean onDownloadProgress(String url, int addr, int current, int total)
	{
		record("onDownloadProgress", url, addr, current, total);
		return progressAnswer;
	}

	@Implementation protected static void onRequestDataSizeComplete(String url, int size, int addr) { record("onRequestDataSizeComplete", url, size, addr); }
	@Implementation protected static void onSendComplete(byte[] data, int result, int addr) { record("onSendComplete", data, result, addr); }
	@Implementation protected static void onFacebookResult(int action, boolean performed, int addr, byte[] data, int len) { record("onFacebookResult", action, performed, addr, data, len); }
	@Implementation protected static void onAdPrepared(int service, boolean prepared, int addr) { record("onAdPrepared", service, prepared, addr); }
	@Implementation protected static void onAdReward(int service, int reward, int addr) { record("onAdReward", service, reward, addr); }
	@Implementation protected static void onRestorePurchasesFinish(int callback, boolean success) { record("onRestorePurchasesFinish", callback, success); }
	@Implementation protected static String getVerifyReceiptUrl() { return verifyReceiptUrl; }
	@Implementation protected static void onBuyFinish(String item, int status, int callback) { record("onBuyFinish", item, status, callback); }
	@Implementation protected static void onReceivePushNotification(String message) { record("onReceivePushNotification", message); }
	@Implementation protected static void onRegisterPushNotification(boolean success, String id, int callback) { record("onRegisterPushNotification", success, id, callback); }
	@Implementation protected static void onReceiveLocalNotification(int tag) { record("onReceiveLocalNotification", tag); }
	@Implementation protected static int multiplayerNeedRunInBg() { return runInBgSeconds; }

	@Implementation
	protected static String getAdServiceParams(int service)
	{
		String params = adServiceParams.get(service);
		return params != null ? params : "";
	}

	@Implementation protected static void onGSRequestResult(String url, int addr, int status, byte[] response, int len) { record("onGSRequestResult", url, addr, status, response, len); }
	@Implementation protected static boolean isAmazonBuild() { return amazonBuild; }
}
