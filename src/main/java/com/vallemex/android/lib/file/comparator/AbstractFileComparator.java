/*
 * Empty package-private base type for the File comparators; it adds no members.
 */
package com.vallemex.android.lib.file.comparator;

import java.io.File;
import java.util.Comparator;

abstract class AbstractFileComparator implements Comparator<File> {
	
}
