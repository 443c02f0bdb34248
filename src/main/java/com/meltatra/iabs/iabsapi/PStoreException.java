/*
 * Signals a personal store failure through an integer reason code plus optional details and extra
 * text. Each constructor builds the message from a fixed text table indexed by the reason. Any
 * code outside the table is clamped to UNKNOWN_REASON, in both the message and getReason. The two
 * static methods turn an exception into a PStoreException DOM element with reason and details
 * attributes, and parse such an element back. The extra text is not carried in that element.
 */
package com.meltatra.iabs.iabsapi;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PStoreException extends Exception 
{
    public static final int NO_ERROR=0;
    public static final int CANT_OPEN_PS=1;
    public static final int INVALID_ENTRY=2;
    public static final int INVALID_XML=3;
    public static final int NO_SUCH_ENTRYID=4;
    public static final int INVALID_FILTER=5;
    public static final int INVALID_PARAMETER=6;
    public static final int TOO_MANY_PSEARCH=7;
    public static final int DB_ERROR=8;
    public static final int XML_ERROR=9;
    public static final int REMOTE_BOOK_NOT_ALLOWED=10;
    public static final int LOOP_DETECTED=11;
    public static final int NOT_A_GROUP=12;
    public static final int CANT_ADD_MEMBER_TO_ITSELF=13;
    public static final int WILDCARD_NOT_ALLOWED=14;
    public static final int NOT_ON_PAGE_BOUNDARY=15;
    public static final int NO_WRITE=16;
    public static final int QUOTA_EXCEEDED=17;
    public static final int QUOTA_WARNING=18;
    public static final int DUPLICATE_ENTRY=19;
    public static final int UNKNOWN_REASON=20;
    public static final int CLIENT_TIMEOUT=21;
    public static final int INVALID_EMAIL_ADDRESS=22;
    public static final int SESSION_NOT_ESTABLISHED=23;
    public static final int DEFAULT_PSROOT_ERROR=24;
    public static final int WABP_VERSION_MISSING=25;
    public static final int XML_NOT_IN_ORDER=26;
    /**
     * One past the highest public code and equal to the table's length of 27; a new code needs a
     * table entry and a higher bound here, or it is clamped to UNKNOWN_REASON.
     */
    private static final int LAST_ERROR=27;

    public static final String ELT_PSTOREEXCEPTION="PStoreException";
    public static final String ATTR_REASON="reason";
    public static final String ATTR_DETAILS="details";
        
    private int _reason = 0;
    /**
     * Details and extra start as empty strings and are replaced only by non-null arguments, so
     * their getters never return null.
     */
    private String _details = "";
    private String _extra = "";

    static String[] _messageTable = {
	" Success",
	" Can't open Personal Store",
	" Invalid entry",
	" Invalid XML",
	" No such entryID",
	" The filter provided is invalid",
	" The parameter provided is invalid",
	" Too many opened paged searches",
	" Database error",
	" Error creating or manipulating XML document",
	"The operation takes only local books as parameters",
	"addGroupMember op. failed because of a loop in the group structure",
	"The entry is not a group",
	"A group/book cant be added as a member of itself",
        "Wilcard search not allowed on this book",
        "First entry not on a page boundary", 
        "No write operation allowed on this book",
        "Quota exceeded",
        " Quota warning",
        " Entry already exist",
        " Unknown reason",
        " Client timeout exeeded",
        " Invalid email address",
        " Session is not established, either you haven't logged in or authentication failed due to invalid credentials.",
        " Unable to get default psRoot",
        "WABP version not configured",
        "XML data is not according xlate"
    };

    
    public PStoreException(int reason)
    {
	// The range check guards the array index: a reason of 42 or -1 yields the message " Unknown
	// reason" and a stored reason of 20.
	super(_messageTable[reason >= NO_ERROR && reason < LAST_ERROR ? reason : UNKNOWN_REASON]);
	if (reason >= NO_ERROR && reason < LAST_ERROR)
	{
	    _reason = reason;
	}
        else
	{
	    _reason = UNKNOWN_REASON;
	}
    }
    
    public PStoreException(int reason,String details)
    {
	// The details follow the table text after " : ", e.g. reason 3 with "bad tag" gives " Invalid
	// XML : bad tag".
	super(_messageTable[reason >= NO_ERROR && reason < LAST_ERROR ? reason : UNKNOWN_REASON]+" : "+details);

	if (reason >= NO_ERROR && reason < LAST_ERROR)
	{
	    _reason = reason;
	}	
        else
	{
	    _reason = UNKNOWN_REASON;
	}

	if (details != null)
	{
            _details = details;
	}	
    }

    public PStoreException(int reason,String details,String extra)
    {
	super(_messageTable[reason >= NO_ERROR && reason < LAST_ERROR ? reason : UNKNOWN_REASON]+" : "+details);
	if (reason >= NO_ERROR && reason < LAST_ERROR)
	{
	    _reason = reason;
	}
        else
	{
	    _reason = UNKNOWN_REASON;
	}

	if (details != null)
	{
            _details = details;
	}

	if (extra != null)
	{
            _extra = extra;
	}	
    }
    
    public int getReason()
    {
	return _reason;
    }

    /**
     * Uses the same clamping as the constructors, so any int returns some table text.
     */
    public static String getDetailsForReason(int reason)
    {
        return _messageTable[reason >= NO_ERROR && reason < LAST_ERROR ? reason : UNKNOWN_REASON];
    }

    public String getDetails()
    {
	return _details;
    }

    public String getExtraDetails()
    {
	return _extra;
    }

    /**
     * Only reason and details are written; the extra text and the table message are not carried.
     * The element is created by doc but not attached to it.
     */
    public static Element exceptionToElement(PStoreException e,Document doc) 
    {
	Element elt=doc.createElement(ELT_PSTOREEXCEPTION);
	elt.setAttribute(ATTR_REASON,Integer.toString(e.getReason()));
	elt.setAttribute(ATTR_DETAILS,e.getDetails());
	return elt;
    }

    /**
     * Returns null rather than throwing when the element's tag name is not PStoreException.
     */
    public static PStoreException elementToException(Element e)
    {
	int reason=UNKNOWN_REASON;
	String details="no details";

	if (!ELT_PSTOREEXCEPTION.equals(e.getTagName()))
	{
	    return null;
	}

	details=e.getAttribute(ATTR_DETAILS);
	String reasonStr=e.getAttribute(ATTR_REASON);
	try {
	    // A missing reason attribute gives an empty string, which fails here. Reason then stays
	    // UNKNOWN_REASON and details becomes, e.g., "Illegal reason: " followed by the details
	    // text.
	    reason=Integer.parseInt(reasonStr);
	}
	catch (NumberFormatException ne)
	{
	    details="Illegal reason: "+reasonStr+details;
	}

	// Going through the constructor clamps an out-of-range number such as 99 to UNKNOWN_REASON.
	return new PStoreException(reason,details);
    }
}
