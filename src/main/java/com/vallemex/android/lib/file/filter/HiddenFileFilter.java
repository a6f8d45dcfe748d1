/*
 * Filters files by File.isHidden, keeping either only hidden or only visible files depending on
 * the flag given to the constructor.
 */
package com.vallemex.android.lib.file.filter;

import java.io.File;
import java.io.FileFilter;

public class HiddenFileFilter implements FileFilter{
	
	private boolean hiddenOnly = true;
	
	public HiddenFileFilter(boolean hiddenOnly){
		this.hiddenOnly = hiddenOnly;
	}
	
	public boolean accept(File file) {
		return hiddenOnly ? file.isHidden() : !file.isHidden();
	}

};
