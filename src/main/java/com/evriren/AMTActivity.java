/*
 * Runs a full-screen game engine, reached through AMTRoot's static calls, inside an Android
 * activity, and routes lifecycle, touch, back-button and notification events to it. onCreate
 * builds the root and the purchase, expansion, ad and Facebook managers; onPreparingFinish loads
 * the layout and shows a splash; gameInit passes asset paths, device id and screen density to
 * AMTRoot. Work for the engine is queued through the main view's queueEvent, called the game
 * thread here, so mMainView must exist before any such call. While paused, two timers can keep
 * calling AMTRoot.process for a limited time, and destroyImpl tears everything down once.
 */
package com.evriren;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evriren.billing.PurchaseCenter;
import com.evriren.expansion.ExpansionPackManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the resource class, debug flag, app details, expansion file description and
 * the root object.
 */
public abstract class AMTActivity extends Activity implements  OnTouchListener {

	private static final String TAG = "AMTActivity";	
	PurchaseCenter mPurchaseCenter;
	ExpansionPackManager mExpansionManager;
	MainView mMainView;
	AMTRoot mRoot;
	View mSplashScreen = null;
	/**
	 * Set only on the UI thread by onInitialLoadingComplete; isSplashVisible returns its negation
	 * and gates back, resume and pause forwarding.
	 */
	boolean mInitialLoadingComplete = false;
	/**
	 * Queues AMTRoot.process every 50 ms while paused; its partner below stops both timers after
	 * the interval the engine asked for.
	 */
	Timer mBGUpdateTimer = null;
	Timer mBGUpdateCancelTimer = null;
	/**
	 * True between onStart and onStop.
	 */
	boolean mIsActive = true;
	/**
	 * Set in onCreate and cleared at the end of destroyImpl; the static helpers return null or
	 * false while it is unset.
	 */
	private static AMTActivity msSingleton = null;	
	AdCenter mAdCenter = null;
	FacebookManager mFBManager = null;
	ProgressBar mLoadingBar=null;
	TextView mLoadingText = null;
	/**
	 * Non-null only while the wait dialog is showing.
	 */
	ProgressDialog mWaitDialog = null;
	
/* OVERRIDEN BY SUBCLASS */	
	
	public abstract Class<?> getRClass();
	
	public abstract Class<?> getAppClass();
	
	public abstract boolean getDebug();
	
	public abstract String getAppPublicKey();
	
	public abstract String getAppName();
	
	public abstract String getSupportEMail();
	
	public abstract ExpansionFile getExpansionFile();
	
