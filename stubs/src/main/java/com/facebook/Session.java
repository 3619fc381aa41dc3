/*
 * Stand-in for Facebook's Android SDK 3 (com.facebook): the login session. Opening signs in the
 * account a run has set with setAccount, with a fresh random access token; with none set the open
 * fails with an exception. State callbacks come on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	private static Map<String, Object> msAccount;
	private static Session msActiveSession;

	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	Map<String, Object> mAccount;
	private StatusCallback mCallback;

	/** Run's setting: the account's fields (id, name, optionally email and gender); null for none. */
	public static void setAccount(Map<String, Object> aFields)
	{
		msAccount = aFields;
	}

	public static Session getActiveSession()
	{
		return msActiveSession;
	}

	public static Session openActiveSession(Activity aActivity, boolean allowLoginUI, StatusCallback aCallback)
	{
		final Session session = new Session();
		session.mCallback = aCallback;
		msActiveSession = session;
		if (msAccount != null)
		{
			session.mAccount = msAccount;
			session.mAccessToken = UUID.randomUUID().toString();
			session.changeState(SessionState.OPENED, null);
		}
		else
			session.changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in failed: no account"));
		return session;
	}

	/** No login activity is started here, so there is never a result to take. */
	public boolean onActivityResult(Activity aActivity, int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public boolean isOpened()
	{
		return mState == SessionState.OPENED;
	}

	public boolean isClosed()
	{
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public void closeAndClearTokenInformation()
	{
		mAccessToken = null;
		changeState(SessionState.CLOSED, null);
	}

	private void changeState(final SessionState aState, final Exception aException)
	{
		mState = aState;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				mCallback.call(Session.this, aState, aException);
			}
		});
	}
}
