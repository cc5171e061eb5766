/*
 * Feeds one packet with nested lists, escaped text, an empty meta_info list and text after
 * </body>, then checks the tree that FPSEResponseParser builds from it.
 */
package org.alfresco.officeservices.testclient.fpse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FPSEResponseParserTest
{
    @Test
    public void parsesNestedListsAndMetaInfo()
    {
        // The document_list holds one unnamed list per document, and each meta_info list
        // alternates key lines with type|value lines.
        FPSEResponseElement packet = FPSEResponseParser.parse("<html><head><title>vermeer RPC packet</title></head>\n<body>\n"
                + "<p>method=getDocsMetaInfo:12.0.0.4518\n<p>document_list=\n<ul>\n<ul>\n<li>document_name=Shared Documents/a &amp; b.docx\n<li>meta_info=\n<ul>\n"
                + "<li>vti_filesize\n<li>IR|1234\n<li>vti_sourcecontrolcheckincomment\n<li>SW|x=1 &lt;ok&gt;\n</ul>\n</ul>\n"
                + "<ul>\n<li>document_name=b.docx\n<li>meta_info=\n<ul>\n</ul>\n</ul>\n</ul>\n"
                + "<p>urldirs=\n<ul>\n</ul>\n<p>server version=\n<ul>\n<li>major ver=6\n<li>plain\n</ul>\n</body>\n</html>\nbytes <p>after=the packet");

        assertEquals("getDocsMetaInfo:12.0.0.4518", packet.get("method").getValue());
        FPSEResponseElement first = packet.get("document_list").getList().get(0);
        // The &amp; in the name comes back as '&'.
        assertEquals("Shared Documents/a & b.docx", first.get("document_name").getValue());
        assertEquals("1234", first.get("meta_info").getMetaInfo().get("vti_filesize"));
        // The meta value keeps its '=' and its unescaped angle brackets, because meta lines are
        // not split on '='.
        assertEquals("x=1 <ok>", first.get("meta_info").getMetaInfo().get("vti_sourcecontrolcheckincomment"));
        assertEquals("b.docx", packet.get("document_list").getList().get(1).get("document_name").getValue());
        assertEquals(0, packet.get("urldirs").getList().size());
        assertEquals("6", packet.get("server version").get("major ver").getValue());
        // Within a named list, a line with '=' is stored by name and a plain line by position.
        assertEquals("plain", packet.get("server version").getList().get(0).getValue());
        // The <p> after </body> is cut off along with the rest of the packet.
        assertNull(packet.get("after"));
    }
}
