package com.vallemex.android.lib.file.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files and directories whose name ends with the suffix (case-sensitive), e.g. ".txt".
 */
public class SuffixFileFilter implements FileFilter{

	private String suffix;

	public SuffixFileFilter(String suffix){
		this.suffix = suffix;
	}

	public boolean accept(File file) {
		return file.getName().endsWith(suffix);
	}

};
