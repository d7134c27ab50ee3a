package com.teltatec.adapter.idp.amazon.util;

import org.shaded.amazonik.apache.commons.lang.StringEscapeUtils;

/**
 * This class prevents log injection.
 *
 */
public class LogCleaner {

	/**
	 * This method cleans up the input string so it can be logged.
	 * 
	 * @param theField
	 * @return the cleaned up string
	 */
	public static String clean(String theField) {
		// Null and empty input are returned unchanged.
		if (theField != null && !theField.isEmpty()) {
			try {
				// Replace new line, tab, semicolon and quote characters with underscores to prevent log injection
				theField = theField.replace('\n', '_')
						.replace('\r', '_')
						.replace('\t', '_')
						.replace(';', '_')
						.replace("\"", "_");
				// Escape special HTML characters to prevent cross site scripting
				theField = StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(theField));				
			} catch (Exception exception) {
				// On any failure a fixed marker is returned, so the raw input is never logged.
				theField = "LogCleaner Error";
			}
		}
		return theField;
	}
	
}
