/*
 * Drives the entry, search and membership commands through a WABPClientPStore logged in as alice
 * against the test server from StandInTestBase. Before each test the default book's ID is stored.
 * addPerson and addGroup create their records in that book, so every test relies on loginAlice
 * having run first. shown reduces a search result to one string per result, naming the display
 * name and the child elements returned, so one assertion checks both result order and the children
 * projected. Error cases compare the PStoreException reason that reasonOf takes from a failing
 * call.
 */
package com.meltatra.iabs.wabpc;

import static org.junit.Assert.*;

import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Entries, searches, paged searches, book and group members, through the client against the
 * stand-in server.
 */
public class EntryAndSearchTest extends StandInTestBase
{
    private WABPClientPStore alice;
    private String book;

    @Before
    public void loginAlice() throws Exception
    {
        alice = login("alice");
        book = alice.getDefaultBook(null).getEntryID();
    }

    private String addPerson(String name, String email) throws Exception
    {
        // Name and email are spliced into the XML text as they are, so callers pass plain text
        // without markup characters.
        return alice.addEntry(new String[] {book},
            xml("<abperson><entry><displayname>" + name + "</displayname></entry><email>" + email + "</email></abperson>"));
    }

    private String addGroup(String name) throws Exception
    {
        // A group is created with addBook, not addEntry, and is tied to the default book through
        // its memberofbook child.
        return alice.addBook(xml("<group><entry><displayname>" + name + "</displayname></entry><memberofbook>" + book + "</memberofbook></group>"));
    }

    /** Each result entry as "displayname:child,child,...". */
    private static List<String> shown(Element searchResult) throws Exception
    {
        List<String> shown = new ArrayList<>();
        for (Node n = searchResult.getFirstChild(); n != null; n = n.getNextSibling())
        {
            // Wrapping in Entry needs an entry child with an entryID (see ModelTest), so every
            // result element is expected to carry one.
            StringBuilder s = new StringBuilder(new Entry((Element) n).getDisplayName() + ":");
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            {
                // Child names are joined with commas and no trailing comma: a result with entry
                // and email children named Ann gives "Ann:entry,email".
                s.append(c.getNodeName()).append(c.getNextSibling() == null ? "" : ",");
            }
            shown.add(s.toString());
        }
        return shown;
    }

    @Test
    public void entries() throws Exception
    {
        String id = addPerson("Ann", "ann@example.org");
        assertEquals("Ann", alice.getEntry(book, id).getDisplayName());
        // The one-argument getEntry finds the entry without a book ID, and its memberships list
        // only the default book it was added to.
        assertArrayEquals(new String[] {book}, alice.getEntry(id).getBookMembership());

        alice.modifyEntry(book, id, xml("<abperson><entry><displayname>Anne</displayname></entry></abperson>"));
        // This modify sends only email, and the checks below expect the display name from the
        // previous modify to remain, so a partial modify keeps the other fields.
        alice.modifyEntry(id, xml("<abperson><email>anne@example.org</email></abperson>"));
        Entry modified = alice.getEntry(id);
        assertEquals("Anne", modified.getDisplayName());
        assertEquals("anne@example.org", modified.getValueByXPath("email"));
        assertEquals(id, modified.getEntryID());

        alice.deleteEntry(book, id);
        assertEquals(PStoreException.NO_SUCH_ENTRYID, reasonOf(() -> alice.getEntry(id)));
    }

