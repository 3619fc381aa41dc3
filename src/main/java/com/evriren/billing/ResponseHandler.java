/*
 * Keeps one static PurchaseObserver and routes BillingService's results to it. Buy-page intents
 * are started right away, and the other results go to the observer's post methods. A new register
 * replaces the previous observer. unregister clears only when the same observer is passed, so an
 * older observer cannot clear a newer one.
 */
package com.evriren.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evriren.AMTActivity;

// Passes BillingService's results to the registered PurchaseObserver; dropped while none is registered
public class ResponseHandler
{
	//-------------------------------------------------
	private static final String TAG = "amt_Bil_Response";

	private static PurchaseObserver msObserver = null;

	//-------------------------------------------------
	public static synchronized void register(PurchaseObserver aObserver)
	{
		msObserver = aObserver;
	}

	public static synchronized void unregister(PurchaseObserver aObserver)
	{
		if (msObserver == aObserver)
			msObserver = null;
	}

	//-------------------------------------------------
	public static void buyPageIntentResponse(PendingIntent aPendingIntent, Intent aIntent)
	{
		if (msObserver == null)
		{
			AMTActivity.log(TAG, "no observer to start the buy page");
			return;
		}
		msObserver.startBuyPageActivity(aPendingIntent, aIntent);
	}

	public static void checkBillingSupportedResponse(boolean aSupported)
	{
		if (msObserver != null)
			msObserver.postBillingSupported(aSupported);
	}

	public static void purchaseResponse(Context aContext, Consts.PurchaseState aState, String aProductId, String aOrderId,
			long aPurchaseTime, String aDeveloperPayload)
	{
		AMTActivity.log(TAG, "order " + aOrderId + ": " + aProductId + " " + aState);
		// Quantity is always passed as 1. The order id and the context are used only in the log
		// line above.
		if (msObserver != null)
			msObserver.postPurchaseStateChange(aState, aProductId, 1, aPurchaseTime, aDeveloperPayload);
	}

	/**
	 * The overloads pick the observer callback by request type, so purchase and restore answers
	 * arrive at separate methods.
	 */
	public static void responseCodeReceived(Context aContext, BillingService.RequestPurchase aRequest, Consts.ResponseCode aCode)
	{
		if (msObserver != null)
			msObserver.postRequestPurchaseResponse(aRequest, aCode);
	}

	public static void responseCodeReceived(Context aContext, BillingService.RestoreTransactions aRequest, Consts.ResponseCode aCode)
	{
		if (msObserver != null)
			msObserver.postRestoreTransactionsResponse(aRequest, aCode);
	}
}
