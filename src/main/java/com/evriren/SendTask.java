/*
 * Sends a byte array as the body of an HTTP request on a background thread and collects the whole
 * answer. It then passes the body, the status and the caller's callback address to
 * AMTRoot.onSendComplete on the game thread. When an exception cuts the exchange short, mResponse
 * stays null, and mResult stays 0 unless the status had already been read.
 */
package com.evriren;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs bytes to a URL and hands the answer and the HTTP status to the game; the status is 0 when
 * no answer came.
 */
class SendTask extends AsyncTask<Void, Void, Void>
{

	private String mURL;
	private byte[] mData;
	private int mCompleteCallbackAddress;
	private byte[] mResponse;
	private int mResult;

	public SendTask(String url, byte[] data, int completeCallbackAddress)
	{
		mURL = url;
		mData = data;
		mCompleteCallbackAddress = completeCallbackAddress;
	}

	protected Void doInBackground(Void... nothing)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(mURL).openConnection();
			connection.setConnectTimeout(5000);
			// setDoOutput makes HttpURLConnection send the body as a POST.
			connection.setDoOutput(true);
			// The body length is declared up front, so the body is streamed instead of buffered.
			// Writing more or fewer bytes than mData.length fails.
			connection.setFixedLengthStreamingMode(mData.length);
			OutputStream output = connection.getOutputStream();
			output.write(mData);
			output.close();

			mResult = connection.getResponseCode();
			// An error status carries its answer in the error stream, which may be absent.
			InputStream input = mResult < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			if (input != null)
			{
				byte[] buffer = new byte[4096];
				int count;
				// read returns -1 only at the end of the stream. A count of 0 is written
				// harmlessly and the loop goes on.
				while ((count = input.read(buffer)) >= 0)
					response.write(buffer, 0, count);
				input.close();
			}
			mResponse = response.toByteArray();
			connection.disconnect();
		}
		catch (Exception e)
		{
			AMTActivity.log("download", "SendTask exception '" + e.toString() + "' for url: " + mURL);
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	protected void onPostExecute(Void result)
	{
		AMTActivity act = AMTActivity.get();
		if (act != null)
			act.runInGameThread(new Runnable() { public void run() { AMTRoot.onSendComplete(mResponse, mResult, mCompleteCallbackAddress); } });
	}

}
