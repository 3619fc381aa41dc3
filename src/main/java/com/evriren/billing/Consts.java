/*
 * Collects the action names, request names, and bundle and extra keys that BillingService and the
 * Play app must agree on. It also holds two enums that turn integer codes from answers and signed
 * data into names. Each enum's valueOf(int) maps by declaration order, so the order of the
 * constants is what each number means.
 */
package com.evriren.billing;

// Names and codes of Google Play in-app billing, version 2
public class Consts
{
	//-------------------------------------------------
	// Codes the Play app answers with; unknown ones count as RESULT_ERROR
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Looks up by ordinal. For example, 0 gives RESULT_OK and 6 gives RESULT_ERROR. Both -1
		 * (what handleCommand reads when response_code is missing) and 7 also give RESULT_ERROR.
		 * Reordering or inserting constants changes what each number means.
		 */
		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = values();
			return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
		}
	}

	// States of an order in the signed data; unknown ones count as CANCELED
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Uses the same ordinal mapping: 2 gives REFUNDED, while 3 or -1 give CANCELED.
		 */
		public static PurchaseState valueOf(int index)
		{
			PurchaseState[] values = values();
			return index >= 0 && index < values.length ? values[index] : CANCELED;
		}
	}

	//-------------------------------------------------
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	/**
	 * BillingService binds with MARKET_BILLING_SERVICE_ACTION restricted to this package.
	 */
	public static final String MARKET_PACKAGE = "com.android.vending";

	// Requests
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
	public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	// Request bundle keys
	public static final String BILLING_REQUEST = "BILLING_REQUEST";
	public static final String API_VERSION = "API_VERSION";
	public static final String PACKAGE_NAME = "PACKAGE_NAME";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String NONCE = "NONCE";
	public static final String NOTIFY_IDS = "NOTIFY_IDS";

	// Answer bundle keys
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String REQUEST_ID = "REQUEST_ID";

	// Broadcasts of the Play app and their extras
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	/**
	 * The broadcast extras use lower-case keys, unlike the bundle keys above.
	 */
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
}
