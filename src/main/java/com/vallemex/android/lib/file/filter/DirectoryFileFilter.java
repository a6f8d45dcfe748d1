/*
 * Accepts a path only when it names an existing directory.
 */
package com.vallemex.android.lib.file.filter;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFileFilter implements FileFilter{

	public boolean accept(File file) {
		return file.isDirectory();
	}

};
