package com.meltatra.iabs.wabpc;

import static org.junit.Assert.*;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
        assertEquals(PStoreException.UNKNOWN_REASON, reasonOf(() -> WABPClientPStore.getConnection(url, "alice", "wrong")));
    }

    @Test
    public void anonymousLogin() throws Exception
    {
        WABPClientPStore anonymous = new WABPClientPStore(url + "/");
        assertEquals("anonymous", new Entry(anonymous.getUserPrefs()).getDisplayName());
    }

    @Test
    public void proxyLogin() throws Exception
    {
        WABPClientPStore proxy = WABPClientPStore.getConnection(url, "admin", "adminpw", "bob");
        assertEquals(login("bob").getDefaultBook(null).getEntryID(), proxy.getDefaultBook(null).getEntryID());
        assertEquals(PStoreException.UNKNOWN_REASON, reasonOf(() -> WABPClientPStore.getConnection(url, "alice", "alicepw", "bob")));
    }

    @Test
    public void logout() throws Exception
    {
        WABPClientPStore alice = login("alice");
        alice.disconnect();
        assertEquals(PStoreException.SESSION_NOT_ESTABLISHED, reasonOf(() -> alice.getVersion()));
    }

    @Test
    public void serverTimeAndVersion() throws Exception
    {
        WABPClientPStore alice = login("alice");
        assertTrue(alice.getServerTime().matches("\\d{8}T\\d{6}Z"));
        assertEquals(WabpStubServer.VERSION, alice.getVersion());
    }

    @Test
    public void userPrefsAndProfiles() throws Exception
    {
        WABPClientPStore alice = login("alice");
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
        Book[] pbooks = alice.listBooks(Book.BOOKTYPE_PBOOK);
        assertEquals(1, pbooks.length);
        assertEquals(id, pbooks[0].getEntryID());

        alice.modifyBook(id, xml("<book><entry><displayname>Office</displayname></entry></book>"));
        Book modified = alice.getBook(id);
        assertEquals("Office", modified.getDisplayName());
        assertEquals(Book.BOOKTYPE_PBOOK, modified.getBookType());

        alice.deleteBook(id);
        assertNull(alice.listBooks(Book.BOOKTYPE_PBOOK));
        Book[] abooks = alice.listBooks(Book.BOOKTYPE_ABOOK);
        assertEquals(1, abooks.length);
        assertEquals(abooks[0].getEntryID(), alice.getDefaultBook(null).getEntryID());
    }

    @Test(timeout = 10000)
    public void clientChecksAndServerErrors() throws Exception
    {
        WABPClientPStore alice = login("alice");
        assertEquals(PStoreException.NO_SUCH_ENTRYID, reasonOf(() -> alice.getBook("nosuchbook")));
        // the connection that this check leaves open and idle must not hold up the next command
        assertEquals(PStoreException.INVALID_PARAMETER,
            reasonOf(() -> alice.addEntry(null, xml("<abperson><entry><displayname>Ann</displayname></entry></abperson>"))));
        assertNotNull(alice.getDefaultBook(null));
        alice.disconnect();
        // a command sent now would be refused with 23: 6 shows that nothing was sent
        assertEquals(PStoreException.INVALID_PARAMETER, reasonOf(() -> alice.getBook(null)));
    }

    @Test
    public void loginFollowsRedirectWithCookie() throws Exception
    {
        HttpServer redirector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + redirector.getAddress().getPort();
        redirector.createContext("/wabp/login.wabp", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
            exchange.getResponseHeaders().add("Location", base + "/session");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirector.createContext("/session", exchange -> {
            boolean cookie = "sid=42".equals(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = ("<wabp errorcode='0'" + (cookie ? " sessionstring=';id=7'" : "") + "/>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        redirector.start();
        try
        {
            new WABPClientPStore(base, "alice", "alicepw");
        }
        finally
        {
            redirector.stop(0);
        }
    }
}
