package com.meltatra.xslui.xslutil;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads string values out of a DOM element with XPath paths relative to that element.
 */
public class XPathTools
{
    /**
     * The string value of the first node that the path selects, or null when it selects none.
     */
    public static String getValueByXPath(Element e,String xpath) throws XSLProcessingException
    {
	NodeList nodes = selectNodes(e,xpath);
	// An empty selection gives null rather than "", so a missing node can be told from an empty
	// one.
	if (nodes.getLength() <= 0)
	    return null;
	// For an element this is the concatenated text of all its descendants; for an attribute it is
	// the attribute's value.
	return nodes.item(0).getTextContent();
    }

    /**
     * The string values of all the nodes that the path selects, in document order.
     */
    public static String[] getValuesByXPath(Element e,String xpath) throws XSLProcessingException
    {
	NodeList nodes = selectNodes(e,xpath);
	// An empty selection gives a zero-length array, never null.
	String[] values = new String[nodes.getLength()];
	for (int i=0; i<values.length; i++)
	{
	    values[i] = nodes.item(i).getTextContent();
	}
	return values;
    }

    private static NodeList selectNodes(Element e,String xpath) throws XSLProcessingException
    {
	try
	{
	    // The path is evaluated relative to e, so "email" selects e's email children. A path
	    // yielding a string or number instead of nodes also ends in the catch.
	    return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath,e,XPathConstants.NODESET);
	}
	catch (XPathExpressionException xe)
	{
	    // The cause's message is preferred when there is one; the path is prefixed to it either
	    // way.
	    throw new XSLProcessingException(xpath+": "+(xe.getCause() != null ? xe.getCause().getMessage() : xe.getMessage()));
	}
    }
}
