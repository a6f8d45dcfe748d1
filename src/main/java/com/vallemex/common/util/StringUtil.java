package com.vallemex.common.util;

public class StringUtil {

	/**
	 * True for null or "". A string of spaces is not empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * True when any of the strings is null or "".
	 */
	public static boolean isAnyEmpty(String... strs) {
		for (String str : strs) {
			if (isEmpty(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The display path of a child: "Home > Docs" and "Work" give "Home > Docs > Work". Readers
	 * split it on ">" and trim the parts. An empty parent gives the name alone.
	 */
	public static String makePath(String parentPath, String name) {
		if (isEmpty(parentPath)) {
			return name;
		}
		return parentPath + " > " + name;
	}
}
