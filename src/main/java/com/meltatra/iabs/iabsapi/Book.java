/*
 * Wraps a book element. The Entry superclass first checks and reads the nested entry's ID, display
 * name and memberships, then this class reads the book type, local and remote URLs, a page-size
 * hint and the entry ID by XPath relative to the same element. A missing type falls back to abook
 * and a missing page size to 25. A non-numeric page size or a failing lookup becomes a
 * PStoreException with reason INVALID_XML. All values are fixed at construction and exposed only
 * through getters.
 */
package com.meltatra.iabs.iabsapi;

import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import org.w3c.dom.Element;

public class Book extends Entry 
{
    // XML binding
    public static final String ELT_BOOK="book";
    public static final String ATTR_BOOKTYPE="booktype";
    public static final String ATTR_WILDCARDSEARCH="wildcardsearch";
    public static final String ATTR_CORPORATE_DIRECTORY="corporatedir";

    public static final String XPATH_BOOKTYPE="@"+ATTR_BOOKTYPE;
    public static final String BOOKTYPE_ABOOK="abook";
    public static final String BOOKTYPE_PBOOK="pbook";

    public static final String ATTR_BOOKURL="bookurl";
    public static final String XPATH_BOOKURL="@"+ATTR_BOOKURL;

    public static final String ATTR_BOOKREMOTEURL="bookremoteurl";
    public static final String XPATH_BOOKREMOTEURL="@"+ATTR_BOOKREMOTEURL;

    public static final String XPATH_CORPORATE_DIR="@"+ATTR_CORPORATE_DIRECTORY;

    public static final String ELT_LAYOUTINFO="layoutinfo";
    public static final String ATTR_ENTRIESPERPAGE="entriesperpage";
    /**
     * The page-size hint lives on a layoutinfo child, not on the book element itself.
     */
    public static final String XPATH_ENTRIESPERPAGE="layoutinfo/@"+ATTR_ENTRIESPERPAGE;

    /**
     * Same path as Entry.XPATH_ENTRYID, so this class and its superclass read the same attribute.
     */
    public static final String XPATH_ENTRYID="entry/@entryID";

    //instance variables
    private String _bookType=null;	// bookType (abook or pbook)
    private String _bookRemoteURL=null;	// remote URL
    private String _bookURL=null;	// local URL
    private String _entryID=null;	// entryID of the book entry
    private int _entriesPerPage=0;	// entriesPerPage hint (for search)

    /**
     * The super call throws before any book attribute is read when the element has no usable entry
     * ID.
     */
    public Book(Element e) throws PStoreException
    {
	super(e);

	String tmp=null;

	try 
	{
	    // get the bookType
	    _bookType = XPathTools.getValueByXPath(e,XPATH_BOOKTYPE);
	    _bookURL = XPathTools.getValueByXPath(e,XPATH_BOOKURL);
	    _bookRemoteURL= XPathTools.getValueByXPath(e,XPATH_BOOKREMOTEURL);
	    tmp = XPathTools.getValueByXPath(e,XPATH_ENTRIESPERPAGE);
	    _entryID = XPathTools.getValueByXPath(e,XPATH_ENTRYID);

	    // Only null gets the default; an empty or non-numeric value such as "abc" reaches
	    // parseInt, and the catch below rethrows it with the message suffix "wrong
	    // entriesperpage:abc".
	    if (tmp != null)
	    {
		_entriesPerPage = Integer.parseInt(tmp);
	    }
	    else
	    {
		// default entriesPerPage if not specified
		_entriesPerPage=25; 
	    }
	}
	catch (NumberFormatException ne)
	{
	    throw new PStoreException(PStoreException.INVALID_XML,"wrong entriesperpage:"+tmp);
	}
	catch (XSLProcessingException xe)
	{
	    throw new PStoreException(PStoreException.INVALID_XML,"wrong XPATH:"+xe.getMessage());
	}

	// default bookType to ABOOK if not specified
	if (_bookType == null || _bookType.length() <= 0)
	{
	    // Both null and the empty string count as unspecified, so getBookType never returns
	    // either.
	    _bookType = BOOKTYPE_ABOOK;
	}
    }

    public String getBookType()
    {
	return _bookType;
    }

    public String getBookURL()
    {
	return _bookURL;
    }

    public String getBookRemoteURL()
    {
	return _bookRemoteURL;
    }

    public int getEntriesPerPage()
    {
	return _entriesPerPage;
    }

    public String getEntryID()
    {
	return _entryID;
    }
}
