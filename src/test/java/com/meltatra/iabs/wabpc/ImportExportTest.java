/*
 * Imports vCards into alice's default book and exports entries as vCards through the client
 * against the test server from StandInTestBase. Imported data is checked by searching the book;
 * exported data by matching the text written to a stream. Import reports its outcome as attributes
 * on a result element that the caller supplies, while export writes to the caller's stream and
 * signals errors by exception.
 */
package com.meltatra.iabs.wabpc;

import static org.junit.Assert.*;

import com.meltatra.iabs.iabsapi.PStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Import and export of vCards, through the client against the stand-in server.
 */
public class ImportExportTest extends StandInTestBase
{
    /**
     * Two vCard 3.0 records with LF line ends: the first has a non-ASCII character in FN and a
     * typed EMAIL line, and the second has an escaped comma in FN.
     */
    static final String CARDS = "BEGIN:VCARD\nVERSION:3.0\nN:Lee;Ann\nFN:Ann L\u00e9e\nEMAIL;TYPE=INTERNET:ann@example.org\nEND:VCARD\n"
        + "BEGIN:VCARD\nVERSION:3.0\nFN:Lee\\, Bo\nEMAIL:bo@example.org\nEND:VCARD\n";

    private static ByteArrayInputStream cards()
    {
        // Encoded as UTF-8 so the accented character reaches the importer as multi-byte UTF-8;
        // each call builds a fresh stream because an import consumes it.
        return new ByteArrayInputStream(CARDS.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void importEntry() throws Exception
    {
        WABPClientPStore alice = login("alice");
        String book = alice.getDefaultBook(null).getEntryID();
        Element result = xml("<result/>");
        alice.importEntry(book, "text/vcard", cards(), result);
        // errorcode "0" and imported "2" are read as strings from the attributes that the import
        // sets on result.
        assertEquals("0", result.getAttribute("errorcode"));
        assertEquals("2", result.getAttribute("imported"));
        Element found = alice.search(book, "email=*", null, new String[] {"abperson"}, "entry/displayname");
        assertEquals(2, found.getElementsByTagName("abperson").getLength());
        assertEquals("Ann L\u00e9e", found.getElementsByTagName("displayname").item(0).getTextContent());
        // Sorting by display name puts "Ann Lée" before "Lee, Bo", and the card's "\," is expected
        // to arrive unescaped as a plain comma.
        assertEquals("Lee, Bo", found.getElementsByTagName("displayname").item(1).getTextContent());
    }

    @Test
    public void exportEntry() throws Exception
    {
        WABPClientPStore alice = login("alice");
        String book = alice.getDefaultBook(null).getEntryID();
        alice.addEntry(new String[] {book}, xml("<abperson><entry><displayname>Ann Lee</displayname></entry><email>ann@example.org</email></abperson>"));
        alice.addEntry(new String[] {book}, xml("<abperson><entry><displayname>Lee, Bo</displayname></entry><email>bo@example.org</email></abperson>"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        alice.exportEntry(book, null, "text/vcard", null, out);
        String exported = out.toString(StandardCharsets.UTF_8);
        // Export is expected to write CRLF line ends, though the import accepted LF, and to escape
        // the comma in "Lee, Bo" back to "\,". The exported text is the assertion message so that
        // a failure shows it.
        assertTrue(exported, exported.contains("FN:Ann Lee\r\nEMAIL:ann@example.org\r\nEND:VCARD\r\n"));
        assertTrue(exported, exported.contains("FN:Lee\\, Bo\r\nEMAIL:bo@example.org\r\nEND:VCARD\r\n"));
    }

    @Test
    public void importAndExportErrors() throws Exception
    {
        WABPClientPStore alice = login("alice");
        // An unknown book ID fails by PStoreException, while the failing import below reports only
        // through errorcode.
        assertEquals(PStoreException.NO_SUCH_ENTRYID,
            reasonOf(() -> alice.exportEntry("nosuchbook", null, "text/vcard", null, new ByteArrayOutputStream())));
        Element result = xml("<result/>");
        alice.importEntry(alice.getDefaultBook(null).getEntryID(), "text/csv", cards(), result);
        // For an import of type text/csv the test expects errorcode "6" in the result element and
        // no exception.
        assertEquals("6", result.getAttribute("errorcode"));
    }
}
