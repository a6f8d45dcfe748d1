/*
 * Grid fragment that only inflates the fr_index_grid layout and adds no state, loading or
 * listeners of its own to BaseGridFM.
 */
package com.vallemex.tablet.fr.grid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallemex.tablet.R;

public class IndexGridFM extends BaseGridFM {

	public static IndexGridFM newInstance() {
		return new IndexGridFM();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_index_grid, container, false);
	}
}
