/*
 * A fragment, created through its static factory, whose only behaviour is to inflate
 * fr_common_disconnected_layout in onCreateView; it passes null as the root, so the container
 * supplies no layout params to the inflated view.
 */
package com.vallemex.tablet.fr;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallemex.tablet.R;

/**
 * 
 * DisconnectedFM
 * 
 */
public class DisconnectedFM extends Fragment {
	
	/**
	 * Generate DisconnectedFM
	 * @return
	 */
	public static DisconnectedFM newInstance() {
		return new DisconnectedFM();
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_common_disconnected_layout, null);
	}
}
