package com.meltatra.xslui.xslutil;

/**
 * Thrown when an XPath expression cannot be compiled or evaluated.
 */
public class XSLProcessingException extends Exception
{
    /**
     * Thrown by XPathTools; its message always starts with the failing path.
     */
    public XSLProcessingException(String message)
    {
	super(message);
    }
}
