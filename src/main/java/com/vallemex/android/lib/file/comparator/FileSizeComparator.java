/*
 * Orders entries by byte length with directories first; passing true makes larger files sort
 * first.
 */
package com.vallemex.android.lib.file.comparator;

import java.io.File;
import java.io.Serializable;

public class FileSizeComparator extends AbstractFileComparator implements Serializable {

	static final long serialVersionUID = -6158216477246792637L;

	private int multiplier = 1;

	public FileSizeComparator() {
	}

	public FileSizeComparator(boolean decrand) {
		if (decrand) {
			multiplier = -1;
		}
	}

	@Override
	public int compare(File o1, File o2) {
		int result;

		if (o1.isDirectory() && !o2.isDirectory()) {
			result = -1;
		} else if (!o1.isDirectory() && o2.isDirectory()) {
			result = 1;
		} else {
			// The long difference is reduced to its sign, so sizes that differ by more than the
			// int range still compare correctly, e.g. 3 GB against 0 bytes gives 1.
			long diff = o1.length() - o2.length();
			if (diff < 0) {
				result = -1 * multiplier;
			} else if (diff > 0) {
				result = 1 * multiplier;
			} else {
				result = 0;
			}
		}

		return result;
	}
}
