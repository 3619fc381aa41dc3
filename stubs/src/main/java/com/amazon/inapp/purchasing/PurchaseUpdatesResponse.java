/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): the user's receipts
 * since an offset; nothing is ever revoked and everything comes in one answer.
 */
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

public class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String mRequestId;
	private final String mUserId;
	private final Set<Receipt> mReceipts;
	private final Offset mOffset;

	PurchaseUpdatesResponse(String aRequestId, String aUserId, Set<Receipt> aReceipts, Offset aOffset)
	{
		mRequestId = aRequestId;
		mUserId = aUserId;
		mReceipts = aReceipts;
		mOffset = aOffset;
	}

	public String getRequestId()
	{
		return mRequestId;
	}

	public String getUserId()
	{
		return mUserId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return PurchaseUpdatesRequestStatus.SUCCESSFUL;
	}

	public Set<String> getRevokedSkus()
	{
		return Collections.emptySet();
	}

	public Set<Receipt> getReceipts()
	{
		return mReceipts;
	}

	public Offset getOffset()
	{
		return mOffset;
	}

	public boolean isMore()
	{
		return false;
	}
}
