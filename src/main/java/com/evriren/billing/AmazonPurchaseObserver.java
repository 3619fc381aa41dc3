/*
 * Connects the Amazon in-app purchasing SDK to the app's purchase interface. start registers this
 * object as the SDK observer, and resume and onSdkAvailable request the user id. Each SDK callback
 * hands its response to an AsyncTask. A buy or restore is tracked in mProductId and two callback
 * addresses, which the tasks read, report to the CompleteListener and clear on their worker
 * threads. Once a user id arrives, a purchase-updates request starts from the offset saved in the
 * app preferences, and each successful page saves the next offset there.
 */
package com.evriren.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.evriren.AMTActivity;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//=================================================
public class AmazonPurchaseObserver extends BasePurchasingObserver implements BasePurchaseObserver
{
	//-------------------------------------------------
	private static final String TAG = "amt_Bil_Amazon";
	
	/**
	 * Preference key for the last purchase-updates offset. It is written after each successful
	 * updates page and read when a user id arrives or a purchase reports a different user.
	 */
	private static final String OFFSET = "offset";
	
	/**
	 * Current SDK user id, shared by all instances. It stays empty until a user id or purchase
	 * response sets it, and restorePurchases refuses to run while it is null or empty.
	 */
	private static String msUserId = "";
	
	//-------------------------------------------------
	private CompleteListener mComleteListener = null;
	
	//-------------------------------------------------
	private String	mProductId			= null;
	
	//-------------------------------------------------
	private final AMTActivity	mActivity;
	/**
	 * Listener address for the pending buy or restore, passed back untouched to the listener; 0
	 * means none is pending.
	 */
	private int 		mCompleteCallbackAddress					= 0;
	/**
	 * Non-zero while a restore runs. startBuy and restorePurchases back off until the last updates
	 * page or a failed page resets it to 0.
	 */
	private int 		mRestoreFinishCallbackAddress				= 0;
	
	//-------------------------------------------------
	public AmazonPurchaseObserver(AMTActivity aActivity)
	{
		super(aActivity);
		
		mActivity = aActivity;
	}

	/**
	 * Static, so an id stored by one task is seen by every instance and by later tasks that
	 * compare responses against it.
	 */
	public static void setUserId(String aUserId)
	{
		msUserId = aUserId;
	}

	public static String getUserId()
	{
		return msUserId;
	}

	//-------------------------------------------------
	public void setCompleteListener(CompleteListener aListener)
	{
		mComleteListener = aListener;
	}

	//-------------------------------------------------
	public void 	destroy()
	{
	}

	/**
	 * Must run before any request so the SDK delivers its responses to this observer; the activity
	 * argument is not used.
	 */
	public void		start(AMTActivity aActivity)
	{
		PurchasingManager.registerObserver(this);
		
	}	
		
	public void		stop()
	{
	}	
		
	public void		resume()
	{
		// Runs on every resume call. When the id request succeeds, GetUserIdAsyncTask starts a
		// purchase-updates request from the saved offset, so entitlements after that offset are
		// reported again.
		String res = PurchasingManager.initiateGetUserIdRequest();
		

		AMTActivity.log(TAG, "initiateGetUserIdRequest result is " + res);
	}	
		
	public void		pause()
	{
	}
	
	/**
	 * Returns true on every path: when a buy or restore is already pending, and when the SDK call
	 * throws. The real outcome arrives later through onPurchaseResponse.
	 */
	public boolean startBuy(String aProductId, int aCompleteCallbackAddress)
	{
		if (isPurchasing())
		{
			AMTActivity.log(TAG, "buying process already started for productId: " + mProductId);
			return true;
		}

		if (mRestoreFinishCallbackAddress != 0)
		{
			AMTActivity.log(TAG, "Restoring purchases not completed yet.");
			return true;
		}
		
		// Stored before the request so responses without a receipt (ALREADY_ENTITLED, FAILED,
		// INVALID_SKU) can still be reported under this id.
		mProductId = aProductId;
		mCompleteCallbackAddress = aCompleteCallbackAddress;
		
		AMTActivity.log(TAG, "buying: " + mProductId);

		try
		{		
			String requestId = PurchasingManager.initiatePurchaseRequest(aProductId);
	        
	        AMTActivity.log(TAG, "requestId: " + requestId);
		}
		catch(Exception e)
		{
			AMTActivity.log(TAG, "Exception occured while buying " + mProductId + "e: " + e.getMessage());
			
			// Clears the pending state so a later startBuy is not rejected as already purchasing.
			mProductId = null;
			mCompleteCallbackAddress = 0;
		}
		
		return true;
	}

