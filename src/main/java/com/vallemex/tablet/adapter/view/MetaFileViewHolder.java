/*
 * Keeps image, metaNameVew and arrow widget references. newInstance returns a holder with all
 * three null.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class MetaFileViewHolder {
	public ImageView imageView;
	public TextView metaNameVew;
	public ImageView arrowView;
	
	public static MetaFileViewHolder newInstance() {
		return new MetaFileViewHolder();
	}
}
