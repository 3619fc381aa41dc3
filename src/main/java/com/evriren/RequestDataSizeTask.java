package com.evriren;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a server for the length of a URL's content with a HEAD request, without fetching the body;
 * the size is -1 when it couldn't be had.
 */
class RequestDataSizeTask extends AsyncTask<Void, Void, Void>
{

	private String mURL;
	private int mCompleteCallbackAddress;
	private int mDataSize = -1;

	public RequestDataSizeTask(String url, int completeCallbackAddress)
	{
		mURL = url;
		mCompleteCallbackAddress = completeCallbackAddress;
	}

	protected Void doInBackground(Void... nothing)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(mURL).openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("HEAD");
			// getResponseCode throws when no answer comes; getContentLength is -1 when the server
			// names no length.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				mDataSize = connection.getContentLength();
			connection.disconnect();
		}
		catch (Exception e)
		{
			AMTActivity.log("download", "RequestDataSizeTask exception '" + e.toString() + "' for url: " + mURL);
		}
		return null;
	}

	protected void onPostExecute(Void result)
	{
		AMTActivity act = AMTActivity.get();
		if (act != null)
			act.runInGameThread(new Runnable() { public void run() { AMTRoot.onRequestDataSizeComplete(mURL, mDataSize, mCompleteCallbackAddress); } });
	}

}
