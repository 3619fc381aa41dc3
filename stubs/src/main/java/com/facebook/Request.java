/*
 * Stand-in for Facebook's Android SDK 3 (com.facebook): a Graph API request; only /me, answered on
 * the main thread with the fields of the account Session signed in, or an error if the session
 * is not open.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request
{
	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	private final Session mSession;
	private final GraphUserCallback mCallback;

	private Request(Session aSession, GraphUserCallback aCallback)
	{
		mSession = aSession;
		mCallback = aCallback;
	}

	public static Request newMeRequest(Session aSession, GraphUserCallback aCallback)
	{
		return new Request(aSession, aCallback);
	}

	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (mSession == null || !mSession.isOpened())
				{
					mCallback.onCompleted(null, new Response(new FacebookRequestError("Session is not open")));
					return;
				}
				final Map<String, Object> fields = new HashMap<String, Object>(mSession.mAccount);
				mCallback.onCompleted(new GraphUser()
				{
					public String getName() { return (String)fields.get("name"); }
					public String getId() { return (String)fields.get("id"); }
					public Map<String, Object> asMap() { return fields; }
				}, new Response(null));
			}
		});
	}
}
