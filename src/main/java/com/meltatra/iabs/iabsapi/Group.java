/*
 * Builds a group entry; all parsing and ID checks come from Entry.
 */
package com.meltatra.iabs.iabsapi;

import org.w3c.dom.Element;

public class Group extends Entry
{
    // XML binding
    public static final String ELT_GROUP="group";

    public Group(Element e) throws PStoreException
    {
	super(e);
    }
}
