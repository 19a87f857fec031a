/*
 * Holds process-wide fields. p is the same constant as productName, and sinfo is one mutable raw
 * map shared by every user of this class.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's product names and its licence information. sinfo is filled only by a licence check
 * that passes; without a key it stays empty and the paths that read it refuse.
 */
public class MediaStreamBase
{
	public static final String productName = "";
	public static final String p = productName;
	public static final String serverType = "";

	public static Map sinfo = new HashMap();
}
