/*
 * Runs TestClient's command line for the 2003, 2007 and 2010 client emulations against an
 * in-process DocumentServer serving a temporary folder. Each test then checks the exit code, the
 * printed report and what the server holds afterward. Every test gets a fresh folder and server,
 * with one document per client in a "Shared Documents" library. Server state is read back through
 * separate AoservicesClient instances: getDocsMetaInfo shows checkout and version properties, and
 * a trial lock by a second user shows WebDAV locks. Standard output and error go into one buffer,
 * which each run clears first.
 */
package org.alfresco.officeservices.testclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import docserver.DocumentServer;

/**
 * Runs the three Office clients through TestClient against the stand-in document server, and checks what the server
 * then holds and what the clients reported.
 */
public class TestClientTest
{
    /**
     * Each name is both the client argument of TestClient and the base name of that client's
     * document, so each client works on its own file.
     */
    private static final String[] CLIENTS = { "2003", "2007", "2010" };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DocumentServer server;
    private String site;
    /**
     * Both redirected streams share this buffer, so errors and messages appear in the order they
     * were printed.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private PrintStream systemErr;

    @Before
    public void startServer() throws Exception
    {
        // The folder name with its space is what URLs reach as "Shared%20Documents" and what FPSE
        // calls name as "Shared Documents".
        Path library = folder.newFolder("Shared Documents").toPath();
        for (String client : CLIENTS)
        {
            Files.write(library.resolve(client + ".docx"), ("document of " + client).getBytes("UTF-8"));
        }
        Map<String, String> users = new HashMap<String, String>();
        users.put("admin", "admin");
        users.put("bob", "secret");
        // Port 0 is passed and the actual port is read back through getPort to build the site URL.
        // admin and bob are the two accounts the tests log in with.
        server = DocumentServer.start(0, folder.getRoot().toPath(), "/aos", users);
        site = "http://localhost:" + server.getPort() + "/aos";
        systemOut = System.out;
        systemErr = System.err;
        System.setOut(new PrintStream(output, true, "UTF-8"));
        System.setErr(System.out);
    }

    @After
    public void stopServer()
    {
        // Restores the streams saved in startServer, so later output no longer lands in this
        // test's buffer.
        System.setOut(systemOut);
        System.setErr(systemErr);
        server.stop();
    }

    private String url(String client)
    {
        return site + "/Shared%20Documents/" + client + ".docx";
    }

    private int runAs(String client, String url, String user, String password, String... commands)
    {
        // Clearing first makes reported() hold only this run's output, which the endsWith checks
        // rely on.
        output.reset();
        // TestClient takes the client, the target URL, the user and the password, then the
        // commands.
        String[] args = new String[4 + commands.length];
        args[0] = client;
        args[1] = url;
        args[2] = user;
        args[3] = password;
        System.arraycopy(commands, 0, args, 4, commands.length);
        // The tests assert the exit code: 0 when the commands succeed, 1 when one fails, 2 for bad
        // arguments.
        return TestClient.run(args);
    }

    private int run(String client, String... commands)
    {
        return runAs(client, url(client), "admin", "admin", commands);
    }

    private String reported() throws Exception
    {
        return output.toString("UTF-8");
    }

    /** The document's meta_info as the server gives it now. */
    private Map<String, String> meta(String client) throws Exception
    {
        String name = "Shared Documents/" + client + ".docx";
        // A new admin client asks author.dll for the document's meta_info by its decoded
        // site-relative name, so each call makes a fresh request to the server.
        return new AoservicesClient("admin", "admin").getFPSEGetDocsMetaInfo(URI.create(site + "/_vti_bin/_vti_aut/author.dll"), Arrays.asList(name)).document_list
                .get(name).metaInfo;
    }

    /** Whether a WebDAV lock holds the document, seen by another user's try to lock it. */
    private boolean locked(String client) throws Exception
    {
        AoservicesClient other = new AoservicesClient("bob", "secret");
        // A null token means bob was refused and the document is held. A granted lock is released
        // at once, so the probe leaves the document as it found it.
        String token = other.lock(URI.create(url(client)), null);
        if (token != null)
        {
            other.unlock(URI.create(url(client)), token);
        }
        return token == null;
    }

