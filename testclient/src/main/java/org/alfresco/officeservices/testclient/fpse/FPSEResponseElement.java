package org.alfresco.officeservices.testclient.fpse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of a parsed FPSE RPC answer: a value, or the named and listed children of a list. A meta_info list holds
 * its alternating key and TYPE|value lines as keys to values.
 */
public class FPSEResponseElement
{
	final String value;
	final Map<String, FPSEResponseElement> named = new LinkedHashMap<String, FPSEResponseElement>();
	final List<FPSEResponseElement> listed = new ArrayList<FPSEResponseElement>();
	final Map<String, String> metaInfo = new LinkedHashMap<String, String>();

	FPSEResponseElement(String value)
	{
		this.value = value;
	}

	/** The value of a name=value line or of a plain list line; null for a list. */
	public String getValue()
	{
		return value;
	}

	/** The child given by a name=value line, or the list that follows a name= line. */
	public FPSEResponseElement get(String name)
	{
		return named.get(name);
	}

	/** The unnamed children of a list: plain lines and nested lists. */
	public List<FPSEResponseElement> getList()
	{
		return listed;
	}

	/** The keys and values of a meta_info list, the value without its TYPE| prefix. */
	public Map<String, String> getMetaInfo()
	{
		return metaInfo;
	}
}
