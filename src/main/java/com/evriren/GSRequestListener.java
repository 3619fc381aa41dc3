/*
 * Collects the outcome of one GSRequest and reports it once in onFinish, either to the request's
 * SimpleListener or to native code on the game thread. A cancelled request gets no callback at
 * all.
 */
package com.evriren;

import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.client.HttpResponseException;

class GSRequestListener extends BinaryHttpResponseHandler	{
	public GSRequestListener(GSRequest request) {
		// Only responses with an application/octet-stream content type are treated as binary data
		// by the handler.
		super(new String[] { "application/octet-stream" });
		mRequest = request;
	}
	
	@Override
	public void onSuccess(byte[] responseData) {
		// Null data leaves the code at 0, so onFinish reports a failure.
		if (responseData != null && !mRequest.mCancelled) {
			mResponseCode = 200;
			mResponseData = responseData;
			AMTActivity.log("GSRequest", "onFailure: " + (responseData == null ? "null" : responseData));
			mRequest.close();
		}
	}
	
	@Override
	public void onFailure(Throwable e, byte[] responseBody) {
		if (!mRequest.mCancelled) {
			// Non-HTTP failures such as network errors give code 0, and a body is kept only when
			// the code is 200.
			mResponseCode = e instanceof HttpResponseException ? ((HttpResponseException)e).getStatusCode() : 0;
			mResponseData = mResponseCode == 200 ? responseBody : null;
			AMTActivity.log("GSRequest", "GSRequest fails with code: " + mResponseCode + ". Request body is " + (responseBody == null ? "null" : responseBody));
			mRequest.close();
		}
	}
	
	@Override
	public void onFinish() {
		if (!mRequest.mCancelled) {
			AMTActivity.log("GSRequest", "onFinish");
			
			final int completeCallbackAddress = mRequest.getTag();
			final String url = mRequest.getURL();			
			final int code = mResponseCode;

			GSRequest.SimpleListener sl = mRequest.getSimpleListener();
			if (sl != null) {
				// The SimpleListener is called on whatever thread delivers onFinish, not the game
				// thread.
				sl.onResult(code == 200, mResponseData);
			} else {
				AMTActivity a = AMTActivity.get();
				if (a != null) {
					a.runInGameThread(new Runnable() {
						public void run() {
							AMTRoot.onGSRequestResult(url, completeCallbackAddress, code,
									mResponseData, mResponseData != null ? mResponseData.length : 0);
						}
					});
				}
			}
			// Drops the link to the request after reporting, so it is not retained.
			mRequest.close();
			mRequest = null;
		}
	}

	byte[] mResponseData;
	int mResponseCode = 0;
	GSRequest mRequest;
}