    @Test
    public void fileOpenDialog() throws Exception
    {
        for (String client : CLIENTS)
        {
            assertEquals(client, 0, runAs(client, site + "/Shared%20Documents", "admin", "admin", "opendialog"));
            // The dialog is requested from owssvr.dll with the folder as a form-encoded location,
            // where spaces become '+'.
            assertTrue(client, reported().contains("/aos/_vti_bin/owssvr.dll?location=Shared+Documents&dialogview=FileOpen -> 200\nWeb form received."));
        }
    }

    @Test
    public void fileSaveDialog() throws Exception
    {
        for (String client : CLIENTS)
        {
            assertEquals(client, 0, runAs(client, site + "/Shared%20Documents", "admin", "admin", "savedialog"));
            assertTrue(client, reported().contains("/aos/_vti_bin/owssvr.dll?location=Shared+Documents&dialogview=FileSave -> 200\nWeb form received."));
        }
    }

    @Test
    public void openFile() throws Exception
    {
        for (String client : CLIENTS)
        {
            assertEquals(client, 0, run(client, "open"));
            assertTrue(client, reported().contains("username=admin"));
            // Opening alone checks nothing out and leaves the version at V1. Only the 2010 client
            // also takes a WebDAV lock, which the trial lock then finds.
            assertEquals(client, "V1", meta(client).get("vti_sourcecontrolversion"));
            assertNull(client, meta(client).get("vti_sourcecontrolcheckedoutby"));
            assertEquals(client, client.equals("2010"), locked(client));
        }
        assertTrue(reported().contains("LOCK " + url("2010") + " -> 200\nlocked."));
        assertTrue(reported().contains("PROPFIND " + site + "/Shared%20Documents -> 207"));
    }

    @Test
    public void refreshLock() throws Exception
    {
        for (String client : CLIENTS)
        {
            assertEquals(client, 0, run(client, "open", "refresh"));
            // Refresh takes different routes: 2010 renews its WebDAV lock, while 2003 and 2007
            // hold a short-term checkout by admin that carries an expiry time.
            if (client.equals("2010"))
            {
                assertTrue(reported().contains("LOCK " + url(client) + " -> 200\nre-locked."));
                assertTrue(locked(client));
            }
            else
            {
                assertEquals(client, "admin", meta(client).get("vti_sourcecontrolcheckedoutby"));
                assertNotNull(client, meta(client).get("vti_sourcecontrollockexpires"));
            }
        }
    }

    @Test
    public void checkoutFile() throws Exception
    {
        for (String client : CLIENTS)
        {
            assertEquals(client, 0, run(client, "open", "refresh", "checkout"));
            assertEquals(client, "admin", meta(client).get("vti_sourcecontrolcheckedoutby"));
            // A full checkout replaces the short-term one taken by refresh, so the expiry is gone
            // while admin still holds the document.
            assertNull(client, meta(client).get("vti_sourcecontrollockexpires"));
        }
    }

    @Test
    public void checkinFile() throws Exception
    {
        for (String client : CLIENTS)
        {
            // The comment after checkin= contains a space and an '&', and it must reach the server
            // intact. Checkin raises the version from V1 to V2 and releases the checkout.
            assertEquals(client, 0, run(client, "open", "checkout", "checkin=Reviewed & signed"));
            Map<String, String> meta = meta(client);
            assertEquals(client, "V2", meta.get("vti_sourcecontrolversion"));
            assertEquals(client, "Reviewed & signed", meta.get("vti_sourcecontrolcheckincomment"));
            assertNull(client, meta.get("vti_sourcecontrolcheckedoutby"));
        }
    }

    @Test
    public void closeFile() throws Exception
    {
        for (String client : CLIENTS)
        {
            // Closing releases both the short-term checkout and the 2010 WebDAV lock.
            assertEquals(client, 0, run(client, "open", "refresh", "close"));
            assertNull(client, meta(client).get("vti_sourcecontrolcheckedoutby"));
            assertFalse(client, locked(client));
        }
    }

