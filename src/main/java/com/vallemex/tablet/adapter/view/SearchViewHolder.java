/*
 * Keeps image, description and arrow widget references. newInstance returns one with all three
 * null.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class SearchViewHolder {
	public ImageView imageView;
	public TextView descView;
	public ImageView arrowView;
	
	public static SearchViewHolder newInstance() {
		return new SearchViewHolder();
	}
}
