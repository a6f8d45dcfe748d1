/*
 * Orders entries by last-modified time with directories first; the boolean constructor makes newer
 * entries sort first.
 */
package com.vallemex.android.lib.file.comparator;

import java.io.File;
import java.io.Serializable;

public class FileModifiedDateComparator extends AbstractFileComparator implements Serializable {

	static final long serialVersionUID = -1774934325555375621L;

	private int multiplier = 1;

	public FileModifiedDateComparator() {
	}

	public FileModifiedDateComparator(boolean decrand) {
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
			// Only the sign of the long difference is used; casting a gap of 3,000,000,000 ms to
			// int would give a negative value and invert the order.
			long diff = o1.lastModified() - o2.lastModified();
			if (diff > 0) {
				result = 1 * multiplier;
			} else if (diff < 0) {
				result = -1 * multiplier;
			} else {
				result = 0;
			}
		}

		return result;
	}
}
