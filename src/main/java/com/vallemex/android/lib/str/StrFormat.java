/*
 * Each constant carries one date pattern string, which getFormat returns unchanged to callers.
 */
package com.vallemex.android.lib.str;

/**
 * SimpleDateFormat patterns for StrFormatUtil.
 */
public enum StrFormat {

	MMddyyyy("MMddyyyy");

	private final String format;

	StrFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}
}
