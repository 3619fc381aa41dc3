/*
 * Each billing call is a BillingRequest subclass that adds its own bundle entries and reacts in
 * answered or responseCodeReceived. runRequest sends at once when mService is set. Otherwise the
 * first request starts the binding, and later ones wait in mPendingRequests until
 * onServiceConnected drains them in order. An accepted request whose answer holds a REQUEST_ID
 * stays in msSentRequests until handleCommand gets the matching RESPONSE_CODE broadcast.
 * IN_APP_NOTIFY leads to GetPurchaseInformation. PURCHASE_STATE_CHANGED goes to
 * Security.verifyPurchase, which calls finish, and finish then confirms the notifications it got.
 */
package com.evriren.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.evriren.AMTActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the Google Play app's billing service (in-app billing, version 2). The purchase observer makes one with
 * new and setContext; the system starts another for the broadcasts BillingReceiver forwards. Each binds on its first
 * request; they share the requests waiting for their RESPONSE_CODE broadcast.
 */
public class BillingService extends Service implements ServiceConnection, Security.VerifyMethod
{
	//-------------------------------------------------
	private static final String TAG = "amt_Bil_Service";

	/**
	 * Static, so an instance handling a broadcast finds requests that another instance sent.
	 * Entries are keyed by the REQUEST_ID of the synchronous answer, and each is removed when its
	 * broadcast arrives.
	 */
	private static final HashMap<Long, BillingRequest> msSentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * Null until onServiceConnected, and null again after a disconnect, an unbind or a
	 * RemoteException. runRequest uses it to choose between sending and queueing.
	 */
	private IMarketBillingService mService = null;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	//-------------------------------------------------
	// A request to the Play app; sent at once when bound, else queued until the binding is made
	abstract class BillingRequest
	{
		private final String mMethod;

		BillingRequest(String aMethod)
		{
			mMethod = aMethod;
		}

		// Returns whether the request was sent or queued; false when the service cannot be bound
		boolean runRequest()
		{
			if (mService != null)
			{
				send();
				return true;
			}
			// Only the first queued request starts a binding, because a non-empty queue means a
			// bind is already in progress. When the bind fails, the request is not queued, so the
			// queue stays empty and the next request tries to bind again.
			if (mPendingRequests.isEmpty() && !bindToMarketBillingService())
				return false;
			mPendingRequests.add(this);
			return true;
		}

		void send()
		{
			// Every request carries the method name, API version 1 and this package's name.
			// addParams then adds the subclass's own entries.
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST, mMethod);
			request.putInt(Consts.API_VERSION, 1);
			request.putString(Consts.PACKAGE_NAME, getPackageName());
			addParams(request);
			try
			{
				Bundle response = mService.sendBillingRequest(request);
				// Codes outside the enum become RESULT_ERROR. Any non-OK answer therefore goes to
				// responseCodeReceived and is never stored in msSentRequests.
				Consts.ResponseCode code = Consts.ResponseCode.valueOf(response.getInt(Consts.RESPONSE_CODE));
				AMTActivity.log(TAG, mMethod + " answered " + code);
				if (code != Consts.ResponseCode.RESULT_OK)
				{
					responseCodeReceived(code);
					return;
				}
				// The request is stored before answered runs, so its later RESPONSE_CODE broadcast
				// can be matched to it.
				if (response.containsKey(Consts.REQUEST_ID))
					msSentRequests.put(response.getLong(Consts.REQUEST_ID), this);
				answered(response);
			}
			catch (RemoteException e)
			{
				AMTActivity.log(TAG, mMethod + " failed: " + e);
				// Clearing mService makes the next runRequest bind again instead of sending on the
				// dead binder. This request is dropped and gets no callback.
				mService = null;
			}
		}

		void addParams(Bundle aRequest)
		{
		}

		// The synchronous answer, when RESULT_OK
		void answered(Bundle aResponse)
		{
		}

