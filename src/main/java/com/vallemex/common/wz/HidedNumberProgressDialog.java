package com.vallemex.common.wz;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * ProgressDialog whose horizontal bar shows no "progress/max" number beside it.
 */
public class HidedNumberProgressDialog extends ProgressDialog {

	public HidedNumberProgressDialog(Context ctx) {
		super(ctx);
		setProgressNumberFormat(null);
	}
}
