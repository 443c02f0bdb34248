package com.meltatra.iabs.wabpc;

import com.meltatra.iabs.iabsapi.Book;
import com.meltatra.iabs.iabsapi.ClientPStore;
import com.meltatra.iabs.iabsapi.Entry;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.xslui.tools.StringUtils;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WABP Client ClientPStore implementation.
 * Implements the <code>ClientPStore</code> interface to
 * send the requests to an iPlanet Address Book Server over
 * HTTP connection, using the Web Address Book Protocol (WABP).
 *
 */

public class WABPClientPStore implements ClientPStore {
    /**
     * Constructs an iplanet AB HTTP-based Proxy Storage with
     * anonymous authentication.<br>
     * The Book IDs and Entry IDs specified to this ClientPStore will be
     * relative to this default book type.<br>
     * If serverUrl is null, tries with default URL
     * "http://localhost/wabp/".<br>
     * @param serverURL - specifies the URL to contact the server
     * @exception com.meltatra.iabs.iabsapi.PStoreException - thrown when the
     * construction of the Proxy Object fails.
     *
     */
    public WABPClientPStore(String serverURL) throws PStoreException {
        try {
            if (serverURL != null) {
                URL _serverURL = new URL(serverURL);
                iabsurl = _serverURL.getProtocol() + "://";
                iabsurl += _serverURL.getHost();
                if (_serverURL.getPort() != -1) {
                    iabsurl += ":" + Integer.toString(_serverURL.getPort());
                }
                String path = _serverURL.getPath();
                if ((path != null) && (path.length() > 0)) {
                    iabsurl += "/"+path;
                }
                iabsurl += new String("/wabp/");
            } else {
                iabsurl = new String("http://localhost/wabp/");
                serverURL = iabsurl;
            }
            URLConnection conn = SendGetCommand(serverURL);
            // The parser is a static field, so this assignment replaces the one used by every
            // instance.
            _domBuilder = new XMLDOMBuilder(Logging.getLogHandler());
            Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
            NodeList listofnodes = EntryDoc.getElementsByTagName("wabp");
            Node wabpnode = listofnodes.item(0);
            NamedNodeMap attrlist = wabpnode.getAttributes();
            // A successful login shows as a sessionstring attribute on the first wabp element. A
            // missing attribute is thrown as an IOException, which the catch below wraps into a
            // PStoreException with UNKNOWN_REASON and the message "wabpc failed :Authentication
            // failed".
            Node sessionidnode = attrlist.getNamedItem("sessionstring");
            if (sessionidnode == null) {
                throw new IOException("Authentication failed");
            }
            // The session string is appended directly after each command name, so it is kept
            // exactly as received.
            sessionid = sessionidnode.getNodeValue();
        } catch (MalformedURLException mfe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "Malformed URL (" + serverURL + "): " + mfe.getMessage());
        } catch (IOException ioe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabpc failed :" + ioe.getMessage());
        } catch (XMLProcessingException xpe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabpc failed:" + xpe.getMessage());
        }

    }

    /**
     * Constructs an iplanet AB HTTP-based Proxy Storage.<br>
     * The Book IDs and Entry IDs specified to this ClientPStore will be
     * relative to this default book type.<br>
     * If serverUrl is null, tries with default URL
     * "http://localhost/wabp/".<br>
     * @param serverURL - specifies the URL to contact the server
     * @param user - specifies the username
     * @param password - specifies the password
     * @exception com.meltatra.iabs.iabsapi.PStoreException - thrown when the
     * construction of the Proxy Object fails.
     *
     */
    public WABPClientPStore(String serverURL, String user, String password) throws PStoreException {
        try {
            if (serverURL != null) {
                URL _serverURL = new URL(serverURL);
                iabsurl = _serverURL.getProtocol() + "://";
                iabsurl += _serverURL.getHost();
                if (_serverURL.getPort() != -1) {
                    iabsurl += ":" + Integer.toString(_serverURL.getPort());
                }
                String path = _serverURL.getPath();
                if ((path != null) && (path.length() > 0)) {
                    iabsurl += "/"+path;
                }
                iabsurl += new String("/wabp/");
            } else {
                iabsurl = new String("http://localhost/wabp/");
                serverURL = "http://localhost";
            }
            // The login request uses serverURL as passed in, with "/wabp/login.wabp" appended.
            // Only later commands use iabsurl.
            serverURL += "/wabp/login.wabp";
            Properties extraProps = new Properties();
            // Uses HTTP Basic credentials: "user:password" is Base64-encoded into the
            // Authorization header. That header goes only on this first request, not on a followed
            // redirect.
            String userpassword = user + ":" + password;
            String base64userpassword = StringUtils.b64Encode(userpassword);
            extraProps.put("Authorization", "Basic " +base64userpassword);
            URLConnection conn = SendGetCommand(serverURL, extraProps);
            _domBuilder = new XMLDOMBuilder(Logging.getLogHandler());
            Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
            NodeList listofnodes = EntryDoc.getElementsByTagName("wabp");
            Node wabpnode = listofnodes.item(0);
            NamedNodeMap attrlist = wabpnode.getAttributes();
            Node sessionidnode = attrlist.getNamedItem("sessionstring");
            if (sessionidnode == null) {
                throw new IOException("Authentication failed");
            }
            sessionid = sessionidnode.getNodeValue();
        } catch (MalformedURLException mfe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "Malformed URL (" + serverURL + "): " + mfe.getMessage());
        } catch (IOException ioe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabpc failed :" + ioe.getMessage());
        } catch (XMLProcessingException xpe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabpc failed:" + xpe.getMessage());
        }

    }
    /**
     * Constructs an iplanet AB HTTP-based Proxy Storage.<br>
     * The proxy account must be registered with a proxy entry with which
     * the administrator can specify exactly what the proxy account can
     * access, regardless of the ACLs set for each address book.<br>
     * If serverUrl is null, tries with default URL
     * "http://localhost/wabp/".<br>
     * @param serverURL - specifies the URL to contact the server
     * @param adminUser - specifies the administrator username
     * @param adminPassword - specifies the administrator password
     * @param proxyUser - specifies the proxy account
     * @exception com.meltatra.iabs.iabsapi.PStoreException - thrown when the
     * construction of the Proxy Object fails.
     *
     */
    public WABPClientPStore(String serverURL, String adminUser,
                            String adminPassword, String proxyUser)
            throws PStoreException {
        try {
            if (serverURL != null) {
                URL _serverURL = new URL(serverURL);
                iabsurl = _serverURL.getProtocol() + "://";
                iabsurl += _serverURL.getHost();
                if (_serverURL.getPort() != -1) {
                    iabsurl += ":" + Integer.toString(_serverURL.getPort());
                }
                String path = _serverURL.getPath();
                if ((path != null) && (path.length() > 0)) {
                    iabsurl += "/"+path;
                }
                iabsurl += new String("/wabp/");
            } else {
                iabsurl = new String("http://localhost/wabp/");
                serverURL = "http://localhost";
            }
            // The proxy account goes URL-encoded into the proxyauth query parameter. The
            // administrator credentials go into the Basic Authorization header.
            serverURL += "/wabp/login.wabp?proxyauth=" + URLEncoder.encode(proxyUser);
            Properties extraProps = new Properties();
            String userpassword = adminUser + ":" + adminPassword;
            String base64userpassword = StringUtils.b64Encode(userpassword);
            extraProps.put("Authorization", "Basic " +base64userpassword);
            URLConnection conn = SendGetCommand(serverURL, extraProps);
            _domBuilder = new XMLDOMBuilder(Logging.getLogHandler());
            Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
            NodeList listofnodes = EntryDoc.getElementsByTagName("wabp");
            Node wabpnode = listofnodes.item(0);
            NamedNodeMap attrlist = wabpnode.getAttributes();
            Node sessionidnode = attrlist.getNamedItem("sessionstring");
            if (sessionidnode == null) {
                throw new IOException("Authentication failed");
            }
            sessionid = sessionidnode.getNodeValue();
        } catch (MalformedURLException mfe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "Malformed URL (" + serverURL + "): " + mfe.getMessage());
        } catch (IOException ioe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabpc failed :" + ioe.getMessage());
        } catch (XMLProcessingException xpe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabpc failed:" + xpe.getMessage());
        }
    }
    /**
     * Creates a ClientPStore instance for a user.<br>
     * The Book IDs and Entry IDs specified to this ClientPStore will be
     * relative to this user preference and selected book type.<br>
     * If serverUrl is null, tries with default URL
     * "http://localhost/wabp/".<br>
     *
     * @param serverURL This parameter indicates which server to contact
     * @param user User's DN
     * @param password User's password
     * @exception com.meltatra.iabs.iabsapi.PStoreException Errors.
     * @return ClientPStore with Sessionid
     */
    public static WABPClientPStore getConnection(String serverURL, String user,
    String password) throws PStoreException {
        // Same as the three-argument constructor. The returned instance already holds a session
        // string.
        WABPClientPStore wcps = new WABPClientPStore(serverURL,
                user, password);
        return wcps;
    }
    /**
     * Creates a ClientPStore instance for a user.<br>
     * The Book IDs and Entry IDs specified to this ClientPStore will be
     * relative to this user preference and selected book type.<br>
     * If serverUrl is null, tries with default URL
     * "http://localhost/wabp/".<br>
     *
     * @param serverURL This parameter indicates which server to contact
     * @param adminUser administrator username
     * @param adminPassword administrator password
     * @param proxyUser Proxy account name
     * @exception com.meltatra.iabs.iabsapi.PStoreException Errors.
     * @return ClientPStore with Sessionid
     */
    public static WABPClientPStore getConnection(String serverURL,
            String adminUser, String adminPassword, String proxyUser)
            throws PStoreException {
        // Same as the four-argument constructor. The session belongs to the proxy login.
        WABPClientPStore wcps = new WABPClientPStore(serverURL,
                adminUser, adminPassword, proxyUser);
        return wcps;
    }
    
    /**
     * Writes one form-data part. The trailing delimiter opens the next part, so calls chain in the
     * order the server expects. writeBytes keeps only the low eight bits of each char, so name and
     * value go out as one byte per character, with no URL encoding.
     */
    private static void writeParam( String name, String value,
                                    DataOutputStream out) throws PStoreException {
        try {
            out.writeBytes("content-disposition: form-data; name=\"" + name + "\"\r\n\r\n");
            out.writeBytes(value);
            out.writeBytes("\r\n--" + WABPClientPStore.boundary + "\r\n");
        } catch (Exception e) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed:"+e.getMessage());
        }
    }
    
    /**
     * Posts the DOM document as the "file" part with content type application/xml. Any failure
     * while writing is rethrown as a PStoreException with UNKNOWN_REASON.
     */
    private static void postxmlFile(String name, Document doc,
                                    DataOutputStream out) throws PStoreException {
        try {
            out.writeBytes("content-disposition: form-data; name=\"file\"; \r\n");
            out.writeBytes("content-type: application/xml\r\n\r\n");
            XMLDOMBuilder.dumpNode(doc, out);
            out.writeBytes("\r\n--" + WABPClientPStore.boundary + "\r\n");
        } catch (XMLProcessingException xpe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc: failed"+xpe.getMessage());
        } catch ( Exception e) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed:"+e.getMessage());
        }
    }

    /**
     * Streams the input as the "file" part. The delimiter written last ends in "--" and closes the
     * multipart body, so this must be the last part written. transferTo reads to the end of the
     * stream and leaves both streams open, so the caller still owns and closes in.
     */
    private static void postFile(   String name,
                                    InputStream in,
                                    DataOutputStream out) throws PStoreException {
        try {
            String fullString = "content-disposition: form-data; name=\"file\"; \r\n";
            fullString = fullString + "content-type: application/octet-stream \r\n\r\n";
            out.writeBytes(fullString);
            in.transferTo(out);
            out.writeBytes("\r\n--" + WABPClientPStore.boundary + "--\r\n");
        } catch ( Exception e) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed:"+e.getMessage());
        }
    }

    /**
     * Opens a multipart/form-data POST and writes the opening delimiter at once. Callers then
     * write parts with writeParam, postxmlFile or postFile, and call SendCommand before reading
     * the reply.
     */
    private URLConnection SetPostCommand(   String url)
    throws MalformedURLException,IOException
    {
        URL servlet = new URL(url);
        URLConnection conn = servlet.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-type",
                        "multipart/form-data; boundary=" + WABPClientPStore.boundary);
        conn.setRequestProperty("Cache-Control","no-cache");
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        // Because the opening delimiter is already written, each part writer starts directly with
        // its content-disposition line.
        out.writeBytes("--" + WABPClientPStore.boundary + "\r\n");
        return conn;
    }

    /**
     * Flushes and closes the request body. It must come after the last part is written and before
     * conn.getInputStream(), which sends the request and reads the reply.
     */
    private void SendCommand(   URLConnection conn)
        throws MalformedURLException,IOException {
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        out.flush();
        out.close();
    }

    private URLConnection SendGetCommand(   String url)
        throws MalformedURLException,IOException
    {
        return SendGetCommand(url, null);
    }

    private URLConnection SendGetCommand(   String url,
                                            Properties extraProps)
        throws MalformedURLException,IOException
    {
        // The connection is cast to HttpURLConnection below, so url must be an http or https URL.
        URL servlet = new URL(url);
        URLConnection conn = servlet.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
        if (extraProps != null) {
            // Each property becomes a request header. With no properties, no extra header is sent.
            Set keys = extraProps.keySet();
            String[] sKeys = (String[]) keys.toArray(new String[0]);
            for(int i=0;i<sKeys.length;i++) {
                String prop = sKeys[i];
                String propValue = (String) extraProps.get(prop);
                conn.setRequestProperty(prop, propValue);
            }
        }
        // getResponseCode sends the request, so every request property must be set before this
        // line. Automatic redirects are switched off for this connection, so a 302 reaches this
        // code and is followed by hand below, carrying along the cookies the server set.
        int res_code = ((HttpURLConnection) conn).getResponseCode();

        String nextUrl = conn.getHeaderField("Location");
        // Only HTTP 302 is followed. Any other status, including the other redirect codes, returns
        // this connection to the caller unchanged.
        if (res_code == HttpURLConnection.HTTP_MOVED_TEMP)
        {
            String cookieHeader = null;
            int i=0;
            // Header index 0 usually holds the status line with a null key, so the loop ends only
            // when both key and value are null, not at the first null key.
            while (true) {
                String headerName = conn.getHeaderFieldKey(i);
                String headerValue = conn.getHeaderField(i);

                if (headerName == null && headerValue == null) {
                    // No more headers
                    break;
                }
                if ("Set-Cookie".equalsIgnoreCase(headerName)) {
                    // Cookie attributes after the first semicolon are dropped and the name=value
                    // pairs are joined with ";". For example, "a=1; Path=/" and "b=2" give the
                    // Cookie header "a=1;b=2".
                    int x = headerValue.indexOf(";");
                    if (x>-1) headerValue = headerValue.substring(0,x);

                    if (cookieHeader != null) {
                        cookieHeader = cookieHeader + ";" + headerValue;
                    } else {
                        cookieHeader = headerValue;
                    }
                }
                i++;
            }
            // follow the redirect, passing along the received cookies
            Properties props = null;
            if (cookieHeader != null) {
                props = new Properties();
                props.put("Cookie",cookieHeader);
            }
            // The follow-up request goes to the Location header of the 302 reply and carries only
            // the Cookie header. extraProps, including any Authorization header, is not sent
            // again.
            conn = SendGetCommand(nextUrl,props);
        }
        return conn;
    }

    /**
     * Reads the reply and throws when errorcode is not 0. The reply must hold a wabp element with
     * a numeric errorcode attribute. Only IOException and XMLProcessingException are converted
     * here. The message is the rawmsg text after the first colon and the space that follows it, so
     * "err: no such book" becomes "no such book".
     */
    private void checkResponseError(  URLConnection conn)
        throws PStoreException
    {
        try
        {
            Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
            NodeList listofnodes = EntryDoc.getElementsByTagName("wabp");
            Node wabpnode = listofnodes.item(0);
            NamedNodeMap attrlist = wabpnode.getAttributes();
            Node errornode = attrlist.getNamedItem("errorcode");
            String errornostr = errornode.getNodeValue();
            int errorno = (Integer.parseInt(errornostr));
            if (errorno != 0)
            {
                Node errorstringnode = attrlist.getNamedItem("rawmsg");
                String errorstring = errorstringnode.getNodeValue();
                throw new PStoreException(errorno,new String(errorstring.substring(errorstring.indexOf(":")+2)));
            }
        } catch (IOException ioe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON, "wabpc failed : " + ioe.getMessage());
        } catch (XMLProcessingException xpe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc: failed"+xpe.getMessage());
        }
    }

    /**
     * Makes the same check as checkResponseError, but on a document that is already parsed. The
     * exception is returned instead of thrown, so the caller can go on reading the document when
     * the result is null. Null means errorcode was 0.
     */
    private PStoreException ThrowError( Document EntryDoc)
        throws PStoreException
    {
        NodeList listofnodes = EntryDoc.getElementsByTagName("wabp");
        Node wabpnode = listofnodes.item(0);
        NamedNodeMap attrlist = wabpnode.getAttributes();
        Node errornode = attrlist.getNamedItem("errorcode");
        String errornostr = errornode.getNodeValue();
        int errorno = (Integer.parseInt(errornostr));
        if (errorno != 0)
        {
            Node errorstringnode = attrlist.getNamedItem("rawmsg");
            String errorstring = errorstringnode.getNodeValue();
            return new PStoreException(errorno,new String(errorstring.substring(errorstring.indexOf(":")+2)));
        }
        return null;
    }

    /**
     * Retrieves a list of all the available books of a specific type.<br>
     * @param bookType - specifies the book type
     * @return array of Books
     * @exception com.meltatra.iabs.iabsapi.PStoreException thrown when the
     * list of all available books cannot be retrieved.
     *
     */

    public Book[] listBooks(String bookType) throws PStoreException
    {
        Book []          bookArray = null;
        if (bookType != null)
        {
            bookType = java.net.URLEncoder.encode(bookType);
            String cmdurl = iabsurl + new String("list_books.wabp") + sessionid + new String("?booktype=") +bookType;
            try
            {
                URLConnection conn = SendGetCommand(cmdurl);
                Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
                PStoreException pse = ThrowError(EntryDoc);
                if (pse != null) throw pse;
                NodeList listofnodes = EntryDoc.getElementsByTagName("book");
                // Returns null, not an empty array, when the reply has no book element. The error
                // status is checked first, so a failed request throws instead of returning null.
                if (listofnodes == null) return null;
                int nbBooks = listofnodes.getLength();
                if (nbBooks==0) return null;
                bookArray = new Book[nbBooks];
                for(int i =0; i< nbBooks; i++)
                {
                    bookArray[i] = new Book((Element) listofnodes.item(i));
                }
                return bookArray;

            } catch(MalformedURLException mfe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
            } catch(IOException ioe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed : "+ioe.getMessage());
            } catch(XMLProcessingException xpe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
            }
        }
        // Reached only when bookType is null.
        throw new PStoreException(PStoreException.INVALID_PARAMETER,"listBooks: no bookType");

    }
    /**
     * Retrieves a single book information.<br>
     * @param bookEntryID - specifies the book id
     * @return Book
     * @exception com.meltatra.iabs.iabsapi.PStoreException thrown when the
     * book cannot be retrieved.
     *
     */
    public Book getBook(String bookEntryID) throws PStoreException
    {
        if (bookEntryID != null)
        {
            bookEntryID = java.net.URLEncoder.encode(bookEntryID);
            String cmdurl = iabsurl + new String("get_book.wabp") + sessionid + new String("?bookid=") +bookEntryID;
            try
            {
                Book result;
                URLConnection         conn          = SendGetCommand(cmdurl);
                Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
                PStoreException pse = ThrowError(EntryDoc);
                if (pse != null) throw pse;
                NodeList listofnodes = EntryDoc.getElementsByTagName("book");
                if (listofnodes == null) return null;
                if (listofnodes.getLength()==0) return null;
                result = new Book((Element) listofnodes.item(0));
                return result;

            } catch(MalformedURLException mfe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
            } catch(IOException ioe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
            } catch(XMLProcessingException xpe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
            }

        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER,"getBook: no bookEntryID");

    }
    /**
     * Retrieves a user's default book.<br>
     * @param bookType - specifies the book type (not sent to the server)
     * @return Book
     * @exception com.meltatra.iabs.iabsapi.PStoreException thrown when the
     * book cannot be retrieved.
     *
     */
    public Book getDefaultBook(String bookType) throws PStoreException
    {
        {
            String cmdurl = iabsurl + new String("get_defaultbook.wabp") + sessionid;
            try
            {
                Book result;
                URLConnection         conn          = SendGetCommand(cmdurl);
                Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
                PStoreException pse = ThrowError(EntryDoc);
                if (pse != null) throw pse;
                NodeList listofnodes = EntryDoc.getElementsByTagName("book");
                if (listofnodes == null) return null;
                if (listofnodes.getLength()==0) return null;
                result = new Book((Element) listofnodes.item(0));
                return result;

            } catch(MalformedURLException mfe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
            } catch(IOException ioe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
            } catch(XMLProcessingException xpe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
            }

        }
    }
     /**
         * Returns the server time.
         * @return the "servertime" attribute returned by the server
         */
    public String getServerTime() throws PStoreException
    {

            // Unlike the other commands, this one has no session string appended. getAttribute
            // returns an empty string, not null, when servertime is absent.
            String cmdurl = iabsurl + new String("get_servertime.wabp");
            try
            {

                URLConnection         conn          = SendGetCommand(cmdurl);
                Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
                PStoreException pse = ThrowError(EntryDoc);
                if (pse != null) throw pse;
                NodeList listofnodes = EntryDoc.getElementsByTagName("wabp");
                if (listofnodes == null) return null;
                if (listofnodes.getLength()==0) return null;
                return ((Element)listofnodes.item(0)).getAttribute("servertime");

            } catch(MalformedURLException mfe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
            } catch(IOException ioe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
            } catch(XMLProcessingException xpe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
            }

    }
     /**
         * Returns the current user's preferences profile.
         * @return the profile of the user
         */
    public Element getUserPrefs() throws PStoreException
    {

            String cmdurl = iabsurl + new String("get_userprefs.wabp") + sessionid;
            try
            {

                URLConnection         conn          = SendGetCommand(cmdurl);
                Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
                PStoreException pse = ThrowError(EntryDoc);
                if (pse != null) throw pse;
                NodeList listofnodes = EntryDoc.getElementsByTagName("profileinfo");
                if (listofnodes == null) return null;
                if (listofnodes.getLength()==0) return null;
                return (Element)listofnodes.item(0);

            } catch(MalformedURLException mfe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
            } catch(IOException ioe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
            } catch(XMLProcessingException xpe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
            }

    }
    /**
         * Returns the name of the server version.
         * @return the name of the server version.
         */
    public String getVersion() throws PStoreException
    {

            String cmdurl = iabsurl + new String("get_version.wabp") + sessionid;
            try
            {

                URLConnection         conn          = SendGetCommand(cmdurl);
                Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
                PStoreException pse = ThrowError(EntryDoc);
                if (pse != null) throw pse;
                NodeList listofnodes = EntryDoc.getElementsByTagName("wabp");
                if (listofnodes == null) return null;
                if (listofnodes.getLength()==0) return null;
                // getAttribute returns an empty string when the version attribute is absent.
                return ((Element)listofnodes.item(0)).getAttribute("version");

            } catch(MalformedURLException mfe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
            } catch(IOException ioe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
            } catch(XMLProcessingException xpe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
            }

    }
    /**
     * Creates a new book (if bookElement is of book type), or a group (if
     * bookElement is of group type).<br>
     * @param bookElement - specifies the DOM elements.
     * @return String
     * @exception com.meltatra.iabs.iabsapi.PStoreException thrown when the
     * creation is not executed.
     */

    public String addBook(Element bookElement) throws PStoreException
    {
        return addBook(bookElement, false);
    }
    /**
     * Creates a new book (if bookElement is of book type), or a group (if
     * bookElement is of group type).<br>
     * @param bookElement - specifies the DOM elements.
     * @param orderCheck - not sent to the server
     * @return String
     * @exception com.meltatra.iabs.iabsapi.PStoreException thrown when the
     * creation is not executed.
     */

    public String addBook(Element bookElement, boolean orderCheck) throws PStoreException
    {
        String entryid;
        String cmdurl = iabsurl + new String("create_book.wabp") + sessionid;
        try
        {
            // The argument checks run before any connection is opened, so an invalid argument
            // causes no request. The PStoreException thrown here passes through unchanged, since
            // only IO and XML exceptions are caught.
            if (bookElement == null)
                throw new PStoreException(PStoreException.INVALID_PARAMETER,"addBook: null bookElement");
            // The whole owner document of bookElement is posted, not just the element, so anything
            // else in that document is sent too.
            Document doc = bookElement.getOwnerDocument();
            URLConnection conn = SetPostCommand(cmdurl);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            postxmlFile("file",doc,out);
            SendCommand(conn);
            Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
            PStoreException pse = ThrowError(EntryDoc);
            if (pse != null) throw pse;
            NodeList listofnodes = EntryDoc.getElementsByTagName("wabp");
            Node wabpnode = listofnodes.item(0);
            NamedNodeMap attrlist = wabpnode.getAttributes();
            // The new id is read from the entryID attribute of the first wabp element, so the
            // reply must carry that attribute.
            Node entryidnode = attrlist.getNamedItem("entryID");
            entryid = entryidnode.getNodeValue();
            if (entryid != null) return entryid;
            return null;
        } catch (MalformedURLException mfe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
        } catch (IOException ioe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
        } catch (XMLProcessingException xpe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
        }
    }

    /**
     * This method is used to Modify a given book.
     * @param bookEntryID - Entry Id that specifies the book to be modified
     * @param bookElement - DOM element that contains attributes and values to
     * be modified.
     * @exception com.meltatra.iabs.iabsapi.PStoreException
     *                thrown when the modification is not executed.
     */

    public void modifyBook(String bookEntryID, Element bookElement) throws PStoreException
    {
        modifyBook(bookEntryID, bookElement, false);
    }

    /**
     * This method is used to Modify a given book.
     * @param bookEntryID - Entry Id that specifies the book to be modified
     * @param bookElement - DOM element that contains attributes and values to
     * be modified.
     * @param orderCheck - not sent to the server
     * @exception com.meltatra.iabs.iabsapi.PStoreException
     *                thrown when the modification is not executed.
     */

    public void modifyBook(String bookEntryID, Element bookElement, boolean orderCheck) throws PStoreException
    {
        String cmdurl = iabsurl + new String("modify_book.wabp") + sessionid;
        try
        {
            if (bookEntryID == null)
                throw new PStoreException(PStoreException.INVALID_PARAMETER,"modifyBook: null bookEntryID");
            if (bookElement == null)
                throw new PStoreException(PStoreException.INVALID_PARAMETER,"modifyBook: null bookElement");
            Document doc = bookElement.getOwnerDocument();
            URLConnection conn = SetPostCommand(cmdurl);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // The parts are written in the order entryid, file. The id travels in the multipart
            // body, so it is not URL-encoded.
            if (bookEntryID != null) writeParam("entryid",bookEntryID,out);
            postxmlFile("file",doc,out);
            SendCommand(conn);
            checkResponseError(conn);
        } catch (MalformedURLException mfe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
        } catch (IOException ioe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
        }

    }
    /**
     * Deletes a book  identified by bookEntryID<br>
     * @param bookEntryID - specifies the book id.
     * @exception com.meltatra.iabs.iabsapi.PStoreException thrown when the
     * delete is not executed.
     */

    public void deleteBook(String  bookEntryID) throws PStoreException
    {
        if (bookEntryID != null)
        {
            bookEntryID = java.net.URLEncoder.encode(bookEntryID);
            String cmdurl = iabsurl + new String("delete_book.wabp") + sessionid + new String("?bookid=") +bookEntryID;
            try
            {
                URLConnection         conn          = SendGetCommand(cmdurl);
                checkResponseError(conn);
                return;
            } catch(MalformedURLException mfe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
            } catch(IOException ioe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
            }
        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER,"deleteBook: no bookEntryID");

    }

    /**
     * Search the entries in the specified book according to a filter.<br>
     * @param bookEntryId - specifies the book(s) id.
     * @param filter - specifies the filter.
     * @param retFields - specifies the attributes to return.
     * @param entryType - specifies the type of entry access.
     * @param sortBy - specifies whether the search must be sorted by
     *        firstname or not.
     * @return Entry list
     * @exception com.meltatra.iabs.iabsapi.PStoreException thrown when the
     * Search is not executed.
     */

    public Element search(String    bookEntryId,
                                 String    filter,
                                 String [] retFields,
                                 String [] entryType,
                                 String sortBy) throws PStoreException
    {
        if (filter != null)
        {
            filter = java.net.URLEncoder.encode(filter);
            if (bookEntryId != null)
            {
                bookEntryId = java.net.URLEncoder.encode(bookEntryId);
                String cmdurl = iabsurl + new String("search_entry.wabp") + sessionid + new String("?bookid=") +bookEntryId + new String("&filter=") + filter + new String("&type=");
                int i = 0;
                // entryType is required. Its values are joined with commas and not encoded, so
                // {"abperson","group"} gives "&type=abperson,group". Each retFields value is
                // encoded on its own and the commas between them stay literal. sortBy is appended
                // as given.
                for (i = 0; i < entryType.length; i++)
                {
                    if (i != 0)
                        cmdurl = cmdurl +",";
                    cmdurl = cmdurl + entryType[i];
                }
                i = 0;
                if (retFields != null)
                {
                    cmdurl += new String("&attrlist=");
                    for ( i = 0; i < retFields.length; i++)
                    {
                        if ( i != 0)
                            cmdurl = cmdurl + ",";
                        cmdurl += java.net.URLEncoder.encode(retFields[i]);
                    }
                }
                cmdurl += new String("&sortby=") + sortBy;
                try
                {
                    URLConnection conn = SendGetCommand(cmdurl);
                    Document EntryDoc = _domBuilder.parse(conn.getInputStream(),true);
                    PStoreException pse = ThrowError(EntryDoc);
                    if (pse != null) throw pse;
                    // Returns the first searchresult element, or null when the reply has none.
                    NodeList listofnodes = EntryDoc.getElementsByTagName("searchresult");
                    if (listofnodes == null) return null;
                    if (listofnodes.getLength()==0) return null;
                    return (Element) listofnodes.item(0);
                } catch(MalformedURLException mfe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
                } catch(IOException ioe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
                } catch(XMLProcessingException xpe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
                }
            }
            throw new PStoreException(PStoreException.INVALID_PARAMETER,"psearchBook: no bookEntryID");
        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER,"psearchBook: no filter");
    }

    /**
     * Searches entries in the specified book according to a filter,
     * using a paged searched which will cache the results on the server side.
     * The caller will then be able to access the search result pages.
     * @param bookEntryId - specifies the book(s) id.
     * @param filter - specifies the filter.
     * @param retFields - specifies the attributes to return.
     * @param entryType - specifies the type of entry access.
     * @param sortBy - specifies whether the search must be sorted by
     *        firstname or not.
     * @param entriesPerPage - specifies the number of entries per pages
     * @return search ID of the search that has been submitted.
     *
     */
    public String pagedSearch(String    bookEntryId,
                           String    filter,
                           String [] retFields,
                           String [] entryType,
                           String    sortBy,
                           int       entriesPerPage)
    throws PStoreException
    {
        if (filter != null)
        {
            filter = java.net.URLEncoder.encode(filter);
            if (bookEntryId != null)
            {
                bookEntryId = java.net.URLEncoder.encode(bookEntryId);
                // The checks run in the order filter, bookEntryId, entriesPerPage, so a null
                // filter is reported first even when the page size is also invalid.
                if (entriesPerPage<=0) {
                    throw new PStoreException(PStoreException.INVALID_PARAMETER, "psearchBook: invalid entries per page:"+Integer.toString(entriesPerPage));
                }
                String cmdurl = iabsurl + new String("search_entry.wabp") + sessionid + new String("?bookid=") +bookEntryId + new String("&filter=") + filter + new String("&type=");
                int i = 0;
                for (i = 0; i < entryType.length; i++)
                {
                    if (i != 0)
                        cmdurl = cmdurl +",";
                    cmdurl = cmdurl + entryType[i];
                }
                i = 0;
                if (retFields != null)
                {
                    cmdurl += new String("&attrlist=");
                    for ( i = 0; i < retFields.length; i++)
                    {
                        if ( i != 0)
                            cmdurl = cmdurl + ",";
                        cmdurl += java.net.URLEncoder.encode(retFields[i]);
                    }
                }
                // The URL is the same as in search, with "&entriesperpage=" added, for example
                // "&entriesperpage=20". The reply's searchid is what getPagedSearchResult and
                // stopPagedSearch take.
                cmdurl += new String("&sortby=") + sortBy + new String("&entriesperpage=") + Integer.toString(entriesPerPage);
                try
                {
                    URLConnection conn = SendGetCommand(cmdurl);
                    Document EntryDoc = _domBuilder.parse(conn.getInputStream(),true);
                    PStoreException pse = ThrowError(EntryDoc);
                    if (pse != null) throw pse;
                    NodeList listofnodes = EntryDoc.getElementsByTagName("wabp");
                    Node wabpnode = listofnodes.item(0);
                    NamedNodeMap attrlist = wabpnode.getAttributes();
                    Node searchidnode = attrlist.getNamedItem("searchid");
                    String searchid = searchidnode.getNodeValue();
                    if (searchid != null) return searchid;
                    return null;
                } catch(MalformedURLException mfe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
                } catch(IOException ioe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
                } catch(XMLProcessingException xpe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
                }
            }
            throw new PStoreException(PStoreException.INVALID_PARAMETER,"psearchBook: no bookEntryID");
        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER,"psearchBook: no filter");
    }

    /**
     * For a given search identified by searchID, returns the
     * window of the search within the range [firstEntry, firstEntry + entriesPerPage].
     * @param searchID - search ID of the search that has been submitted (per
     *               the <code>pagedSearch</code> method)
     * @param firstEntry - rank number of the first entry to be returned.
     * @return Element that represents the search result in DOM format.
     */
    public Element getPagedSearchResult(String searchID, int firstEntry)
    throws PStoreException
    {
        if (searchID !=  null) {
            searchID = java.net.URLEncoder.encode(searchID);
            // firstEntry is sent as it is, with no range check here.
            String cmdurl = iabsurl + new String("getresult.wabp") + sessionid + new String("?searchid=") +searchID + new String("&firstentry=") + Integer.toString(firstEntry);
            try
            {
                URLConnection conn = SendGetCommand(cmdurl);
                Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
                PStoreException pse = ThrowError(EntryDoc);
                if (pse != null) throw pse;
                NodeList listofnodes = EntryDoc.getElementsByTagName("searchresult");
                if (listofnodes == null) return null;
                if (listofnodes.getLength()==0) return null;
                return (Element) listofnodes.item(0);
            } catch(MalformedURLException mfe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
            } catch(IOException ioe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
            } catch(XMLProcessingException xpe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
            }
        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER, "getResult: null searchID");
    }

    /**
     * Terminate a pagedSearch transaction specified by <code>searchID</code>
     * @param searchID - search ID of the search that has been submitted (per
     *               the <code>pagedSearch</code> method)
     */
    public void stopPagedSearch(String searchID)
    throws PStoreException
    {
        if (searchID !=  null) {
            searchID = java.net.URLEncoder.encode(searchID);
            String cmdurl = iabsurl + new String("stopsearch.wabp") + sessionid + new String("?searchid=") +searchID;
            try
            {
                URLConnection         conn          = SendGetCommand(cmdurl);
                checkResponseError(conn);
                return;
            } catch(MalformedURLException mfe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
            } catch(IOException ioe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
            }
        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER, "stopSearch: null searchID");
    }

   /**
    * This method is used to get a given entry, from a specific book.
    * @param bookEntryID - Entry Id that specifies on which book the
    *                entry to be retrieved resides.
    * @param entryID - Entry Id that specifies the entry to be retrieved.
    * If the book type is dynamic, then use the getEntry(String entryID)
    * method.
    * @return Element that represents the entry information in DOM format.
    */

    public Entry getEntry(String bookEntryID,String entryID) throws PStoreException
    {
        if (bookEntryID != null)
        {
            bookEntryID = java.net.URLEncoder.encode(bookEntryID);
            if (entryID != null)
            {
                entryID = java.net.URLEncoder.encode(entryID);
                String cmdurl = iabsurl + new String("get_entry.wabp") + sessionid + new String("?bookid=") +bookEntryID + new String("&entryid=") +entryID;
                try
                {
                    Entry result;
                    URLConnection conn = SendGetCommand(cmdurl);
                    Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
                    PStoreException pse = ThrowError(EntryDoc);
                    if (pse != null) throw pse;
                    // The lookup tries abperson, then profileinfo, then group, and wraps the first
                    // element of the first tag that matches. Tags are matched anywhere in the
                    // reply document.
                    NodeList listofnodes = EntryDoc.getElementsByTagName("abperson");
                    if ((listofnodes==null) || (listofnodes.getLength()==0))
                    {
                        listofnodes = EntryDoc.getElementsByTagName("profileinfo");
                        if ((listofnodes==null) || (listofnodes.getLength()==0))
                        {
                            listofnodes = EntryDoc.getElementsByTagName("group");
                            if (listofnodes == null) return null;
                        }
                    }
                    if (listofnodes.getLength()==0) return null;
                    result = new Entry((Element) listofnodes.item(0));
                    return result;
                } catch(MalformedURLException mfe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
                } catch(IOException ioe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
                } catch(XMLProcessingException xpe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
                }
            }
            throw new PStoreException(PStoreException.INVALID_PARAMETER,"getEntry: no entryID");
        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER,"getEntry: no bookEntryID");
    }
    /**
     * This method is used to get a given entry, from a specific dynamic book.
     * @param entryID - Entry ID that specifies which entry is to be
     *                retrieved
     * @return Element that represents the entry information in DOM format.
     */
    public Entry getEntry(String entryID) throws PStoreException
    {
        if (entryID != null)
        {
            entryID = java.net.URLEncoder.encode(entryID);
            String cmdurl = iabsurl + new String("get_entry.wabp") + sessionid + new String("?entryid=") +entryID;
            try
            {
                Entry result;
                URLConnection conn = SendGetCommand(cmdurl);
                Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
                PStoreException pse = ThrowError(EntryDoc);
                if (pse != null) throw pse;
                NodeList listofnodes = EntryDoc.getElementsByTagName("abperson");
                // This fallback runs in the same order as getEntry with a book id: abperson, then
                // profileinfo, then group.
                if ((listofnodes==null) || (listofnodes.getLength()==0))
                {
                    listofnodes = EntryDoc.getElementsByTagName("profileinfo");
                    if ((listofnodes==null) || (listofnodes.getLength()==0))
                    {
                        listofnodes = EntryDoc.getElementsByTagName("group");
                        if (listofnodes == null) return null;
                    }

                }
                if (listofnodes.getLength()==0) return null;
                result = new Entry((Element) listofnodes.item(0));
                return result;
            } catch(MalformedURLException mfe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
            } catch(IOException ioe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
            } catch(XMLProcessingException xpe) {
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
            }
        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER,"getEntry: no entryID");
    }
    /**
     * This method is used to add a given entry, in specific books.
     * @param bookEntryIDs - Entry Ids that specifies which book to add this
     * entry in.
     * @param entryElement - DOM element that represents the entry
     * (DOM Element or Document Fragment)
     * @return Entry Id of the new entry.
     */

    public String addEntry(String [] bookEntryIDs,Element entryElement) throws PStoreException
    {
        return addEntry(bookEntryIDs, entryElement, false);
    }

    /**
     * This method is used to add a given entry, in specific books.
     * @param bookEntryIDs - Entry Ids that specifies which book to add this
     * entry in.
     * @param entryElement - DOM element that represents the entry
     * (DOM Element or Document Fragment)
     * @param orderCheck - not sent to the server
     * @return Entry Id of the new entry.
     */

    public String addEntry(String [] bookEntryIDs, Element entryElement, boolean orderCheck) throws PStoreException
    {
        String entryid;
        String cmdurl = iabsurl + new String("create_entry.wabp") + sessionid;
        try
        {
            if (entryElement == null)
                throw new PStoreException(PStoreException.INVALID_PARAMETER,"addEntry: null entryElement");
            Document doc = entryElement.getOwnerDocument();

            URLConnection conn = SetPostCommand(cmdurl);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            if (bookEntryIDs == null)
                throw new PStoreException(PStoreException.INVALID_PARAMETER,"addEntry: no bookEntryID");

            // All book ids are sent as one bookid part built by StringUtils.stringArrayToString.
            // The parts are written in the order bookid, file.
            String bookEntryString = StringUtils.stringArrayToString(bookEntryIDs);
            writeParam("bookid",bookEntryString,out);
            postxmlFile("file", doc, out);
            SendCommand(conn);
            Document EntryDoc = _domBuilder.parse(conn.getInputStream(),true);
            PStoreException pse = ThrowError(EntryDoc);
            if (pse != null) throw pse;
            NodeList listofnodes = EntryDoc.getElementsByTagName("wabp");
            Node wabpnode = listofnodes.item(0);
            NamedNodeMap attrlist = wabpnode.getAttributes();
            Node entryidnode = attrlist.getNamedItem("entryID");
            entryid = entryidnode.getNodeValue();
            if (entryid != null) return entryid;
            return null;
        } catch (MalformedURLException mfe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
        } catch (IOException ioe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
        } catch (XMLProcessingException xpe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
        }
    }
    /**
     * This method is used to modify a given entry, in a specific book.
     * @param bookEntryID - Entry Id that specifies on which book the
     *                entry to be modified resides.
     * @param entryID - Entry Id that specifies which entry is to be
     *                modified.
     * @param modifyElt - DOM element that contains the attributes and
     * values to modify.
     */
    public void modifyEntry(String bookEntryID,
                            String entryID,
                            Element modifyElt) throws PStoreException
    {
        modifyEntry(bookEntryID,entryID,modifyElt,false);
    }

    /**
     * This method is used to modify a given entry, in a specific book.
     * @param bookEntryID - Entry Id that specifies on which book the
     *                entry to be modified resides.
     * @param entryID - Entry Id that specifies which entry is to be
     *                modified.
     * @param modifyElt - DOM element that contains the attributes and
     * values to modify.
     * @param orderCheck - not sent to the server
     */
    public void modifyEntry(String bookEntryID,
                            String entryID,
                            Element modifyElt,
                            boolean orderCheck) throws PStoreException
    {
    	String cmdurl = iabsurl + new String("modify_entry.wabp") + sessionid;
        try
        {
            // All three arguments are checked before a connection is opened.
            if (entryID == null) throw new PStoreException(PStoreException.INVALID_PARAMETER,"modifyEntry: no entryID");
            if (bookEntryID == null) throw new PStoreException(PStoreException.INVALID_PARAMETER,"modifyEntry: no bookEntryID");
            if (modifyElt == null)
                throw new PStoreException(PStoreException.INVALID_PARAMETER,"The parameter provided is invalid : modifyEntry: null  modifyElt");
            Document doc = modifyElt.getOwnerDocument();

            URLConnection conn = SetPostCommand(cmdurl);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // The parts are written in the order bookid, entryid, file. The ids are sent in the
            // body without URL encoding.
            if (bookEntryID != null) writeParam("bookid",bookEntryID,out);
            if (entryID != null) writeParam("entryid",entryID,out);
            postxmlFile("file", doc, out);
            SendCommand(conn);
            checkResponseError(conn);
        }
        catch (MalformedURLException mfe)
        {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
        }
        catch (IOException ioe)
        {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
        }
    }
    /**
     * This method is used to modify a given entry, that belongs to
     * a dynamic book.
     * @param entryID - Entry Id that specifies which entry to be
     * modified.
     * @param modifyElt - DOM element that contains the attributes and
     * values to modify.
     */
    public void modifyEntry(String entryID,Element modifyElt) throws PStoreException
    {
        modifyEntry(entryID, modifyElt, false);
    }
    /**
     * This method is used to modify a given entry, that belongs to
     * a dynamic book.
     * @param entryID - Entry Id that specifies which entry to be
     * modified.
     * @param modifyElt - DOM element that contains the attributes and
     * values to modify.
     * @param orderCheck - not sent to the server
     */

    public void modifyEntry(String entryID, Element modifyElt, boolean orderCheck) throws PStoreException
    {
    	String cmdurl = iabsurl + new String("modify_entry.wabp") + sessionid;
        try
        {
            if (entryID == null) throw new PStoreException(PStoreException.INVALID_PARAMETER,"modifyEntry: no entryID");
            if (modifyElt == null)
                throw new PStoreException(PStoreException.INVALID_PARAMETER,"The parameter provided is invalid : modifyBook: null modifyElt");
            Document doc = modifyElt.getOwnerDocument();

            URLConnection conn = SetPostCommand(cmdurl);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // The dynamic-book form sends only entryid and file, with no bookid part.
            writeParam("entryid",entryID,out);
            postxmlFile("file", doc, out);
            SendCommand(conn);
            checkResponseError(conn);
        } catch (MalformedURLException mfe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
        } catch (IOException ioe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
        }
    }
    /**
     * This method is used to delete a given entry, that belongs to
     * a specific book.
     * @param bookEntryID - Entry Id that specifies on which book the
     *                entry to be deleted resides.
     * @param entryID - Entry Id that specifies which entry to be
     * deleted.
     */
    public void deleteEntry(String bookEntryID,String entryID) throws PStoreException
    {
        if (bookEntryID != null)
        {
            bookEntryID = java.net.URLEncoder.encode(bookEntryID);
            if (entryID != null)
            {
                entryID = java.net.URLEncoder.encode(entryID);
                String cmdurl = iabsurl + new String("delete_entry.wabp") + sessionid + new String("?entryid=") +entryID + new String("&bookid=") +bookEntryID;
                try
                {
                    URLConnection         conn          = SendGetCommand(cmdurl);
                    checkResponseError(conn);
                    return;
                } catch(MalformedURLException mfe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
                } catch(IOException ioe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
                }
            }
            throw new PStoreException(PStoreException.INVALID_PARAMETER,"deleteEntry: no entryID");
        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER,"deleteEntry: no bookEntryID");
    }
        /**
         * Return the specified tools profile.
         * @param profileName the name of the profile, or null
         * @return the profile
         */

    public Element getProfile(String profileName)
    throws PStoreException
    {
        String cmdurl = iabsurl + new String("get_profile.wabp") + sessionid;
        if (profileName !=  null)
        {
            profileName = java.net.URLEncoder.encode(profileName);
            cmdurl += new String("?name=") + profileName ;
        }
        try
        {
            URLConnection         conn          = SendGetCommand(cmdurl);
            Document EntryDoc = _domBuilder.parse(conn.getInputStream(), true);
            PStoreException pse = ThrowError(EntryDoc);
            if (pse != null) throw pse;
            NodeList listofnodes = EntryDoc.getElementsByTagName("profileinfo");
            if (listofnodes == null) return null;
            if (listofnodes.getLength()==0) return null;
            return (Element) listofnodes.item(0);
        } catch(MalformedURLException mfe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
        } catch(IOException ioe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
        } catch(XMLProcessingException xpe) {
            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
        }
    }
        /**
         * Not supported by this client; always returns null.
         * @param profileName the user
         * @param reload true to force the reloading of user
         * @return null
         */

    public Element getUserProfile(String profileName, boolean reload)
    {
        return null;
    }

        /**
         * Change the specified profile.
         * @param profileName the name of the profile
         * @param profileElement the profile to modify
         */

    public void modifyProfile(String profileName, Element profileElement) throws PStoreException
    {
    	String cmdurl = iabsurl + new String("modify_profile.wabp")+ sessionid;
        try
    	{
            if (profileElement == null)
                throw new PStoreException(PStoreException.UNKNOWN_REASON,"The parameter provided is invalid : modifyProfile: null ProfileElement");
            Document doc = profileElement.getOwnerDocument();
			URLConnection conn = SetPostCommand(cmdurl);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// The name part is left out when profileName is null. The file part always follows.
			if (profileName != null) writeParam("name",profileName,out);
	    	postxmlFile("file", doc, out);
	        SendCommand(conn);
	        checkResponseError(conn);
	    }
  		catch (MalformedURLException mfe)
    	{
       		throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
    	}
    	catch (IOException ioe)
    	{
        	throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
    	}
    }

    /**
     * This method is used to add a given entry, as a member of a book.
     * @param bookEntryID - book Entry Id that specifies
     *                      to which book we want to add the member.
     * @param memberEntryID - Member Entry Id to add.
     */
    public void addBookMember(String bookEntryID,String memberEntryID) throws PStoreException
    {
        if (bookEntryID != null)
        {
            bookEntryID = java.net.URLEncoder.encode(bookEntryID);
            if (memberEntryID != null)
            {
                memberEntryID = java.net.URLEncoder.encode(memberEntryID);

                String cmdurl = iabsurl + new String("add_bookmember.wabp") + sessionid + new String("?entryid=") +memberEntryID + new String("&bookid=") +bookEntryID;
                try
                {
                    URLConnection         conn          = SendGetCommand(cmdurl);
                    checkResponseError(conn);
                    return;
                } catch(MalformedURLException mfe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
                } catch(IOException ioe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
                }
            }
            throw new PStoreException(PStoreException.INVALID_PARAMETER,"addBookMember: no memberEntryID");
        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER,"addBookMember: no bookEntryID");
    }

    /**
     * This method is used to remove a given entry, as a member of a book.
     * @param bookEntryID - book Entry Id that specifies
     *                      from which book we want to remove the member.
     * @param memberEntryID - Member Entry Id to remove.
     */
    public void removeBookMember(String bookEntryID,String memberEntryID) throws PStoreException
    {
        if (bookEntryID != null)
        {
            bookEntryID = java.net.URLEncoder.encode(bookEntryID);
            if (memberEntryID != null)
            {
                memberEntryID = java.net.URLEncoder.encode(memberEntryID);

                String cmdurl = iabsurl + new String("remove_bookmember.wabp") + sessionid + new String("?entryid=") +memberEntryID + new String("&bookid=") +bookEntryID;
                try
                {
                    URLConnection         conn          = SendGetCommand(cmdurl);
                    checkResponseError(conn);
                    return;
                } catch(MalformedURLException mfe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
                } catch(IOException ioe) {
                    throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
                }
            }
            throw new PStoreException(PStoreException.INVALID_PARAMETER,"removeBookMember: no memberEntryID");
        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER,"removeBookMember: no bookEntryID");
    }

    /**
     * This method is used to add a given entry, as a member of group.
     * @param bookEntryID - book Entry Id that specifies
     *                      on which book the group resides.
     * @param groupEntryID - Group Entry Id that specifies to which group
     *                   we want to add the member.
     * @param memberEntryID - Member Entry Id to add.
     */
    public void addGroupMember(String bookEntryID,String groupEntryID, String memberEntryID) throws PStoreException
    {
        if (bookEntryID != null)
        {
            bookEntryID = java.net.URLEncoder.encode(bookEntryID);
            if (memberEntryID != null)
            {
                memberEntryID = java.net.URLEncoder.encode(memberEntryID);
                if (groupEntryID != null)
                {
                    groupEntryID = java.net.URLEncoder.encode(groupEntryID);

                    String cmdurl = iabsurl + new String("add_groupmember.wabp") + sessionid + new String("?entryid=") +memberEntryID + new String("&bookid=") +bookEntryID + new String("&groupid=") +groupEntryID;
                    try
                    {
                        URLConnection         conn          = SendGetCommand(cmdurl);
                        checkResponseError(conn);
                        return;
                    } catch(MalformedURLException mfe) {
                        throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
                    } catch(IOException ioe) {
                        throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
                    }
                }
                throw new PStoreException(PStoreException.INVALID_PARAMETER,"addGroupMember: no groupEntryID");
            }
            throw new PStoreException(PStoreException.INVALID_PARAMETER,"addGroupMember: no memberEntryID");
        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER,"addGroupMember: no bookEntryID");
    }

    /**
     * This method is used to remove a given entry, as a member of group.
     * @param bookEntryID - book Entry Id that specifies
     *                      on which book the group resides.
     * @param groupEntryID - Group Entry Id that specifies from which group
     *                   we want to remove the member.
     * @param memberEntryID - Member Entry Id to remove.
     */
    public void removeGroupMember(String bookEntryID,String groupEntryID, String memberEntryID) throws PStoreException
    {
        if (bookEntryID != null)
        {
            bookEntryID = java.net.URLEncoder.encode(bookEntryID);
            if (groupEntryID != null)
            {
                groupEntryID = java.net.URLEncoder.encode(groupEntryID);
                if (memberEntryID != null)
                {
                    memberEntryID = java.net.URLEncoder.encode(memberEntryID);

                    String cmdurl = iabsurl + new String("remove_groupmember.wabp") + sessionid + new String("?entryid=") +memberEntryID + new String("&bookid=") +bookEntryID + new String("&groupid=") +groupEntryID;
                    try
                    {
                        URLConnection         conn          = SendGetCommand(cmdurl);
                        checkResponseError(conn);
                        return;
                    } catch(MalformedURLException mfe) {
                        throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
                    } catch(IOException ioe) {
                        throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
                    }
                }
                throw new PStoreException(PStoreException.INVALID_PARAMETER,"removeGroupMember: no memberEntryID");
            }
            throw new PStoreException(PStoreException.INVALID_PARAMETER,"removeGroupMember: no groupEntryID");
        }
        throw new PStoreException(PStoreException.INVALID_PARAMETER,"removeGroupMember: no bookEntryID");
    }

    /**
     * This method is used to add an entries specified in the inStream, in specific books.<br>
     * @param bookEntryID - Entry Id that specifies on which book the
     *                      entry is to be added.
     * @param format - describes the entry format in the inStream.
     * @param inStream - the entries to be imported.
     * @param resElt - element receiving the children and attributes of the server response.
     * @exception com.meltatra.iabs.iabsapi.PStoreException thrown when the import
     *                cannot be completed.
     */
    public void importEntry( String bookEntryID,
                                String format,
                                InputStream inStream,
                                Element resElt) throws PStoreException
    {
    	String cmdurl = iabsurl + new String("import.wabp") + sessionid;
    	try
    	{
    		URLConnection conn = SetPostCommand(cmdurl);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
    		// The parts are written in the order bookid, format, file. The file part closes the
    		// body, so it must stay last.
    		writeParam("bookid",bookEntryID,out);
    		writeParam("format",format,out);
    		postFile("file", inStream, out);
    		SendCommand(conn);
			// The reply is not checked for errorcode here. The root element's children and then
			// its attributes are copied into resElt, so the caller reads the status from there.
			Document EntryDoc = _domBuilder.parse(conn.getInputStream(),true);
			Element Entryroot = EntryDoc.getDocumentElement();
			_domBuilder.copyChildren(Entryroot,resElt);
			_domBuilder.copyAttributes(Entryroot,resElt);
		}
		catch(MalformedURLException mfe)
		{
			throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
		}
		catch(IOException ioe)
		{
			throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
		}
		catch (XMLProcessingException xpe)
        {
			throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
		}
    }

 	/**
     * This method is used to export the entries of the book specified to the specified OutputStream.<br>
     * @param bookId - Entry Id that specifies on which book is to be exported.
     * @param filter - specifies what entries are to be exported from the selected book.
     * @param exportFormat - the export format to be applied.
      * @param language - a string that specifies the language to use.
     * @param outStream - OutputStream to which the result can be written.
     * @exception com.meltatra.iabs.iabsapi.PStoreException thrown when the export cannot be completed.
     */
    public void exportEntry( String bookId,
    					   String filter,
                           String exportFormat,
                           String language,
                           OutputStream outStream) throws PStoreException
    {
    	String cmdurl = iabsurl + new String("export.wabp") + sessionid;
    	// bookId and filter are URL-encoded, while exportFormat and language are appended as
    	// given.
    	cmdurl += new String("?bookid=") + java.net.URLEncoder.encode(bookId);
    	cmdurl += new String("&format=") + exportFormat;
    	if (filter !=  null)
        {
            filter = java.net.URLEncoder.encode(filter);
    		cmdurl +=  new String("&filter=") + filter ;
        }
        if (language !=  null)
        {
            cmdurl +=  new String("&lang=") + language;
        }
    	try
    	{
    		URLConnection conn = SendGetCommand(cmdurl);
			String contenttype = conn.getContentType();
            // an XML response carries an error status, anything else is the exported data
            if (contenttype.indexOf("text/xml") != -1) {
				// An XML reply whose errorcode is 0 leaves outStream untouched.
				Document EntryDoc = _domBuilder.parse(conn.getInputStream(),true);
				PStoreException pse = ThrowError(EntryDoc);
				if (pse != null) throw pse;
			}
			else {
				// The reply stream is closed by the try block. outStream gets the data byte by
				// byte and is left open for the caller to close.
				try (InputStream in = conn.getInputStream()) {
					int EOF = -1;
					int inputChar;
					while( (inputChar = in.read()) != EOF)
						outStream.write(inputChar);
				}
			}
		}
		catch(MalformedURLException mfe)
		{
			throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
		}
		catch(IOException ioe)
		{
			throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed : "+ioe.getMessage());
		}
		catch (XMLProcessingException xpe)
        {
			throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+xpe.getMessage());
		}
    }

    /**
     * Not supported by this client; always returns null.
     * @param bookEntryID - book Entry Id that specifies
     *                      on which book the groupEntry resides.
     * @param entryID - Entry Id that specifies which group is to be
     *                  expanded.
     * @param entryType - Specifies which type of entry is be retrieved as part of group expansion.
     * @param sortBy - sort order of the overall resulting entries.
     * @param noExpandOnXPath - XPath parameter for the expansion of the group.
     * @return null
     */
    public Element expandGroup(String bookEntryID,
                                String entryID,
                                String [] entryType,
                                String sortBy,
                                String noExpandOnXPath) throws PStoreException
    {
        return null;
    }
    /**
     * Not supported by this client; always returns 0.
     * @return 0
     */
    public int getEntriesCount(){
    	return(0);
    }
     /**
     * Disconnects a client from the Web Address Book.
     */
    public void disconnect() throws PStoreException
    {
    	// Ends the session on the server. sessionid stays set on this instance afterwards.
    	String cmdurl = iabsurl + new String("logout.wabp") + sessionid;
		    	try
		    	{
		    		URLConnection conn = SendGetCommand(cmdurl);
		            checkResponseError(conn);
		        }
		        catch(MalformedURLException mfe)
		        {
		            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+mfe.getMessage());
		        }
		        catch(IOException ioe)
		        {
		            throw new PStoreException(PStoreException.UNKNOWN_REASON,"wabpc failed :"+ioe.getMessage());
		        }
    }
    /**
     * This string is used in the Content-type header and in every part delimiter, so the posted
     * data must not contain it.
     */
    private static String boundary = "---------------------------7d226f700d0";
    final static int BUFF_SIZE = 1024;
    final static byte[] buffer = new byte[BUFF_SIZE];
    /**
     * Set by the constructors from the login reply and appended to each command URL.
     */
    private String sessionid;
    /**
     * Static, so it is shared by all instances and reassigned by each constructor.
     */
    private static XMLDOMBuilder _domBuilder=null;
    /**
     * Always ends with "/wabp/", and command names are appended directly to it.
     */
    private String iabsurl=null;

}
