/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): the answer to a
 * purchase request, SUCCESSFUL with a receipt or FAILED without one.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

	private final String mRequestId;
	private final String mUserId;
	private final Receipt mReceipt;

	PurchaseResponse(String aRequestId, String aUserId, Receipt aReceipt)
	{
		mRequestId = aRequestId;
		mUserId = aUserId;
		mReceipt = aReceipt;
	}

	public String getRequestId()
	{
		return mRequestId;
	}

	public String getUserId()
	{
		return mUserId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus()
	{
		return mReceipt != null ? PurchaseRequestStatus.SUCCESSFUL : PurchaseRequestStatus.FAILED;
	}

	public Receipt getReceipt()
	{
		return mReceipt;
	}
}
