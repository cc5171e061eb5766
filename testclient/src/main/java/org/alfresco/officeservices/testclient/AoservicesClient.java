/*
 * Sends the requests Office makes to a document server over HTTP: WebDAV probes and locks,
 * FrontPage Server Extensions RPC posts, Lists web service SOAP calls and file dialog pages. Every
 * request goes through send, which runs it on the one shared client and context, buffers the body
 * so it can be read after the response is closed, and reports it to the optional message receiver.
 * RPC answers are parsed into FPSEResponseElement trees and turned into FileStatus values or the
 * small result classes below. The FPSE, SOAP and web form calls resolve their paths against the
 * fpseEndpoint that getFPSEUrlToWebUrl derives. Transport failures become
 * ServiceCommunicationException and protocol breaches ServiceResponseException, while the WebDAV,
 * SOAP and web form calls report a refused request as false or null.
 */
package org.alfresco.officeservices.testclient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.alfresco.officeservices.testclient.fpse.FPSEResponseElement;
import org.alfresco.officeservices.testclient.fpse.FPSEResponseParser;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Client of the document server's WebDAV, FrontPage Server Extensions RPC, Lists web service and file dialog view, the
 * requests that Office sends. Every request authenticates with HTTP Basic and is reported, with the status that came
 * back, to the message receiver.
 */
public class AoservicesClient
{
    /**
     * The constant's name is sent unchanged as the dialogview query value, so FileOpen and
     * FileSave must keep these exact spellings.
     */
    public enum DialogType
    {
        FileOpen, FileSave
    }

    /**
     * NONE makes options accept any 200 answer; ALL also requires the DAV header to list 2 and
     * MS-Author-Via to list DAV.
     */
    public enum OptionsHeaderValidation
    {
        NONE, ALL
    }

    public static class FPSEUrlToWebUrl
    {
        /**
         * Path of the web that holds the target, as the server gave it; it is the base of
         * fpseEndpoint.
         */
        public String webUrl;
        /**
         * Path of the target relative to webUrl, the form the later FPSE calls take as
         * document_name.
         */
        public String fileUrl;
        /**
         * The author.dll URL of the web, built from the target's scheme, host and port plus
         * webUrl.
         */
        public URI fpseEndpoint;
    }

    public static class FPSEGetDocsMetaInfo
    {
        /**
         * Keyed by document_name; if the server names the same document twice, the later entry
         * wins.
         */
        public Map<String, FileStatus> document_list = new HashMap<String, FileStatus>();
        /**
         * Keyed by each folder's url value; the whole element is kept, so its meta_info stays
         * reachable.
         */
        public Map<String, FPSEResponseElement> urldirs = new HashMap<String, FPSEResponseElement>();
    }

    /**
     * A document's name and meta_info, as an FPSE answer gives them.
     */
    public static class FileStatus
    {
        public String name;
        public Map<String, String> metaInfo;

        public FileStatus(String name, Map<String, String> metaInfo)
        {
            this.name = name;
            this.metaInfo = metaInfo;
        }

        @Override
        public String toString()
        {
            return name + " " + metaInfo;
        }
    }

    /**
     * Appended as ":12.0.0.4518" to every RPC method name; the server side splits the method at
     * the colon.
     */
    private static final String FPSE_VERSION = "12.0.0.4518";
    private static final String SOAP_NAMESPACE = "http://schemas.microsoft.com/sharepoint/soap/";

    private final CloseableHttpClient httpClient = HttpClients.createDefault();
    // one context for all requests, so that Basic credentials go along once the server asked for them
    private final HttpClientContext context = HttpClientContext.create();
    /**
     * May stay null, in which case send reports nothing.
     */
    private AoserviceClientMessageReceiver messageReceiver;

    public AoservicesClient(String username, String password)
    {
        CredentialsProvider credentials = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host and realm that asks for them.
        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        context.setCredentialsProvider(credentials);
    }

    public void setMessageReceiver(AoserviceClientMessageReceiver messageReceiver)
    {
        this.messageReceiver = messageReceiver;
    }

