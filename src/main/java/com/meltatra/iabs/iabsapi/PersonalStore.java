package com.meltatra.iabs.iabsapi;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Server-side store operations; wildcard flags and Vector arguments replace the arrays used by
 * ClientPStore.
 */
public interface PersonalStore 
{
    /*
     * ****************************************************************
     *        Book management ops
     * ****************************************************************
     */

    /*
     * listBooks:
     * 
     * List the books present in the personal store, optionally
     * restricted to the given object class.
     * 
     * returns an array of Book objects.
     */
    Book[] listBooks(String objectClass) throws PStoreException;

    /*
     * getBook:
     * 
     * Retrieve the information about a specific book.
     * 
     * returns the Book object containing the book information.
     */
    Book getBook(String book) throws PStoreException;

    /**
     * The variant without the flag leaves the choice of wildcard setting to the implementation.
     */
    String addBook(Element bookInfo,boolean wildcard) throws PStoreException;
    String addBook(Element bookInfo) throws PStoreException;
    void modifyBook(String book,Element bookInfo) throws PStoreException;
    void modifyBook(String book,Element bookInfo,boolean wildcard) throws PStoreException;
    void deleteBook(String book) throws PStoreException;

    /*
     * getDefaultBook:
     * 
     * Returns the default book for the given user.
     *
     * returns the Book object containing the book information.
     */
    Book getDefaultBook(String userID) throws PStoreException;

    /*
     * getServerTime:
     * 
     * This method returns the server's current time.
     */
    String getServerTime() throws PStoreException;

    /*
     * getVersion:
     * 
     * This method returns the server's version.
     */
    String getVersion() throws PStoreException; 

    /*
     * searchBook:
     * 
     * book 	 The bookname.
     * filter	 The filter the entries should match.
     * attrs 	 The name of the attributes to be fetched.
     * entriesToSearch  The particular entries to search.
     * sortHint	 Sort hint string.
     * entryElement 	The element receiving the results.
     */
    void searchBook(String book,String filter,Vector attrsToReturn,Vector entriesToSearch,String sortHint,Element entryElement) throws PStoreException;

    /*
     * Paged variant of searchBook: returns an identifier (searchResultID)
     * used to retrieve the pages of the result.
     */
    String searchBook(String book,String filter,Vector attrsToReturn,Vector entriesToSearch,String sortHint,int maxResults) throws PStoreException;
    /**
     * Writes the page with number pageID of an earlier paged search into entryElement.
     */
    void getResult(String searchResultID,int pageID,Element entryElement) throws PStoreException;
    /**
     * Releases a paged search; the TOO_MANY_PSEARCH reason code exists for when too many stay
     * open.
     */
    void stopSearch(String searchResultID) throws PStoreException;

    /*
     * ****************************************************************
     *          Entry management ops
     * ****************************************************************
     */

    /*
     * getEntry : returns the entry found, either by book and entry name
     * or by entryID. If entryElement is provided, the information
     * retrieved is put into that element.
     */
    Entry getEntry(String book,String entryName,Element entryElement) throws PStoreException; 
    /**
     * The one-string forms differ by argument count: this one takes a book plus a target element,
     * while getEntry(String) takes an entryID.
     */
    Entry getEntry(String book,Element entryElement) throws PStoreException;
    Entry getEntry(String book,String entryName) throws PStoreException;
    Entry getEntry(String entryID) throws PStoreException;

    /*
     * addEntry:
     * 
     * books	The books where the entry will be added.
     * entryInfo	The entry information.
     */
    String addEntry(String[] books,Element entryInfo) throws PStoreException;
    String addEntry(String[] books,Element entryInfo,boolean wildcard) throws PStoreException;
    void modifyEntry(String book,String entryID,Element entryInfo) throws PStoreException; 
    void modifyEntry(String book,String entryID,Element entryInfo,boolean wildcard) throws PStoreException; 
    /**
     * Despite the name, entryName is the element holding the new entry data.
     */
    void modifyEntry(String entryID,Element entryName) throws PStoreException;
    void modifyEntry(String entryID,Element entryName,boolean wildcard) throws PStoreException;
    void deleteEntry(String book,String entryID) throws PStoreException; 

    /*
     * addProfile:
     *
     * the API returns the entryID of the profile.
     */
    String addProfile(Element profileInfo) throws PStoreException;    
    /**
     * A switch with no exception, which sets whether later searches include entries marked
     * deleted.
     */
    void searchDeletedEntries(boolean doIt);

    /*
     * getProfile:
     * 
     * userID  	The userID of the profile the user is looking for. 
     */
    Element getProfile(String userID) throws PStoreException;

    /**
     * Declares no PStoreException, so failures have to surface through the return value.
     */
    Element getUserProfile(String displayName,boolean returnInfo);
    Element getUserPrefs();
    void modifyProfile(String userID,Element profileInfo) throws PStoreException;
    void addBookMember(String book,String memberID) throws PStoreException;
    /**
     * The member removed is passed as groupID, matching memberID in addBookMember.
     */
    void removeBookMember(String book,String groupID) throws PStoreException;

    /*
     * ****************************************************************
     *              Operations on groups
     * ****************************************************************
     */
    void addGroupMember(String groupID,String entryID,String book) throws PStoreException;
    /**
     * book names the book that holds the group and the member.
     */
    void removeGroupMember(String groupID,String entryID,String book) throws PStoreException;

    /*
     * expandGroup: puts the entries of the group into entryElement.
     */
    void expandGroup(String groupID,String book,Vector entrySpec,String entryFilter,String group,Element entryElement)  throws PStoreException;

    /*
     * expandGroups: expands each group listed in groupsElement.
     */
    void expandGroups(Element groupsElement,Vector entrySpec,String entryFilter,String group) throws PStoreException;

    /*
     * importEntry:
     *
     * book	The book (or group) to which the entries will be added.
     * format	A MIME type specifying the format of the input.
     * stream	The input stream containing the entries to be added.
     * returnInfo	The return information.
     */
    void importEntry(String book,String format,InputStream stream,Element returnInfo) throws PStoreException;

    /*
     * exportEntry:
     * 
     * book	The book of the entries to be exported.
     * entryID	The identifier of the entries to be exported.
     * format	The MIME type defining the format.
     */
    void exportEntry(String book,String entryID,String format,String charset,OutputStream stream) throws PStoreException;

    /*
     * ****************************************************************
     *          Utility functions
     * ****************************************************************
     */
   
    /* 
     * get the number of entries in the store
     */ 
    int getEntriesCount() throws PStoreException;

    /*
     * disconnect: if a connection was held, close it.
     */
    void disconnect() throws PStoreException;

    /**
     * days gives the age threshold and maxDelete caps the number removed; shouldCommit chooses
     * whether the removal is committed; the count is returned.
     */
    int purgeEntries(String bookName,boolean shouldCommit,int days,int maxDelete) throws PStoreException;

    /**
     * Purges across the whole store by age and returns the results in a Hashtable.
     */
    Hashtable purgeAll(int days) throws PStoreException;
}
