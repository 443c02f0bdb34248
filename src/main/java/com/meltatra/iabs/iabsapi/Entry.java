/*
 * Reads a store entry from a DOM element and keeps that element for later XPath queries. The
 * constructor stores the element, reads the entry ID and rejects the element when the ID is
 * missing or empty. It then reads the display name and the group and book memberships.
 * getValueByXPath and getValuesByXPath run any path against the stored element and turn XPath
 * failures into PStoreException with reason INVALID_XML. Subclasses such as Book and Group reuse
 * this parsing through super(e).
 */
package com.meltatra.iabs.iabsapi;

import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import org.w3c.dom.Element;

public class Entry 
{
    // XML binding
    public static final String ELT_ENTRY="entry";
    public static final String XPATH_ENTRY=ELT_ENTRY;
    public static final String ELT_ABPERSON="abperson";
    public static final String ELT_GROUP="group";

    public static final String ATTR_ENTRYID="entryID";
    /**
     * Paths are relative to the element passed in, so the ID is expected on a child named entry,
     * not on that element itself.
     */
    public static final String XPATH_ENTRYID=XPATH_ENTRY+"/@"+ATTR_ENTRYID;
    public static final String XPATH_DELETED=XPATH_ENTRY+"/@deleted";
    public static final String ELT_DISPLAYNAME="displayname";
    public static final String XPATH_DISPLAYNAME=XPATH_ENTRY+"/"+ELT_DISPLAYNAME;
    public static final String ELT_CREATIONDATE="creationdate";
    public static final String XPATH_CREATIONDATE=XPATH_ENTRY+"/"+ELT_CREATIONDATE;
    public static final String ELT_LASTMODIFIEDDATE="lastmodifieddate";
    public static final String XPATH_LASTMODIFIEDDATE=XPATH_ENTRY+"/"+ELT_LASTMODIFIEDDATE;
    public static final String ELT_EMAIL="email";
    public static final String XPATH_EMAIL=ELT_EMAIL;

    public static final String ELT_MEMBEROFGROUP="memberofgroup";
    /**
     * Unlike the ID and display name, memberships are read from direct children of the element,
     * not from under entry.
     */
    public static final String XPATH_MEMBEROFGROUP=ELT_MEMBEROFGROUP;
    public static final String ELT_MEMBEROFBOOK="memberofbook";
    public static final String XPATH_MEMBEROFBOOK=ELT_MEMBEROFBOOK;

    public static final String XPATH_BOOKTYPE="@booktype";
    public static final String XPATH_BOOKOC="bookoc";
    public static final String LOCAL_BOOKOC="piLocalBook";

    //instance variables
    private Element _entryElement=null;
    private String _entryID=null;		// entryID
    private String _entryName=null;		// displayName
    private String[] _groupMembership=null;	// all the groups the entry belongs too
    private String[] _bookMembership=null;	// all the books the entry belongs too

    public Entry(Element e) throws PStoreException
    {
	// Must be assigned first, because the lookups below read _entryElement.
	_entryElement = e;
	_entryID = getValueByXPath(XPATH_ENTRYID);
	// Display name and memberships are read only once the ID has passed this check.
	if (_entryID != null && _entryID.length() > 0)
	{
	    // sets up the entry name
	    _entryName = getValueByXPath(XPATH_DISPLAYNAME);

	    // sets up the groupMembership info
	    _groupMembership = getValuesByXPath(XPATH_MEMBEROFGROUP);
	    _bookMembership = getValuesByXPath(XPATH_MEMBEROFBOOK);
	}
	else
	{
	    throw new PStoreException(PStoreException.INVALID_XML,"no entryID for entry");
	}
    }

    public String getEntryID()
    {
	return _entryID;
    }

    public String getDisplayName()
    {
	return _entryName;
    }

    /**
     * An empty array is reported as null, so callers need to test only for null.
     */
    public String[] getBookMembership()
    {
	if (_bookMembership == null || _bookMembership.length <= 0)
	    return null;
	else
	    return _bookMembership;
    }

    public String[] getGroupMembership()
    {
	if (_groupMembership == null || _groupMembership.length <= 0)
	    return null;
	else
	    return _groupMembership;
    }

    public Element getEntryElement()
    {
	return _entryElement;
    }

    public String getValueByXPath(String xpath) throws PStoreException
    {
	String ret=null;
	try
	{
	    ret=XPathTools.getValueByXPath(_entryElement,xpath);
	}
	catch (XSLProcessingException xe)
	{
	    throw new PStoreException(PStoreException.INVALID_XML,"wrong XPath:"+xpath+":"+xe.getMessage());
	}
	return ret;
    }

    public String[] getValuesByXPath(String xpath) throws PStoreException
    {
	String[] ret=null;
	try
	{
	    ret=XPathTools.getValuesByXPath(_entryElement,xpath);
	}
	catch (XSLProcessingException xe)
	{
	    throw new PStoreException(PStoreException.INVALID_XML,"wrong XPath:"+xpath+":"+xe.getMessage());
	}
	return ret;
    }

    /**
     * Uses the display name read at construction, not the entry ID.
     */
    public String toString()
    {
	return _entryName;
    }
}
