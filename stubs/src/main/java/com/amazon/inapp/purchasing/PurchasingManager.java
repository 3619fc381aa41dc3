/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): the store's client.
 * It knows one user and answers each request later on the main thread, in sandbox mode. It answers
 * unpaid: a purchase FAILS and purchase updates hold no receipts, unless a test's own call to
 * setPaidSkus or setEntitledSkus says otherwise.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PurchasingManager
{
	public static final String USER_ID = "standin-user";

	private static BasePurchasingObserver msObserver;
	private static int msRequests = 0;
	private static int msOffsets = 0;
	private static Set<String> msPaidSkus = new HashSet<String>();
	private static Set<String> msEntitledSkus = new HashSet<String>();

	/** Test's call: purchases of these SKUs succeed with a receipt. */
	public static void setPaidSkus(String... aSkus)
	{
		msPaidSkus = new HashSet<String>(Arrays.asList(aSkus));
	}

	/** Test's call: purchase updates hold an ENTITLED receipt for each of these SKUs. */
	public static void setEntitledSkus(String... aSkus)
	{
		msEntitledSkus = new HashSet<String>(Arrays.asList(aSkus));
	}

	public static void registerObserver(final BasePurchasingObserver aObserver)
	{
		msObserver = aObserver;
		post(new Runnable() { public void run() { aObserver.onSdkAvailable(true); } });
	}

	public static String initiateGetUserIdRequest()
	{
		final String id = newRequestId();
		post(new Runnable() { public void run() { msObserver.onGetUserIdResponse(new GetUserIdResponse(id, USER_ID)); } });
		return id;
	}

	public static String initiatePurchaseRequest(String aSku)
	{
		final String id = newRequestId();
		final Receipt receipt = msPaidSkus.contains(aSku) ? new Receipt(aSku, Item.ItemType.ENTITLED) : null;
		post(new Runnable() { public void run() { msObserver.onPurchaseResponse(new PurchaseResponse(id, USER_ID, receipt)); } });
		return id;
	}

	public static String initiatePurchaseUpdatesRequest(Offset aOffset)
	{
		final String id = newRequestId();
		final Set<Receipt> receipts = new HashSet<Receipt>();
		for (String sku : msEntitledSkus)
			receipts.add(new Receipt(sku, Item.ItemType.ENTITLED));
		final Offset offset = new Offset(String.valueOf(++msOffsets));
		post(new Runnable() { public void run() { msObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, USER_ID, receipts, offset)); } });
		return id;
	}

	private static String newRequestId()
	{
		return "request-" + (++msRequests);
	}

	private static void post(Runnable aRunnable)
	{
		new Handler(Looper.getMainLooper()).post(aRunnable);
	}
}
