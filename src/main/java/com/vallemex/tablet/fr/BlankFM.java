package com.vallemex.tablet.fr;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 
 * BlankFM
 * An empty pane, put in the detail pane when there is nothing to show.
 * 
 */
public class BlankFM extends Fragment {

	/**
	 * Generate BlankFM
	 * @return
	 */
	public static BlankFM newInstance() {
		return new BlankFM();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}
}
