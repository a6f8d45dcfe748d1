/*
 * Sets up the collection tab, tab index 2. It loads a collection list, plus an index grid when the
 * two-pane layout is in use. It also adds an options menu with a search box and a create action.
 * The list fragment and the menu are kept in fields so the create action can reach them later.
 * Apart from Home, each menu item is refused with a toast while the network is unavailable.
 */
package com.vallemex.tablet;

import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.actor.CollectionCreateActor;
import com.vallemex.tablet.fr.grid.IndexGridFM;
import com.vallemex.tablet.fr.list.CollectionListFM;
import com.vallemex.tablet.listener.SearchListener;

public class TabCollectionActivity extends AbstractTabActivity {
	static int tabIndex = 2;
	/**
	 * Kept so the create action can be handed the same list fragment that is on screen.
	 */
	private CollectionListFM listFM;
	/**
	 * Saved in onCreateOptionsMenu. It is null until the menu is first built, and the create
	 * branch reads it to close the search item.
	 */
	private Menu menu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		super.onCreateActionBar(tabIndex);
		
		super.setContentView(R.layout.activity_tab_collection);

		ActivityManager.add(this);
		
		// 마지막 화면
		PrefsUtil.add(ctx(), "vallemex_last_activity", this.getClass().getCanonicalName());
		
		listFM = CollectionListFM.newInstance();

		FragmentTransaction frt = FragmentTransactionFactory.create(this);
		frt.replace(R.id.activity_tab_collection_list, listFM);

		// 상세화면 한버전 만 사용 하는 부분.
		if (this.findViewById(R.id.activity_tab_collection_layout) == null) 
		{
			frt.commitAllowingStateLoss();
		} 
		else 
		{
			IndexGridFM indexFM = IndexGridFM.newInstance();
			
			frt.replace(R.id.activity_tab_collection_layout, indexFM);
			frt.commitAllowingStateLoss();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.menu.menu_activity_tab_collection, menu);
		this.menu = menu;
		
		// searchView is not declared in this class. One SearchListener serves as both the
		// query-text and the close listener.
		searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		SearchListener sListener = new SearchListener(ctx(), searchView);
		searchView.setOnQueryTextListener(sListener);
		searchView.setOnCloseListener(sListener);
		
		// Passing the search item to the base class is limited to API 14 and above.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			super.setSearchView(menu.findItem(R.id.menu_search));
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		// Every item except Home is refused with a toast when the network is unavailable.
		// Returning false leaves the item unhandled.
		if (item.getItemId() != android.R.id.home && ! NetworkUtil.isAvailable(ctx())) 
		{
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			result = false;
		} 
		else 
		{
			switch (item.getItemId()) {
			// Home is consumed here with no action, and true is returned.
			case android.R.id.home:
				break;
			case R.id.menu_collection_create:
				
				// The search view is collapsed first, on API 14 and above only, before the create
				// flow starts.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
					super.closeSearchView(menu.findItem(R.id.menu_search));
				}
				
				CollectionCreateActor.newInstance(this, listFM).act();
				
				break;
			default:
				// Unhandled items go to the base class, and its boolean becomes the result.
				result = super.onOptionsItemSelected(item);
			}
		}
		
		return result;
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
