/*
 * Runs purchases through the in-app billing service wrapped by BillingService. The constructor
 * binds the service, registers this observer with ResponseHandler and checks support, showing a
 * dialog if that fails. startBuy and restorePurchases record a pending product id and callback
 * addresses. The ResponseHandler callbacks report results to the CompleteListener and clear that
 * state. After a request is sent, a buy stays pending until onPurchaseStateChange reports its
 * state, and a restore ends in onRestoreTransactionsResponse.
 */
package com.evriren.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

//=================================================
public class DefaultPurchaseObserver extends PurchaseObserver implements BasePurchaseObserver 
{
	//--------------------------------------------------------------------------
	protected static final String TAG = "amt_Bil";
		
	//--------------------------------------------------------------------------
	public static final int DIALOG_CANNOT_CONNECT_ID 		= 1;
	/**
	 * Shown when onBillingSupported reports false or a purchase request cannot be sent.
	 * DIALOG_CANNOT_CONNECT_ID is shown instead when the constructor's support check fails.
	 */
	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	//--------------------------------------------------------------------------
	private CompleteListener mComleteListener = null;
	
	//--------------------------------------------------------------------------
	private BillingService 	mBillingService;
	/**
	 * Product id of the pending buy; while non-null it blocks further startBuy and
	 * restorePurchases calls.
	 */
	private	String				mProductId				= null;
	private	int					mCompleteCallbackAddress				= 0;
	/**
	 * Non-zero while a restore runs; only onRestoreTransactionsResponse clears it.
	 */
	private int 				mRestoreFinishCallbackAddress				= 0;
	
	//-------------------------------------------------
	public DefaultPurchaseObserver(AMTActivity aActivity)
	{
		super(aActivity, new Handler());
		
		mBillingService = new BillingService();
		mBillingService.setContext(aActivity);

		// Makes ResponseHandler route billing responses to this observer; stop and destroy undo
		// it, and start repeats it.
		ResponseHandler.register(this);
		
		boolean res = false;
		try
		{
			// A NullPointerException here is logged and leaves res false, so the cannot-connect
			// dialog still shows.
			res = mBillingService.checkBillingSupported();
		}
		catch (NullPointerException aException)
		{
			// this is maybe, because the market agreement is not accepted yet
			// or anything else with MarketBillingService.CONTEXT is not valid

			AMTActivity.log(TAG, "NullPointerException occured, probably, because no market agreement. (" + mProductId + ")");
		}
		
		if (!res)
		{
			AMTActivity.get().showDialog(DIALOG_CANNOT_CONNECT_ID);
		}
	}

	//-------------------------------------------------
	public void 	destroy()
	{
		ResponseHandler.unregister(this);
		mBillingService.unbind();
	}

	public void		start(AMTActivity aActivity)
	{
		ResponseHandler.register(this);
	}	
		
	public void		stop()
	{
		ResponseHandler.unregister(this);
	}	
		
	public void		resume()
	{
	}	
		
	public void		pause()
	{
	}
	
	public boolean isPurchasing()
	{
		return mProductId != null;
	}
	
	//-------------------------------------------------
	public static Dialog createDialog(int titleId, int messageId) 
	{
	    Dialog dialog;
	    // Builds a non-cancelable warning dialog whose OK button has no listener, so tapping it
	    // only dismisses the dialog.
	    AlertDialog.Builder builder = new AlertDialog.Builder(AMTActivity.get());
	        builder.setTitle(titleId);
	        builder.setIcon(android.R.drawable.stat_sys_warning);
	        builder.setMessage(messageId);
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, null);
	    dialog = builder.create();
	    
