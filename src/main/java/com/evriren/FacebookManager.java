/*
 * Bridges Facebook login and logout to native code, which starts an action through doAction and
 * gets its result back on the game thread through AMTRoot.onFacebookResult along with the callback
 * address it supplied. Login opens the SDK's active session, requests the /me profile once the
 * session is open, and packs the token, name, id, email and gender into a map that onResult
 * serialises as a plist. Only one action runs at a time: doAction closes the mCanChangeAction
 * gate, and onResult or onAppActivate opens it again. onActivityResult must receive the activity's
 * results so the session can finish a login that went through another activity.
 */
package com.evriren;

import android.content.Intent;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

/**
 * Manages Facebook authentication.
 */
class FacebookManager {
	final static String TAG = "amtFB";
	final static String[] msPermissions = new String[] {"offline_access", "publish_stream", "email"};
	final static String msAppId = "YOUR_FACEBOOK_APP_ID";
	final static String msSecretKey = "YOUR_FACEBOOK_APP_SECRET";
	/**
	 * Native callback address passed back with every result; each accepted doAction overwrites it.
	 */
	int mCompleteCallbackAddress = 0;
	
	public FacebookManager() {
		mCanChangeAction = true;
	}

	/**
	 * Handle for application activate event.
	 */
	public void onAppActivate() {
		// Opens the gate on each activation, even if the previous action never reported back.
		mCanChangeAction = true;	
	}
	
	/**
	 * Handle for application deactivate event (i.e. when app goes to background).
	 */
	public void onAppDeactivate() {
	}
	
	/**
	 * Routes Activity's onActivityResult events to active session.
	 * 
	 * @param requestCode the request code for the activity result
	 * @param resultCode the result code for the activity result
	 * @param data the result data for the activity result
	 */
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {

		final Session session = Session.getActiveSession();
		AMTActivity activity = AMTActivity.get();
		if (session != null && activity != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);       

            // Copied into finals now so the queued Runnable reports the address in effect at this
            // moment, not one set by a later doAction.
            final int completeCallbackAddress = mCompleteCallbackAddress;
            final boolean res = session.isOpened();
            
    		activity.runInGameThread(new Runnable() {
    			public void run() {
    				// Reports the OnResume ordinal with the session's open state and no payload.
    				AMTRoot.onFacebookResult(Action.OnResume.ordinal(), res, completeCallbackAddress, null, 0);
    				// A session that did not open is also passed to onResult, so native code gets
    				// a second report under the Login or Logout ordinal and the gate opens again.
    				if(!res ) {
    					activity.getFacebookManager().onResult(res, null);
    				}
    			}
    		});
		}
	}

	/**
	 * Start async action by native code.
	 */
	public void doAction(int action, String params, int completeCallbackAddress) {

		AMTActivity activity = AMTActivity.get();
		// Runs only when no action is pending, or when no action has ever been set (mAction still
		// aNum); any other call is silently ignored.
		if (activity != null && (mCanChangeAction || mAction == Action.aNum)) {
			mCanChangeAction = false;
			mCompleteCallbackAddress = completeCallbackAddress;
			
			if (action == Action.Login.ordinal()) {
				mAction = Action.Login;
				
	    		// Passing true lets the SDK show its login UI, and the callback runs on each
	    		// session state change.
	    		Session.openActiveSession(activity, true, new Session.StatusCallback() {
	    			// callback when session changes state
	    			@Override
	    			public void call(Session session, SessionState state, Exception exception) {
	    				if (exception != null) {
		    				AMTActivity activity = AMTActivity.get();
		    				if (activity != null) {
			    				Map<String, Object> params = new HashMap<String, Object>();
								params.put("error", exception.getMessage());
								activity.getFacebookManager().onResult(false, params);
							}
	    				} else if (session.isOpened()) {
	    					// make request to the /me API
	    					Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
	    						// callback after Graph API response with user object
	    						@Override
	    						public void onCompleted(GraphUser user, Response response) {
									AMTActivity activity = AMTActivity.get();
									if (activity != null) {
										HashMap<String, Object> plistData = new HashMap<String, Object>();
										
		    							boolean result = false;
		    							try {
			    							FacebookRequestError error = response.getError();
			    							
			    					    	Session session = Session.getActiveSession();
			    							// A profile counts only with a live open session and
			    							// no request error; otherwise only an "error" entry
			    							// may be recorded.
			    							if (user != null && session != null && session.isOpened() && error == null) {
			    								String token = session.getAccessToken();
			    								if (token != null)
			    									plistData.put("token", token);
			    								
			    								String name = user.getName();
			    								if (name != null)
			    									plistData.put("name", name);

			    								String id = user.getId();
			    								if (id != null)
			    									plistData.put("id", id);

			    								String email = (String)user.asMap().get("email");
			    								if (email == null) {
			    									AMTActivity.log(TAG, "Facebook result: 'email' field is null!!!");
			    									if (id != null)
				    									email = id + "@facebook.com";
			    								}
			    								if (email != null)
			    									plistData.put("email", email);
			    									
			    								String sex = (String)user.asMap().get("gender");
			    								if (sex != null)
			    									plistData.put("sex", sex);

			    								// Success needs all four of token, id, name and
			    								// email; gender is optional.
			    								result = (token != null && id != null && name != null && email != null);
			    							} else if (error != null) {
			    								plistData.put("error", error.getErrorMessage());
			    							}
		    							} catch (Exception e) {
		    								plistData.put("error", e.getMessage());
		    							}

		    							// Placed after the try so the wait dialog shown before the
		    							// request is hidden on both success and error.
		    							AMTRoot.setWaitDialogVisible(false);
		    							activity.getFacebookManager().onResult(result, plistData);
		    						}
	    						}
	    					});
	    					AMTRoot.setWaitDialogVisible(true);
	    					request.executeAsync();
	    				}
	    			}
	    		});			
			} else if (action == Action.Logout.ordinal()) {
				mAction = Action.Logout;
				Session session = Session.getActiveSession();
				if (session != null && !session.isClosed())
					session.closeAndClearTokenInformation();
				// Logout always reports success, whether or not a session was open.
				onResult(true, null);
			} else {
				Map<String, Object> errorParams = new HashMap<String, Object>();
				errorParams.put("error", "Unknown action!");
				onResult(false, errorParams);
			}
		}
	}
	
	/**
	 * Calls by async action when it is complete.
	 */
	public void onResult(boolean res, Map<String, Object> param) {

		AMTActivity activity = AMTActivity.get();
		if (activity != null) {
			final int completeCallbackAddress = mCompleteCallbackAddress;
			// Any mAction other than Login, including aNum, is reported as the Logout ordinal.
			final int action = mAction == Action.Login ? Action.Login.ordinal() : Action.Logout.ordinal();
			mCanChangeAction = true;
			
            String plistStr = null;
			if (param != null)
				plistStr = Plist.toPlist(param);
            // getBytes uses the platform default charset, and the length sent is that of the byte
            // array.
            final byte[] plistData = plistStr != null ? plistStr.getBytes() : null;
                    
            activity.runInGameThread(new Runnable() {
                public void run() {
                    AMTRoot.onFacebookResult(action, res, completeCallbackAddress,  plistData, plistData != null ? plistData.length : 0);
                }
            });
		}
	}
	
	/**
	 * Native code uses these ordinals as action codes; aNum marks "no action yet".
	 */
	enum Action {
		Login, Logout, OnResume, aNum
	}
	
	Action mAction = Action.aNum;
	boolean mCanChangeAction = false;
}
