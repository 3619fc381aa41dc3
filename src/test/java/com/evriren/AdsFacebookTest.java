/*
 * Drives the game's ad and Facebook calls from the game thread and checks the engine callbacks
 * that ShadowAMTRoot records. Each test resets the shared recorder and the ad SDK's statics, then
 * launches through GameLauncher. start puts a Vungle app id under service key 4 only when one is
 * given; the tests expect that without it no ad service answers. Ad tests set the watched fraction
 * before showing an ad. Login tests set the account before start and read the result's fourth
 * argument as a plist.
 */
package com.evriren;

import static com.evriren.ShadowAMTRoot.adServiceParams;
import static com.evriren.ShadowAMTRoot.last;
import static com.evriren.ShadowAMTRoot.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.facebook.Session;
import com.vungle.sdk.VunglePub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

@RunWith(RobolectricTestRunner.class)
public class AdsFacebookTest
{
	GameActivity a;

	/**
	 * Statics outlive a test in the same JVM, so they are reset here. A watched fraction of 1
	 * makes every shown ad count as fully watched unless a test lowers it.
	 */
	@Before
	public void clearStatics()
	{
		ShadowAMTRoot.reset();
		AdCenter.msVungleProvided = false;
		VunglePub.init(null, "");
		VunglePub.setWatchedFraction(1);
	}

	void start(String vungleId)
	{
		if (vungleId != null)
			adServiceParams.put(4, vungleId);
		a = GameLauncher.start();
	}

	void show(int cb)
	{
		// Asks for 50 on service 4 only; the tests expect that amount echoed back in onAdReward,
		// or 0, or -1 when no service exists.
		a.runInGameThread(() -> AMTRoot.showAd(50, new int[] {4}, cb));
	}

	Map<String, Object> login(int cb, boolean ok) throws Exception
	{
		a.runInGameThread(() -> AMTRoot.facebookAction(0, "", cb));
		waitFor("onFacebookResult(0, " + ok + ", " + cb + ", <", 5000);
		// The fourth recorded argument of onFacebookResult holds the account data as plist XML
		// bytes.
		return Plist.fromXml(new String((byte[])last.get("onFacebookResult")[3]));
	}

	@Test // Vungle ad prepared, watched to the end, full reward
	public void adPreparedAndRewarded()
	{
		start("appId");
		a.runInGameThread(() -> AMTRoot.prepareAd(new int[] {4}, 7));
		waitFor("onAdPrepared(4, true, 7)", 5000);
		show(8);
		waitFor("onAdReward(4, 50, 8)", 5000);
	}

	@Test // no app id: nothing prepared, showAd gives -1, -1
	public void noAdServiceGivesMinusOne()
	{
		start(null);
		a.runInGameThread(() -> AMTRoot.prepareAd(new int[] {4}, 7));
		waitFor("onAdPrepared(-1, false, 7)", 5000);
		show(8);
		waitFor("onAdReward(-1, -1, 8)", 5000);
	}

	@Test // reward from 80 % watched on, 0 below
	public void adRewardNeedsEightyPercent()
	{
		start("appId");
		VunglePub.setWatchedFraction(0.8);
		show(8);
		waitFor("onAdReward(4, 50, 8)", 5000);
		VunglePub.setWatchedFraction(0.79);
		show(9);
		waitFor("onAdReward(4, 0, 9)", 5000);
	}

	@Test // Login gives the account's fields, then activity result, then logout
	public void facebookLoginResultLogout() throws Exception
	{
		Map<String, Object> acc = new HashMap<>();
		acc.put("id", "42");
		acc.put("name", "Ann");
		acc.put("email", "ann@x.org");
		acc.put("gender", "female");
		Session.setAccount(acc);
		start(null);
		Map<String, Object> p = login(5, true);
		Map<String, Object> want = new HashMap<>(acc);
		// The result carries the account's gender under the key sex and adds the session's access
		// token.
		want.put("sex", want.remove("gender"));
		want.put("token", Session.getActiveSession().getAccessToken());
		assertEquals(want, p);
		a.onActivityResult(1, -1, null);
		// Action 2 is the result of the activity result delivered above, and action 1 is logout;
		// both report true with no data.
		waitFor("onFacebookResult(2, true, 5, null, 0)", 5000);
		a.runInGameThread(() -> AMTRoot.facebookAction(1, "", 6));
		waitFor("onFacebookResult(1, true, 6, null, 0)", 5000);
	}

	@Test // no account: false with an error; an account without e-mail: id@facebook.com
	public void facebookLoginFailureAndEmailFallback() throws Exception
	{
		Session.setAccount(null);
		start(null);
		assertNotNull(login(5, false).get("error"));
		Map<String, Object> acc = new HashMap<>();
		acc.put("id", "42");
		acc.put("name", "Ann");
		Session.setAccount(acc);
		assertEquals("42@facebook.com", login(6, true).get("email"));
	}
}