		// The RESPONSE_CODE broadcast for this request, or an error answer
		void responseCodeReceived(Consts.ResponseCode aCode)
		{
		}
	}

	//-------------------------------------------------
	class CheckBillingSupported extends BillingRequest
	{
		CheckBillingSupported()
		{
			super(Consts.CHECK_BILLING_SUPPORTED);
		}

		@Override
		void answered(Bundle aResponse)
		{
			ResponseHandler.checkBillingSupportedResponse(true);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode aCode)
		{
			ResponseHandler.checkBillingSupportedResponse(false);
		}
	}

	public class RequestPurchase extends BillingRequest
	{
		public final String mProductId;
		private final String mDeveloperPayload;

		RequestPurchase(String aProductId, String aDeveloperPayload)
		{
			super(Consts.REQUEST_PURCHASE);
			mProductId = aProductId;
			mDeveloperPayload = aDeveloperPayload;
		}

		@Override
		void addParams(Bundle aRequest)
		{
			aRequest.putString(Consts.ITEM_ID, mProductId);
			if (mDeveloperPayload != null)
				aRequest.putString(Consts.DEVELOPER_PAYLOAD, mDeveloperPayload);
		}

		// The buy page is started from the activity
		@Override
		void answered(Bundle aResponse)
		{
			PendingIntent pendingIntent = aResponse.getParcelable(Consts.PURCHASE_INTENT);
			// The PendingIntent from the answer opens the Play app's buy page. The empty Intent is
			// the fill-in intent and adds nothing to it.
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode aCode)
		{
			ResponseHandler.responseCodeReceived(BillingService.this, this, aCode);
		}
	}

	public class RestoreTransactions extends BillingRequest
	{
		RestoreTransactions()
		{
			super(Consts.RESTORE_TRANSACTIONS);
		}

		@Override
		void addParams(Bundle aRequest)
		{
			aRequest.putLong(Consts.NONCE, Security.generateNonce());
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode aCode)
		{
			ResponseHandler.responseCodeReceived(BillingService.this, this, aCode);
		}
	}

	class GetPurchaseInformation extends BillingRequest
	{
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] aNotifyIds)
		{
			super(Consts.GET_PURCHASE_INFORMATION);
			mNotifyIds = aNotifyIds;
		}

		@Override
		void addParams(Bundle aRequest)
		{
			aRequest.putLong(Consts.NONCE, Security.generateNonce());
			// All ids go in one request, though handleCommand passes one id per IN_APP_NOTIFY.
			aRequest.putStringArray(Consts.NOTIFY_IDS, mNotifyIds);
		}
	}

	class ConfirmNotifications extends BillingRequest
	{
		private final String[] mNotifyIds;

		ConfirmNotifications(String[] aNotifyIds)
		{
			super(Consts.CONFIRM_NOTIFICATIONS);
			mNotifyIds = aNotifyIds;
		}

		@Override
		void addParams(Bundle aRequest)
		{
			aRequest.putStringArray(Consts.NOTIFY_IDS, mNotifyIds);
		}
	}

	//-------------------------------------------------
	// Used when not started by the system: the given context (the activity) binds and answers
	public void setContext(Context aContext)
	{
		// Must come before any request on an instance made with new, since bindService,
		// unbindService and getPackageName all go through the base context.
		attachBaseContext(aContext);
	}

	public boolean checkBillingSupported()
	{
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String aProductId, String aDeveloperPayload)
	{
		return new RequestPurchase(aProductId, aDeveloperPayload).runRequest();
	}

	public boolean restoreTransactions()
	{
		return new RestoreTransactions().runRequest();
	}

	public void unbind()
	{
		try
		{
			unbindService(this);
		}
		catch (IllegalArgumentException e)
		{
			// was never bound
		}
		// mService is cleared whether or not unbinding succeeded, so a later request binds anew.
		mService = null;
	}

	private boolean bindToMarketBillingService()
	{
		// setPackage limits the intent to the Play app's package, so only that app's service can
		// answer the bind.
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		try
		{
			if (bindService(intent, this, Context.BIND_AUTO_CREATE))
				return true;
		}
		catch (SecurityException e)
		{
			AMTActivity.log(TAG, "bind refused: " + e);
		}
		AMTActivity.log(TAG, "could not bind to the billing service");
		return false;
	}

	//-------------------------------------------------
	@Override
	public void onServiceConnected(ComponentName aName, IBinder aService)
	{
		mService = IMarketBillingService.Stub.asInterface(aService);
		if (mService == null)
		{
			AMTActivity.log(TAG, "no billing service behind " + aName);
			// When the binder yields no interface, queued requests are dropped without any
			// callback.
			mPendingRequests.clear();
			return;
		}
		// Drains the queue in arrival order. send never requeues, so the loop ends even when a
		// send fails.
		while (!mPendingRequests.isEmpty())
			mPendingRequests.removeFirst().send();
	}

	@Override
	public void onServiceDisconnected(ComponentName aName)
	{
		mService = null;
	}

	@Override
	public IBinder onBind(Intent aIntent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId)
	{
		handleCommand(aIntent, aStartId);
		// With START_NOT_STICKY, the system does not recreate the service after its process is
		// killed unless start commands are pending.
		return START_NOT_STICKY;
	}

	// A broadcast of the Play app, forwarded by BillingReceiver
	public void handleCommand(Intent aIntent, int aStartId)
	{
		String action = aIntent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action))
		{
			// Removing the entry means each request gets at most one broadcast callback. Ids with
			// no stored request are ignored. A missing response_code reads as -1 and becomes
			// RESULT_ERROR.
			BillingRequest request = msSentRequests.remove(aIntent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
			if (request != null)
				request.responseCodeReceived(Consts.ResponseCode.valueOf(aIntent.getIntExtra(Consts.INAPP_RESPONSE_CODE, -1)));
		}
		else if (Consts.ACTION_NOTIFY.equals(action))
			new GetPurchaseInformation(new String[] { aIntent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
		else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action))
			Security.verifyPurchase(aIntent.getStringExtra(Consts.INAPP_SIGNED_DATA), aIntent.getStringExtra(Consts.INAPP_SIGNATURE), this);
	}

	// The verified purchases (null when none passed the check) go to the observer; their notifications are confirmed
	@Override
	public void finish(ArrayList<Security.VerifiedPurchase> aPurchases)
	{
		if (aPurchases == null)
			return;
		ArrayList<String> notifyIds = new ArrayList<String>();
		for (Security.VerifiedPurchase purchase : aPurchases)
		{
			// A purchase without a notification id still reaches the observer but adds nothing to
			// confirm.
			if (purchase.notificationId != null)
				notifyIds.add(purchase.notificationId);
			ResponseHandler.purchaseResponse(this, purchase.purchaseState, purchase.productId, purchase.orderId, purchase.purchaseTime, purchase.developerPayload);
		}
		// All ids are confirmed in one request, sent only after every purchase has been passed on.
		if (!notifyIds.isEmpty())
			new ConfirmNotifications(notifyIds.toArray(new String[0])).runRequest();
	}
}
