package com.vallemex.android.lib;

/**
 * Checked exception of the library, carrying a message.
 */
public class ZException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZException(String message) {
		super(message);
	}
}
