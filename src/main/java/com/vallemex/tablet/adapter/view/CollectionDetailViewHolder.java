/*
 * Holds the same four widget references as CollectionDetailGridViewHolder plus arrowView.
 * newInstance returns a holder whose fields a caller must fill.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class CollectionDetailViewHolder {
	public ImageView imageView;
	public TextView fileNameVew;
	public TextView fileInfoView;
	public ImageView sourceView;
	public ImageView arrowView;
	
	public static CollectionDetailViewHolder newInstance() {
		return new CollectionDetailViewHolder();
	}
}
