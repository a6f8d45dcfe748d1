/*
 * Keeps icon, file name, file info, arrow and fileSourceView references. newInstance returns a
 * holder with all five null.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.ImageView;
import android.widget.TextView;

public class SearchDetailViewHolder {
	public ImageView iconView;
	public TextView fileNameView;
	public TextView fileInfoView;
	public ImageView arrowView;
	public ImageView fileSourceView;

	public static SearchDetailViewHolder newInstance() {
		return new SearchDetailViewHolder();
	}
}
