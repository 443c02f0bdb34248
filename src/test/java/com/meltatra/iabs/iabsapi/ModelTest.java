/*
 * Checks the model classes Book, Entry and PStoreException directly on parsed DOM elements, with
 * no server involved. xml parses without namespace awareness. reasonOf turns a constructor's
 * refusal into its reason code, so each refusal case is a single assertEquals. The tests pin down
 * which elements are refused and the defaults a book takes when attributes are absent. They also
 * cover how out-of-range reason codes are mapped and how an exception survives conversion to an
 * element and back.
 */
package com.meltatra.iabs.iabsapi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The rules that the model classes rest on, through their own constructors.
 */
public class ModelTest
{
    static Element xml(String text) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * Returns the reason of the PStoreException that the Book or Entry constructor throws, or -1
     * when the element is accepted. -1 stays apart from real reasons because the exception maps -1
     * to UNKNOWN_REASON, as outOfRangeReasonIsUnknownReason checks.
     */
    static int reasonOf(Element e, boolean book) throws Exception
    {
        try {
            if (book) new Book(e); else new Entry(e);
        } catch (PStoreException pse) {
            return pse.getReason();
        }
        return -1;
    }

    @Test
    public void entryWithoutEntryIDIsRefused() throws Exception
    {
        assertEquals(PStoreException.INVALID_XML, reasonOf(xml("<abperson><entry><displayname>A</displayname></entry></abperson>"), false));
        // An empty entryID attribute is refused just like a missing one.
        assertEquals(PStoreException.INVALID_XML, reasonOf(xml("<abperson><entry entryID=''/></abperson>"), false));
    }

    @Test
    public void entryReadsDisplayNameAndMemberships() throws Exception
    {
        Entry e = new Entry(xml("<abperson><entry entryID='e1'><displayname>Ann</displayname></entry>"
            + "<memberofbook>b1</memberofbook><memberofbook>b2</memberofbook><memberofgroup>g1</memberofgroup></abperson>"));
        assertEquals("e1", e.getEntryID());
        assertEquals("Ann", e.getDisplayName());
        assertArrayEquals(new String[] {"b1", "b2"}, e.getBookMembership());
        assertArrayEquals(new String[] {"g1"}, e.getGroupMembership());

        Entry bare = new Entry(xml("<abperson><entry entryID='e2'/></abperson>"));
        // An absent displayname and the lack of membership elements give null, not an empty string
        // or an empty array.
        assertNull(bare.getDisplayName());
        assertNull(bare.getBookMembership());
        assertNull(bare.getGroupMembership());
    }

    @Test
    public void bookDefaultsAndEntriesPerPage() throws Exception
    {
        // With no booktype, bookurl or layoutinfo, a book reports 25 entries per page, the
        // address-book type and no URL.
        Book plain = new Book(xml("<book><entry entryID='b1'/></book>"));
        assertEquals(25, plain.getEntriesPerPage());
        assertEquals(Book.BOOKTYPE_ABOOK, plain.getBookType());
        assertNull(plain.getBookURL());

        Book set = new Book(xml("<book booktype='pbook' bookurl='u'><entry entryID='b2'/><layoutinfo entriesperpage='10'/></book>"));
        assertEquals(10, set.getEntriesPerPage());
        assertEquals(Book.BOOKTYPE_PBOOK, set.getBookType());
        assertEquals("u", set.getBookURL());

        // A non-numeric entriesperpage is not defaulted to 25 but refused with INVALID_XML.
        assertEquals(PStoreException.INVALID_XML, reasonOf(xml("<book><entry entryID='b3'/><layoutinfo entriesperpage='abc'/></book>"), true));
    }

    @Test
    public void outOfRangeReasonIsUnknownReason()
    {
        // 99 lies outside the known reasons, so the reason becomes UNKNOWN_REASON. The message is
        // then that reason's details text, " : ", and the given details "d".
        PStoreException pse = new PStoreException(99, "d");
        assertEquals(PStoreException.UNKNOWN_REASON, pse.getReason());
        assertEquals(PStoreException.getDetailsForReason(PStoreException.UNKNOWN_REASON) + " : d", pse.getMessage());
        assertEquals(PStoreException.UNKNOWN_REASON, new PStoreException(-1).getReason());
    }

    @Test
    public void exceptionElementRoundTrip() throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // Only the reason and the first string "g1" are checked after the round trip; the third
        // string "lost" is not asserted on.
        Element elt = PStoreException.exceptionToElement(new PStoreException(PStoreException.NOT_A_GROUP, "g1", "lost"), doc);
        PStoreException back = PStoreException.elementToException(elt);
        assertEquals(PStoreException.NOT_A_GROUP, back.getReason());
        assertEquals("g1", back.getDetails());

        // A reason attribute that is not a number yields UNKNOWN_REASON, with details made of
        // "Illegal reason: " followed by the bad text "x" and the original details "d" run
        // together, giving "Illegal reason: xd".
        PStoreException bad = PStoreException.elementToException(xml("<PStoreException reason='x' details='d'/>"));
        assertEquals(PStoreException.UNKNOWN_REASON, bad.getReason());
        assertEquals("Illegal reason: xd", bad.getDetails());

        // An element with a name other than PStoreException converts to null rather than to an
        // exception.
        assertNull(PStoreException.elementToException(xml("<other reason='3'/>")));
    }
}
