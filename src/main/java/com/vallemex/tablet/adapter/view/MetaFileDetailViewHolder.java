/*
 * Has the same four widget fields as MetaFileDetailGridViewHolder. newInstance returns an instance
 * whose fields start null.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class MetaFileDetailViewHolder {
	public ImageView imageView;
	public TextView fileNameView;
	public TextView fileInfoView;
	public ImageView sourceView;
	
	public static MetaFileDetailViewHolder newInstance() {
		return new MetaFileDetailViewHolder();
	}
}
