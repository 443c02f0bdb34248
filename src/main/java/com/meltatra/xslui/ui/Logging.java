package com.meltatra.xslui.ui;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;

/**
 * Holds the handler that the UI's tools log to.
 */
public class Logging
{
    private static Handler _logHandler=null;

    /**
     * The shared handler, created at the first call; it writes to the console.
     */
    public static synchronized Handler getLogHandler()
    {
	// The method is synchronized so that callers racing on the first call all get the same
	// handler.
	if (_logHandler == null)
	{
	    _logHandler = new ConsoleHandler();
	}
	return _logHandler;
    }
}
