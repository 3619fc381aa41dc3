/*
 * Picks and plays a rewarded video advert from a list of ad service ids in the caller's order, and
 * reports the outcome to native game code through AMTRoot callbacks run on the game thread.
 * prepareAd and showAd each load the list into a reversed stack. checkAvailability peeks down it
 * for the first playable service, while tryNextService pops entries until one displays. Only the
 * Vungle service is ever played, and only when its parameters were supplied at construction. A
 * non-zero mCompleteCallbackAddress marks a show in progress and blocks further requests until
 * onResult or onServicesUnavailable clears it.
 */
package com.evriren;

import com.vungle.sdk.VunglePub;

//event listener required to detect if add view and so is rewarded
class AdCenter implements VunglePub.EventListener
{
	/**
	 * The constant order matters: ordinals are sent to AMTRoot.getAdServiceParams, and the integer
	 * ids 0 through 4 in _getAdService match them.
	 */
	enum AdService
	{
		asAMT,
		asFlurry,
		asSponsorPay,
		asAdColony,
        asVungle,
		
		/**
		 * Not a service; it is the result for unknown ids, so such entries never match a playable
		 * service.
		 */
		numAdServices
	};

	final static String TAG = "amt_AD";

	/**
	 * Static, so it stays set for the process once any instance finds Vungle parameters; the
	 * lifecycle and play checks all require it.
	 */
	static boolean msVungleProvided = false;
	
	/**
	 * Holds the caller's service ids in reverse, so mServiceTop indexes the caller's first
	 * remaining choice; -1 means empty.
	 */
	int[] mServicesStack;
	int mServiceTop;
	
	/**
	 * Zero means no show is pending; prepareAd and showAd refuse to start while it is non-zero.
	 */
	int mCompleteCallbackAddress;
	int mReward;
	
	boolean mIsTapjoyFeaturedOnScreen;
	
	boolean mActivated;



	
	public AdCenter()
	{
		mCompleteCallbackAddress = 0;
		mReward = 0;
		mActivated = true;
		mServicesStack = null;
		mServiceTop = -1;

		mIsTapjoyFeaturedOnScreen = false;
		
		final AMTActivity activity = AMTActivity.get();
		

			// Initialize Vungle
			String[] params = getAdServiceParams(AdService.asVungle);
			if (params != null)
			{
				// A parameter string made only of separators splits to an empty array, so this
				// check is needed before params[0] is used as the Vungle key.
				if (params.length >= 1)
				{
					msVungleProvided = true;
					// Initialize the Vungle API				
					VunglePub.init(activity, params[0]);				
					VunglePub.setEventListener(this);
				}
			}
	}
	
	/**
	 * Ids outside 0..4 map to numAdServices.
	 */
	AdService _getAdService(int val)
	{
		AdService res = AdService.numAdServices;
		switch(val)
		{
			case 0:	res = AdService.asAMT; break;
			case 1:	res = AdService.asFlurry; break;
			case 2:	res = AdService.asSponsorPay; break;
            case 3:	res = AdService.asAdColony; break;
			case 4:	res = AdService.asVungle; break;
		}
		return res;
	}

	String[] getAdServiceParams(AdService service)
	{
		String paramsStr = AMTRoot.getAdServiceParams(service.ordinal());
		// Parameters are separated by '|'; an empty string yields null, meaning the service is not
		// configured.
		return paramsStr.length() > 0 ? paramsStr.split("\\|") : null;
	}
	
	/**
	 * Paired with onAppDeactivate; both forward the activity lifecycle to Vungle only when it was
	 * initialised.
	 */
	public void onAppActivate()
	{
		mActivated = true;
		if (msVungleProvided)
		{
			VunglePub.onResume();			
		}
	}

	public void onAppDeactivate()
	{
		mActivated = false;
		if (msVungleProvided)
		{
			VunglePub.onPause();			
		}
	}
	
	/**
	 * For services {4, 0} the stack becomes {0, 4} with top 1, so service 4 is tried first.
	 */
	private void buildServiceStack(int[] services)
	{
		mServicesStack = new int[services.length];
		mServiceTop = services.length - 1;
		for (int i = services.length - 1, j = 0; i >= 0; --i, ++j)
			mServicesStack[j] = services[i];
	}
	
