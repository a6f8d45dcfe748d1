/*
 * Static checks for e-mail addresses and file names; the file-name methods pass straight through
 * to FileNameValidator, so their rules and replacements live there.
 */
package com.vallemex.common.util;

import android.util.Patterns;

import com.vallemex.android.lib.validation.FileNameValidator;

public class ValidateUtil {

	/**
	 * Checks the syntax only; null is not valid.
	 */
	public static boolean isValidEmailAddress(String email) {
		// The null test comes first because matcher would throw on null.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isValidFileName(String name) {
		return FileNameValidator.isValidFileName(name);
	}

	public static String makeValidFileName(String name, String replacement) {
		return FileNameValidator.makeValidFileName(name, replacement);
	}
}