    @Test
    public void search() throws Exception
    {
        addPerson("Bea", "bea@example.org");
        addPerson("alan", "alan@example.org");
        addPerson("Carl", "carl@example.org");
        addGroup("Allies");
        // Filter "a*" on display names is expected to pick "alan" but not "Bea", "Carl" or the
        // group "Allies". That exclusion rests on the case of the letters and on the abperson
        // type. Asking for "entry" limits each result to its entry child.
        Element result = alice.search(book, "entry/displayname=a*", new String[] {"entry"}, new String[] {"abperson"}, "entry/displayname");
        assertEquals(List.of("alan:entry"), shown(result));

        // An empty type array still yields the three people, since the group has no email. Sorting
        // by display name is expected to give alan, Bea, Carl, so lowercase "alan" is not put
        // after the capitalised names.
        result = alice.search(book, "email=*example.org", new String[] {"email"}, new String[0], "entry/displayname");
        assertEquals(List.of("alan:entry,email", "Bea:entry,email", "Carl:entry,email"), shown(result));

        // With no sort key the expected order is insertion order, with the group last despite
        // being listed first among the types. Null attributes return every child, memberofbook
        // included.
        result = alice.search(book, "entry/displayname=*a*", null, new String[] {"group", "abperson"}, null);
        assertEquals(List.of("Bea:entry,email,memberofbook", "alan:entry,email,memberofbook", "Carl:entry,email,memberofbook",
            "Allies:entry,memberofbook"), shown(result));
    }

    @Test
    public void pagedSearch() throws Exception
    {
        addPerson("Bea", "bea@example.org");
        addPerson("Ann", "ann@example.org");
        addPerson("Cid", "cid@example.org");
        // Page size 2; the returned ID is then used to fetch pages by start index, so index 0
        // gives Ann and Bea in sorted order and index 2 gives the remaining Cid.
        String searchId = alice.pagedSearch(book, "email=*", null, new String[] {"abperson"}, "entry/displayname", 2);
        assertEquals(List.of("Ann:entry,email,memberofbook", "Bea:entry,email,memberofbook"), shown(alice.getPagedSearchResult(searchId, 0)));
        assertEquals(List.of("Cid:entry,email,memberofbook"), shown(alice.getPagedSearchResult(searchId, 2)));
        alice.stopPagedSearch(searchId);
        // Once stopped, the search ID is no longer accepted, and fetching from it fails with
        // INVALID_PARAMETER.
        assertEquals(PStoreException.INVALID_PARAMETER, reasonOf(() -> alice.getPagedSearchResult(searchId, 0)));
    }

    @Test
    public void bookMembers() throws Exception
    {
        String id = addPerson("Ann", "ann@example.org");
        String work = alice.addBook(xml("<book><entry><displayname>Work</displayname></entry></book>"));
        alice.addBookMember(work, id);
        // Memberships come back in the order joined: the default book first, then work.
        assertArrayEquals(new String[] {book, work}, alice.getEntry(work, id).getBookMembership());
        alice.removeBookMember(work, id);
        assertArrayEquals(new String[] {book}, alice.getEntry(id).getBookMembership());
    }

    @Test
    public void groupMembers() throws Exception
    {
        String id = addPerson("Ann", "ann@example.org");
        String group = addGroup("Friends");
        alice.addGroupMember(book, group, id);
        assertArrayEquals(new String[] {group}, alice.getEntry(id).getGroupMembership());
        alice.removeGroupMember(book, group, id);
        // With no group left, getGroupMembership gives null rather than an empty array, matching
        // the Entry rule in ModelTest.
        assertNull(alice.getEntry(id).getGroupMembership());
    }

    @Test
    public void searchAndMemberErrors() throws Exception
    {
        String id = addPerson("Ann", "ann@example.org");
        String group = addGroup("Friends");
        String work = alice.addBook(xml("<book><entry><displayname>Work</displayname></entry></book>"));
        // A filter with no "=" is refused with INVALID_FILTER.
        assertEquals(PStoreException.INVALID_FILTER, reasonOf(() -> alice.search(book, "Ann", null, new String[0], null)));
        assertEquals(PStoreException.CANT_ADD_MEMBER_TO_ITSELF, reasonOf(() -> alice.addGroupMember(book, group, group)));
        // id names a person, so using it as the group argument fails with NOT_A_GROUP.
        assertEquals(PStoreException.NOT_A_GROUP, reasonOf(() -> alice.addGroupMember(book, id, group)));
        // The person was never added to work, so looking it up through that book gives
        // NO_SUCH_ENTRYID even though the entry exists.
        assertEquals(PStoreException.NO_SUCH_ENTRYID, reasonOf(() -> alice.getEntry(work, id)));
    }
}
