/*
 * Orders entries by the lowercase text after the last dot, with directories first; among files,
 * names without a dot come before names with one unless reversed.
 */
package com.vallemex.android.lib.file.comparator;

import java.io.File;
import java.io.Serializable;

public class FileTypeComparator extends AbstractFileComparator implements Serializable {

	static final long serialVersionUID = -6158216477246792637L;

	private int multiplier = 1;

	public FileTypeComparator() {
	}

	public FileTypeComparator(boolean decrand) {
		if (decrand) {
			multiplier = -1;
		}
	}

	@Override
	public int compare(File o1, File o2) {
		int result = 0;

		if (o1.isDirectory() && !o2.isDirectory()) {
			result = -1;
		} else if (!o1.isDirectory() && o2.isDirectory()) {
			result = 1;
		} else {
			String ext1 = o1.getName().toLowerCase();
			String ext2 = o2.getName().toLowerCase();

			int dot1 = ext1.lastIndexOf(46);
			int dot2 = ext2.lastIndexOf(46);

			// substring(dot + 1) with dot at -1 keeps the whole name, so two names without a dot
			// compare in full, e.g. "makefile" before "readme"; equal suffixes return 0 and keep
			// listing order.
			if ((dot1 == -1) == (dot2 == -1)) {
				// both or neither have an extension
				ext1 = ext1.substring(dot1 + 1);
				ext2 = ext2.substring(dot2 + 1);
				result = ext1.compareTo(ext2);
				if (result != 0) {
					result *= multiplier;
				}
			} else if (dot1 == -1) {
				result = -1 * multiplier;
			} else {
				result = 1 * multiplier;
			}
		}

		return result;
	}
}
