package org.alfresco.officeservices.testclient.util;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a URL path, the counterpart of URLPathDecoder: each byte of the path's UTF-8 form that is not an unreserved
 * character or '/' becomes a '%' followed by two hex digits, so the path's segments stay apart.
 */
public class URLPathEncoder
{
	public String encode(String s)
	{
		StringBuilder result = new StringBuilder(s.length());
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
		{
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/".indexOf(c) >= 0)
				result.append(c);
			else
				result.append(String.format("%%%02X", (int) c));
		}
		return result.toString();
	}
}