	public abstract AMTRoot createRoot();

/* ---------------- */	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		log(TAG, "OnCreate");
		super.onCreate(savedInstanceState);
		// From here on log and isDebug read the debug flag through this instance; the log call
		// above still sees any earlier value.
		msSingleton = this; 		
		// Window features have to be requested before setContentView, which only happens later in
		// onPreparingFinish.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//Create Root bundle
		mRoot = createRoot();
		//Create InApp & Expansion Manager
		mPurchaseCenter = new PurchaseCenter(this);
		mExpansionManager = new ExpansionPackManager(this);	
		//Create Ads Manager
		mAdCenter = new AdCenter();
		//Create FB Manager
		mFBManager = new FacebookManager();
	}
	
	/**
	 * Must run before showSplash, hideSplash and runInGameThread, since they all use mMainView or
	 * the layout set here.
	 */
	public void onPreparingFinish()
	{
		//Setting XML layout
		int layout = getRValue("layout.my_layout");
		setContentView(layout);
		//Getting main view instance
		mMainView = (MainView) findViewById(getRValue("id.mainview"));
		//Show splash screen
		showSplash(); 
	}
	/**
	 * This can run twice: from onPause when finishing, then from onDestroy. Clearing msSingleton
	 * at the end turns the second call into a no-op.
	 */
	void destroyImpl() {
		
		log(TAG,"destroyImpl");
		
		if ( msSingleton != null ) {
			
			// Stopping the timers first keeps them from queuing more process calls during
			// teardown.
			removeBgTimers();
			
			if ( mPurchaseCenter != null ) {
				mPurchaseCenter.destroy();
			}
			
			mPurchaseCenter = null;
			
			setWaitDialogVisible(false);
			
			// Shutdown is only queued to the game thread, so it runs after this method carries on
			// and nulls the managers. Without a main view the game thread never ran.
			if ( mMainView != null ) {
				runInGameThread(new Runnable(){
					public void run()
					{
						// A pause queued before this may have started background timers since.
						removeBgTimers();
						AMTRoot.shutdown();
					}
				});
			}
			
			mAdCenter = null;
			mFBManager = null;
			
			if ( mRoot != null ) {
				mRoot.onDestroy();
			}
			
			mRoot = null;
			
			if ( mExpansionManager != null ) {
				mExpansionManager.onDestroy();
			}
			
			mExpansionManager = null;			
			msSingleton = null;			
		}
		
	}	
	
	protected void onDestroy() 
	{	
		log(TAG,"OnDestroy");			
		destroyImpl();
		super.onDestroy();
	}
	
	public void finish() 
	{
		super.finish();
	}
	
	
	public void gameInit()
	{
		Context context = getApplicationContext();
		
		// With no expansion file path, the installed APK itself is used as the asset source.
		String path = ExpansionPackManager.getExpansionFilePath();
		
		if ( path == null ) {
			PackageManager pckMgr = context.getPackageManager();
			ApplicationInfo appInfo;
			try {
				String pName = getApplicationContext().getPackageName();
				appInfo = pckMgr.getApplicationInfo(pName,0);
				path = appInfo.sourceDir;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				// Without an asset path the engine cannot start, so startup is aborted.
				throw new RuntimeException("Unable to locate assets, aborting...");
			}
		}
		
		String external = context.getFilesDir().getAbsolutePath();
		
		// The cache and external directories are both the app's private files directory.
		String cache = external;
		
		String device = getDeviceID();
		
		log(TAG,"Device Id is " + device);	
		
		AMTRoot.initFonts(getAssets());
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		AMTRoot.init( path, external, cache, device, "", metrics.density);
		
		Intent intent = getIntent();
		
		// A launch from a local notification carries its tag; onNewIntent handles the same extra
		// for an already running activity.
		if ( intent.hasExtra("localNotificationTag") ) {
			Bundle extras = intent.getExtras();
			int tag = extras.getInt("localNotificationTag");		
			AMTRoot.onReceiveLocalNotification(tag);
		}
		
		// Any notification tag is delivered before the engine is activated.
		AMTRoot.onActivate();
		
	}
	
	public String getDeviceID() 
	{
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);	 		
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// This listener is only registered in hideSplash, so touches reach the engine only after
		// loading.
		if (mMainView != null)
			return mMainView.dumpEvent(event); 
		else
			return false;
	}
	
	@Override 
	public void onBackPressed() 
	{
		// super.onBackPressed is never called, so the activity does not close on its own; during
		// the splash the key is ignored entirely.
		if ( !isSplashVisible() ) {
			runInGameThread(new Runnable(){
				public void run()
				{
					AMTRoot.onBackBtnPressed();
				}
			});
		}
	}
	
	protected Dialog onCreateDialog(int id) 
	{
		Dialog aRetDialog = null;
		switch (id) 
		{
		case PurchaseCenter.DIALOG_CANNOT_CONNECT_ID:
			aRetDialog = PurchaseCenter.createDialog(
					getRValue("string.cannot_connect_title"),
					getRValue("string.cannot_connect_message"));
			break;
		case PurchaseCenter.DIALOG_BILLING_NOT_SUPPORTED_ID:
			aRetDialog = PurchaseCenter.createDialog(
					getRValue("string.billing_not_supported_title"),
					getRValue("string.billing_not_supported_message"));
			break;
		default:
			aRetDialog = super.onCreateDialog(id);
			break;
		}
		return aRetDialog;
	}
	
	/**
	 * May be called off the UI thread; setting the flag inside the UI runnable makes
	 * isSplashVisible change at the same moment the splash is removed.
	 */
	public void onInitialLoadingComplete() 
	{
		//Hide splash on the UI thread
        runOnUiThread(new Runnable() { 
			public void run() 
			{
				// Report that initial loading is complete to make scene visible
		        mInitialLoadingComplete = true;
		        hideSplash();
			}
		});
	}
	
		
	/**
	 * The text view is looked up on each call, so a layout without it just skips the update.
	 */
	public void onInitialLoadingProgress(int percent) 
	{
		//Set new progress
		runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{
				//Set new progress
				TextView txt = (TextView) findViewById(getRValue("id.loadingText"));
				if ( txt != null ) {
					txt.setText("Loading " + percent + "%");
				}
			}
		});
	}
	
	
	/**
	 * Creates the overlay view only once, sized like the main view, so a second call just resets
	 * its background.
	 */
	public void showSplash()
	{
		
		if (mSplashScreen == null) {
			RelativeLayout  _myLayout = (RelativeLayout) findViewById(getRValue("id.myLayout"));
			mSplashScreen = new View(this);
			// Needs mMainView, so onPreparingFinish must have run.
			_myLayout.addView(mSplashScreen,mMainView.getLayoutParams());
		}
        
        int resource = getRValue("drawable.splash_screen");
        mSplashScreen.setBackgroundResource(resource);
        
        Handler myHandler = new Handler();
        // The progress widgets appear only if loading is still running after 1500 ms; if loading
        // finishes at 1000 ms the runnable sees the flag set and does nothing.
        myHandler.postDelayed(new Runnable() {
        	  public void run() 
        	  {
        		  if (mInitialLoadingComplete == false) {
    					
    				    TextView txt = (TextView) findViewById(getRValue("id.loadingText"));
    					
    				    if ( txt != null ) {
    				    	txt.setVisibility(View.VISIBLE);    				    	
    				    	txt.bringToFront();
    				    }
    				     
    	        	  	ProgressBar bar = (ProgressBar) findViewById(getRValue("id.loadingBar"));
    	            	
    	        	  	if ( bar != null ) {
    	        	  		bar.setVisibility(View.VISIBLE);
    	        	  		bar.bringToFront();
    	        	  	}
        		  }	
        	  }
        	}, 1500);
	}
	
	public void hideSplash()
	{
		if (mSplashScreen != null) {
			RelativeLayout  _myLayout = (RelativeLayout) findViewById(getRValue("id.myLayout"));
			_myLayout.removeView(mSplashScreen);
			mSplashScreen = null;
		}
        
		ProgressBar bar = (ProgressBar) findViewById(getRValue("id.loadingBar"));
    	
    	if ( bar != null ) {
    		bar.setVisibility(View.GONE);
    	}
    	
    	TextView txt = (TextView) findViewById(getRValue("id.loadingText"));
		
	    if ( txt != null ) {
	    	txt.setVisibility(View.GONE); 
	    }
			
        // Attaching the listener here is what starts touch forwarding in onTouch.
        mMainView.setOnTouchListener(this);
	}
	
	public static AMTActivity get()
	{
		return msSingleton;
	}
	
	public static SharedPreferences getPreferences() 
	{
		// Uses the activity's own private preferences file, not the app-wide default file.
		return msSingleton != null ? msSingleton.getPreferences( Context.MODE_PRIVATE ) : null; 	
	}
	
	public void runInGameThread(Runnable aR)
	{
		
		mMainView.queueEvent(aR);
	}
	
	protected boolean isSplashVisible()
	{
		return !mInitialLoadingComplete;
	}
	
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if ( intent.hasExtra("localNotificationTag") ) {
			Bundle extras = intent.getExtras();
			int tag = extras.getInt("localNotificationTag");		
			AMTRoot.onReceiveLocalNotification(tag);
		}
	}
	
	
	protected void onResume() 
	{
		log(TAG,"OnResume");
		super.onResume();
		if ( mPurchaseCenter != null ) {
			mPurchaseCenter.resume();
		}
		// Before loading completes the engine is neither reactivated nor are timers touched.
		if ( isSplashVisible() == false ) {
			runInGameThread(new Runnable()
			{
				public void run()
				{
					// Clears any background timers started by the last pause before the engine is
					// activated again.
					if ( mBGUpdateTimer != null ) {
						removeBgTimers();								
					} 
					AMTRoot.onActivate();
				}		
			});
		}
	}
	
	
	protected void onPause() 
	{
		log(TAG,"OnPause");
		super.onPause();
		
		// A finishing activity is torn down here instead of waiting for onDestroy; destroyImpl
		// ignores the second call.
		if ( isFinishing() ) {
			
			destroyImpl();
			
		} else {
			
			if ( isSplashVisible() == false ) {
				runInGameThread(new Runnable()
				{
					public void run()
					{
						// The interval is in seconds; zero or less means no background updates are
						// needed.
						int interval = AMTRoot.multiplayerNeedRunInBg();
						
						if ( interval > 0 ) {	
							
							if ( mBGUpdateCancelTimer == null ) {
								mBGUpdateCancelTimer = new Timer();
								mBGUpdateCancelTimer.schedule(new TimerTask()
								{
										@Override
										public void run() {
											runInGameThread(new Runnable(){
												public void run()
												{
													removeBgTimers();
												}
											});
										}
								}, interval * 1000, 9999999);						
							}	
							
							if ( mBGUpdateTimer == null ) {
								mBGUpdateTimer = new Timer();
								mBGUpdateTimer.schedule(new TimerTask()
								{
										@Override
										public void run() {
											runInGameThread(new Runnable()
											{
												public void run()
												{													
													AMTRoot.process();														
												}
											});
										}
								},0,50);						
							}
						}
						// Runs in the same game-thread event after the timers are set up, so
						// deactivation follows any background scheduling.
						AMTRoot.onDeactivate();
					}
				});
			}

		} 
		
	}	
	
	/**
	 * Synchronized because it is called from the UI thread in destroyImpl and from the game
	 * thread; cancel stops the timer and purge drops its pending tasks.
	 */
	protected synchronized void removeBgTimers()
	{
		if ( mBGUpdateTimer != null ) {
			mBGUpdateTimer.cancel();
			mBGUpdateTimer.purge();
			mBGUpdateTimer = null;
		}
		
		if ( mBGUpdateCancelTimer != null ) {
			mBGUpdateCancelTimer.cancel();
			mBGUpdateCancelTimer.purge();
			mBGUpdateCancelTimer = null;
		}
		
	}
		
	
	protected void onStart() 
	{
		log(TAG,"OnStart");
		mIsActive = true;
		// Expansion handling starts before the framework's onStart; purchases, ads and Facebook
		// start after it.
		if (mExpansionManager !=null) mExpansionManager.onStart();
		super.onStart();
		if ( mPurchaseCenter != null ) {
			mPurchaseCenter.start(this);
		}
		if ( mAdCenter != null ) {
			mAdCenter.onAppActivate();
		}
		if ( mFBManager != null ) {
			mFBManager.onAppActivate();
		}
	}
	
	protected void onStop()
	{
		log(TAG,"OnStop");
		
		if ( mPurchaseCenter != null ) {
			mPurchaseCenter.stop();
		}
		
		if (mExpansionManager !=null) mExpansionManager.onStop();
		
		super.onStop();
		
		if ( mFBManager != null ) {
			mFBManager.onAppDeactivate();
		}
		
		if ( mAdCenter != null ) {
			mAdCenter.onAppDeactivate();
		}
		
		// Cleared last, after every manager has been told to deactivate.
		mIsActive = false;
		
	}
	
	public boolean isActive()
	{
		return mIsActive;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if ( mFBManager != null ) {
			mFBManager.onActivityResult(requestCode, resultCode, data);
		}
			
	}
		
	/**
	 * Checks the focus from before dispatch so that a tap outside an edited MyTextField ends
	 * editing once the tap has been delivered.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
	    View v = getCurrentFocus();
	    boolean ret = super.dispatchTouchEvent(event);
	    if (v instanceof MyTextField) 
	    {
	        View w = getCurrentFocus();
	        int scrcoords[] = new int[2];
	        w.getLocationOnScreen(scrcoords);
	        // Turns raw screen coordinates into the view's parent coordinates: a view at screen x
	        // 100 with left 100 and a tap at raw x 50 gives x = 50, which is left of the view.
	        float x = event.getRawX() + w.getLeft() - scrcoords[0];
	        float y = event.getRawY() + w.getTop() - scrcoords[1];
	        if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) 
	        { 
	            ((MyTextField)v).finishEditing(false);
	        }
	    }
	    return ret;
	}
	
	
	PurchaseCenter getPurchaseCenter()
	{
		return mPurchaseCenter;
	}
	
	AdCenter getAdCenter()
	{
		return mAdCenter;
	}
		
	public void setSleepModeEnable(boolean aEnable)
	{
		if (mMainView != null) {
			// Keeping the screen on is the opposite of allowing sleep.
			mMainView.setKeepScreenOn(!aEnable);
		}
	}
	
	public FacebookManager getFacebookManager()
	{
		return mFBManager;
	}
	
	
	public void setWaitDialogVisible(boolean aVisible)
	{
		if ( aVisible ) {
			if ( mWaitDialog == null ) {
				// Repeated show requests reuse the one open dialog; the dialog cannot be cancelled
				// by the user since the last argument is true.
				mWaitDialog = ProgressDialog.show(AMTActivity.this, "", "Please wait...", true);
			}
		} else {
			if ( mWaitDialog != null ) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
		}
	}
	
	public static boolean isDebug()
	{
		return msSingleton != null ? msSingleton.getDebug() : false; 
	}
	
	/**
	 * Debug builds log at debug level and return true; otherwise messages go to verbose level and
	 * false is returned.
	 */
	static public boolean log(String aTag, String aMessage)
	{
		if ( AMTActivity.isDebug() ) {
			Log.d(aTag,aMessage);
			return true;
		} 
		
		Log.v(aTag,aMessage);
			
		return false;
	}
	
	/**
	 * A key such as "layout.my_layout" splits into "layout" and "my_layout", finds the nested
	 * class named layout in the resource class and reads its static field my_layout; -1 is
	 * returned when no class, nested class or readable Integer field matches.
	 */
	public int getRValue(String key)
	{
		
		String fields[] = key.split("\\.");
		
		Class<?> obj = getRClass();
		
		if ( obj != null && fields.length != 0 ) {
			
			for ( Class<?> element : obj.getDeclaredClasses() ) {
				
				 String name = element.getSimpleName();
				 
				 if ( name.equals(fields[0]) ) {
					 
					 try {
						return (Integer)element.getDeclaredField(fields[1]).get(null);
					} catch (NoSuchFieldException e) {
						log("amt","Couldn't get field " + fields[1] + "!!!");		
					} catch (Exception e) {
						log("amt","Value of field '" + fields[1] + "' is not an Integer!");
					}					 
					break;
				 }
			} 
								
		}
		
		return -1;
	}
	
	/**
	 * Immutable description the subclass returns from getExpansionFile: whether it is the main
	 * file, its version and its size.
	 */
	public static class ExpansionFile
	{
		public final boolean  isMain;
		public final int 	  fileVersion;
		public final long 	  fileSize;
		
		public ExpansionFile(boolean aMain, int aVersion, long aFileSize)
		{
			isMain      = aMain;
			fileVersion = aVersion;
			fileSize    = aFileSize;
		}
	}
	
}
