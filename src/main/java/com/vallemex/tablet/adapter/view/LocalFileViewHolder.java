/*
 * Keeps an image, a text view, a checkbox and an icon for one item. newInstance leaves each of
 * them null.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class LocalFileViewHolder {
	public ImageView imageView;
	public TextView txtView;
	public CheckBox checkbox;
	public ImageView iconView;
	
	public static LocalFileViewHolder newInstance() {
		return new LocalFileViewHolder();
	}
}
