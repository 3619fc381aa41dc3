/*
 * Stand-in for Facebook's Android SDK 3 (com.facebook): the error of a failed Graph API request.
 */
package com.facebook;

public class FacebookRequestError
{
	private final String mErrorMessage;

	FacebookRequestError(String aErrorMessage)
	{
		mErrorMessage = aErrorMessage;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}
}