    private HttpResponse send(HttpRequestBase request) throws ServiceCommunicationException
    {
        // Closing the response would release the stream, so the entity is copied into memory
        // first; callers then read status, headers and body from the closed response.
        try (CloseableHttpResponse response = httpClient.execute(request, context))
        {
            if (response.getEntity() != null)
            {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            if (messageReceiver != null)
            {
                messageReceiver.message(request.getMethod() + " " + request.getURI() + " -> " + response.getStatusLine().getStatusCode());
            }
            return response;
        }
        catch (IOException e)
        {
            // Only I/O failures end up here; an HTTP error status is still returned as a normal
            // response.
            throw new ServiceCommunicationException(e);
        }
    }

    private static int status(HttpResponse response)
    {
        return response.getStatusLine().getStatusCode();
    }

    private static String body(HttpResponse response) throws ServiceCommunicationException
    {
        try
        {
            // A response without an entity, such as a HEAD answer, reads as an empty string.
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new ServiceCommunicationException(e);
        }
    }

    /**
     * Only the first header of that name is read; its value is split at commas with any
     * surrounding spaces and the token must match one part exactly, so "DAV: 1, 2" contains "2"
     * but "DAV: 1,2x" does not.
     */
    private static boolean headerNames(HttpResponse response, String header, String token)
    {
        Header h = response.getFirstHeader(header);
        return h != null && Arrays.asList(h.getValue().trim().split("\\s*,\\s*")).contains(token);
    }

    public boolean options(URI uri, OptionsHeaderValidation validation) throws ServiceCommunicationException
    {
        HttpResponse response = send(new HttpOptions(uri));
        // With validation NONE only the status counts, and any status other than 200 gives false
        // in both modes.
        return status(response) == 200
                && (validation == OptionsHeaderValidation.NONE || (headerNames(response, "DAV", "2") && headerNames(response, "MS-Author-Via", "DAV")));
    }

    public boolean propfind(URI uri) throws ServiceCommunicationException
    {
        HttpPropfind request = new HttpPropfind(uri);
        // Depth 0 asks for the properties of the resource itself only, not of its members; success
        // is 207 Multi-Status.
        request.setHeader("Depth", "0");
        return status(send(request)) == 207;
    }

    /**
     * Takes a WebDAV lock, or refreshes the one that lockToken holds.
     * @return the lock's token, or null when the server refused
     */
    public String lock(URI uri, String lockToken) throws ServiceCommunicationException
    {
        HttpLock request = new HttpLock(uri);
        // The lock is requested for 3600 seconds, whether it is new or a refresh.
        request.setHeader("Timeout", "Second-3600");
        if (lockToken != null)
        {
            // A refresh names the held lock in an If header, in the form "(<token>)".
            request.setHeader("If", "(<" + lockToken + ">)");
        }
        HttpResponse response = send(request);
        if (status(response) != 200)
        {
            return null;
        }
        Header token = response.getFirstHeader("Lock-Token");
        // A refresh returns the token it was given, without reading the header. A new lock strips
        // the angle brackets from Lock-Token, so "<abc>" gives "abc"; without that header the
        // result is null even though the server answered 200.
        return lockToken != null ? lockToken : (token == null ? null : token.getValue().trim().replaceAll("^<|>$", ""));
    }

    public boolean unlock(URI uri, String lockToken) throws ServiceCommunicationException
    {
        HttpUnlock request = new HttpUnlock(uri);
        // The token goes back in the angle brackets that lock stripped; only 204 No Content counts
        // as released.
        request.setHeader("Lock-Token", "<" + lockToken + ">");
        return status(send(request)) == 204;
    }

    public boolean get(URI uri) throws ServiceCommunicationException
    {
        return status(send(new HttpGet(uri))) == 200;
    }

    public boolean doHead(URI uri) throws ServiceCommunicationException
    {
        return status(send(new HttpHead(uri))) == 200;
    }

    /**
     * Reads the server's FrontPage configuration page.
     * @return its FPVersion
     */
    public String getVtiInf(URI target) throws ServiceCommunicationException, ServiceResponseException
    {
        // The resolved path starts with a slash, so the page is always read from the server root,
        // whatever path target has.
        HttpResponse response = send(new HttpGet(target.resolve("/_vti_inf.html")));
        String page = body(response);
        Matcher version = Pattern.compile("FPVersion=\"([^\"]*)\"").matcher(page);
        // The body is read before the status is checked. Besides status 200 and an FPVersion
        // attribute, the page must contain both script URL attributes exactly as written here,
        // including their quotes.
        if (status(response) != 200 || !version.find() || !page.contains("FPShtmlScriptUrl=\"_vti_bin/shtml.dll/_vti_rpc\"")
                || !page.contains("FPAuthorScriptUrl=\"_vti_bin/_vti_aut/author.dll\""))
        {
            throw new ServiceResponseException("No FrontPage configuration at " + target.resolve("/_vti_inf.html"));
        }
        // Only the first FPVersion attribute on the page is returned.
        return version.group(1);
    }

    private static FPSEResponseElement required(FPSEResponseElement element, String name) throws ServiceResponseException
    {
        FPSEResponseElement child = element.get(name);
        if (child == null)
        {
            // Both helpers turn a missing name or value into ServiceResponseException, so callers
            // can chain them without null checks.
            throw new ServiceResponseException("FPSE answer lacks " + name);
        }
        return child;
    }

    private static String value(FPSEResponseElement element, String name) throws ServiceResponseException
    {
        String value = required(element, name).getValue();
        if (value == null)
        {
            throw new ServiceResponseException("FPSE answer lacks the value of " + name);
        }
        return value;
    }

    private static FileStatus fileStatus(FPSEResponseElement entry, String nameField) throws ServiceResponseException
    {
        // The name comes from the entry's nameField child and the map from its meta_info list;
        // either one missing throws.
        return new FileStatus(value(entry, nameField), required(entry, "meta_info").getMetaInfo());
    }

    /**
     * Calls an FPSE RPC method with the given parameter names and values.
     * @return the parsed answer
     * @throws ServiceResponseException on an HTTP error or a status error in the answer
     */
    private FPSEResponseElement rpc(URI endpoint, String method, String... params) throws ServiceCommunicationException, ServiceResponseException
    {
        // params must alternate names and values; an odd count throws
        // ArrayIndexOutOfBoundsException when the loop reads the last name's value.
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("method", method + ":" + FPSE_VERSION));
        for (int i = 0; i < params.length; i += 2)
        {
            form.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        HttpPost post = new HttpPost(endpoint);
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        HttpResponse response = send(post);
        if (status(response) != 200)
        {
            throw new ServiceResponseException("FPSE " + method + " failed with HTTP status " + status(response));
        }
        FPSEResponseElement packet = FPSEResponseParser.parse(body(response));
        // An answer with a status element counts as a failure even when the HTTP status was 200;
        // its msg becomes the exception text.
        if (packet.get("status") != null)
        {
            throw new ServiceResponseException(value(packet.get("status"), "msg"));
        }
        return packet;
    }

    /**
     * @return the server's FPSE version, as major.minor.phase.increment
     */
    public String getFPSEServerVersion(URI target) throws ServiceCommunicationException, ServiceResponseException
    {
        FPSEResponseElement version = required(rpc(target.resolve("/_vti_bin/shtml.dll/_vti_rpc"), "server version"), "server version");
        // The four values are joined with dots, so an answer with major 6, minor 0, phase 2 and
        // increment 8117 gives "6.0.2.8117".
        return value(version, "major ver") + "." + value(version, "minor ver") + "." + value(version, "phase ver") + "." + value(version, "ver incr");
    }

    public FPSEUrlToWebUrl getFPSEUrlToWebUrl(URI target) throws ServiceCommunicationException, ServiceResponseException
    {
        // The RPC goes to the root shtml.dll endpoint, and the url parameter is the target's path
        // without scheme, host or query.
        FPSEResponseElement packet = rpc(target.resolve("/_vti_bin/shtml.dll/_vti_rpc"), "url to web url", "url", target.getPath(), "flags", "0");
        FPSEUrlToWebUrl result = new FPSEUrlToWebUrl();
        result.webUrl = value(packet, "webUrl");
        result.fileUrl = value(packet, "fileUrl");
        try
        {
            result.fpseEndpoint = new URI(target.getScheme(), null, target.getHost(), target.getPort(), result.webUrl + "/_vti_bin/_vti_aut/author.dll", null, null);
        }
        catch (URISyntaxException use)
        {
            throw new ServiceResponseException(use);
        }
        return result;
    }

    /**
     * @return the name of the user that the server authenticated
     */
    public String getFPSEOpenService(URI fpseEndpoint) throws ServiceCommunicationException, ServiceResponseException
    {
        FPSEResponseElement service = required(rpc(fpseEndpoint, "open service", "service_name", "/"), "service");
        // The user name comes from the vti_username key of the service's meta_info, not from the
        // credentials this client sent.
        String username = required(service, "meta_info").getMetaInfo().get("vti_username");
        if (username == null)
        {
            throw new ServiceResponseException("FPSE answer lacks vti_username");
        }
        return username;
    }

    public FPSEGetDocsMetaInfo getFPSEGetDocsMetaInfo(URI fpseEndpoint, List<String> urls) throws ServiceCommunicationException, ServiceResponseException
    {
        // The URLs go as one bracketed, semicolon-separated list, so ["a", "b"] is sent as
        // "[a;b]"; a URL that itself contains ';' would split into two.
        FPSEResponseElement packet = rpc(fpseEndpoint, "getDocsMetaInfo", "url_list", "[" + String.join(";", urls) + "]", "listHiddenDocs", "false", "listLinkInfo", "false");
        FPSEGetDocsMetaInfo result = new FPSEGetDocsMetaInfo();
        // A missing document_list or urldirs just leaves that map empty rather than failing.
        if (packet.get("document_list") != null)
        {
            for (FPSEResponseElement document : packet.get("document_list").getList())
            {
                FileStatus status = fileStatus(document, "document_name");
                result.document_list.put(status.name, status);
            }
        }
        if (packet.get("urldirs") != null)
        {
            for (FPSEResponseElement dir : packet.get("urldirs").getList())
            {
                result.urldirs.put(value(dir, "url"), dir);
            }
        }
        return result;
    }

    public FileStatus getFPSEGetDocument(URI fpseEndpoint, String fileUrl) throws ServiceCommunicationException, ServiceResponseException
    {
        // Only the document entry's name and meta_info are returned; the file content is not
        // handed back to the caller.
        return fileStatus(required(rpc(fpseEndpoint, "get document", "document_name", fileUrl, "get_option", "none", "doc_version", ""), "document"), "document_name");
    }

    private static FileStatus metaInfoAfter(String fileUrl, FPSEResponseElement packet) throws ServiceResponseException
    {
        // The FileStatus is named after the requested fileUrl, because these answers carry
        // meta_info without a document name.
        return new FileStatus(fileUrl, required(packet, "meta_info").getMetaInfo());
    }

    /**
     * Checks a document out for timeout 0, else takes a short-term lock for timeout minutes.
     */
    public FileStatus getFPSECheckoutDocument(URI fpseEndpoint, String fileUrl, int timeout) throws ServiceCommunicationException, ServiceResponseException
    {
        // force is always sent as 0 here.
        return metaInfoAfter(fileUrl, rpc(fpseEndpoint, "checkout document", "document_name", fileUrl, "force", "0", "timeout", Integer.toString(timeout)));
    }

    public FileStatus getFPSEUncheckoutDocument(URI fpseEndpoint, String fileUrl, boolean force) throws ServiceCommunicationException, ServiceResponseException
    {
        // force goes as "true" or "false", and rlsshortterm is always true, asking the server to
        // drop a short-term lock as well.
        return metaInfoAfter(fileUrl, rpc(fpseEndpoint, "uncheckout document", "document_name", fileUrl, "force", Boolean.toString(force), "rlsshortterm", "true"));
    }

    public FileStatus getFPSECheckinDocument(URI fpseEndpoint, String fileUrl, String comment) throws ServiceCommunicationException, ServiceResponseException
    {
        // A null comment is sent as an empty one, and keep_checked_out is always false.
        return metaInfoAfter(fileUrl, rpc(fpseEndpoint, "checkin document", "document_name", fileUrl, "comment", comment == null ? "" : comment, "keep_checked_out", "false"));
    }

    private static String xml(String s)
    {
        // Escapes only what element text needs; quotes stay as they are, so the result is not
        // meant for attribute values. A null input gives "".
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Calls an operation of the Lists web service beside the FPSE endpoint.
     * @return the operation's boolean result; false for an HTTP error
     */
    private boolean soap(URI fpseEndpoint, String operation, String parameters) throws ServiceCommunicationException
    {
        // The Lists service sits one level above the FPSE endpoint's folder, so
        // .../sites/a/_vti_bin/_vti_aut/author.dll resolves to .../sites/a/_vti_bin/lists.asmx.
        HttpPost post = new HttpPost(fpseEndpoint.resolve("../lists.asmx"));
        post.setHeader("SOAPAction", "\"" + SOAP_NAMESPACE + operation + "\"");
        // operation and parameters are inserted as they stand, so callers must escape any text
        // they put into parameters.
        post.setEntity(new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + operation + " xmlns=\"" + SOAP_NAMESPACE + "\">" + parameters + "</" + operation + "></soap:Body></soap:Envelope>",
                ContentType.create("text/xml", StandardCharsets.UTF_8)));
        HttpResponse response = send(post);
        // The result is a plain text search for <CheckOutFileResult>true</CheckOutFileResult> or
        // its CheckInFile counterpart. A result element with a namespace prefix or spaces around
        // true reads as false, as does any status other than 200.
        return status(response) == 200 && body(response).contains("<" + operation + "Result>true</" + operation + "Result>");
    }

    public boolean soapCheckout(URI fpseEndpoint, URI target, boolean toLocal) throws ServiceCommunicationException
    {
        // pageUrl carries the full target URI, not the site-relative fileUrl of the FPSE calls.
        return soap(fpseEndpoint, "CheckOutFile", "<pageUrl>" + xml(target.toString()) + "</pageUrl><checkoutToLocal>" + toLocal + "</checkoutToLocal><lastmodified/>");
    }

    public boolean soapCheckin(URI fpseEndpoint, URI target, String comment) throws ServiceCommunicationException
    {
        // The comment is escaped and a null comment becomes an empty element; CheckinType is
        // always sent as 1.
        return soap(fpseEndpoint, "CheckInFile", "<pageUrl>" + xml(target.toString()) + "</pageUrl><comment>" + xml(comment) + "</comment><CheckinType>1</CheckinType>");
    }

    private static URI webForm(URI fpseEndpoint, String fileUrl, DialogType dialogType, String fileDialogFilterValue) throws ServiceResponseException
    {
        try
        {
            // owssvr.dll is resolved beside the _vti_bin folder of the web in the same way as
            // lists.asmx, and URIBuilder encodes location and the other query values.
            URIBuilder builder = new URIBuilder(fpseEndpoint.resolve("../owssvr.dll")).addParameter("location", fileUrl).addParameter("dialogview", dialogType.name());
            if (fileDialogFilterValue != null)
            {
                builder.addParameter("FileDialogFilterValue", fileDialogFilterValue);
            }
            return builder.build();
        }
        catch (URISyntaxException use)
        {
            // A location that cannot form a valid query is reported as a response error, not a
            // communication error.
            throw new ServiceResponseException(use);
        }
    }

    public boolean testWebFormExistence(URI fpseEndpoint, String fileUrl, DialogType dialogType) throws ServiceCommunicationException, ServiceResponseException
    {
        // Uses HEAD and never sends a filter, so only the status is checked; nothing in the page
        // is read.
        return status(send(new HttpHead(webForm(fpseEndpoint, fileUrl, dialogType, null)))) == 200;
    }

    public boolean getWebForm(URI fpseEndpoint, String fileUrl, DialogType dialogType, String fileDialogFilterValue) throws ServiceCommunicationException, ServiceResponseException
    {
        HttpResponse response = send(new HttpGet(webForm(fpseEndpoint, fileUrl, dialogType, fileDialogFilterValue)));
        // Besides status 200, the body must contain "<html" in lowercase for the dialog page to
        // count as served.
        return status(response) == 200 && body(response).contains("<html");
    }
}
