/*
 * Exercises login variants, logout, server time and version, profiles and books through
 * WABPClientPStore. It runs against the test server from StandInTestBase and against two servers
 * built here. loginFollowsRedirectWithCookie runs a small HttpServer that redirects the login and
 * hands out a session string only when the redirected request carries the cookie set with the
 * redirect. httpsFront puts a TLS relay before the test server and records each connection's
 * request line, so a test can see which paths the client uses after logging in over https.
 * Failures are compared by the PStoreException reason that reasonOf extracts.
 */
package com.meltatra.iabs.wabpc;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeNoException;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

import wabpstub.WabpStubServer;

/**
 * Logging in and out, server time and version, profiles and books, through the client against
 * the stand-in server.
 */
public class SessionAndBookTest extends StandInTestBase
{
    @Test
    public void loginWithUserAndPassword() throws Exception
    {
        assertEquals("alice", new Entry(login("alice").getUserPrefs()).getDisplayName());
        // A wrong password is expected to end in UNKNOWN_REASON rather than in a specific reason.
        assertEquals(PStoreException.UNKNOWN_REASON, reasonOf(() -> WABPClientPStore.getConnection(url, "alice", "wrong")));
        // over https, the commands after the login go over https too, to the server's /wabp/ path
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // The front relays each connection on its own and appends its request line, so requests
        // holds the client's requests in arrival order.
        WABPClientPStore overHttps = WABPClientPStore.getConnection(httpsFront(requests), "alice", "alicepw");
        assertEquals("alice", new Entry(overHttps.getUserPrefs()).getDisplayName());
        // Entry 0 is the login; entry 1, the first command after it, must use the /wabp/ path with
        // the session appended after ";id=".
        assertTrue(requests.toString(), requests.get(1).startsWith("GET /wabp/get_userprefs.wabp;id="));
    }

    @Test
    public void nullServerUrlMeansLocalhost() throws Exception
    {
        ServerSocket onPort80 = null;
        try
        {
            // A second test server on port 80, since constructors given a null URL are expected to
            // reach the default HTTP port on localhost.
            onPort80 = WabpStubServer.start(80, "stubs/users.properties", true);
            assertEquals("anonymous", new Entry(new WABPClientPStore(null).getUserPrefs()).getDisplayName());
            assertEquals("alice", new Entry(new WABPClientPStore(null, "alice", "alicepw").getUserPrefs()).getDisplayName());
            // The four-argument form logs in as admin on behalf of bob, so the prefs returned are
            // bob's.
            assertEquals("bob", new Entry(new WABPClientPStore(null, "admin", "adminpw", "bob").getUserPrefs()).getDisplayName());
        }
        catch (BindException e)
        {
            // When port 80 is taken or may not be bound, the test is skipped rather than failed.
            assumeNoException("port 80 is not free to this test", e);
        }
        finally
        {
            if (onPort80 != null)
            {
                onPort80.close();
            }
        }
    }

    @Test
    public void anonymousLogin() throws Exception
    {
        // A URL alone logs in anonymously; a trailing slash on the URL is accepted.
        WABPClientPStore anonymous = new WABPClientPStore(url + "/");
        assertEquals("anonymous", new Entry(anonymous.getUserPrefs()).getDisplayName());
        // an answer without a sessionstring, here the refusal of a command that needs a session
        assertEquals(PStoreException.UNKNOWN_REASON, reasonOf(() -> new WABPClientPStore(url + "/wabp/get_version.wabp")));
    }

    @Test
    public void proxyLogin() throws Exception
    {
        WABPClientPStore proxy = WABPClientPStore.getConnection(url, "admin", "adminpw", "bob");
        assertEquals(login("bob").getDefaultBook(null).getEntryID(), proxy.getDefaultBook(null).getEntryID());
        // Only admin may act for another user; alice's attempt to act as bob fails.
        assertEquals(PStoreException.UNKNOWN_REASON, reasonOf(() -> WABPClientPStore.getConnection(url, "alice", "alicepw", "bob")));
    }

