/*
 * Keeps image, file name, file info and source widget references. Each stays null until a caller
 * assigns it.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class SearchDetailGirdViewHolder {
	public ImageView imageView;
	public TextView fileNameView;
	public TextView fileInfoView;
	public ImageView sourceView;
	
	public static SearchDetailGirdViewHolder newInstance() {
		return new SearchDetailGirdViewHolder();
	}
}
