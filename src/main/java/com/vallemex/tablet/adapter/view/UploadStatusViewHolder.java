/*
 * Keeps image, file name, file info and srcInfoView widgets, plus a button layout holding retry
 * and cancel buttons. newInstance returns a holder with every field null.
 */
package com.vallemex.tablet.adapter.view;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UploadStatusViewHolder {
	public ImageView imageView;
	public TextView fileNameVew;
	public TextView fileInfoView;
	public TextView srcInfoView;
	
	public LinearLayout btnLayout;
	public Button retryBtn;
	public Button cancelBtn;
	
	public static UploadStatusViewHolder newInstance() {
		return new UploadStatusViewHolder();
	}
}