	    return dialog;
	}	
	
	//-------------------------------------------------
	public boolean startBuy(String aProductId, int aCompleteCallbackAddress)
	{
		if (isPurchasing())
		{
			AMTActivity.log(TAG, "buying process already started for productId: " + mProductId);
			return true;
		}

		// Unlike the already-buying case, a running restore makes startBuy return false.
		if (mRestoreFinishCallbackAddress != 0)
		{
			AMTActivity.log(TAG, "Restoring purchases not complete yet");
			return false;
		}
		
		mProductId = aProductId;
		mCompleteCallbackAddress = aCompleteCallbackAddress;
		
		AMTActivity.log(TAG, "buying: " + mProductId);

		boolean val = false;
		
		try
		{		
			// A false result, or a NullPointerException that leaves val false, shows the
			// not-supported dialog, clears the pending buy and returns false.
			val = mBillingService.requestPurchase(mProductId, null);
		}
		catch (NullPointerException aException)
		{
			// this is maybe, because the market agreement is not accepted yet
			// or anything else with MarketBillingService.CONTEXT is not valid

			AMTActivity.log(TAG, "NullPointerException occured, probably, because no market agreement. (" + mProductId + ")");
			
			mProductId = null;
			mCompleteCallbackAddress = 0;
		}
		
		if (!val)
		{
			AMTActivity.get().showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);

			mProductId = null;
			mCompleteCallbackAddress = 0;
			
			return false;
		}
		
		return true;
	}

	public boolean restorePurchases(int aCompleteCallbackAddress, int aRestoreFinishCallback)
	{
		boolean result = false;
		
		if (!isPurchasing() && mCompleteCallbackAddress == 0 && mRestoreFinishCallbackAddress == 0)
		{
			mCompleteCallbackAddress = aCompleteCallbackAddress;
			mRestoreFinishCallbackAddress = aRestoreFinishCallback;
			
			AMTActivity.log(TAG, "Trying to restore purchases...");
			try
			{		
				// If this returns false or throws, the result is false but both addresses stay set
				// until onRestoreTransactionsResponse clears them.
				result = mBillingService.restoreTransactions();
			}
			catch(Exception aException)
			{
				AMTActivity.log(TAG, "Exception occured while calling mBillingService.restoreTransactions(): " + aException.getMessage());
			}
		}
		else 
		{
			AMTActivity.log(TAG, "Couldn't restore, because purchasing process already started!");
		}
		
		return result;
	}

	//-------------------------------------------------
	public void setCompleteListener(CompleteListener aListener)
	{
		mComleteListener = aListener;
	}

	//-------------------------------------------------
	// Reports the result to the listener. A REFUNDED state (used for restored
	// purchases) keeps the current purchase in progress.
	private void onPurchaseComplete(String aProductId, Consts.PurchaseState aState)
	{
		AMTActivity.log(TAG, "onPurchaseComplete");
		
		// The pending product id takes precedence here, the reverse of the Amazon observer; the
		// given id is used only when no buy is pending.
		String productId = mProductId != null ? mProductId : aProductId;
		
		if (mComleteListener != null)
			mComleteListener.onPurchaseComplete(productId, mCompleteCallbackAddress, aState);
		
		if (aState != Consts.PurchaseState.REFUNDED)
		{
			mProductId = null;
			mCompleteCallbackAddress = 0;
		}
	}

	@Override
	public void onBillingSupported(boolean supported) {
		AMTActivity.log(TAG, "supported: " + supported);
		if (!supported)
		{
			AMTActivity.get().showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, 
			int quantity, long purchaseTime, String developerPayload) 
	{
		// Every state change ends in onPurchaseComplete. For example, with a restore running,
		// PURCHASED becomes REFUNDED and the pending state is kept, while CANCELED passes through
		// unchanged and clears it.
		AMTActivity.log(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

		if (developerPayload == null) {
			AMTActivity.log(TAG, itemId + " " + purchaseState.toString());
		} else {
			AMTActivity.log(TAG, itemId + " " + purchaseState + "\n\t" + developerPayload);
		}

		// purchases reported while restoring are passed on as REFUNDED
		onPurchaseComplete(itemId, (mRestoreFinishCallbackAddress != 0 && purchaseState == Consts.PurchaseState.PURCHASED) ?
				Consts.PurchaseState.REFUNDED : purchaseState);
	}

	/**
	 * Called with the response to a purchase request. Any result other than
	 * RESULT_OK completes the purchase as canceled.
	 * 
	 * @param request the request that is sent to Android Market.
	 * @param responseCode the response code received for the request.
	 */
	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) 
	{
		AMTActivity.log(TAG, request.mProductId + ": " + responseCode);
		// RESULT_OK only means the request was sent. Nothing reaches the listener here, and the
		// buy stays pending until onPurchaseStateChange.
		if (responseCode == Consts.ResponseCode.RESULT_OK) 
		{
			AMTActivity.log(TAG, "purchase was successfully sent to server");
			AMTActivity.log(TAG, request.mProductId + ": sending purchase request");
		} 
		else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) 
		{
			AMTActivity.log(TAG, "user canceled purchase");
			AMTActivity.log(TAG, request.mProductId + ": dismissed purchase dialog");
			
			onPurchaseComplete(request.mProductId, Consts.PurchaseState.CANCELED);
		} 
		else 
		{
			AMTActivity.log(TAG, "purchase failed");
			AMTActivity.log(TAG, request.mProductId + ": request purchase returned " + responseCode);
			
			onPurchaseComplete(request.mProductId, Consts.PurchaseState.CANCELED);
		}
	}


	/**
	 * Called to report the response, including error codes, from a request to restore all transactions
	 * for the current user.
	 * @param request the request that is sent to Android Market.
	 * @param responseCode the error code received for the request.
	 */
	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) 
	{
		if (responseCode == Consts.ResponseCode.RESULT_OK) 
		{
			AMTActivity.log(TAG, "completed RestoreTransactions request");
		} 
		else 
		{
			AMTActivity.log(TAG, "RestoreTransactions error: " + responseCode);
		}
		
		// RESULT_OK counts as success; any other code sets the listener's error flag and also
		// shows a message box to the user.
		boolean error = responseCode != Consts.ResponseCode.RESULT_OK;
		
		// The finish callback fires only when a restore was started through restorePurchases and a
		// listener is set.
		if (mRestoreFinishCallbackAddress != 0 && mComleteListener != null)
			mComleteListener.onRestorePurchasesFinish(mRestoreFinishCallbackAddress, error);
		
		if (error)
		{
			AMTRoot.showMessageBox("Error", "Error was occured while restoring purchases. (code: " + responseCode + ")");
		}
		
		// Cleared on every response, success or error, so startBuy and restorePurchases are
		// allowed again.
		mCompleteCallbackAddress = 0;
		mRestoreFinishCallbackAddress = 0;
	}
}
