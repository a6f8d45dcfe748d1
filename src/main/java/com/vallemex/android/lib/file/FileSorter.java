/*
 * Lists a directory's entries and sorts them with a comparator chosen by SortType. Every
 * comparator puts directories ahead of files, and the reverse variants flip only the order within
 * each group. The shorter sort overloads default to NAME order with no filter.
 */
package com.vallemex.android.lib.file;

import com.vallemex.android.lib.file.comparator.FileModifiedDateComparator;
import com.vallemex.android.lib.file.comparator.FileNameComparator;
import com.vallemex.android.lib.file.comparator.FileSizeComparator;
import com.vallemex.android.lib.file.comparator.FileTypeComparator;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class FileSorter {
	

	public enum SortType {
		NAME, NAME_REVERSE ,
		DATE, DATE_REVERSE,
		SIZE, SIZE_REVERSE,
		TYPE, TYPE_REVERSE;
	}
	
	/**
	 * Each constant maps to its comparator, with true selecting descending order; a null type
	 * throws NullPointerException at the switch.
	 */
	public static Comparator<File> comparator(SortType type) {
		Comparator<File> comp = null;
		switch (type) {

		case NAME:
			comp = new FileNameComparator();
			break;
		case NAME_REVERSE:
			comp = new FileNameComparator(true);
			break;
		case DATE:
			comp = new FileModifiedDateComparator();
			break;
		case DATE_REVERSE:
			comp = new FileModifiedDateComparator(true);
			break;
		case SIZE:
			comp = new FileSizeComparator();
			break;
		case SIZE_REVERSE:
			comp = new FileSizeComparator(true);
			break;
		case TYPE:
			comp = new FileTypeComparator();
			break;
		case TYPE_REVERSE:
			comp = new FileTypeComparator(true);
			break;
		default:
			comp = new FileNameComparator();
			break;
		}
		return comp;
	}

	public static File[] sort(String path) throws IOException {
		return sort(path, SortType.NAME, null);
	}
	
	public static File[] sort(String path, SortType type) throws IOException {
		return sort(path, type, null);
	}
	
	/**
	 * If path is not a readable directory, listFiles returns null and the sort throws
	 * IOException. An empty directory returns an empty array.
	 */
	public static File[] sort(String path, SortType type, FileFilter filter) throws IOException {

		File[] files = null;

		if (filter != null) {
			// listFiles applies the filter, so rejected entries never reach the comparator.
			files = new File(path).listFiles(filter);
		} else {
			files = new File(path).listFiles();
		}

		if (files == null)
			throw new IOException("Not a readable directory: " + path);

		// Arrays.sort on objects is stable, so entries that compare equal, such as two files of
		// the same size, keep the order listFiles returned.
		Arrays.sort(files, comparator(type));

		return files;
	}
	
}
