/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): the answer to a user
 * id request; the stand-in always knows its one user.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final String mRequestId;
	private final String mUserId;

	GetUserIdResponse(String aRequestId, String aUserId)
	{
		mRequestId = aRequestId;
		mUserId = aUserId;
	}

	public String getRequestId()
	{
		return mRequestId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus()
	{
		return GetUserIdRequestStatus.SUCCESSFUL;
	}

	public String getUserId()
	{
		return mUserId;
	}
}
