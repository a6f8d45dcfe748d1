package com.vallemex.android.lib.file.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files and directories whose name starts with the prefix (case-sensitive).
 */
public class PrefixFileFilter implements FileFilter{

	private String prefix;

	public PrefixFileFilter(String prefix){
		this.prefix = prefix;
	}

	public boolean accept(File file) {
		return file.getName().startsWith(prefix);
	}

};
