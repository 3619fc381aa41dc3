/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): the answer to an item
 * data request. The observer handles it, but nothing here asks for item data, so none is made.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse
{
	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	private String mRequestId;
	private ItemDataRequestStatus mStatus;
	private Set<String> mUnavailableSkus;
	private Map<String, Item> mItemData;

	public String getRequestId()
	{
		return mRequestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus()
	{
		return mStatus;
	}

	public Set<String> getUnavailableSkus()
	{
		return mUnavailableSkus;
	}

	public Map<String, Item> getItemData()
	{
		return mItemData;
	}
}
