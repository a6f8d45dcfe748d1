/*
 * Keeps image, file name, file info and arrow widget references, all null until set after
 * newInstance.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class FolderViewHolder {
	public ImageView imageView;
	public TextView fileNameVew;
	public TextView fileInfoView;
	public ImageView arrowView;
	
	public static FolderViewHolder newInstance() {
		return new FolderViewHolder();
	}
}
