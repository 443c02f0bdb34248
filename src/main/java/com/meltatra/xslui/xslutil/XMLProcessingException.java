package com.meltatra.xslui.xslutil;

/**
 * Thrown when an XML document cannot be parsed or written.
 */
public class XMLProcessingException extends Exception
{
    /**
     * Carries only a message and no cause.
     */
    public XMLProcessingException(String message)
    {
	super(message);
    }
}
