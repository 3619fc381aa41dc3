package com.evriren.billing.util;

// Thrown by Base64.decode on bad input
public class Base64DecoderException extends Exception
{
	public Base64DecoderException(String message)
	{
		super(message);
	}
}
