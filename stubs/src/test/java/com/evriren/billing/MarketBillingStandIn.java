/*
 * Stand-in for the Google Play app's billing service (in-app billing, version 2), which is not on the host.
 * A run registers it for BillingService's bind intent with register(app), before the activity binds. It answers
 * like the Play app, its broadcasts coming later on the main looper. It answers unpaid: a purchase ends as
 * cancelled by the user and restore finds nothing; only a test's own answerPaid(true) makes a purchase paid, and
 * what it then signs uses a key pair of its own, so it never verifies against the app's key. Robolectric only
 * records startService, so after each broadcast it also plays the system's part: it starts BillingService with
 * what BillingReceiver forwarded.
 */
package com.evriren.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketBillingStandIn extends IMarketBillingService.Stub
{
	/** The request bundles received, in order. */
	public final List<Bundle> requests = new ArrayList<Bundle>();

	// request ids stay unique across the runs of one test class
	private static long msLastId = 0;

	private final Application mApp;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final KeyPair mKeys;
	private final Map<String, String> mNotified = new HashMap<String, String>();
	private boolean mPaid = false;
	private int mStartsSeen = 0;
	private BillingService mStarted = null;

	/** Makes a stand-in and registers it for the bind intent of app; returns it. */
	public static MarketBillingStandIn register(Application app) throws Exception
	{
		MarketBillingStandIn standIn = new MarketBillingStandIn(app);
		Intent bind = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), standIn);
		return standIn;
	}

	public MarketBillingStandIn(Application app) throws Exception
	{
		mApp = app;
		mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/** A test's own call: purchases requested from now on are answered as paid. */
	public void answerPaid(boolean paid)
	{
		mPaid = paid;
	}

	/** The BILLING_REQUEST names received, in order. */
	public List<String> methods()
	{
		List<String> methods = new ArrayList<String>();
		for (Bundle request : requests)
			methods.add(request.getString(Consts.BILLING_REQUEST));
		return methods;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request)
	{
		requests.add(request);
		String method = request.getString(Consts.BILLING_REQUEST);
		Bundle answer = new Bundle();
		answer.putInt(Consts.RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal());
		try
		{
			if (Consts.REQUEST_PURCHASE.equals(method))
			{
				long id = newRequestId(answer);
				answer.putParcelable(Consts.PURCHASE_INTENT, PendingIntent.getActivity(mApp, (int)id,
						new Intent("com.android.vending.billing.BUY").setPackage(Consts.MARKET_PACKAGE), PendingIntent.FLAG_IMMUTABLE));
				if (mPaid)
				{
					String notifyId = "notify-" + id;
					mNotified.put(notifyId, request.getString(Consts.ITEM_ID));
					respond(id, Consts.ResponseCode.RESULT_OK);
					broadcast(new Intent(Consts.ACTION_NOTIFY).putExtra(Consts.NOTIFICATION_ID, notifyId));
				}
				else
					respond(id, Consts.ResponseCode.RESULT_USER_CANCELED);
			}
			else if (Consts.GET_PURCHASE_INFORMATION.equals(method))
			{
				respond(newRequestId(answer), Consts.ResponseCode.RESULT_OK);
				JSONArray orders = new JSONArray();
				for (String notifyId : request.getStringArray(Consts.NOTIFY_IDS))
					orders.put(new JSONObject().put("notificationId", notifyId).put("orderId", "order-" + notifyId)
							.put("productId", mNotified.get(notifyId)).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0));
				stateChanged(request.getLong(Consts.NONCE), orders);
			}
			else if (Consts.RESTORE_TRANSACTIONS.equals(method))
			{
				respond(newRequestId(answer), Consts.ResponseCode.RESULT_OK);
				stateChanged(request.getLong(Consts.NONCE), new JSONArray());
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return answer;
	}

	private long newRequestId(Bundle answer)
	{
		answer.putLong(Consts.REQUEST_ID, ++msLastId);
		return msLastId;
	}

	private void respond(long id, Consts.ResponseCode code)
	{
		broadcast(new Intent(Consts.ACTION_RESPONSE_CODE).putExtra(Consts.INAPP_REQUEST_ID, id).putExtra(Consts.INAPP_RESPONSE_CODE, code.ordinal()));
	}

	// Signed data as the Play app sends them, signed with the stand-in's own key
	private void stateChanged(long nonce, JSONArray orders) throws Exception
	{
		String data = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mKeys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = java.util.Base64.getEncoder().encodeToString(signer.sign());
		broadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).putExtra(Consts.INAPP_SIGNED_DATA, data).putExtra(Consts.INAPP_SIGNATURE, signature));
	}

	// Sends the broadcast later on the main looper, then starts BillingService with what the receiver forwarded
	private void broadcast(final Intent intent)
	{
		mMain.post(new Runnable()
		{
			public void run()
			{
				mApp.sendBroadcast(intent);
				mMain.post(new Runnable()
				{
					public void run()
					{
						startForwarded();
					}
				});
			}
		});
	}

	private void startForwarded()
	{
		List<Intent> started = shadowOf(mApp).getAllStartedServices();
		for (; mStartsSeen < started.size(); mStartsSeen++)
		{
			Intent intent = started.get(mStartsSeen);
			if (intent.getComponent() == null || !BillingService.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			if (mStarted == null)
				mStarted = Robolectric.setupService(BillingService.class);
			mStarted.onStartCommand(intent, 0, mStartsSeen + 1);
		}
	}
}
