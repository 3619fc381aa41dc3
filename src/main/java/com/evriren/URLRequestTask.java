package com.evriren;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Requests each URL given and drops the answer.
 */
class URLRequestTask extends AsyncTask<String, Void, Void>
{

	protected Void doInBackground(String... urls)
	{
		for (String url : urls)
		{
			try
			{
				URLConnection connection = new URL(url).openConnection();
				connection.setConnectTimeout(5000);
				// Opening the stream sends the request; the answer is not read.
				InputStream input = connection.getInputStream();
				input.close();
			}
			catch (Exception e)
			{
				AMTActivity.log("download", "URLRequestTask exception '" + e.toString() + "' for url: " + url);
			}
		}
		return null;
	}

}
