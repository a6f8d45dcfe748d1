package com.vallemex.android.lib.validation;

import java.util.regex.Pattern;

public class FileNameValidator {
	
	/**
	 * A regex character class matching every character that is rejected in file names.
	 */
	final static String ILLEGAL_EXP = "[:\\\\/%*?:|\"<>]";
	
	/**
	 * Check if you can use the file name.
	 * @return true if you can use the name.
	 */
	public static boolean isValidFileName(String name) {
		// Null, empty or whitespace-only names are invalid.
		if (name == null || name.trim().length() == 0){
			return false;
		}
		final Pattern P = Pattern.compile(ILLEGAL_EXP);
		return !P.matcher(name).find();
	}

	public static String makeValidFileName(String name, String replacement){
		if(name == null || name.trim().length() == 0 || replacement == null){
			// A null or blank name, or a null replacement, yields the current epoch millis as the
			// name.
			return String.valueOf(System.currentTimeMillis());
		}
		// Each illegal character is replaced on its own. The replacement is a regex replacement
		// string, so "$" and "\" in it are special.
		return name.replaceAll(ILLEGAL_EXP, replacement);
	}
	
}
