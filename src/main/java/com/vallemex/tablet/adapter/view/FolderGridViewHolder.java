/*
 * Keeps image, file name and file info widget references. newInstance returns a holder with all
 * three null.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class FolderGridViewHolder {
	public ImageView imageView;
	public TextView fileNameVew;
	public TextView fileInfoView;

	public static FolderGridViewHolder newInstance() {
		return new FolderGridViewHolder();
	}
}
