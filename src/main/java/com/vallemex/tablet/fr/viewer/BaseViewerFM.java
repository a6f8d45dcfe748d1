/*
 * Base fragment for viewer screens: it reports a page view through FlurryWrapper in each onCreate,
 * and ctx() and activity() both hand back getActivity(), which is null while the fragment is
 * detached.
 */
package com.vallemex.tablet.fr.viewer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.vallemex.tablet.util.FlurryWrapper;

public class BaseViewerFM extends Fragment {

	/**
	 * Class Name
	 */
	final String CNAME = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryWrapper.onPageView();
	}

	/**
	 * Context
	 */
	protected Context ctx() {
		return getActivity();
	}

	/**
	 * Activity
	 */
	protected Activity activity() {
		return getActivity();
	}
}