	/**
	 * Returns false only when no user id is known. A restore refused because a buy or restore is
	 * pending still returns true. The request starts at Offset.BEGINNING rather than the saved
	 * offset, so every entitlement is reported again.
	 */
	public boolean restorePurchases(int aCompleteCallbackAddress, int aRestoreFinishCallbackAddress)
	{
		// user id check
		boolean result = true;
		if(msUserId != null && msUserId.length() != 0)
		{
			if (!isPurchasing() && mCompleteCallbackAddress == 0 && mRestoreFinishCallbackAddress == 0)
			{
				mCompleteCallbackAddress = aCompleteCallbackAddress;
				mRestoreFinishCallbackAddress = aRestoreFinishCallbackAddress;
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			}
			else 
			{
				AMTActivity.log(TAG, "Couldn't restore, because purchasing process already started!");
			}
		}
		else
		{
			result = false;
		}
		
		return result;
	}


	/**
	 * True from startBuy until onPurchaseComplete runs with a non-REFUNDED state, or until the SDK
	 * call in startBuy throws.
	 */
	public boolean isPurchasing()
	{
		return mProductId != null;
	}
	
	//-------------------------------------------------
	private void onPurchaseComplete(String aProductId, Consts.PurchaseState aState)
	{
		String productId = aProductId != null ? aProductId : mProductId;
				
		if (mComleteListener != null)
			mComleteListener.onPurchaseComplete(productId, mCompleteCallbackAddress, aState);
				
		if (aState != Consts.PurchaseState.REFUNDED)
		{
			mProductId = null;
			mCompleteCallbackAddress = 0;
		}
	}
	
	/**
	 * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onSdkAvailable
	 */


    @Override
    public void onSdkAvailable(boolean isSandboxMode) 
    {
    	String message = "onSdkAvailable recieved: Response -" + isSandboxMode;
    	AMTActivity.log(TAG, message);
    	
    	// initiate the call to get the user id
    	PurchasingManager.initiateGetUserIdRequest();
    }
	