    /**
     * The 20-second timeout turns a fallback that never ends into a failure.
     */
    @Test(timeout = 20000)
    public void fileDialogOnAFileFallsBackToItsFolderOrTheSite() throws Exception
    {
        for (String client : new String[] { "2003", "2007" })
        {
            // Given the file URL, the 2003 and 2007 clients report the target invalid and retry
            // with its folder. When the folder is missing too, they fall back to the site, sent as
            // an empty location.
            assertEquals(client, 0, run(client, "opendialog"));
            assertTrue(client, reported().contains("Target invalid."));
            assertTrue(client, reported().contains("location=Shared+Documents&dialogview=FileOpen -> 200\nWeb form received."));
            assertEquals(client, 0, runAs(client, site + "/Shared%20Documents/Missing/x.docx", "admin", "admin", "opendialog"));
            assertTrue(client, reported().contains("location=&dialogview=FileOpen -> 200\nWeb form received."));
        }
    }

    @Test
    public void wrongPasswordAndMissingFileFail() throws Exception
    {
        // A wrong password fails the 2010 client's OPTIONS request with 401 and gives exit code 1.
        assertEquals(1, runAs("2010", url("2010"), "admin", "wrong", "open"));
        assertTrue(reported().contains("OPTIONS " + url("2010") + " -> 401\nOPTIONS request for target failed"));

        String missing = site + "/Shared%20Documents/missing.docx";
        // Each client fails on a missing file in its own way: 2003 reports the file not found,
        // 2007 fails its HEAD request and 2010 fails its PROPFIND.
        assertEquals(1, runAs("2003", missing, "admin", "admin", "open"));
        assertTrue(reported().endsWith("File not found: Shared Documents/missing.docx\n"));
        assertEquals(1, runAs("2007", missing, "admin", "admin", "open"));
        assertTrue(reported().endsWith("HEAD request for target failed\n"));
        assertEquals(1, runAs("2010", missing, "admin", "admin", "open"));
        assertTrue(reported().endsWith("PROPFIND request for target failed\n"));
    }

    @Test
    public void anotherUsersCheckoutOrLockIsRefused() throws Exception
    {
        assertEquals(0, run("2003", "open", "checkout"));
        // bob is refused on admin's checkout both through the 2003 client and through the 2010
        // client. A direct checkin by bob then fails without freeing the document.
        assertEquals(1, runAs("2003", url("2003"), "bob", "secret", "open", "checkout"));
        assertTrue(reported().endsWith("Document Shared Documents/2003.docx is checked out by admin\n"));
        assertEquals(1, runAs("2010", url("2003"), "bob", "secret", "open", "checkout"));
        assertTrue(reported().endsWith("Checkout failed\n"));
        try
        {
            new AoservicesClient("bob", "secret").getFPSECheckinDocument(URI.create(site + "/_vti_bin/_vti_aut/author.dll"), "Shared Documents/2003.docx", "mine");
            fail("checkin by another user than the holder");
        }
        catch (ServiceResponseException e)
        {
            assertEquals("Document Shared Documents/2003.docx is not checked out by bob", e.getMessage());
        }
        assertEquals("admin", meta("2003").get("vti_sourcecontrolcheckedoutby"));

        assertEquals(0, run("2010", "open"));
        // admin's 2010 open leaves a WebDAV lock, so bob's LOCK is answered with 423 Locked.
        assertEquals(1, runAs("2010", url("2010"), "bob", "secret", "open"));
        assertTrue(reported().contains("LOCK " + url("2010") + " -> 423\nInvalid lock token"));
    }

    @Test
    public void badArgumentsPrintTheUsage() throws Exception
    {
        // Exit code 2 and the usage text come for commands out of order, an unknown client and an
        // unknown command. The final lock check shows that the open given after checkout never
        // ran.
        assertEquals(2, run("2010", "checkout", "open"));
        assertTrue(reported().startsWith("usage:"));
        assertEquals(2, run("2011", "open"));
        assertEquals(2, run("2003", "open", "publish"));
        assertFalse(locked("2010"));
    }
}
