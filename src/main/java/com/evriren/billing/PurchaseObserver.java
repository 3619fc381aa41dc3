/*
 * Holds the activity and the handler that billing results are delivered to, and subclasses
 * implement the four on… callbacks. Each post… method wraps one callback in a Runnable on
 * mHandler, so callbacks run on the handler's thread, not on the thread that got the result.
 * startBuyPageActivity instead launches at once on the calling thread. ResponseHandler calls these
 * package-private methods while this observer is registered.
 */
package com.evriren.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.evriren.AMTActivity;

// Receives the billing results on the given handler, and starts the buy page from the activity
public abstract class PurchaseObserver
{
	//-------------------------------------------------
	private static final String TAG = "amt_Bil_Observer";

	private final Activity mActivity;
	private final Handler mHandler;

	//-------------------------------------------------
	public PurchaseObserver(Activity aActivity, Handler aHandler)
	{
		mActivity = aActivity;
		mHandler = aHandler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
			String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	//-------------------------------------------------
	void startBuyPageActivity(PendingIntent aPendingIntent, Intent aIntent)
	{
		try
		{
			// The request code, flags mask and flags values are all 0. A SendIntentException, for
			// example from a cancelled PendingIntent, is only logged, so the game gets no
			// callback.
			mActivity.startIntentSender(aPendingIntent.getIntentSender(), aIntent, 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			AMTActivity.log(TAG, "could not start the buy page: " + e);
		}
	}

	void postBillingSupported(final boolean aSupported)
	{
		// The parameters are final so the Runnable can capture them. The callback runs later, when
		// the handler's looper reaches it.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				onBillingSupported(aSupported);
			}
		});
	}

	void postPurchaseStateChange(final Consts.PurchaseState aState, final String aItemId, final int aQuantity, final long aPurchaseTime,
			final String aDeveloperPayload)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				onPurchaseStateChange(aState, aItemId, aQuantity, aPurchaseTime, aDeveloperPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase aRequest, final Consts.ResponseCode aCode)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				onRequestPurchaseResponse(aRequest, aCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions aRequest, final Consts.ResponseCode aCode)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				onRestoreTransactionsResponse(aRequest, aCode);
			}
		});
	}
}
