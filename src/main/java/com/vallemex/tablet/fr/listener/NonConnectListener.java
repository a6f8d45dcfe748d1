/*
 * Click handler that checks network availability on every click. When no network is available it
 * shows the err_network toast and does nothing else. Otherwise it calls initialize on the
 * Initializable it was built with.
 */
package com.vallemex.tablet.fr.listener;

import android.content.Context;
import android.view.View;

import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;

public class NonConnectListener implements View.OnClickListener {

	Context ctx;
	Initializable initor;

	public NonConnectListener(Context ctx, Initializable initor) {
		this.ctx = ctx;
		this.initor = initor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The check runs on each click, not once at construction, so a click made after the
		// connection returns goes through.
		if (!NetworkUtil.isAvailable(ctx)) {
			ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.err_network));
		} else {
			initor.initialize();
		}
	}

}
