/*
 * Sets up the cloud tab. It builds the tab action bar at index 0, registers with ActivityManager,
 * and stores this class name as the last screen shown. It then puts a cloud list fragment in the
 * list pane. When the layout also has a detail container, an index grid is placed there in the
 * same transaction.
 */
package com.vallemex.tablet;

import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.tablet.fr.grid.IndexGridFM;
import com.vallemex.tablet.fr.list.CloudListFM;

public class TabCloudActivity extends AbstractTabActivity {

	/**
	 * Tab position given to onCreateActionBar, both here and again after an orientation change.
	 */
	static int tabIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.onCreateActionBar(tabIndex);
		
		ActivityManager.add(this);
		
		super.setContentView(R.layout.activity_tab_cloud);
		
		// 마지막 화면
		PrefsUtil.add(ctx(), "vallemex_last_activity", this.getClass().getCanonicalName());
		
		FragmentTransaction frt = FragmentTransactionFactory.create(this);

		CloudListFM listFM = CloudListFM.newInstance();
		frt.replace(R.id.activity_tab_cloud_list, listFM);
		
		// 상세화면 한버전 만 사용 하는 부분.
		if (this.findViewById(R.id.activity_tab_cloud_detail_layout) == null)
		{
			frt.commitAllowingStateLoss();
		}
		else
		{
			IndexGridFM indexFM = IndexGridFM.newInstance();

			frt.replace(R.id.activity_tab_cloud_detail_layout, indexFM);

			frt.commitAllowingStateLoss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Portrait and landscape both rebuild the action bar with the same tab index. Any other
		// orientation value leaves it as is.
		switch (newConfig.orientation) 
		{
			case Configuration.ORIENTATION_PORTRAIT: //(세로모드)
				super.onCreateActionBar(tabIndex);
				break;
			case Configuration.ORIENTATION_LANDSCAPE: // 가로모드돌릴시   
				super.onCreateActionBar(tabIndex);
				break;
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
