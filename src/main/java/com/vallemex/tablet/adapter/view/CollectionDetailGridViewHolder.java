/*
 * Bundles image, file name, file info and source widget references. newInstance returns a holder
 * with every field null.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class CollectionDetailGridViewHolder {
	public ImageView imageView;
	public TextView fileNameVew;
	public TextView fileInfoView;
	public ImageView sourceView;
	
	public static CollectionDetailGridViewHolder newInstance() {
		return new CollectionDetailGridViewHolder();
	}
}
