/*
 * Stand-in for Facebook's Android SDK 3 (com.facebook): a Graph API answer, here only its error.
 */
package com.facebook;

public class Response
{
	private final FacebookRequestError mError;

	Response(FacebookRequestError aError)
	{
		mError = aError;
	}

	public FacebookRequestError getError()
	{
		return mError;
	}
}
