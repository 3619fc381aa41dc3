/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): an item of the store
 * as item data describe it, and the item types receipts carry.
 */
package com.amazon.inapp.purchasing;

public class Item
{
	public enum ItemType { ENTITLED, CONSUMABLE, SUBSCRIPTION }

	private String mSku;
	private ItemType mItemType;
	private String mPrice;
	private String mTitle;
	private String mDescription;

	public String getTitle()
	{
		return mTitle;
	}

	public ItemType getItemType()
	{
		return mItemType;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getDescription()
	{
		return mDescription;
	}
}
