package org.alfresco.officeservices.testclient.util;

import java.io.UnsupportedEncodingException;

/**
 * Decodes a part between slashes in some URL. Consecutive percent-encoded bytes are collected and decoded together with the given character
 * encoding, so multi-byte characters are restored correctly. A '%' that is not followed by two hex digits is kept as it is, and '+' is not
 * turned into a space.
 */

public class URLPathDecoder
{
	private URLPathDecoder()
	{

	}

	public static String decode(String s, String encoding) throws UnsupportedEncodingException
	{
		// null passed ?
		if (s == null)
			return null;

		// produces decoded segment
		StringBuilder result = new StringBuilder(s.length());

		// sequence of % separated bytes
		byte[] encodedBytesSequence = null;
		// position within the sequence of % separated bytes
		int ebsPos = 0;

		// iterate over segment and alternate between raw characters and % separated sequence of bytes
		for (int i = 0; i < s.length(); i++)
		{
			// %??
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length())
			{
				// get first and second hex character
				char c1 = s.charAt(i + 1);
				char c2 = s.charAt(i + 2);

				// are both hex chars ?
				if (isHexDigit(c1) && isHexDigit(c2))
				{
					// lazy var creation of byte buffer
					if (encodedBytesSequence == null)
						// if encoding hex chars (%5B) is used then byte buffer size can be bounded by s.length() / 3
						encodedBytesSequence = new byte[s.length() / 3];

					// decode byte and asign to array
					encodedBytesSequence[ebsPos++] = (byte) decodeHexChar(c1, c2);
					// fast-forward index
					i += 2;
				}
				else
				{
					// no valid hex chars => flush collected bytes
					if (ebsPos > 0)
					{
						result.append(new String(encodedBytesSequence, 0, ebsPos, encoding));
						ebsPos = 0;
					}
					// append raw character (%) to result
					result.append(c);
				}
			}
			else
			{
				// flush collected bytes
				if (ebsPos > 0)
				{
					result.append(new String(encodedBytesSequence, 0, ebsPos, encoding));
					ebsPos = 0;
				}
				// append current char
				result.append(c);
			}
		}

		// flush bytes thus end of input string
		if (ebsPos > 0)
			result.append(new String(encodedBytesSequence, 0, ebsPos, encoding));

		return result.toString();
	}

	private static boolean isHexDigit(char test)
	{
		return (test >= '0' && test <= '9') || (test >= 'A' && test <= 'F') || (test >= 'a' && test <= 'f');
	}

	private static char decodeHexChar(char c1, char c2)
	{
		// upper case chars
		if (c1 >= 'a' && c1 <= 'f')
			c1 = (char) ('A' + (c1 - 'a'));
		int result = (c1 >= 'A') ? (c1 - 'A' + 10) : (c1 - '0');
		result *= 16;

		// upper case chars
		if (c2 >= 'a' && c2 <= 'f')
			c2 = (char) ('A' + (c2 - 'a'));
		result += (c2 >= 'A') ? (c2 - 'A' + 10) : (c2 - '0');

		// construct the result char
		return (char) result;
	}
}
