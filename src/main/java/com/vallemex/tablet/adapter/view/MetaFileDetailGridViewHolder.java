/*
 * Keeps image, file name, file info and source widget references. newInstance returns a holder
 * with none of them set.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class MetaFileDetailGridViewHolder {
	public ImageView imageView;
	public TextView fileNameView;
	public TextView fileInfoView;
	public ImageView sourceView;
	
	public static MetaFileDetailGridViewHolder newInstance() {
		return new MetaFileDetailGridViewHolder();
	}
}