    @Test
    public void logout() throws Exception
    {
        WABPClientPStore alice = login("alice");
        alice.disconnect();
        // After disconnect, commands fail on the client with SESSION_NOT_ESTABLISHED.
        assertEquals(PStoreException.SESSION_NOT_ESTABLISHED, reasonOf(() -> alice.getVersion()));
    }

    @Test
    public void serverTimeAndVersion() throws Exception
    {
        WABPClientPStore alice = login("alice");
        // Server time is expected in compact UTC form: eight date digits, "T", six time digits,
        // "Z".
        assertTrue(alice.getServerTime().matches("\\d{8}T\\d{6}Z"));
        assertEquals(WabpStubServer.VERSION, alice.getVersion());
    }

    @Test
    public void userPrefsAndProfiles() throws Exception
    {
        WABPClientPStore alice = login("alice");
        // A null profile ID means the logged-in user's own profile, and the change is expected to
        // show in both the profile and the user prefs.
        alice.modifyProfile(null, xml("<profileinfo><email>alice@example.org</email></profileinfo>"));
        Entry profile = new Entry(alice.getProfile(null));
        assertEquals("alice", profile.getDisplayName());
        assertEquals("alice@example.org", profile.getValueByXPath("email"));
        assertEquals("alice@example.org", new Entry(alice.getUserPrefs()).getValueByXPath("email"));
        assertEquals("bob", new Entry(alice.getProfile("bob")).getDisplayName());
    }

    @Test
    public void books() throws Exception
    {
        WABPClientPStore alice = login("alice");
        String id = alice.addBook(xml("<book booktype='pbook'><entry><displayname>Work</displayname></entry></book>"));
        assertEquals("Work", alice.getBook(id).getDisplayName());
        // listBooks filters by the booktype attribute given at creation.
        Book[] pbooks = alice.listBooks(Book.BOOKTYPE_PBOOK);
        assertEquals(1, pbooks.length);
        assertEquals(id, pbooks[0].getEntryID());

        // The modify omits booktype, and the type is expected to stay pbook.
        alice.modifyBook(id, xml("<book><entry><displayname>Office</displayname></entry></book>"));
        Book modified = alice.getBook(id);
        assertEquals("Office", modified.getDisplayName());
        assertEquals(Book.BOOKTYPE_PBOOK, modified.getBookType());

        alice.deleteBook(id);
        // With no book of a type left, listBooks gives null rather than an empty array; the single
        // address book left is the default one.
        assertNull(alice.listBooks(Book.BOOKTYPE_PBOOK));
        Book[] abooks = alice.listBooks(Book.BOOKTYPE_ABOOK);
        assertEquals(1, abooks.length);
        assertEquals(abooks[0].getEntryID(), alice.getDefaultBook(null).getEntryID());
    }

    /**
     * The timeout turns a command that hangs on the connection left open into a failure rather
     * than a stuck run.
     */
    @Test(timeout = 10000)
    public void clientChecksAndServerErrors() throws Exception
    {
        WABPClientPStore alice = login("alice");
        assertEquals(PStoreException.NO_SUCH_ENTRYID, reasonOf(() -> alice.getBook("nosuchbook")));
        // the connection that this check leaves open and idle must not hold up the next command
        assertEquals(PStoreException.INVALID_PARAMETER,
            reasonOf(() -> alice.addEntry(null, xml("<abperson><entry><displayname>Ann</displayname></entry></abperson>"))));
        // This command succeeding within the timeout shows the idle connection did not block it.
        assertNotNull(alice.getDefaultBook(null));
        alice.disconnect();
        // a command sent now would be refused with 23: 6 shows that nothing was sent
        assertEquals(PStoreException.INVALID_PARAMETER, reasonOf(() -> alice.getBook(null)));
    }

