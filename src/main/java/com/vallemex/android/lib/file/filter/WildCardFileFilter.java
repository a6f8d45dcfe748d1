package com.vallemex.android.lib.file.filter;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts files and directories whose whole name matches the wildcard (case-sensitive): '*' stands
 * for any run of characters, '?' for exactly one. For example "*.jp?g" matches "a.jpeg".
 */
public class WildCardFileFilter implements FileFilter{

	private Pattern pattern;

	public WildCardFileFilter(String wildcard){
		StringBuilder regex = new StringBuilder();
		for (char c : wildcard.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		this.pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	public boolean accept(File file) {
		return pattern.matcher(file.getName()).matches();
	}

};
