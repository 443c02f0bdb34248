package com.meltatra.xslui.xslutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Parses, writes and copies DOM trees; parse failures are logged to the handler it is given.
 */
public class XMLDOMBuilder
{
    /**
     * May be null, in which case parse failures are only thrown, not logged.
     */
    private Handler _logHandler=null;

    public XMLDOMBuilder(Handler logHandler)
    {
	_logHandler = logHandler;
    }

    /**
     * Parses the stream into a new document.
     * @exception XMLProcessingException when the input is not XML.
     */
    public Document parse(InputStream in,boolean namespaceAware) throws XMLProcessingException, IOException
    {
	try
	{
	    // A new factory is made on each call, so the namespace setting of one parse cannot carry
	    // over to another.
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setNamespaceAware(namespaceAware);
	    return factory.newDocumentBuilder().parse(in);
	}
	catch (SAXException | ParserConfigurationException e)
	{
	    if (_logHandler != null)
	    {
		_logHandler.publish(new LogRecord(Level.WARNING,"XML parsing failed: "+e.getMessage()));
	    }
	    // Only the message is kept; the SAX exception is not attached as the cause. An IOException
	    // from the stream passes through unlogged.
	    throw new XMLProcessingException(e.getMessage());
	}
    }

    /**
     * Writes the node as XML to the stream, which stays open.
     */
    public static void dumpNode(Node node,OutputStream out) throws XMLProcessingException
    {
	try
	{
	    // newTransformer() with no stylesheet is the identity transform, so the node is written
	    // unchanged; the stream is not closed.
	    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node),new StreamResult(out));
	}
	catch (TransformerException te)
	{
	    throw new XMLProcessingException(te.getMessage());
	}
    }

    /**
     * Appends copies of the children of from to to, which may belong to another document.
     */
    public static void copyChildren(Element from,Element to)
    {
	Document doc = to.getOwnerDocument();
	for (Node child = from.getFirstChild(); child != null; child = child.getNextSibling())
	{
	    // importNode makes a deep copy owned by to's document; appending a node from another
	    // document directly would throw WRONG_DOCUMENT_ERR. The children of from are left in
	    // place.
	    to.appendChild(doc.importNode(child,true));
	}
    }

    /**
     * Sets on to every attribute of from.
     */
    public static void copyAttributes(Element from,Element to)
    {
	NamedNodeMap attributes = from.getAttributes();
	for (int i=0; i<attributes.getLength(); i++)
	{
	    Node attribute = attributes.item(i);
	    // A same-named attribute already on to is overwritten and all others are kept; the prefix
	    // travels in the name, but the namespace URI is not set.
	    to.setAttribute(attribute.getNodeName(),attribute.getNodeValue());
	}
    }
}
