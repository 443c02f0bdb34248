/*
 * Stand-in for the address book server that WABPClientPStore talks to: the real server can't be
 * had here. It answers the WABP commands of the contract that the client's calls give, from
 * sessions, profiles, books and entries kept in memory, and imports and exports vCards.
 * Start it with:
 *     java stubs/wabpstub/WabpStubServer.java PORT stubs/users.properties
 */
package wabpstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WabpStubServer
{
    public static final String VERSION = "WABP stand-in 1.0";
    static final String ANONYMOUS = "anonymous";
    static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** A WABP error: the errorcode and the details of the rawmsg. */
    static class WabpError extends Exception
    {
        final int code;

        WabpError(int code, String details)
        {
            super(details);
            this.code = code;
        }
    }

    /** What a user has: its profile and entries, its books, and which book is the default. */
    static class UserData
    {
        final String name;
        final Map<String, Element> books = new LinkedHashMap<>();
        final Map<String, Element> entries = new LinkedHashMap<>();
        String profileId;
        String defaultBookId;

        UserData(String name)
        {
            this.name = name;
        }
    }

    /** The result of a paged search, and the user that it belongs to. */
    static class Search
    {
        final String user;
        final List<Element> found;
        final int entriesPerPage;

        Search(String user, List<Element> found, int entriesPerPage)
        {
            this.user = user;
            this.found = found;
            this.entriesPerPage = entriesPerPage;
        }
    }

    private final Properties users;
    private final List<String> admins;
    private final Document store;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, UserData> data = new HashMap<>();
    private final Map<String, Search> searches = new HashMap<>();
    private int lastId = 0;

    WabpStubServer(Properties users) throws ParserConfigurationException
    {
        this.users = users;
        this.admins = Arrays.asList(users.getProperty("admins", "").split("\\s*,\\s*"));
        this.store = newDocument();
    }

    public static void main(String[] args) throws Exception
    {
        ServerSocket server = start(Integer.parseInt(args[0]), args[1], false);
        System.out.println("WABP stand-in listening on http://127.0.0.1:" + server.getLocalPort() + "/");
    }

    /**
     * Starts the stand-in on loopback, port 0 taking a free port; closing the socket stops it.
     * Each connection is served on its own thread, so one left idle doesn't hold up the others.
     * It reads HTTP itself: the JDK's HttpServer refuses the request targets that begin with "//",
     * and the client sends its commands to such a target when the server URL that it is given has a
     * path, even a lone "/".
     */
    public static ServerSocket start(int port, String usersFile, boolean daemon)
        throws IOException, ParserConfigurationException
    {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(usersFile))
        {
            users.load(in);
        }
        WabpStubServer stub = new WabpStubServer(users);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed())
            {
                try
                {
                    Socket connection = server.accept();
                    new Thread(() -> {
                        try (connection)
                        {
                            stub.serve(connection);
                        }
                        catch (IOException | RuntimeException e)
                        {
                            // the connection was closed, or the request was not HTTP
                        }
                    }).start();
                }
                catch (IOException e)
                {
                    // the server was closed
                }
            }
        }, "wabp-stand-in");
        acceptor.setDaemon(daemon);
        acceptor.start();
        return server;
    }

    static Document newDocument() throws ParserConfigurationException
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /**
     * Answers one HTTP request and closes the connection.
     */
    private void serve(Socket connection) throws IOException
    {
        InputStream in = new BufferedInputStream(connection.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
        {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] requestBody = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String target = requestLine[1];
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        String command = path.substring(path.lastIndexOf('/') + 1);
        String token = null;
        int semicolon = command.indexOf(';');
        if (semicolon >= 0)
        {
            String pathParam = command.substring(semicolon + 1);
            token = pathParam.startsWith("id=") ? pathParam.substring(3) : null;
            command = command.substring(0, semicolon);
        }
        if (command.endsWith(".wabp"))
        {
            command = command.substring(0, command.length() - ".wabp".length());
        }
        Map<String, String> params = readParams(question < 0 ? null : target.substring(question + 1),
            headers.get("content-type"), new String(requestBody, StandardCharsets.UTF_8));
        byte[] body;
        String type = "text/xml; charset=UTF-8";
        try
        {
            Document answerDoc = newDocument();
            Element answer = answerDoc.createElement("wabp");
            answerDoc.appendChild(answer);
            String cards = null;
            try
            {
                answer.setAttribute("errorcode", "0");
                cards = run(command, token, params, headers.get("authorization"), answer);
            }
            catch (WabpError e)
            {
                answer = answerDoc.createElement("wabp");
                answerDoc.replaceChild(answer, answerDoc.getDocumentElement());
                answer.setAttribute("errorcode", Integer.toString(e.code));
                answer.setAttribute("rawmsg", command + ": " + e.getMessage());
            }
            if (cards != null)
            {
                type = "text/vcard; charset=UTF-8";
                body = cards.getBytes(StandardCharsets.UTF_8);
            }
            else
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answerDoc), new StreamResult(out));
                body = out.toByteArray();
            }
        }
        catch (ParserConfigurationException | TransformerException e)
        {
            throw new IOException(e);
        }
        OutputStream out = connection.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read())
        {
            if (c < 0)
            {
                throw new IOException("connection closed");
            }
            line.append((char) c);
        }
        return line.toString().trim();
    }

    /**
     * The query parameters, and the fields of a multipart/form-data body; the posted file is the
     * field "file".
     */
    private static Map<String, String> readParams(String query, String contentType, String body)
    {
        Map<String, String> params = new HashMap<>();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int equals = pair.indexOf('=');
                if (equals > 0)
                {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        if (contentType != null && contentType.startsWith("multipart/form-data") && contentType.contains("boundary="))
        {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
            for (String part : body.split(Pattern.quote(boundary)))
            {
                int headersEnd = part.indexOf("\r\n\r\n");
                Matcher name = FIELD_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
                if (part.startsWith("--") || !name.find())
                {
                    continue;
                }
                String value = part.substring(headersEnd + 4);
                params.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return params;
    }

    /**
     * Runs the command into the answer; an export's cards are returned instead. The connections'
     * threads share the sessions, users' data, searches and ids, so one command runs at a time.
     */
    private synchronized String run(String command, String token, Map<String, String> p, String authorization, Element answer)
        throws WabpError
    {
        if (command.isEmpty())
        {
            openSession(ANONYMOUS, answer);
            return null;
        }
        if (command.equals("login"))
        {
            login(authorization, p.get("proxyauth"), answer);
            return null;
        }
        if (command.equals("get_servertime"))
        {
            answer.setAttribute("servertime",
                DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(Instant.now()));
            return null;
        }
        String user = token == null ? null : sessions.get(token);
        if (user == null)
        {
            throw new WabpError(23, "no live session");
        }
        UserData d = dataOf(user);
        switch (command)
        {
        case "logout":
            sessions.remove(token);
            break;
        case "get_version":
            answer.setAttribute("version", VERSION);
            break;
        case "get_userprefs":
            answerCopy(answer, d.entries.get(d.profileId));
            break;
        case "get_profile":
            UserData named = p.get("name") == null ? d : dataOf(p.get("name"));
            answerCopy(answer, named.entries.get(named.profileId));
            break;
        case "modify_profile":
            named = p.get("name") == null ? d : dataOf(p.get("name"));
            merge(named.entries.get(named.profileId), posted(p, "profileinfo"));
            break;
        case "list_books":
            String bookType = required(p, "booktype");
            for (Element book : d.books.values())
            {
                String type = book.getAttribute("booktype");
                if (bookType.equals(type.isEmpty() ? "abook" : type))
                {
                    answerCopy(answer, book);
                }
            }
            break;
        case "get_book":
            answerCopy(answer, book(d, required(p, "bookid")));
            break;
        case "get_defaultbook":
            answerCopy(answer, book(d, d.defaultBookId));
            break;
        case "create_book":
            answer.setAttribute("entryID", createBook(d, posted(p, "book", "group")));
            break;
        case "modify_book":
            Element book = book(d, required(p, "entryid"));
            Element changes = posted(p, "book");
            merge(book, changes);
            NamedNodeMap attributes = changes.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                book.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            break;
        case "delete_book":
            deleteBook(d, required(p, "bookid"));
            break;
        case "get_entry":
            answerCopy(answer, entry(d, required(p, "entryid"), p.get("bookid")));
            break;
        case "create_entry":
            answer.setAttribute("entryID", createEntry(d, required(p, "bookid").split(","), posted(p, "abperson")));
            break;
        case "modify_entry":
            Element stored = entry(d, required(p, "entryid"), p.get("bookid"));
            merge(stored, posted(p, stored.getTagName()));
            break;
        case "delete_entry":
            String bookId = required(p, "bookid");
            leaveBook(d, entry(d, required(p, "entryid"), bookId), bookId);
            break;
        case "search_entry":
            search(d, p, answer);
            break;
        case "getresult":
            Search search = search(d, required(p, "searchid"));
            int first = number(p, "firstentry");
            Element result = (Element) answer.appendChild(answer.getOwnerDocument().createElement("searchresult"));
            List<Element> found = search.found;
            for (Element e : found.subList(Math.min(first, found.size()), Math.min(first + search.entriesPerPage, found.size())))
            {
                answerCopy(result, e);
            }
            break;
        case "stopsearch":
            search(d, required(p, "searchid"));
            searches.remove(p.get("searchid"));
            break;
        case "add_bookmember":
        case "remove_bookmember":
            bookId = required(p, "bookid");
            book(d, bookId);
            setMembership(entry(d, required(p, "entryid"), null), "memberofbook", bookId, command.startsWith("add"));
            break;
        case "add_groupmember":
        case "remove_groupmember":
            bookId = required(p, "bookid");
            book(d, bookId);
            String groupId = required(p, "groupid");
            if (!entry(d, groupId, bookId).getTagName().equals("group"))
            {
                throw new WabpError(12, groupId + " is not a group");
            }
            if (groupId.equals(required(p, "entryid")))
            {
                throw new WabpError(13, "a group can't be a member of itself");
            }
            setMembership(entry(d, p.get("entryid"), bookId), "memberofgroup", groupId, command.startsWith("add"));
            break;
        case "import":
            importCards(d, p, answer);
            break;
        case "export":
            return exportCards(d, p);
        default:
            throw new WabpError(6, "unknown command");
        }
        return null;
    }

    private void login(String authorization, String proxyUser, Element answer) throws WabpError
    {
        String[] credentials = {"", ""};
        if (authorization != null && authorization.startsWith("Basic "))
        {
            credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        }
        if (credentials.length < 2 || !isUser(credentials[0]) || !credentials[1].equals(users.getProperty(credentials[0])))
        {
            throw new WabpError(23, "bad credentials");
        }
        if (proxyUser == null)
        {
            openSession(credentials[0], answer);
        }
        else if (admins.contains(credentials[0]) && isUser(proxyUser))
        {
            openSession(proxyUser, answer);
        }
        else
        {
            throw new WabpError(23, credentials[0] + " may not act for " + proxyUser);
        }
    }

    private boolean isUser(String name)
    {
        return !name.equals("admins") && users.getProperty(name) != null;
    }

    private void openSession(String user, Element answer) throws WabpError
    {
        dataOf(user);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        answer.setAttribute("sessionstring", ";id=" + token);
    }

    /**
     * A user's data, made with its profile and default book when first asked for.
     */
    private UserData dataOf(String user) throws WabpError
    {
        UserData d = data.get(user);
        if (d == null)
        {
            if (!user.equals(ANONYMOUS) && !isUser(user))
            {
                throw new WabpError(4, "no such user " + user);
            }
            d = new UserData(user);
            Element profile = newEntry("profileinfo", user);
            d.profileId = entryId(profile);
            d.entries.put(d.profileId, profile);
            Element book = newEntry("book", "Personal Address Book");
            book.setAttribute("booktype", "abook");
            ((Element) book.appendChild(store.createElement("layoutinfo"))).setAttribute("entriesperpage", "25");
            d.defaultBookId = entryId(book);
            d.books.put(d.defaultBookId, book);
            data.put(user, d);
        }
        return d;
    }

    private String newId()
    {
        return "e" + (++lastId);
    }

    private Element newEntry(String tag, String displayName)
    {
        Element e = store.createElement(tag);
        setEntryId(e, newId());
        appendText(child(e, "entry"), "displayname", displayName);
        return e;
    }

    private String createBook(UserData d, Element e) throws WabpError
    {
        String id = newId();
        setEntryId(e, id);
        if (e.getTagName().equals("group"))
        {
            List<String> inBooks = memberships(e, "memberofbook");
            for (String bookId : inBooks)
            {
                book(d, bookId);
            }
            if (inBooks.isEmpty())
            {
                addMembership(e, "memberofbook", d.defaultBookId);
            }
            d.entries.put(id, e);
        }
        else
        {
            d.books.put(id, e);
        }
        return id;
    }

    /**
     * Removes the book; the entries that it leaves in no book go too.
     */
    private void deleteBook(UserData d, String bookId) throws WabpError
    {
        book(d, bookId);
        d.books.remove(bookId);
        for (Element e : new ArrayList<>(d.entries.values()))
        {
            leaveBook(d, e, bookId);
        }
    }

    /**
     * Takes the entry out of the book; an entry left in no book goes.
     */
    private static void leaveBook(UserData d, Element e, String bookId)
    {
        if (removeMembership(e, "memberofbook", bookId) && memberships(e, "memberofbook").isEmpty())
        {
            removeEntry(d, entryId(e));
        }
    }

    private static void removeEntry(UserData d, String id)
    {
        d.entries.remove(id);
        for (Element e : d.entries.values())
        {
            removeMembership(e, "memberofgroup", id);
        }
    }

    private String createEntry(UserData d, String[] bookIds, Element e) throws WabpError
    {
        for (String bookId : bookIds)
        {
            book(d, bookId);
        }
        for (String bookId : memberships(e, "memberofbook"))
        {
            removeMembership(e, "memberofbook", bookId);
        }
        String id = newId();
        setEntryId(e, id);
        for (String bookId : bookIds)
        {
            addMembership(e, "memberofbook", bookId);
        }
        d.entries.put(id, e);
        return id;
    }

    /**
     * Searches the entries of a book: filter, type, attrlist and sortby; with entriesperpage the
     * result is kept under a search id, else it is answered.
     */
    private void search(UserData d, Map<String, String> p, Element answer) throws WabpError
    {
        String bookId = required(p, "bookid");
        book(d, bookId);
        String type = p.getOrDefault("type", "");
        List<Element> found = select(d, bookId, type.isEmpty() ? null : Arrays.asList(type.split(",")), required(p, "filter"));
        String sortBy = p.get("sortby");
        if (sortBy != null && !sortBy.isEmpty() && !sortBy.equals("null"))
        {
            Map<Element, String> keys = new HashMap<>();
            for (Element e : found)
            {
                List<String> values = values(e, sortBy, 6);
                keys.put(e, values.isEmpty() ? "" : values.get(0));
            }
            found.sort(Comparator.comparing(keys::get, String.CASE_INSENSITIVE_ORDER));
        }
        String attrList = p.get("attrlist");
        List<String> kept = attrList == null || attrList.isEmpty() ? null : Arrays.asList(attrList.split(","));
        boolean paged = p.containsKey("entriesperpage");
        Element result = paged ? null : (Element) answer.appendChild(answer.getOwnerDocument().createElement("searchresult"));
        List<Element> copies = new ArrayList<>();
        for (Element e : found)
        {
            // a paged result is kept in the store until it is asked for; a plain one goes into the answer
            Element copy = (Element) (paged ? store : answer.getOwnerDocument()).importNode(e, true);
            for (Element c : children(copy))
            {
                if (kept != null && !kept.contains(c.getTagName()) && !c.getTagName().equals("entry"))
                {
                    copy.removeChild(c);
                }
            }
            copies.add(paged ? copy : (Element) result.appendChild(copy));
        }
        if (paged)
        {
            String searchId = newId();
            searches.put(searchId, new Search(d.name, copies, number(p, "entriesperpage")));
            answer.setAttribute("searchid", searchId);
        }
    }

    /**
     * The entries of the book whose element name is one of the types (any, when null) and that the
     * filter matches (all, when null).
     */
    private static List<Element> select(UserData d, String bookId, List<String> types, String filter) throws WabpError
    {
        List<Element> found = new ArrayList<>();
        for (Element e : d.entries.values())
        {
            if (memberships(e, "memberofbook").contains(bookId) && (types == null || types.contains(e.getTagName()))
                && (filter == null || matches(e, filter)))
            {
                found.add(e);
            }
        }
        return found;
    }

    /**
     * Reads the posted vCards into new entries of the book: FN is the display name, EMAIL the
     * email, other properties are skipped.
     */
    private void importCards(UserData d, Map<String, String> p, Element answer) throws WabpError
    {
        String bookId = vcardBook(d, p);
        int imported = 0;
        Element card = null;
        String text = required(p, "file").replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "");
        for (String line : text.split("\n"))
        {
            int colon = line.indexOf(':');
            String name = colon < 0 ? "" : line.substring(0, colon).split(";")[0].trim().toUpperCase();
            String value = colon < 0 ? "" : unescape(line.substring(colon + 1));
            if (name.equals("BEGIN") && value.equalsIgnoreCase("VCARD"))
            {
                card = store.createElement("abperson");
                setEntryId(card, newId());
            }
            else if (card != null && name.equals("FN"))
            {
                appendText(child(card, "entry"), "displayname", value);
            }
            else if (card != null && name.equals("EMAIL"))
            {
                appendText(card, "email", value);
            }
            else if (card != null && name.equals("END"))
            {
                addMembership(card, "memberofbook", bookId);
                d.entries.put(entryId(card), card);
                answerCopy(answer, card);
                imported++;
                card = null;
            }
        }
        answer.setAttribute("imported", Integer.toString(imported));
    }

    /**
     * The book's persons that the filter matches, all without one, as vCards.
     */
    private String exportCards(UserData d, Map<String, String> p) throws WabpError
    {
        String bookId = vcardBook(d, p);
        StringBuilder cards = new StringBuilder();
        for (Element e : select(d, bookId, List.of("abperson"), p.get("filter")))
        {
            Element name = child(child(e, "entry"), "displayname");
            Element email = child(e, "email");
            cards.append("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:").append(escape(name == null ? "" : name.getTextContent()));
            cards.append(email == null ? "" : "\r\nEMAIL:" + escape(email.getTextContent())).append("\r\nEND:VCARD\r\n");
        }
        return cards.toString();
    }

    /**
     * The book of an import or export, whose format must be text/vcard.
     */
    private static String vcardBook(UserData d, Map<String, String> p) throws WabpError
    {
        String bookId = required(p, "bookid");
        book(d, bookId);
        if (!"text/vcard".equalsIgnoreCase(p.get("format")))
        {
            throw new WabpError(6, "unsupported format " + p.get("format"));
        }
        return bookId;
    }

    static String escape(String value)
    {
        return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n");
    }

    static String unescape(String value)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length())
            {
                c = value.charAt(++i);
                c = c == 'n' || c == 'N' ? '\n' : c;
            }
            text.append(c);
        }
        return text.toString();
    }

    private Search search(UserData d, String searchId) throws WabpError
    {
        Search search = searches.get(searchId);
        if (search == null || !search.user.equals(d.name))
        {
            throw new WabpError(6, "no such search " + searchId);
        }
        return search;
    }

    /**
     * Whether a value that PATH selects matches PATTERN, without regard to case, "*" standing for
     * any run of characters.
     */
    static boolean matches(Element e, String filter) throws WabpError
    {
        int equals = filter.indexOf('=');
        if (equals < 0)
        {
            throw new WabpError(5, "filter without '=': " + filter);
        }
        StringBuilder regex = new StringBuilder();
        for (String part : filter.substring(equals + 1).split("\\*", -1))
        {
            regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        for (String value : values(e, filter.substring(0, equals), 5))
        {
            if (pattern.matcher(value).matches())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The string values of the nodes that an XPath relative to the element selects; a bad path is
     * the error code given.
     */
    static List<String> values(Element e, String path, int code) throws WabpError
    {
        try
        {
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, e, XPathConstants.NODESET);
            List<String> values = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                values.add(nodes.item(i).getTextContent());
            }
            return values;
        }
        catch (XPathExpressionException xe)
        {
            throw new WabpError(code, "bad path " + path);
        }
    }

    private static int number(Map<String, String> p, String name) throws WabpError
    {
        try
        {
            int n = Integer.parseInt(required(p, name));
            if (n >= 0)
            {
                return n;
            }
        }
        catch (NumberFormatException ne)
        {
            // answered below
        }
        throw new WabpError(6, "bad " + name + ": " + p.get(name));
    }

    /**
     * The entry; with a book id, it must be in that book.
     */
    private static Element entry(UserData d, String entryId, String bookId) throws WabpError
    {
        Element e = d.entries.get(entryId);
        if (e == null || (bookId != null && !memberships(e, "memberofbook").contains(bookId)))
        {
            throw new WabpError(4, "no such entry " + entryId + (bookId == null ? "" : " in book " + bookId));
        }
        return e;
    }

    private static Element book(UserData d, String bookId) throws WabpError
    {
        Element book = d.books.get(bookId);
        if (book == null)
        {
            throw new WabpError(4, "no such book " + bookId);
        }
        return book;
    }

    private static String required(Map<String, String> p, String name) throws WabpError
    {
        String value = p.get(name);
        if (value == null || value.isEmpty())
        {
            throw new WabpError(6, "no " + name);
        }
        return value;
    }

    /**
     * The root of the posted XML file, imported into the store; it must be one of the tags.
     */
    private Element posted(Map<String, String> p, String... tags) throws WabpError
    {
        Element root;
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            root = builder.parse(new InputSource(new StringReader(required(p, "file")))).getDocumentElement();
        }
        catch (SAXException | IOException | ParserConfigurationException e)
        {
            throw new WabpError(3, "posted file is not XML: " + e.getMessage());
        }
        if (!Arrays.asList(tags).contains(root.getTagName()))
        {
            throw new WabpError(3, "expected " + String.join(" or ", tags) + ", not " + root.getTagName());
        }
        return (Element) store.importNode(root, true);
    }

    /**
     * Each child of the changes replaces the stored child of the same name, or is added; the
     * stored entryID and memberships stay.
     */
    private static void merge(Element stored, Element changes)
    {
        String id = entryId(stored);
        for (Element change : children(changes))
        {
            String name = change.getTagName();
            if (name.equals("memberofbook") || name.equals("memberofgroup"))
            {
                continue;
            }
            Node copy = stored.getOwnerDocument().importNode(change, true);
            Element old = child(stored, name);
            if (old != null)
            {
                stored.replaceChild(copy, old);
            }
            else
            {
                stored.appendChild(copy);
            }
        }
        setEntryId(stored, id);
    }

    private static void answerCopy(Element answer, Element e)
    {
        answer.appendChild(answer.getOwnerDocument().importNode(e, true));
    }

    static List<Element> children(Element e)
    {
        List<Element> children = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                children.add((Element) n);
            }
        }
        return children;
    }

    static Element child(Element e, String name)
    {
        for (Element c : children(e))
        {
            if (c.getTagName().equals(name))
            {
                return c;
            }
        }
        return null;
    }

    static void appendText(Element parent, String name, String text)
    {
        parent.appendChild(parent.getOwnerDocument().createElement(name)).setTextContent(text);
    }

    static String entryId(Element e)
    {
        return child(e, "entry").getAttribute("entryID");
    }

    /**
     * Gives the element an entry child, first, with that entryID.
     */
    static void setEntryId(Element e, String id)
    {
        Element entry = child(e, "entry");
        if (entry == null)
        {
            entry = (Element) e.insertBefore(e.getOwnerDocument().createElement("entry"), e.getFirstChild());
        }
        entry.setAttribute("entryID", id);
    }

    static List<String> memberships(Element e, String tag)
    {
        List<String> ids = new ArrayList<>();
        for (Element c : children(e))
        {
            if (c.getTagName().equals(tag))
            {
                ids.add(c.getTextContent());
            }
        }
        return ids;
    }

    static void setMembership(Element e, String tag, String id, boolean member)
    {
        if (member)
        {
            addMembership(e, tag, id);
        }
        else
        {
            removeMembership(e, tag, id);
        }
    }

    static void addMembership(Element e, String tag, String id)
    {
        if (!memberships(e, tag).contains(id))
        {
            appendText(e, tag, id);
        }
    }

    static boolean removeMembership(Element e, String tag, String id)
    {
        for (Element c : children(e))
        {
            if (c.getTagName().equals(tag) && c.getTextContent().equals(id))
            {
                e.removeChild(c);
                return true;
            }
        }
        return false;
    }
}
