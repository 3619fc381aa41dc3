package com.evriren.billing.util;

import java.io.ByteArrayOutputStream;

// Base64 decoding (standard alphabet, '=' padding, whitespace skipped)
public class Base64
{
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	//-------------------------------------------------
	// Throws on a character outside the alphabet, data after padding, or a length that is not a whole number of quads
	public static byte[] decode(String text) throws Base64DecoderException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0, count = 0, padding = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			int value = ALPHABET.indexOf(c);
			if (Character.isWhitespace(c))
				continue;
			if (c == '=')
			{
				padding++;
				continue;
			}
			if (value < 0 || padding > 0)
				throw new Base64DecoderException("bad character at " + i);
			bits = bits << 6 | value;
			if (++count == 4)
			{
				out.write(bits >> 16);
				out.write(bits >> 8);
				out.write(bits);
				bits = 0;
				count = 0;
			}
		}
		if (padding > 2 || (count + padding) % 4 != 0)
			throw new Base64DecoderException("bad length");
		// the last quad: 3 characters give 2 bytes, 2 give 1
		if (count == 3)
		{
			out.write(bits >> 10);
			out.write(bits >> 2);
		}
		else if (count == 2)
			out.write(bits >> 4);
		return out.toByteArray();
	}
}
