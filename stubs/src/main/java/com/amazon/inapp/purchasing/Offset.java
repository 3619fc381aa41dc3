/*
 * Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): the place in the
 * user's receipt history that purchase updates start from, kept by the app as a string.
 */
package com.amazon.inapp.purchasing;

public class Offset
{
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mValue;

	Offset(String aValue)
	{
		mValue = aValue;
	}

	public static Offset fromString(String aValue)
	{
		return new Offset(aValue);
	}

	@Override
	public String toString()
	{
		return mValue;
	}
}
