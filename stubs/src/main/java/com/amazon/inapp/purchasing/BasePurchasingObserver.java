/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), which no registry
 * serves: the observer PurchasingManager reports to. Each callback does nothing unless overridden.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver
{
	public BasePurchasingObserver(Context aContext)
	{
	}

	public void onSdkAvailable(boolean isSandboxMode)
	{
	}

	public void onGetUserIdResponse(GetUserIdResponse aResponse)
	{
	}

	public void onItemDataResponse(ItemDataResponse aResponse)
	{
	}

	public void onPurchaseResponse(PurchaseResponse aResponse)
	{
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse aResponse)
	{
	}
}
