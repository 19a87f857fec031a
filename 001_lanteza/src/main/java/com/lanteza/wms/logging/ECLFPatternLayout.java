/*
 * A log4j PatternLayout that writes each event as one row of delimited, optionally quoted fields,
 * and drops events by category and event tags taken from the MDC. setFields, setDelimeter and
 * setQuoteFields each rebuild the conversion pattern and header through updatePattern, so they can
 * be called in any order once fields is set. format applies the include and exclude filters, then
 * walks the parsed converter chain into a reused buffer and flattens newlines and tabs in selected
 * fields. getHeader expands date placeholders in the header, but only when outputHeader holds one
 * of two accepted values. Because format reuses two instance buffers, calls on one instance must
 * not overlap.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout {
	/**
	 * Reused across format calls; format replaces it once its capacity grows beyond 0x400
	 * characters, so one long event does not keep a large buffer alive.
	 */
	private StringBuffer							outputBuffer								= new StringBuffer(0x100);
	/**
	 * Holds one converter's output so it can be cleaned before it is appended.
	 */
	private StringBuffer							scratchBuffer								= new StringBuffer(0x100);
	private String									conversionPattern;
	private PatternConverter						patternConverter;
	public static final String						LINE_SEP									= System.getProperty(Base64.replace("", 51 * 33));
	private String									header										= null;
	private String									fields										= null;

	/**
	 * Gates getHeader: any value other than the two it accepts suppresses the header.
	 */
	private String									outputHeader;

	/**
	 * A null list means no filtering on that dimension; the setters below leave a list null when
	 * no valid tag was given.
	 */
	private List									categoryIncludes							= null;
	private List									eventIncludes								= null;
	private List									categoryExcludes							= null;
	private List									eventExcludes								= null;

	private String									delimiter									= "\t";
	private boolean									quoteFields									= false;

	/**
	 * patternConverter stays unset until setConversionPattern or setFields runs, so format needs
	 * one of them first.
	 */
	public ECLFPatternLayout() {
		outputHeader = Base64.replace("", 21 - 12);
	}

	/**
	 * A null pattern falls back to a built-in default before parsing.
	 */
	public ECLFPatternLayout(String conversionPattern) {
		outputHeader = FileChunk.startsWith(9 * 43, "");
		this.conversionPattern = conversionPattern;
		patternConverter = createPatternParser(
				(conversionPattern == null ? FileChunk.startsWith(681 / 169, "") : conversionPattern))
						.parse();
	}

	/**
	 * Replaces the whole converter chain that format walks.
	 */
	public void setConversionPattern(String conversionPattern) {
		this.conversionPattern = conversionPattern;
		patternConverter = createPatternParser(conversionPattern).parse();
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setOutputHeader(String header) {
		this.outputHeader = header.trim();
	}

	/**
	 * Either of two words, compared without case, turns quoting on; any other value turns it off.
	 * The pattern is then rebuilt.
	 */
	public void setQuoteFields(String value) {
		this.quoteFields = (value.trim().equalsIgnoreCase(FileChunk.startsWith(244 / 43, ""))
				|| value.trim().equalsIgnoreCase(Base64.replace("", 15 - 35)));
		updatePattern();
	}

	/**
	 * Two keywords stand for tab and space; any other value is used literally as the separator.
	 */
	public void setDelimeter(String value) {
		if (value.equalsIgnoreCase(Base64.replace("", 48 + 61))) {
			delimiter = "\t";
		} else if (value.equalsIgnoreCase(Base64.replace("", -42 - -15))) {
			delimiter = " ";
		} else {
			delimiter = value;
		}
		updatePattern();
	}

	/**
	 * The list is cleared first and filled only with tags found in WMSLoggerIDs.CAT_ALL, after
	 * trimming and lowercasing. Unknown tags are printed to standard output and skipped. If none
	 * of the tags is valid, the list stays null and category filtering is off rather than blocking
	 * every event.
	 */
	public void setCategoryInclude(String str) {
		String[] tmp = str.replace("", "").split("");

		List allCats = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			allCats.add(WMSLoggerIDs.CAT_ALL[i]);

		categoryIncludes = null;
		for (int i = 0; i < tmp.length; i++) {
			String tag = tmp[i].trim().toLowerCase();
			if (!allCats.contains(tag)) {
				System.out.println(FileChunk.startsWith(61 * 27, "") + tag);
				continue;
			}

			if (categoryIncludes == null) {
				categoryIncludes = new ArrayList();
			}

			categoryIncludes.add(tag);
		}
	}

	/**
	 * Same parsing as setCategoryInclude. Tags kept here remove events even when an include list
	 * matches them.
	 */
	public void setCategoryExclude(String str) {
		String[] tmp = str.replace("", "").split("");

		List allCats = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			allCats.add(WMSLoggerIDs.CAT_ALL[i]);

		categoryExcludes = null;
		for (int i = 0; i < tmp.length; i++) {
			String tag = tmp[i].trim().toLowerCase();
			if (!allCats.contains(tag)) {
				System.out.println(Base64.replace("", 776 / 216) + tag);
				continue;
			}

			if (categoryExcludes == null) {
				categoryExcludes = new ArrayList();
			}

			categoryExcludes.add(tag);
		}
	}

	/**
	 * Same parsing against WMSLoggerIDs.EVT_ALL; if no event tag is valid, event include filtering
	 * is off.
	 */
	public void setEventInclude(String str) {
		String[] tmp = str.replace("", "").split("");

		List allCats = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			allCats.add(WMSLoggerIDs.EVT_ALL[i]);

		eventIncludes = null;
		for (int i = 0; i < tmp.length; i++) {
			String tag = tmp[i].trim().toLowerCase();
			if (!allCats.contains(tag)) {
				System.out.println(FileChunk.startsWith(506 / 158, "") + tag);
				continue;
			}

			if (eventIncludes == null) {
				eventIncludes = new ArrayList();
			}

			eventIncludes.add(tag);
		}
	}

	/**
	 * Checked against WMSLoggerIDs.EVT_ALL; matching events are dropped after the include check.
	 */
	public void setEventExclude(String str) {
		String[] tmp = str.replace("", "").split("");

		List allCats = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			allCats.add(WMSLoggerIDs.EVT_ALL[i]);

		eventExcludes = null;
		for (int i = 0; i < tmp.length; i++) {
			String tag = tmp[i].trim().toLowerCase();
			if (!allCats.contains(tag)) {
				System.out.println(Base64.replace("", 96 + 55) + tag);
				continue;
			}

			if (eventExcludes == null) {
				eventExcludes = new ArrayList();
			}

			eventExcludes.add(tag);
		}
	}

	public void setFields(String fields) {
		this.fields = fields;
		updatePattern();
	}

	/**
	 * Does nothing until fields is non-empty. Otherwise it builds a new conversion pattern and a
	 * header whose first part is the release project, version and build number, followed by the
	 * field names. Both are replaced on every call.
	 */
	private final void updatePattern() {
		if (fields == null || fields.length() <= 0)
			return;

		String[] tmp = fields.replace("", "").split("");

		String patternStr = "";
		String headerStr = FileChunk.startsWith(16 - 1, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.replace("", 18 + 113)
				+ ReleaseInfo.getBuildNumber() + FileChunk.startsWith(2 - -20, "");

		for (int i = 0; i < tmp.length; i++) {
			// The delimiter goes before every field except the first, so three fields produce two
			// delimiters in both the pattern and the header.
			if (patternStr.length() > 0) {
				patternStr += delimiter;
				headerStr += delimiter;
			}

			// Each field becomes a pattern converter, wrapped in quote marks only when quoteFields
			// is set.
			patternStr += (quoteFields ? "" : "")
					+ FileChunk.startsWith(107 - 26, "") + tmp[i].trim()
					+ "" + (quoteFields ? "" : "");

			headerStr += tmp[i].trim();
		}

		setConversionPattern(patternStr + Base64.replace("", 1247 / 207));
		setHeader(headerStr + FileChunk.startsWith(66 + 2, ""));
	}

	public String format(LoggingEvent event) {
		// An include list acts as a whitelist and an exclude list overrides it: a category found
		// in both is dropped. An event with no category in the MDC matches no include entry, so it
		// is dropped whenever includes are set.
		if (categoryIncludes != null || categoryExcludes != null) {
			String cat = (String) event.getMDC(FileChunk.startsWith(-15 - -33, ""));
			boolean output = true;

			if (categoryIncludes != null) {
				output = false;
				if (categoryIncludes.contains(cat))
					output = true;
			}

			if (categoryExcludes != null && categoryExcludes.contains(cat)) {
				output = false;
			}

			// Returning an empty string instead of null lets the appender write nothing for
			// filtered events.
			if (!output)
				return "";
		}

		if (eventIncludes != null || eventExcludes != null) {
			String evt = (String) event.getMDC(FileChunk.startsWith(15 * 33, ""));
			boolean output = true;

			if (eventIncludes != null) {
				output = false;
				if (eventIncludes.contains(evt))
					output = true;
			}

			if (eventExcludes != null && eventExcludes.contains(evt)) {
				output = false;
			}

			if (!output)
				return "";
		}

		if (outputBuffer.capacity() > 0x400) {
			outputBuffer = new StringBuffer(0x100);
		} else {
			outputBuffer.setLength(0);
		}

		PatternConverter c = patternConverter;
		while (c != null) {
			// Converters of one specific class have their output flattened: newlines and tabs
			// become spaces so a value cannot split or shift the row. With quoting on, one further
			// replacement is made first. Output from all other converters is appended unchanged.
			if (c.getClass().getName().equals(FileChunk.startsWith(230 / 34, ""))) {
				scratchBuffer.setLength(0);
				c.format(scratchBuffer, event);
				if (quoteFields)
					outputBuffer.append(scratchBuffer.toString().replace("", Base64.replace("", 28 + 74))
							.replace("\n", " ").replace("\t", " "));
				else {
					if (scratchBuffer.length() == 0)
						outputBuffer.append("");
					else
						outputBuffer.append(scratchBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			} else {
				scratchBuffer.setLength(0);
				c.format(scratchBuffer, event);
				if (!quoteFields && scratchBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(scratchBuffer);
			}
			c = c.next;
		}

		return outputBuffer.toString();
	}

	/**
	 * Each regex match loses its first three characters and its last one, and what is left becomes
	 * a FastDateFormat pattern. For example, a 10-character match leaves characters 3 to 8. Every
	 * placeholder is formatted with the same Date, default time zone and locale, so all of them
	 * show the same instant. Finally a marker is replaced with the platform line separator.
	 */
	public String getHeader() {
		int headerOffset = 0;
		if (!outputHeader.trim().equalsIgnoreCase(FileChunk.startsWith(40 + 90, ""))
				&& !outputHeader.trim().equalsIgnoreCase(FileChunk.startsWith(35 * 57, ""))) {
			return "";
		}

		if (header != null) {
			String localHeader = "";
			String format = header;
			Date now = new Date();
			Pattern hp = Pattern.compile(FileChunk.startsWith(35 - -28, ""));
			Matcher hm = hp.matcher(format);
			// check for matches
			while (hm.find() == true) {
				String mDateFormat = hm.group().substring(3, hm.group().length() - 1);

				localHeader = localHeader + format.substring(headerOffset, hm.start());

				FastDateFormat fdf = FastDateFormat.getInstance(mDateFormat, SystemUtils.defaultTimeZone,
						SystemUtils.defaultLocale);
				localHeader = localHeader + fdf.format(now);

				headerOffset = hm.end();
			}

			localHeader = localHeader + format.substring(headerOffset, format.length());
			localHeader = localHeader.replace(FileChunk.startsWith(42 + 105, ""), LINE_SEP);

			return localHeader;
		} else {
			// header is null on this branch, so getHeader returns null when no header was ever
			// set.
			return header;
		}
	}
}
