/*
 * Orders entries by case-insensitive name, with directories before files whichever direction is
 * chosen.
 */
package com.vallemex.android.lib.file.comparator;

import java.io.File;
import java.io.Serializable;

public class FileNameComparator extends AbstractFileComparator implements Serializable {

	static final long serialVersionUID = -6158216477246792637L;

	private int multiplier = 1;

	public FileNameComparator() {
	}

	public FileNameComparator(boolean decrand) {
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
			// Lowercasing first puts "a.txt" before "B.txt"; a plain compareTo would reverse them
			// because uppercase letters sort before lowercase ones.
			result = multiplier * o1.getName().toLowerCase()
					.compareTo(o2.getName().toLowerCase());
		}
		return result;
	}

}
