/*
 * Builds a tree of FPSEResponseElement from the text of an FPSE RPC answer by walking its <p>,
 * <li>, <ul> and </ul> tags in order. A stack holds the open lists, and the root stays at its
 * bottom. The content of each tag runs up to the next tag. A name= line with nothing after the '='
 * names the list that follows it. A list named meta_info is read as alternating key and value
 * lines into its metaInfo map.
 */
package org.alfresco.officeservices.testclient.fpse;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an FPSE RPC answer ("vermeer RPC packet"): the &lt;p&gt; and &lt;li&gt; lines of its body, with the
 * &lt;ul&gt; lists that nest them, into a tree of FPSEResponseElement.
 */
public class FPSEResponseParser
{
	private static final Pattern TAG = Pattern.compile("<(p|li|ul|/ul)>");

	private FPSEResponseParser()
	{

	}

	private static String unescape(String s)
	{
		// &amp; is replaced last so that an escaped entity stays escaped once: "&amp;lt;" becomes
		// "&lt;", not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	public static FPSEResponseElement parse(String packet)
	{
		// Without <body> the search starts at 0, and a missing </body> keeps everything to the end
		// of the packet.
		int start = Math.max(0, packet.indexOf("<body>"));
		int end = packet.indexOf("</body>", start);
		String body = packet.substring(start, end < 0 ? packet.length() : end);

		FPSEResponseElement root = new FPSEResponseElement(null);
		Deque<FPSEResponseElement> open = new ArrayDeque<FPSEResponseElement>();
		open.push(root);
		// a name= line, with nothing after the '=', whose value is the list that follows
		String pendingName = null;
		FPSEResponseElement metaInfoList = null;
		String metaKey = null;

		Matcher m = TAG.matcher(body);
		boolean found = m.find();
		while (found)
		{
			String tag = m.group(1);
			int contentStart = m.end();
			found = m.find();
			// Only one trailing line break is dropped before unescaping, and the content of the
			// last tag runs to the end of the body.
			String content = unescape(body.substring(contentStart, found ? m.start() : body.length()).replaceFirst("\r?\n$", ""));
			FPSEResponseElement parent = open.peek();
			String name = null;

			if (tag.equals("ul"))
			{
				FPSEResponseElement list = new FPSEResponseElement(null);
				if (pendingName != null)
					parent.named.put(pendingName, list);
				else
					parent.listed.add(list);
				if ("meta_info".equals(pendingName))
				{
					metaInfoList = list;
					metaKey = null;
				}
				open.push(list);
			}
			else if (tag.equals("/ul"))
			{
				// The root is never popped, so an extra </ul> is ignored.
				if (open.size() > 1)
					open.pop();
			}
			else if (parent == metaInfoList)
			{
				// This test comes before the '=' test, so meta values such as "SW|x=1" are not
				// split on '='. A key waits here until its value line arrives.
				if (metaKey == null)
				{
					metaKey = content;
				}
				else
				{
					// Keeps what follows the first '|', so "IR|1234" gives "1234". Without a '|',
					// indexOf gives -1 and the whole content is kept.
					parent.metaInfo.put(metaKey, content.substring(content.indexOf('|') + 1));
					metaKey = null;
				}
			}
			else if (content.indexOf('=') >= 0)
			{
				String value = content.substring(content.indexOf('=') + 1);
				parent.named.put(content.substring(0, content.indexOf('=')), new FPSEResponseElement(value));
				// Only an empty value sets a pending name, and it is cleared after every tag. So
				// only a <ul> right after this line takes the name, and it replaces this empty
				// element under the same key.
				name = value.isEmpty() ? content.substring(0, content.indexOf('=')) : null;
			}
			else
			{
				parent.listed.add(new FPSEResponseElement(content));
			}
			pendingName = name;
		}
		return root;
	}
}
