/*
 * Downloads one URL on an AsyncTask background thread and reports to native game code through
 * AMTRoot callbacks run on the game thread. Without a stream callback, the body accumulates in a
 * growing buffer and is delivered whole on completion. With one, each chunk is copied out and
 * forwarded as it arrives, and only the byte total is delivered at the end. Progress goes to its
 * own callback, and a false return from the streaming or progress callback cancels the task. The
 * end is reported by onPostExecute, or by onCancelled with no data after a cancel; a callback
 * address of 0 disables that callback.
 */
package com.evriren;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

class DownloadTask extends AsyncTask<Void, Integer, Void>
{

	private String mURL;
	private int mCompleteCallbackAddress;
	private int mProgressCallbackAddress;
	private int mStreamCallbackAddress;
	/**
	 * In stream mode this is only a reusable read buffer; otherwise it holds the body, and only
	 * its first mDataSize bytes are valid.
	 */
	private byte[] mData;
	/**
	 * mData may be longer than this.
	 */
	private int mDataSize;

	
	public DownloadTask(String url, int completeCallbackAddress, int progressCallback, int streamCallback)
	{
		mURL = url;
		mCompleteCallbackAddress = completeCallbackAddress;
		mProgressCallbackAddress = progressCallback;
		mStreamCallbackAddress = streamCallback;
	}

	protected Void doInBackground(Void... nothing)
	{
		InputStream input = null;
		try
		{
			URL url = new URL(mURL);
			URLConnection connection = url.openConnection();
			// Bounds only connecting, at 5000 ms; reads have no timeout set here.
			connection.setConnectTimeout(5000);
			connection.connect();

			// 32768 bytes: the largest single read, and the fixed buffer size in stream mode.
			final int DOWNLOAD_BUFFER_SIZE = 4096*8;
			int lengthOfFile = connection.getContentLength();

			input = new BufferedInputStream(connection.getInputStream());
			
			// Unknown content length: read until the stream ends
			if (lengthOfFile < 0)
				lengthOfFile = Integer.MAX_VALUE;
			// The buffer grows as data actually arrives, up to the announced length
			int allocSize = Math.min(lengthOfFile, DOWNLOAD_BUFFER_SIZE);
			if (mStreamCallbackAddress != 0)
				allocSize = DOWNLOAD_BUFFER_SIZE;
			mData = new byte[allocSize];
			mDataSize = 0;

			int readSize = 0;
			while (readSize < lengthOfFile)
			{
				if (isCancelled())
				{
					mData = null;
					mDataSize = 0;
					break;
				}
		
				int numToRead = Math.min(DOWNLOAD_BUFFER_SIZE, lengthOfFile - readSize);
				// Growth doubles but stays within lengthOfFile, and the long math avoids int
				// overflow when the length is unknown. For an announced 100000 bytes read in full
				// 32768-byte chunks, the buffer goes 32768, 65536, then 100000, and the last
				// 1696-byte read fits exactly.
				if (mStreamCallbackAddress == 0 && mDataSize + numToRead > mData.length)
				{
					long grownSize = Math.max((long)mData.length * 2, (long)mDataSize + numToRead);
					mData = Arrays.copyOf(mData, (int)Math.min(lengthOfFile, grownSize));
				}
				// In stream mode mDataSize stays 0, so each chunk overwrites the start of the
				// buffer.
				int count = input.read(mData, mDataSize, numToRead);
				// With an unknown length, end of stream is the normal way out of the loop, and the
				// data is kept.
				if (count < 0)
				{
					// Ending short of an announced length is a failed download, with no data.
					if (connection.getContentLength() >= 0)
					{
						mData = null;
						mDataSize = 0;
					}
					break;
				}
				readSize += count;
					
				if (mStreamCallbackAddress != 0)
					onDataStream(mData, count);
				else
					mDataSize += count;

				if (mProgressCallbackAddress != 0)
				{
					// The long multiply avoids overflow; 50000 of 200000 bytes gives 25. With an
					// unknown length the divisor is Integer.MAX_VALUE, so this stays 0 until about
					// 21 MB.
					final int progress = (int)((readSize*100L)/lengthOfFile);
					publishProgress(progress, readSize);
				}
			}

			input.close();
			if (mStreamCallbackAddress != 0)
			{
				mData = null;
				// Stream mode reports the total bytes read and no buffer.
				mDataSize = readSize;
			}
		}
		catch (Exception e)
		{
			// onPostExecute still runs afterwards and reports the failure with no data.
			mData = null;
			mDataSize = 0;
			AMTActivity.log("download", "DownloadTask exception '" + e.toString() + "' for url: " + mURL);
			// A read that failed midway leaves the stream open.
			try { if (input != null) input.close(); } catch (IOException ce) {}
		}
		return null;
	}

	void onDataStream(byte data[], final int dataSize)
	{
		// The copy is needed because the next read reuses data before the game thread runs this
		// runnable.
		final byte[] finalData = new byte[dataSize];
		System.arraycopy(data, 0, finalData, 0, dataSize);

		AMTActivity act = AMTActivity.get();
		if (act != null)
		{
			final DownloadTask downloadTask = this;
			act.runInGameThread(new Runnable() { public void run() {
				boolean res = AMTRoot.onDownloadStreaming(mURL, mStreamCallbackAddress, finalData, dataSize);
				if (!res)
				{
					AMTActivity act = AMTActivity.get();
					if (act != null)
						act.runOnUiThread(new Runnable() { public void run() { downloadTask.cancel(true); } });
				}
			} });
		}
	}


	protected void onProgressUpdate(Integer... progress)
	{
		// Values arrive in the order publishProgress sent them: percent, then bytes so far.
		final int progressValue = progress[0];
		final int totalBytesDownloaded = progress[1];
		AMTActivity act = AMTActivity.get();
		if (act != null)
		{
			final DownloadTask downloadTask = this;
			act.runInGameThread(new Runnable() { public void run() {
				boolean res = AMTRoot.onDownloadProgress(mURL, mProgressCallbackAddress, progressValue, totalBytesDownloaded);
				if (!res)
				{
					AMTActivity act = AMTActivity.get();
					if (act != null)
						act.runOnUiThread(new Runnable() { public void run() { downloadTask.cancel(true); } });
				}
			} });
		}
	}

	protected void onPostExecute(Void result)
	{
		AMTActivity act = AMTActivity.get();
		if (act != null)
			act.runInGameThread(new Runnable() { public void run() { AMTRoot.onDownloadComplete(mURL, mCompleteCallbackAddress, mData, mDataSize); } });
	}
	
	/**
	 * AsyncTask calls this instead of onPostExecute after a cancel, so the game then sees null
	 * data and size 0.
	 */
	protected void onCancelled()
	{
		AMTActivity act = AMTActivity.get();
		if (act != null)
			act.runInGameThread(new Runnable() { public void run() { AMTRoot.onDownloadComplete(mURL, mCompleteCallbackAddress, null, 0); } });
	}

}