	@Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) 
    {
		String message = "onGetUserIdResponse recieved: Response -" + getUserIdResponse;
    	AMTActivity.log(TAG, message);

    	message = "RequestId:" + getUserIdResponse.getRequestId();
    	AMTActivity.log(TAG, message);

    	message = "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus();
    	AMTActivity.log(TAG, message);

    	// The response is processed off the UI thread. The task's onPostExecute then starts the
    	// purchase-updates request on the UI thread.
    	GetUserIdAsyncTask getUserIdAsyncTask = new GetUserIdAsyncTask();
    	getUserIdAsyncTask.execute(getUserIdResponse);
    }

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) 
	{
    	AMTActivity.log(TAG, "onItemDataResponse recieved");

    	AMTActivity.log(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
    	AMTActivity.log(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());

    	// Item data is only logged by the task; nothing is stored or passed to the listener.
    	ItemDataAsyncTask itemDataAsyncTask = new ItemDataAsyncTask();
    	itemDataAsyncTask.execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) 
	{
    	AMTActivity.log(TAG, "onPurchaseResponse recieved");

    	AMTActivity.log(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
    	
    	// The task maps the request status to a PurchaseState and reports it through
    	// onPurchaseComplete.
    	PurchaseAsyncTask purchaseAsyncTask = new PurchaseAsyncTask();
    	purchaseAsyncTask.execute(purchaseResponse);
	}
	
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		String message = "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse;
    	AMTActivity.log(TAG, message);

    	AMTActivity.log(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
    	AMTActivity.log(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
    	
    	// The task reports entitled receipts, saves the new offset, and then either requests the
    	// next page or ends the restore.
    	PurchaseUpdatesAsyncTask purchaseUpdatesAsyncTask = new PurchaseUpdatesAsyncTask();
    	purchaseUpdatesAsyncTask.execute(purchaseUpdatesResponse);

	}

	private void printReceipt(Receipt aReceipt)
	{
			String message = String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
					aReceipt.getItemType(),
					aReceipt.getSku(),
					aReceipt.getSubscriptionPeriod());
			
			AMTActivity.log(TAG, message);
	}

	
    //-------------------------------------------------
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> 
	{
		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) 
		{
			PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			Boolean result = null;
			
			// Editor for the same app preferences that GetUserIdAsyncTask reads the offset from.
			SharedPreferences.Editor editor = AMTActivity.getPreferences().edit();
			
			// get user id
			String userId = getUserId();
			
			// first check for making sure of requested user id is equal to the current user id
			if (!purchaseUpdatesResponse.getUserId().equals(userId)) 
			{
		        // A response for another user is dropped: nothing is reported, no offset is saved
		        // and the restore addresses stay set.
		        result = false;
			}
			else
			{
				// handle revoked skus first
				Set<String> revokedSkus = purchaseUpdatesResponse.getRevokedSkus();
				// Revoked SKUs are only logged; the listener is not told about them.
				for(Iterator<String> i = revokedSkus.iterator(); i.hasNext();) 
				{
					String sku = i.next();
					AMTActivity.log(TAG, "Revoked Sku:" + sku);
				}
				
				// switch on request status
				switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
	
				    case SUCCESSFUL:
				    {
				    	// should have received a list of receipts
				    	// entitled items are reported as restored
						for(Iterator<Receipt> i = purchaseUpdatesResponse.getReceipts().iterator(); i.hasNext();) 
						{				    
					    	Receipt r = i.next();				    	
					    	String sku = r.getSku();
							switch (r.getItemType()) 
							{
				            
							    // Only ENTITLED receipts reach the listener, and they arrive as
							    // REFUNDED, so any pending buy keeps its state. Other item types
							    // are only logged.
							    case ENTITLED:
								{
									onPurchaseComplete(sku, Consts.PurchaseState.REFUNDED);
						        	break;
								}
							
							    default:
							}
							
							printReceipt(r);
				    	}

						Offset newOffset = purchaseUpdatesResponse.getOffset();
				    	// Saved before paging on, so the next user id response resumes from here
				    	// instead of the beginning.
				    	editor.putString(OFFSET, newOffset.toString());
				    	editor.commit();
				    	
				    	// Example: for a restore whose receipts span two pages, the first page
				    	// saves its offset and requests the next. The second page, with isMore
				    	// false, fires onRestorePurchasesFinish(address, false) and clears both
				    	// addresses.
				    	if (purchaseUpdatesResponse.isMore())
				    	{
							AMTActivity.log(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
				    		PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
				    	}
				    	else
				    	{
				    		// The finish callback fires only when restorePurchases started this
				    		// chain. Updates started by a user id response report entitlements but
				    		// no finish.
				    		if (mRestoreFinishCallbackAddress != 0 && mComleteListener != null)
				    			mComleteListener.onRestorePurchasesFinish(mRestoreFinishCallbackAddress, false);
				    		
				    		// Both addresses return to 0, which lets the next startBuy or
				    		// restorePurchases proceed.
				    		mCompleteCallbackAddress = 0;
				    		mRestoreFinishCallbackAddress = 0;
				    	}
				    	
					    result = true;
				    	
				        break;
				    }
				    
	    		    case FAILED:
	    		    {
	    				// A failed page ends the restore with the error flag set and leaves the
	    				// saved offset unchanged.
	    				if (mRestoreFinishCallbackAddress != 0 && mComleteListener != null)
	    			    	mComleteListener.onRestorePurchasesFinish(mRestoreFinishCallbackAddress, true);
	    				
	    				result = false;
	    				mCompleteCallbackAddress = 0;
	    				mRestoreFinishCallbackAddress = 0;
	    		    
	    		    	break;
	    		    }
	    		    
				    default:
				    {
				    	result = false;
				    	break;
				    }
				}
			}
			
			return result;
		}	
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			if(result)
			{
			}
		}
	}

	
    //-------------------------------------------------
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> 
	{

		@Override
		protected Boolean doInBackground(PurchaseResponse... params) 
		{
   			PurchaseResponse purchaseResponse = params[0];
			Boolean result = null;

			// get user id
			String userId = getUserId();
			
			// first check for making sure of requested user id is equal to the current user id
			if (!purchaseResponse.getUserId().equals(userId)) 
			{
				// set the new user id
				setUserId(purchaseResponse.getUserId());
		
				// first get user's latest offset
				Offset newOffset = Offset.fromString(mActivity.getSharedPreferences(userId, 
						Context.MODE_PRIVATE).getString(OFFSET, Offset.BEGINNING.toString()));
		
				// call get purchase updates to get user's latest receipt history
			    PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
			}

			// switch on request status
			switch (purchaseResponse.getPurchaseRequestStatus()) 
			{
			    case SUCCESSFUL:
			    {
			        // purchase was requested successfully so we will
			        // grant entitlement for the requested user
			    	Receipt receipt = purchaseResponse.getReceipt();
			    	AMTActivity.log(TAG, "Purchasing item completed successful, item: " + receipt.getSku());
			    	// Reports the receipt's SKU, so the listener gets the bought item's SKU rather
			    	// than mProductId.
			    	onPurchaseComplete(receipt.getSku(), Consts.PurchaseState.PURCHASED);
			    	printReceipt(receipt);
			    	result = true;
			        break;
			    }
	
	            case ALREADY_ENTITLED:
			    {
	            	AMTActivity.log(TAG, "Purchase item already entitled, request :" + purchaseResponse.getRequestId());
	            	// There is no receipt here, so the pending product id is reported as
	            	// PURCHASED.
	            	onPurchaseComplete(null, Consts.PurchaseState.PURCHASED);
	            	result = true;
	            	break;
			    }
	            
	            case FAILED:
	            {
	            	AMTActivity.log(TAG, "Failed purchase for request" + purchaseResponse.getRequestId());
	            	result = false;
	            	// Failures reach the listener as CANCELED and clear the pending buy.
	            	onPurchaseComplete(null, Consts.PurchaseState.CANCELED);
	            	break;
	            }
	            
			    case INVALID_SKU:
			    {
		           	AMTActivity.log(TAG, "Invalid Sku for request " + purchaseResponse.getRequestId());
		           	result = false;
	            	onPurchaseComplete(null, Consts.PurchaseState.CANCELED);
			        break;
			    }
	            
			    // Other statuses call no completion, so mProductId stays set and later startBuy
			    // calls return early.
			    default:
	            {
	                // we should not get any other status
					result = false;
					break;
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			if(result)
			{
				// successful purchase
			}
		}
		
	}
	
    //-------------------------------------------------
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
		@Override
		protected Void doInBackground(ItemDataResponse... params) 
		{
			ItemDataResponse itemDataResponse = params[0];
			    	
			switch (itemDataResponse.getItemDataRequestStatus()) 
			{
			    // Falls through to SUCCESSFUL so the available items are still logged after the
			    // unavailable SKUs.
			    case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			    {
			        // get the list of unavailable Skus
			        Set<String> unavailableSkus = itemDataResponse.getUnavailableSkus();
			        for (String unavailableSku : unavailableSkus) {
			        	AMTActivity.log(TAG, "Unavailable SKU:" + unavailableSku);
			        }
				    // note that no break here because we still need process the available items
			    }
			    
				case SUCCESSFUL:
				{
					Map<String, Item> items = itemDataResponse.getItemData();
					for (String key : items.keySet()) 
					{
						Item i = items.get(key);
			        
						String message = String.format(
								"Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
	                        i.getTitle(),
	                        i.getItemType(), // ENTITLED, CONSUMABLE, or SUBSCRIPTION
	                        i.getSku(),
	                        i.getPrice(),
	                        i.getDescription());
						
						AMTActivity.log(TAG, message);
					}
			    	break;
				}
			    
				default:
				{
					break;
				}
			}
			
			return null;
		}
	}

    //-------------------------------------------------
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> 
	{
		@Override
		protected Boolean doInBackground(GetUserIdResponse... params) 
		{
			boolean result;
			GetUserIdResponse getUserIdResponse = params[0];
			
			// On success the static user id is replaced. On failure it keeps its previous value,
			// and onPostExecute starts no updates request.
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) 
			{
	    		String newId = getUserIdResponse.getUserId();
		
	    		setUserId(newId);
	    		
	    		result = true;
			}
			else
			{
	    		// could not get user Id
				AMTActivity.log(TAG, "onGetUserIdResponse: Unable to get user ID.");
				result = false;
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			if(result)
			{
				// Runs on the UI thread after the id is stored, so the updates response can be
				// matched against it. The offset falls back to BEGINNING when none is saved yet.
				Offset offset = Offset.fromString(AMTActivity.getPreferences().getString(OFFSET, Offset.BEGINNING.toString()));
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}
		}
	}
}
