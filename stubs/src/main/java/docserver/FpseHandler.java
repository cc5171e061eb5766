/*
 * Stand-in for the document server that the test client talks to (not part of this project): its
 * FrontPage Server Extensions RPC methods and the Lists web service's CheckOutFile and CheckInFile,
 * answered from the DocumentStore as shared/PROTOCOL.md describes.
 */
package docserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

class FpseHandler
{
    static final String SOAP_NAMESPACE = "http://schemas.microsoft.com/sharepoint/soap/";

    private final DocumentStore store;

    FpseHandler(DocumentStore store)
    {
        this.store = store;
    }

    static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static Map<String, String> parseForm(String form)
    {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Answers one RPC packet, followed by the file's bytes for get document. */
    byte[] rpc(String user, String form) throws IOException
    {
        Map<String, String> params = parseForm(form);
        String method = params.getOrDefault("method", "");
        String name = params.get("document_name");
        String head = "<html><head><title>vermeer RPC packet</title></head>\n<body>\n<p>method=" + escape(method) + "\n";
        StringBuilder out = new StringBuilder(head);
        byte[] content = new byte[0];
        try
        {
            switch (method.contains(":") ? method.substring(0, method.indexOf(':')) : method)
            {
                case "server version":
                    // The version numbers here are fixed and do not depend on the request; a real
                    // FrontPage Server Extensions server reports its own build.
                    out.append("<p>server version=\n<ul>\n<li>major ver=6\n<li>minor ver=0\n<li>phase ver=2\n<li>ver incr=8117\n</ul>\n");
                    break;
                case "url to web url":
                    String fileUrl = store.siteRelative(params.getOrDefault("url", ""));
                    if (fileUrl == null)
                    {
                        throw new DocumentStore.RuleException("Not a url of this server's web: " + params.get("url"));
                    }
                    out.append("<p>webUrl=" + escape(store.site) + "\n<p>fileUrl=" + escape(fileUrl) + "\n");
                    break;
                case "open service":
                    // Only vti_username goes into this meta_info, whereas a real open service
                    // answer also lists many other properties of the web.
                    out.append("<p>service=\n<ul>\n<li>service_name=/\n<li>meta_info=\n<ul>\n<li>vti_username\n<li>SX|" + escape(user) + "\n</ul>\n</ul>\n");
                    break;
                case "getDocsMetaInfo":
                    docsMetaInfo(params.getOrDefault("url_list", "[]"), out);
                    break;
                case "get document":
                    if (!store.isFile(name))
                    {
                        throw new DocumentStore.RuleException("File not found: " + name);
                    }
                    out.append("<p>document=\n");
                    entry(out, "document_name", name);
                    content = Files.readAllBytes(store.file(name));
                    break;
                case "checkout document":
                    store.checkout(user, name, Integer.parseInt(params.getOrDefault("timeout", "0")));
                    out.append("<p>meta_info=\n").append(metaInfo(name));
                    break;
                case "uncheckout document":
                    store.uncheckout(user, name);
                    out.append("<p>meta_info=\n").append(metaInfo(name));
                    break;
                case "checkin document":
                    // keep_checked_out is not read here, so the client's flag has no effect; a
                    // real server leaves the document checked out when that flag is true.
                    store.checkin(user, name, params.getOrDefault("comment", ""));
                    out.append("<p>meta_info=\n").append(metaInfo(name));
                    break;
                default:
                    throw new DocumentStore.RuleException("Method not supported: " + method);
            }
        }
        catch (DocumentStore.RuleException | NumberFormatException e)
        {
            out.setLength(head.length());
            // Every failure gets the same status number here, whatever went wrong, while a real
            // server sends a different status for each kind of error; only msg carries the cause.
            out.append("<p>status=\n<ul>\n<li>status=589826\n<li>osstatus=0\n<li>msg=" + escape(String.valueOf(e.getMessage())) + "\n<li>osmsg=\n</ul>\n");
            content = new byte[0];
        }
        out.append("</body>\n</html>\n");
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(out.toString().getBytes(StandardCharsets.UTF_8));
        packet.write(content);
        return packet.toByteArray();
    }

    private void docsMetaInfo(String urlList, StringBuilder out) throws IOException
    {
        List<String> files = new ArrayList<String>();
        List<String> folders = new ArrayList<String>();
        for (String url : urlList.replaceAll("^\\[|\\]$", "").split(";"))
        {
            String name = url.isEmpty() ? null : store.siteName(url);
            if (store.isFile(name))
            {
                files.add(name);
            }
            else if (store.isFolder(name))
            {
                folders.add(name);
            }
        }
        out.append("<p>document_list=\n<ul>\n");
        for (String name : files)
        {
            entry(out, "document_name", name);
        }
        out.append("</ul>\n<p>urldirs=\n<ul>\n");
        for (String name : folders)
        {
            entry(out, "url", name);
        }
        out.append("</ul>\n");
    }

    private void entry(StringBuilder out, String key, String name) throws IOException
    {
        out.append("<ul>\n<li>" + key + "=" + escape(name) + "\n<li>meta_info=\n").append(metaInfo(name)).append("</ul>\n");
    }

    private static String time(long millis)
    {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss '-0000'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private String metaInfo(String name) throws IOException
    {
        Path file = store.file(name);
        StringBuilder meta = new StringBuilder("<ul>\n<li>vti_timelastmodified\n<li>TR|" + time(Files.getLastModifiedTime(file).toMillis()) + "\n");
        if (Files.isRegularFile(file))
        {
            DocumentStore.Document document = store.document(name);
            meta.append("<li>vti_filesize\n<li>IR|" + Files.size(file) + "\n");
            meta.append("<li>vti_sourcecontrolversion\n<li>SR|V" + document.version + "\n");
            String holder = store.holder(name);
            if (holder != null)
            {
                meta.append("<li>vti_sourcecontrolcheckedoutby\n<li>SR|" + escape(holder) + "\n");
                if (document.expires != 0)
                {
                    meta.append("<li>vti_sourcecontrollockexpires\n<li>TR|" + time(document.expires) + "\n");
                }
            }
            if (document.comment != null)
            {
                meta.append("<li>vti_sourcecontrolcheckincomment\n<li>SW|" + escape(document.comment) + "\n");
            }
        }
        return meta.append("</ul>\n").toString();
    }

    /** Answers a Lists web service request: CheckOutFile or CheckInFile, or null for any other body. */
    String soap(String user, InputStream body) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(body).getDocumentElement();
        Element operation = (Element) root.getElementsByTagNameNS(SOAP_NAMESPACE, "*").item(0);
        if (operation == null)
        {
            return null;
        }
        String pageUrl = text(operation, "pageUrl");
        String name = pageUrl == null ? null : store.siteName(URI.create(pageUrl).getPath());
        String op = operation.getLocalName();
        boolean result = true;
        try
        {
            switch (op)
            {
                case "CheckOutFile":
                    store.checkout(user, name, 0);
                    break;
                case "CheckInFile":
                    store.checkin(user, name, text(operation, "comment"));
                    break;
                default:
                    return null;
            }
        }
        catch (DocumentStore.RuleException e)
        {
            result = false;
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + op + "Response xmlns=\"" + SOAP_NAMESPACE + "\"><" + op + "Result>" + result + "</" + op + "Result></" + op + "Response></soap:Body></soap:Envelope>";
    }

    private static String text(Element parent, String localName)
    {
        Element element = (Element) parent.getElementsByTagNameNS(SOAP_NAMESPACE, localName).item(0);
        return element == null ? null : element.getTextContent();
    }
}
