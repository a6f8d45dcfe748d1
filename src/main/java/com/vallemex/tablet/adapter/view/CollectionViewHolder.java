/*
 * Keeps icon, name and info widget references together. All three are null until a caller assigns
 * them.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class CollectionViewHolder {
	public ImageView iconView;
	public TextView nameView;
	public TextView infoView;
	
	public static CollectionViewHolder newInstance() {
		return new CollectionViewHolder();
	}
}
