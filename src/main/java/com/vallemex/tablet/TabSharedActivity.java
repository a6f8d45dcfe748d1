/*
 * Sets up the shared tab, tab index 3. It builds the action bar, registers with ActivityManager
 * and saves this class as the last screen. It then loads the shared list, adding an index grid in
 * the detail container when the two-pane layout has one.
 */
package com.vallemex.tablet;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.tablet.fr.grid.IndexGridFM;
import com.vallemex.tablet.fr.list.SharedListFM;

public class TabSharedActivity extends AbstractTabActivity {
	/**
	 * Tab position handed to onCreateActionBar so the shared tab is shown as selected.
	 */
	static int tabIndex = 3;

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.onCreateActionBar(tabIndex);
		super.setContentView(R.layout.activity_tab_shared);
		
		ActivityManager.add(this);
		
		// 마지막 화면
		PrefsUtil.add(ctx(), "vallemex_last_activity", this.getClass().getCanonicalName());
        
		// share list Fragment
		FragmentTransaction frt = FragmentTransactionFactory.create(this);

		SharedListFM listFM = SharedListFM.newInstance();
		frt.replace(R.id.activity_tab_shared_list, listFM);
		
		// 상세화면 한버전 만 사용 하는 부분.
		if (this.findViewById(R.id.activity_tab_shared_layout) == null)
		{
			frt.commitAllowingStateLoss();
		}
		else
		{
			IndexGridFM indexFM = IndexGridFM.newInstance();

			frt.replace(R.id.activity_tab_shared_layout, indexFM);

			frt.commitAllowingStateLoss();
		}
	}

	@Override
	public void onResume() {
		super.onResume(); 
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
