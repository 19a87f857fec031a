/*
 * Holds process-wide defaults and small helpers for ${name} expansion, optional security provider
 * registration and NTP time conversion. The static fields are read once, when the class loads.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtils
{
	/**
	 * Captured when the class loads, so later changes to the JVM default locale or time zone are
	 * not reflected here.
	 */
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final long NTP_EPOCH_OFFSET = 2208988800000L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * Replaces each ${name} by the value the map gives for it, else by the Java system property or
	 * the environment variable of that name; unknown names stay as they are.
	 */
	public static String expandEnvironmentVariables(String str, Map<String, ?> variables)
	{
		if (str == null)
			return null;
		Matcher m = VARIABLE.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			// The map is checked first, then the system property, then the environment variable,
			// which getProperty returns as its default. For example, "${HOME}/x" with no map entry
			// and no property becomes the HOME environment value followed by /x.
			Object value = variables != null ? variables.get(m.group(1)) : null;
			if (value == null)
				value = System.getProperty(m.group(1), System.getenv(m.group(1)));
			// quoteReplacement keeps any $ and \ in values literal, instead of letting them be
			// read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value.toString() : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Adds the Bouncy Castle provider when its jar is on the class path; without it the JDK's
	 * providers do the work.
	 */
	public static synchronized void addBouncyCastleSecurityProvider()
	{
		try
		{
			// The class is loaded by name, so there is no compile-time dependency. Any failure,
			// including a missing class, is silently ignored.
			Provider provider = (Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
			// The provider is added only when none with that name is installed, so repeated calls
			// do not register it twice.
			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * 64-bit NTP time (seconds since 1900 in the high word, the fraction in the low word) of a UTC
	 * time in milliseconds.
	 */
	public static long toNTPTime(long utcMillis)
	{
		// Moves the Unix-based time to the 1900 epoch; utcMillis 0 gives seconds 2208988800 and
		// fraction 0.
		long millis = utcMillis + NTP_EPOCH_OFFSET;
		long seconds = millis / 1000;
		// Scales the millisecond remainder to units of 1/2^32 second, so 500 ms gives 0x80000000.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}
}
