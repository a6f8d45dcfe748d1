/*
 * Keeps the LinearLayout arrowLayout and the image, file name and file info widgets. newInstance
 * returns a holder whose four fields are null until assigned.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UploadOtherFilesViewHolder {
	public LinearLayout arrowLayout;
	public ImageView imageView;
	public TextView fileNameVew;
	public TextView fileInfoView;
	
	public static UploadOtherFilesViewHolder newInstance() {
		return new UploadOtherFilesViewHolder();
	}
}
