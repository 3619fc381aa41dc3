/*
 * Routes in-app purchase requests to one store backend, picked once at construction from
 * AMTRoot.isAmazonBuild(), and relays that backend's results back to native code. Lifecycle calls
 * (start, resume, stop, destroy) pass straight to the backend. startBuy either buys one product or
 * restores past purchases. Results arrive through the CompleteListener callbacks and are reposted
 * to the game thread before AMTRoot is told.
 */
package com.evriren.billing;

import android.app.AlertDialog;
import android.app.Dialog;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

public class PurchaseCenter implements BasePurchaseObserver.CompleteListener {
	
	protected static final String TAG = "amt_Bil";
	protected static final String RESTORE_KEY = "purchasesRestored";
	public static final int DIALOG_CANNOT_CONNECT_ID = 1;
	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private BasePurchaseObserver mPurchaseObserver = null;
	
	
	public PurchaseCenter(AMTActivity activity) {
		if(AMTRoot.isAmazonBuild()) {
			mPurchaseObserver = new AmazonPurchaseObserver(activity);
		} else {
			mPurchaseObserver = new DefaultPurchaseObserver(activity);
		}
		if(mPurchaseObserver != null) {
			mPurchaseObserver.setCompleteListener(this);
		}
	}
	
	public void destroy() {
		if(mPurchaseObserver != null) {
			mPurchaseObserver.destroy();
		}
	}
	
	public void start(AMTActivity activity) {
		if(mPurchaseObserver != null) {
			mPurchaseObserver.start(activity);
		}
	}
	
	public void stop() {
		if(mPurchaseObserver != null) {
			mPurchaseObserver.stop();
		}
	}
	
	
	public void resume() {
		if(mPurchaseObserver != null) {
			mPurchaseObserver.resume();
		}
	}
	
	/**
	 * Built on AMTActivity.get(), so an activity must exist. The dialog can only be closed with
	 * its OK button, whose null listener just dismisses it.
	 */
	public static Dialog createDialog(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AMTActivity.get());
		builder.setTitle(titleId);
		builder.setIcon(android.R.drawable.stat_sys_warning);
		builder.setMessage(messageId);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}

	
	/**
	 * A nonzero pRestoreFinishCallback turns the call into a restore and ignores pProductId. The
	 * wait dialog shown here is hidden again in onRestorePurchasesFinish.
	 */
	public boolean startBuy(final String pProductId, final int pCompleteCallbackAddress, final int pRestoreFinishCallback) {
		if(pRestoreFinishCallback != 0) {
			AMTRoot.setWaitDialogVisible(true);
			return mPurchaseObserver.restorePurchases(pCompleteCallbackAddress, pRestoreFinishCallback);
		}
		return mPurchaseObserver.startBuy(pProductId, pCompleteCallbackAddress);
	}

	@Override
	public void onPurchaseComplete(final String itemId, final int completeCallbackAddress, final Consts.PurchaseState purchaseState) {
		AMTActivity.get().runInGameThread(new Runnable() {
			@Override
			public void run() {
				// A null itemId drops the result. A refund reports code 2 with callback 0.
				// PURCHASED reports 0 with completeCallbackAddress, and every other state reports
				// 1 with completeCallbackAddress.
				if(itemId != null) {
					// result codes: 0 - success, 1 - fail, 2 - refunded
					if(purchaseState == Consts.PurchaseState.REFUNDED) {
						AMTRoot.onBuyFinish(itemId, 0, 2);
					} else {
						AMTRoot.onBuyFinish(itemId, completeCallbackAddress, purchaseState == Consts.PurchaseState.PURCHASED ? 0 : 1);
					}
				}
			}
		});
	}

	@Override
	public void onRestorePurchasesFinish(final int finishCallbackAddress, final boolean withErrors) {
		AMTRoot.setWaitDialogVisible(false);
		AMTActivity.get().runInGameThread(new Runnable() {
			@Override
			public void run() {
				AMTRoot.onRestorePurchasesFinish(finishCallbackAddress, withErrors);
			}
		});
	}

}