	public void prepareAd(int[] services, final int completeCallbackAddress)
	{
		final AMTActivity activity = AMTActivity.get();
		if (activity == null || services == null || services.length == 0 || mCompleteCallbackAddress != 0)
			return;
		
		// The stack is rebuilt even when no callback is given, and it is not cleared afterwards.
		buildServiceStack(services);
		if (completeCallbackAddress == 0)
			return;
		
		// checkAvailability drops unplayable entries, leaving mServiceTop on the first playable
		// service, whose id is reported, or -1 when none is left.
		final boolean result = checkAvailability();
		final int serviceId = mServiceTop >= 0 ? mServicesStack[mServiceTop] : -1;
		activity.runInGameThread(new Runnable() { public void run() { AMTRoot.onAdPrepared(serviceId, result, completeCallbackAddress); } });		
	}
	
	public boolean showAd(int reward, int[] services, int completeCallbackAddress)
	{
		if (services == null || services.length == 0 || mCompleteCallbackAddress != 0)
			return false;
		
		buildServiceStack(services);
		// Reward and callback are stored first because onResult reads them when the video ends,
		// after this method has returned.
		mReward = reward;
		mCompleteCallbackAddress = completeCallbackAddress;

		return tryNextService();
	}
	
	boolean tryNextService()
	{
		if (mServiceTop < 0)
		{
			onServicesUnavailable();
			return false;
		}
		
		// Post-decrement pops the entry, so after a display mServiceTop + 1 still indexes the
		// shown service; onResult relies on this.
		AdService service = _getAdService(mServicesStack[mServiceTop--]);
		
		if (service == AdService.asVungle
			&& msVungleProvided && VunglePub.isVideoAvailable())
		{
			VunglePub.displayAdvert();
			return true;
		}
		// Recurses through the stack; when it empties, the pending callback receives the
		// unavailable report.
		return tryNextService();
	}

	boolean checkAvailability()
	{
		if (mServiceTop < 0)
			return false;
				
		// Unlike in tryNextService, a playable entry is only peeked here, not popped.
		AdService service = _getAdService(mServicesStack[mServiceTop]);
		
		if (service == AdService.asVungle)
		{
			if (msVungleProvided && VunglePub.isVideoAvailable())
				return true;
		}		
		--mServiceTop;
		return checkAvailability();
	}

    /**
     * Static entry point that retries on the activity's own AdCenter.
     */
    static void tryNextServiceAsync()
    {
        AMTActivity activity = AMTActivity.get();
        if (activity != null)
            activity.getAdCenter().tryNextService();
    }
	
	private void onResult(boolean success)
	{
		
		// Values are copied before the fields are reset because the runnable runs later on the
		// game thread; clearing the callback lets a new request start.
		final int completeCallbackAddress = mCompleteCallbackAddress;
		final int reward = success ? mReward : 0;
		final int serviceId = mServiceTop + 1 >= 0 ? mServicesStack[mServiceTop + 1] : -1;
		
		mCompleteCallbackAddress = 0;
		mReward = 0;

		AMTActivity act = AMTActivity.get();
		if (act != null)
			act.runInGameThread(new Runnable() { public void run() { AMTRoot.onAdReward(serviceId, reward, completeCallbackAddress); } });
	}
	
	private void onServicesUnavailable()
	{
		// Reports service -1 with reward -1, which is distinct from the reward 0 given for a video
		// that was not watched long enough.
		final int completeCallbackAddress = mCompleteCallbackAddress;
		mCompleteCallbackAddress = 0;
		mReward = 0;

		AMTActivity act = AMTActivity.get();
		if (act != null)
			act.runInGameThread(new Runnable() { public void run() { AMTRoot.onAdReward(-1, -1, completeCallbackAddress); } });
	}

	@Override  
	public void onVungleAdStart()
	{
	}
	
	@Override  
	public void onVungleAdEnd ()
	{		
	}

	/**
	 * For a 30000 ms video, 24000 ms watched gives 24000 >= 24000 and the stored reward; 23999 ms
	 * gives reward 0.
	 */
	@Override  
	public void onVungleView(double watchedMillis, double videoDurationMillis)
	{		
		// Rewarded only if at least 80% of the video was watched
		onResult(watchedMillis >= 0.8 * videoDurationMillis);
	};
}
