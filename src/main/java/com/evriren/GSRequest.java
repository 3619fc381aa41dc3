/*
 * Posts form data over HTTP and keeps a static list of the requests still in flight, so a URL can
 * be cancelled by name. init must run before makeRequest, because it creates that list, and
 * shutdown clears it along with the shared User-Agent, Accept and cookie strings that run sends
 * with every request. Each request takes a GSRequestListener, which calls close to leave the list
 * when it finishes.
 */
package com.evriren;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class GSRequest extends AsyncHttpClient	{
	static String msUserAgent = "";
	static String msAccept = "";
	static String msCookieString = "";
	static ArrayList<GSRequest> msRequests = null;
	
	public GSRequest() {
		mParams = new RequestParams();
	}
	
	public static void init(String userAgent, String accept) {
		msRequests = new ArrayList<GSRequest>();
		msUserAgent = userAgent;
		msAccept = accept;
	}
	
	public static void shutdown() {
		msRequests = null;
		msUserAgent = "";
		msAccept = "";
		msCookieString = "";
	}
	
	/**
	 * Builds one cookie header, joined with "; ": setting a=1 and then b=2 gives "a=1; b=2".
	 */
	public static void setCookie(String name, String value) {
		if (msCookieString.length() > 0)
			msCookieString += "; ";
		msCookieString += name + "=" + value;
	}
	
	public static void makeRequest(String url, String params, int completeCallbackAddress, SimpleListener simpleListener) {
		GSRequest request = new GSRequest();
		msRequests.add(request);
		// params alternates names and values split on "|"; an odd trailing item is dropped, and
		// split drops trailing empty strings, so "a|1|b|" posts only a=1.
		String[] values = params.split("\\|");					
		
		int pairs = values.length / 2;
		for (int i = 0; i < pairs; ++i) {
			request.addPostValue(values[i * 2 + 0], values[i * 2 + 1]);
		}
		
		request.setTag(completeCallbackAddress);
		request.setSimpleListener(simpleListener);
		request.run(url, new GSRequestListener(request));
	}
	
	public static void cancelRequest(String url) {
		for (int i = 0; i < msRequests.size(); ++i) {
			GSRequest req = msRequests.get(i);
			// Matches null URLs too; close removes the entry, so the index steps back to check the
			// element that moved into this slot.
			if (req.mURL == null ? url == null : req.mURL.equals(url)) {
				req.mCancelled = true;
				req.close();
				--i;
			}
		}
	}
 
	public void close() {
		// After shutdown there is no list left to leave.
		if (msRequests != null)
			msRequests.remove(this);
	}
	
	public void addPostValue(String name, String value) {
		mParams.put(name, value);
	}

	public void setTag(int tag) {
		mTag = tag;
	}
	
	public int getTag() {
		return mTag;
	}
	
	public void setSimpleListener(SimpleListener l) {
		mSimpleListener = l;
	}
	
	public SimpleListener getSimpleListener() {
		return mSimpleListener;
	}
	
	public String getURL() {
		return mURL;
	}
	
	/**
	 * Each shared value goes out twice, under the standard header and under an X-GS- header.
	 */
	public void run(String url, BinaryHttpResponseHandler listener) {
		mURL = url;
        setUserAgent(msUserAgent);
		addHeader("Accept", msAccept);	
        addHeader("Cookie", msCookieString);
		addHeader("X-GS-User-Agent", msUserAgent);
		addHeader("X-GS-Accept", msAccept);	
        addHeader("X-GS-Cookie", msCookieString);
		post(mURL, mParams, listener);
	}

	RequestParams mParams = null;
	int mTag = 0;
	String mURL = "";
	boolean mCancelled = false;
	SimpleListener mSimpleListener = null;
	
	public abstract static class SimpleListener {
		public abstract void onResult(boolean res, byte[] data);
	}
}
