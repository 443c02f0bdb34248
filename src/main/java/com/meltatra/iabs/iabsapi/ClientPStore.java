/*
 * Declares the client-side operations on a personal store: book management, entry lookup and
 * change, one-shot and paged searches, profiles, book and group membership, import and export, an
 * entry count and disconnect. Results come back as Book, Entry or DOM Element objects, and
 * failures are signalled as PStoreException with a reason code. A paged search is a sequence of
 * calls: pagedSearch opens it and returns an ID, getPagedSearchResult fetches pages by that ID,
 * and stopPagedSearch ends it.
 */
package com.meltatra.iabs.iabsapi;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

public interface ClientPStore 
{
    /*
     * Book management
     */
    Book[] listBooks(String objectClass) throws PStoreException;
    Book getBook(String book) throws PStoreException;
    String addBook(Element bookInfo) throws PStoreException;
    void modifyBook(String book,Element bookInfo) throws PStoreException;
    void deleteBook(String book) throws PStoreException;

    /*
     * Entry management
     */
    String getServerTime() throws PStoreException;
    String getVersion() throws PStoreException;
    Element getUserPrefs() throws PStoreException;
    Book getDefaultBook(String userID) throws PStoreException;
    /**
     * Returns the whole result in one Element, whereas pagedSearch returns only an ID for later
     * page fetches.
     */
    Element search(String book,String filter,String[] attrsToReturn,String[] dnsToSearch,String sortHint) throws PStoreException;
    /**
     * The returned search ID is the key for getPagedSearchResult and stopPagedSearch.
     */
    String pagedSearch(String book,String filter,String[] attrsToReturn,String[] dnsToSearch,String sortHint,int pageSize) throws PStoreException;
    Element getPagedSearchResult(String searchID,int pageID) throws PStoreException;
    void stopPagedSearch(String searchID) throws PStoreException;
    /**
     * Two overloads let an entry be fetched either within a named book or by its entry spec alone.
     */
    Entry getEntry(String book,String entrySpec) throws PStoreException;
    Entry getEntry(String entrySpec) throws PStoreException;
    /**
     * Takes an array of books so a single entry can be added to several books in one call.
     */
    String addEntry(String[] books,Element entryInfo) throws PStoreException;
    void modifyEntry(String book,String entryID,Element entryInfo) throws PStoreException;
    void modifyEntry(String entryID,Element entryInfo) throws PStoreException;
    void deleteEntry(String book,String entryID) throws PStoreException;
    Element getProfile(String userID) throws PStoreException;
    /**
     * This is the only method in the interface that declares no checked exception.
     */
    Element getUserProfile(String userID,boolean returnInfo);
    void modifyProfile(String userID,Element profileInfo) throws PStoreException;
    void addBookMember(String bookID,String memberID) throws PStoreException;
    void removeBookMember(String bookID,String memberID) throws PStoreException;

    /*
     * Operations on groups
     */
    void addGroupMember(String group,String memberID,String dups) throws PStoreException;
    void removeGroupMember(String group,String memberID,String dups) throws PStoreException;
    /**
     * Unlike search, attrsToReturn here is a single String rather than an array.
     */
    Element expandGroup(String group,String attrsToReturn,String[] entrySpec,String orderBy,String returnInfo)  throws PStoreException;

    /*
     * Import and export of entries
     */
    void importEntry(String target,String format,InputStream input,Element returnInfo) throws PStoreException;
    void exportEntry(String target,String entrySpec,String format,String charset,OutputStream output) throws PStoreException;

    /*
     * Utility functions
     */
   
    // get the number of entries in the store
    public int getEntriesCount() throws PStoreException;

    /*
     * Disconnect
     */
    void disconnect() throws PStoreException;
}
