/*
 * A short example of the WABP client. Start the stand-in server, build the library, then run:
 *     java -cp target/classes example/WabpExample.java URL USER PASSWORD NAME EMAIL
 */
import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.wabpc.WABPClientPStore;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WabpExample
{
    /**
     * Parses the literal namespace-aware and returns its root element, which the commands below
     * take as XML arguments; parse failures are logged to the shared console handler.
     */
    static Element xml(String text) throws Exception
    {
        return new XMLDOMBuilder(Logging.getLogHandler())
            .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true).getDocumentElement();
    }

    /**
     * Arguments, in order: server URL, user, password, then the display name and email of the
     * person to add.
     */
    public static void main(String[] args) throws Exception
    {
        // Logs in; every later call runs in the session this opens, until disconnect at the end.
        WABPClientPStore store = WABPClientPStore.getConnection(args[0], args[1], args[2]);
        System.out.println("Server version: " + store.getVersion());
        System.out.println("Server time: " + store.getServerTime());

        String bookId = store.addBook(xml("<book booktype=\"abook\"><entry><displayname>Friends</displayname></entry></book>"));
        System.out.println("Added book " + bookId);
        for (Book book : store.listBooks(Book.BOOKTYPE_ABOOK))
        {
            System.out.println("Book " + book.getEntryID() + ": " + book.getDisplayName());
        }
        Book defaultBook = store.getDefaultBook(null);
        System.out.println("Default book " + defaultBook.getEntryID() + ": " + defaultBook.getDisplayName());

        // Name and email are set as text content after parsing rather than spliced into the XML
        // string, so markup characters in the arguments stay plain text.
        Element person = xml("<abperson><entry><displayname/></entry><email/></abperson>");
        person.getElementsByTagName("displayname").item(0).setTextContent(args[3]);
        person.getElementsByTagName("email").item(0).setTextContent(args[4]);
        System.out.println("Added person " + store.addEntry(new String[] {defaultBook.getEntryID()}, person));
        // Searches only the default book, asking for abperson results matched on the display name
        // just stored.
        Element result = store.search(defaultBook.getEntryID(), "entry/displayname=" + args[3], null,
            new String[] {Entry.ELT_ABPERSON}, null);
        NodeList found = result.getElementsByTagName(Entry.ELT_ABPERSON);
        for (int i = 0; i < found.getLength(); i++)
        {
            // Each abperson element is wrapped in Entry, and getValueByXPath("email") reads the
            // email child relative to that element.
            Entry entry = new Entry((Element) found.item(i));
            System.out.println("Found " + entry.getEntryID() + ": " + entry.getDisplayName() + " <" + entry.getValueByXPath("email") + ">");
        }
        // Ends the session; SessionAndBookTest shows that commands after this fail with
        // SESSION_NOT_ESTABLISHED.
        store.disconnect();
    }
}
