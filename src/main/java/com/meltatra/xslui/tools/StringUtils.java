package com.meltatra.xslui.tools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * String helpers of the UI tools.
 */
public class StringUtils
{
    /**
     * Encodes the UTF-8 bytes of a string in Base64, as a Basic authorization header wants them.
     */
    public static String b64Encode(String s)
    {
	// UTF-8 is fixed, so a non-ASCII password encodes the same whatever the platform's default
	// charset.
	return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Joins the strings with ",".
     */
    public static String stringArrayToString(String[] strings)
    {
	// There is no escaping, so a comma inside an element cannot be told apart from the separator.
	return String.join(",",strings);
    }
}
