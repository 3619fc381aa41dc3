package com.evriren;

import static com.evriren.ShadowAMTRoot.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.evriren.billing.AmazonPurchaseObserver;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest
{
	GameActivity activity;

	GameActivity start()
	{
		ShadowAMTRoot.amazonBuild = true;
		return activity = GameLauncher.start();
	}

	// lets the startup's user-id answer and the updates request it triggers finish (main looper, then AsyncTasks)
	void settle() throws Exception
	{
		for (int i = 0; i < 3; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			FutureTask<Object> f = new FutureTask<Object>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(f);
			f.get(5, TimeUnit.SECONDS);
		}
	}

	void engine(Runnable r)
	{
		activity.runInGameThread(r);
	}

	// ShadowAMTRoot's @Resetter is not run by Robolectric (custom shadow): reset here
	@After
	public void tearDown()
	{
		ShadowAMTRoot.reset();
		PurchasingManager.setPaidSkus();
		PurchasingManager.setEntitledSkus();
	}

	// An unpaid buy ends with the engine getting (item, callback, 1)
	@Test
	public void buyUnpaid()
	{
		start();
		engine(() -> AMTRoot.startBuy("gold", 7, 0));
		assertEquals("onBuyFinish(gold, 7, 1)", waitFor("onBuyFinish", 5000));
	}

	// restore with the user id known: finish without errors, the stand-in's offset saved
	@Test
	public void restoreOnceUserIdKnown() throws Exception
	{
		start();
		settle();
		assertEquals(PurchasingManager.USER_ID, AmazonPurchaseObserver.getUserId());
		SharedPreferences prefs = AMTActivity.getPreferences();
		prefs.edit().remove("offset").commit();
		engine(() -> AMTRoot.startBuy("", 5, 9));
		assertEquals("onRestorePurchasesFinish(9, false)", waitFor("onRestorePurchasesFinish", 5000));
		assertTrue(prefs.getString("offset", "none").matches("\\d+"));
	}

	// before the user id is known restore is refused and nothing reaches the engine
	@Test
	public void restoreRefusedBeforeUserId() throws Exception
	{
		start();
		settle();
		AmazonPurchaseObserver.setUserId("");
		assertFalse(activity.getPurchaseCenter().startBuy("", 5, 9));
		settle();
		assertFalse(ShadowAMTRoot.calls().toString().contains("onRestorePurchasesFinish"));
	}

	// a paid purchase gives status 0; a restored entitled receipt is reported refunded (2)
	@Test
	public void paidAndEntitled()
	{
		start();
		PurchasingManager.setPaidSkus("gold");
		engine(() -> AMTRoot.startBuy("gold", 7, 0));
		assertEquals("onBuyFinish(gold, 7, 0)", waitFor("onBuyFinish", 5000));
		PurchasingManager.setEntitledSkus("pack");
		engine(() -> AMTRoot.startBuy("", 5, 9));
		waitFor("onRestorePurchasesFinish(9, false)", 5000);
		assertTrue(ShadowAMTRoot.calls().contains("onBuyFinish(pack, 0, 2)"));
	}
}
