/*
 * Common contract for a store-specific purchase observer: lifecycle calls, buy and restore
 * requests, and a listener that receives results with the int callback addresses the caller
 * supplied.
 */
package com.evriren.billing;

import com.evriren.AMTActivity;

//==============================================================================
public interface BasePurchaseObserver
{
	//--------------------------------------------------------------------------
	static public interface CompleteListener
	{
		/**
		 * Both implementations here also send restored purchases as REFUNDED.
		 */
		void onPurchaseComplete(String aProductId, int aCompleteCallbackAddress, Consts.PurchaseState aState);
		void onRestorePurchasesFinish(int aRestoreFinishCallbackAddress, boolean aError);
	}
	
	//--------------------------------------------------------------------------
	void 	setCompleteListener(CompleteListener aListener);
	void 	destroy();
	void	start(AMTActivity aActivity);
	void	stop();
	void	resume();
	void	pause();
	boolean	startBuy(String aProductId, int aCompleteCallbackAddress);
	boolean restorePurchases(int aCompleteCallbackAddress, int aRestoreFinishCallbackAddress);
	boolean isPurchasing();
}
