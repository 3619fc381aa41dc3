/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): the receipt of a
 * purchase; no subscriptions here, so no subscription period.
 */
package com.amazon.inapp.purchasing;

public class Receipt
{
	private final String mSku;
	private final Item.ItemType mItemType;

	Receipt(String aSku, Item.ItemType aItemType)
	{
		mSku = aSku;
		mItemType = aItemType;
	}

	public String getSku()
	{
		return mSku;
	}

	public Item.ItemType getItemType()
	{
		return mItemType;
	}

	public String getSubscriptionPeriod()
	{
		return null;
	}
}
