/*
 * Keeps image, file name, file info and arrow widget references. newInstance gives an empty holder
 * for a caller to fill.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class DownloadFileViewHolder {
	public ImageView imageView;
	public TextView fileNameVew;
	public TextView fileInfoView;
	public ImageView arrowView;
	
	public static DownloadFileViewHolder newInstance() {
		return new DownloadFileViewHolder();
	}
}
