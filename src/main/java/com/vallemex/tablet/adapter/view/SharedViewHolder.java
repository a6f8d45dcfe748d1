/*
 * Keeps icon, file name, url, expired and view count text widgets plus the ImageButton ib.
 * newInstance returns a holder with every field null.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class SharedViewHolder {
	public ImageView iconView;
	public TextView fileNameView;
	public TextView urlView;
	public TextView expiredView;
	public TextView viewCountView;
	public ImageButton ib;
	
	public static SharedViewHolder newInstance() {
		return new SharedViewHolder();
	}
}
