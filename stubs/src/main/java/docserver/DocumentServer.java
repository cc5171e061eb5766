/*
 * Stand-in for the document server that the test client talks to (not part of this project): a
 * small working replacement, on the JDK's HTTP server, that serves a folder on disk as one site
 * over WebDAV, FrontPage Server Extensions RPC, the Lists web service and the file dialog view, as
 * shared/PROTOCOL.md describes. It listens on localhost only and takes HTTP Basic credentials of
 * the configured users.
 */
package docserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DocumentServer
{
    private static final String USAGE = "usage: java -jar stubs/target/docserver-stub.jar [--port 8080] --root <folder> [--site /aos] --user <name>:<password>...";

    private final HttpServer server;
    private final DocumentStore store;
    private final FpseHandler fpse;
    private final Map<String, String> users;

    private DocumentServer(int port, Path root, String site, Map<String, String> users) throws IOException
    {
        this.store = new DocumentStore(root, site);
        this.fpse = new FpseHandler(store);
        this.users = users;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on localhost that serves the folder root as the site at the server-relative
     * path site. Port 0 takes a free port.
     */
    public static DocumentServer start(int port, Path root, String site, Map<String, String> users) throws IOException
    {
        DocumentServer documentServer = new DocumentServer(port, root, site, users);
        documentServer.server.start();
        return documentServer;
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        int port = 8080;
        Path root = null;
        String site = "/aos";
        Map<String, String> users = new LinkedHashMap<String, String>();
        try
        {
            for (int i = 0; i < args.length; i += 2)
            {
                String value = args[i + 1];
                switch (args[i])
                {
                    case "--port":
                        port = Integer.parseInt(value);
                        break;
                    case "--root":
                        root = Paths.get(value);
                        break;
                    case "--site":
                        site = value;
                        break;
                    case "--user":
                        users.put(value.substring(0, value.indexOf(':')), value.substring(value.indexOf(':') + 1));
                        break;
                    default:
                        throw new IllegalArgumentException(args[i]);
                }
            }
        }
        catch (RuntimeException e)
        {
            root = null;
        }
        if (root == null || !Files.isDirectory(root) || users.isEmpty())
        {
            System.err.println(USAGE);
            System.exit(2);
        }
        DocumentServer documentServer = start(port, root, site, users);
        System.out.println("Document server stand-in: http://localhost:" + documentServer.getPort() + site + " serves " + root.toAbsolutePath());
    }

    private String authenticate(HttpExchange exchange)
    {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic "))
        {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        String user = colon < 0 ? null : credentials.substring(0, colon);
        return user != null && credentials.substring(colon + 1).equals(users.get(user)) ? user : null;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        if (contentType != null)
        {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty)
        {
            exchange.getResponseBody().write(body);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String user = authenticate(exchange);
            if (user == null)
            {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"document server\"");
                send(exchange, 401, null, (byte[]) null);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            path = path == null || path.isEmpty() ? "/" : path.replaceAll("/{2,}", "/");
            String name = store.siteRelative(path);
            switch (exchange.getRequestMethod())
            {
                case "OPTIONS":
                    // Advertises WebDAV classes 1 and 2 but handles only the methods listed in
                    // Allow and answers others 405. A class 1 WebDAV server also takes PROPPATCH,
                    // MKCOL, COPY, MOVE and DELETE.
                    exchange.getResponseHeaders().set("DAV", "1,2");
                    exchange.getResponseHeaders().set("MS-Author-Via", "MS-FP/4.0,DAV");
                    exchange.getResponseHeaders().set("Allow", "OPTIONS, GET, HEAD, POST, PROPFIND, LOCK, UNLOCK");
                    send(exchange, 200, null, (byte[]) null);
                    break;
                case "PROPFIND":
                    propfind(exchange, path, name);
                    break;
                case "LOCK":
                    lock(exchange, name);
                    break;
                case "UNLOCK":
                    String token = exchange.getRequestHeaders().getFirst("Lock-Token");
                    boolean unlocked = token != null && store.unlock(name, token.replaceAll("^\\s*<|>\\s*$", ""));
                    send(exchange, unlocked ? 204 : 409, null, (byte[]) null);
                    break;
                case "GET":
                case "HEAD":
                    get(exchange, path, name);
                    break;
                case "POST":
                    post(exchange, user, path);
                    break;
                default:
                    send(exchange, 405, null, (byte[]) null);
            }
        }
        catch (Exception e)
        {
            send(exchange, 400, "text/plain; charset=utf-8", String.valueOf(e));
        }
        finally
        {
            exchange.close();
        }
    }

    private static String lockDiscovery(DocumentStore.Lock lock)
    {
        if (lock == null)
        {
            return "<D:lockdiscovery/>";
        }
        long seconds = Math.max(0, (lock.expires - System.currentTimeMillis()) / 1000);
        return "<D:lockdiscovery><D:activelock><D:locktype><D:write/></D:locktype><D:lockscope><D:exclusive/></D:lockscope><D:depth>0</D:depth>"
                + "<D:timeout>Second-" + seconds + "</D:timeout><D:locktoken><D:href>" + lock.token + "</D:href></D:locktoken></D:activelock></D:lockdiscovery>";
    }

    /**
     * Answers with the requested resource alone and ignores the Depth header and the request body,
     * always returning the same live properties. A WebDAV server answers Depth 1 on a folder with
     * its members as well and returns only the properties the body asks for.
     */
    private void propfind(HttpExchange exchange, String path, String name) throws IOException
    {
        Path file = path.equals("/") ? store.root : (name == null ? null : store.file(name));
        if (file == null || !Files.exists(file))
        {
            send(exchange, 404, null, (byte[]) null);
            return;
        }
        SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
        boolean folder = Files.isDirectory(file);
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>"
                + FpseHandler.escape(exchange.getRequestURI().getRawPath()) + "</D:href><D:propstat><D:prop>"
                + (folder ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/><D:getcontentlength>" + Files.size(file) + "</D:getcontentlength>")
                + "<D:getlastmodified>" + rfc1123.format(new Date(Files.getLastModifiedTime(file).toMillis())) + "</D:getlastmodified>"
                + lockDiscovery(name == null ? null : store.lockOf(name))
                + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>";
        send(exchange, 207, "text/xml; charset=utf-8", body);
    }

    /**
     * Ignores the Depth header and the lock request body, so every lock is an exclusive write lock
     * on the name alone, reported with depth 0. A WebDAV server treats a LOCK with no Depth header
     * on a folder as depth infinity.
     */
    private void lock(HttpExchange exchange, String name) throws IOException
    {
        // A name with no file or folder gets 404 here, whereas a WebDAV server answers a lock on
        // an unmapped URL by creating an empty locked resource.
        if (!store.isFile(name) && !store.isFolder(name))
        {
            send(exchange, 404, null, (byte[]) null);
            return;
        }
        String ifHeader = exchange.getRequestHeaders().getFirst("If");
        String token = ifHeader == null ? null : ifHeader.replaceAll("^.*\\(\\s*<([^>]*)>.*$", "$1");
        String timeout = exchange.getRequestHeaders().getFirst("Timeout");
        int seconds = timeout != null && timeout.matches("Second-\\d+") ? Integer.parseInt(timeout.substring(7)) : 3600;
        DocumentStore.Lock lock = store.lock(name, token, seconds);
        if (lock == null)
        {
            // a new lock meets another one, or the token given holds none
            send(exchange, token == null ? 423 : 412, null, (byte[]) null);
            return;
        }
        exchange.getResponseHeaders().set("Lock-Token", "<" + lock.token + ">");
        send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:prop xmlns:D=\"DAV:\">" + lockDiscovery(lock) + "</D:prop>");
    }

    private void get(HttpExchange exchange, String path, String name) throws IOException
    {
        if (path.equals("/_vti_inf.html"))
        {
            send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>FrontPage Configuration Information</title></head><body>\n<!-- FrontPage Configuration Information\n"
                    + "FPVersion=\"6.0.2.8117\"\nFPShtmlScriptUrl=\"_vti_bin/shtml.dll/_vti_rpc\"\nFPAuthorScriptUrl=\"_vti_bin/_vti_aut/author.dll\"\n-->\n</body></html>\n");
        }
        else if (path.equals(store.site + "/_vti_bin/owssvr.dll"))
        {
            dialogView(exchange);
        }
        else if (store.isFile(name))
        {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(store.file(name)));
        }
        else
        {
            send(exchange, 404, null, (byte[]) null);
        }
    }

    /** The file dialog view: a page listing the entries of the folder named by location. */
    private void dialogView(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = FpseHandler.parseForm(query == null ? "" : query);
        String location = params.getOrDefault("location", "");
        if (!store.isFolder(location))
        {
            send(exchange, 404, null, (byte[]) null);
            return;
        }
        String filter = params.get("FileDialogFilterValue");
        PathMatcher matcher = filter == null ? null : FileSystems.getDefault().getPathMatcher("glob:" + filter);
        StringBuilder page = new StringBuilder("<html><head><title>" + FpseHandler.escape(location) + "</title></head><body><table>\n");
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(store.file(location)))
        {
            for (Path entry : entries)
            {
                if (matcher == null || matcher.matches(entry.getFileName()))
                {
                    String entryName = FpseHandler.escape(entry.getFileName().toString());
                    page.append("<tr><td><a href=\"" + entryName + "\">" + entryName + "</a></td></tr>\n");
                }
            }
        }
        send(exchange, 200, "text/html; charset=utf-8", page.append("</table></body></html>\n").toString());
    }

    private void post(HttpExchange exchange, String user, String path) throws Exception
    {
        if (path.equals("/_vti_bin/shtml.dll/_vti_rpc") || path.equals(store.site + "/_vti_bin/shtml.dll/_vti_rpc") || path.equals(store.site + "/_vti_bin/_vti_aut/author.dll"))
        {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, 200, "text/html; charset=utf-8", fpse.rpc(user, form));
        }
        else if (path.equals(store.site + "/_vti_bin/lists.asmx"))
        {
            String answer = fpse.soap(user, exchange.getRequestBody());
            send(exchange, answer == null ? 400 : 200, "text/xml; charset=utf-8", answer == null ? "" : answer);
        }
        else
        {
            send(exchange, 404, null, (byte[]) null);
        }
    }
}
