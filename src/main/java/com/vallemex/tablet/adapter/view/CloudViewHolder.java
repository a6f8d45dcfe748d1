/*
 * Groups icon, name and arrow widget references. newInstance returns a holder whose fields start
 * null.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class CloudViewHolder {
	public ImageView iconView;
	public TextView nameView;
	public ImageView arrowView;
	
	public static CloudViewHolder newInstance() {
		return new CloudViewHolder();
	}
}
