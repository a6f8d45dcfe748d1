package com.vallemex.tablet;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.tablet.fr.grid.IndexGridFM;
import com.vallemex.tablet.fr.list.MetaFileListFM;

/**
 * File tab, action bar tab index 1. It uses the same list-plus-optional-index-grid setup as the
 * other tabs, with the activity_tab_file layouts.
 */
public class TabMetaFileActivity extends AbstractTabActivity {
	static int tabIndex = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.onCreateActionBar(tabIndex);
		
		super.setContentView(R.layout.activity_tab_file);

		ActivityManager.add(this);
		
		// 마지막 화면
		PrefsUtil.add(ctx(), "vallemex_last_activity", this.getClass().getCanonicalName());
		
		// Allowing state loss keeps the commit from throwing if state was already saved.
		FragmentTransaction frt = FragmentTransactionFactory.create(this);

		MetaFileListFM listFM = MetaFileListFM.newInstance();
		frt.replace(R.id.activity_tab_file_list, listFM);
		
		// 상세화면 한버전 만 사용 하는 부분.
		if (this.findViewById(R.id.activity_tab_file_layout) == null)
		{
			frt.commitAllowingStateLoss();
		}
		else
		{
			IndexGridFM indexFM = IndexGridFM.newInstance();
			frt.replace(R.id.activity_tab_file_layout, indexFM);
			frt.commitAllowingStateLoss();
		}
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
