/*
 * Accepts every path that is not a directory, including paths that do not exist.
 */
package com.vallemex.android.lib.file.filter;

import java.io.File;
import java.io.FileFilter;

public class FileFileFilter implements FileFilter{

	public boolean accept(File file) {
		return !file.isDirectory();
	}

};