    @Test
    public void loginFollowsRedirectWithCookie() throws Exception
    {
        // Port 0 lets the system pick a free loopback port, and base is built from the port
        // actually bound.
        HttpServer redirector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + redirector.getAddress().getPort();
        // The login answers 302 with a cookie, a Location pointing to /session and no body (-1
        // length).
        redirector.createContext("/wabp/login.wabp", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
            exchange.getResponseHeaders().add("Location", base + "/session");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirector.createContext("/session", exchange -> {
            boolean cookie = "sid=42".equals(exchange.getRequestHeaders().getFirst("Cookie"));
            // Only a request whose Cookie header is exactly "sid=42" gets a sessionstring. An
            // answer without one is refused, as anonymousLogin shows.
            byte[] body = ("<wabp errorcode='0'" + (cookie ? " sessionstring=';id=7'" : "") + "/>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        redirector.start();
        try
        {
            // The assertion is that this returns normally: the client must follow the redirect and
            // carry the cookie to receive a session.
            new WABPClientPStore(base, "alice", "alicepw");
        }
        finally
        {
            // stop(0) shuts the server down at once, also when the login failed.
            redirector.stop(0);
        }
    }

    /**
     * An https front for the stand-in, with a new self-signed key that the client trusts: it notes
     * the request line of each connection and hands the connection on.
     */
    private String httpsFront(List<String> requests) throws Exception
    {
        // The keystore lives in a fresh temporary directory. deleteOnExit removes in reverse order
        // of registration, so the file goes before its directory at JVM exit.
        File keys = new File(Files.createTempDirectory("front").toFile(), "keys.p12");
        keys.getParentFile().deleteOnExit();
        keys.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keyalg", "RSA", "-alias", "front", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
            "-keystore", keys.getPath(), "-storepass", "frontpw").start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance(keys, "frontpw".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "frontpw".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as trust store, so the client trusts exactly this certificate.
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // This changes the default factory for every later HttpsURLConnection in this JVM, other
        // tests included.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        ServerSocket front = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Handles one connection at a time. It accepts, opens a plain socket to the test server,
        // forwards the request line, pumps the rest of the request on a second thread and copies
        // the answer back; try-with-resources then closes both sockets.
        Thread relay = new Thread(() -> {
            while (!front.isClosed())
            {
                try (Socket client = front.accept(); Socket server = new Socket(InetAddress.getLoopbackAddress(), standIn.getLocalPort()))
                {
                    InputStream in = client.getInputStream();
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    // Reads byte by byte up to LF so that only the request line is consumed,
                    // leaving the rest in the stream for the upload thread.
                    for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
                    {
                        line.write(c);
                    }
                    // ISO-8859-1 maps each byte to one char; trim drops the CR before it is
                    // recorded.
                    requests.add(line.toString(StandardCharsets.ISO_8859_1).trim());
                    // The LF was not stored, so it is added back and the line goes on unchanged,
                    // CR included.
                    line.write('\n');
                    server.getOutputStream().write(line.toByteArray());
                    // The rest of the request is copied on its own thread because this thread
                    // blocks copying the answer, so a request body and the answer can flow at
                    // once.
                    Thread upload = new Thread(() -> {
                        try
                        {
                            in.transferTo(server.getOutputStream());
                        }
                        catch (IOException e)
                        {
                            // the answer is complete and the connection closed
                        }
                    });
                    // Daemon threads so that relays left running do not keep the JVM alive after
                    // the tests.
                    upload.setDaemon(true);
                    upload.start();
                    server.getInputStream().transferTo(client.getOutputStream());
                }
                catch (IOException e)
                {
                    // a client that doesn't speak TLS: its connection is dropped
                }
            }
        });
        relay.setDaemon(true);
        relay.start();
        // The URL uses the address that the certificate names.
        return "https://127.0.0.1:" + front.getLocalPort();
    }
}
