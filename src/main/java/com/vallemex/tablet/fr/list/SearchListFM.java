/*
 * Fetches search-result categories for one phrase in the background, lists them, and opens the
 * chosen category. It opens either a new activity or a grid fragment beside the list, depending on
 * whether the host layout has the search container. onActivityCreated starts GetSearchMetaListTask
 * only when the network is up, and the task checks the login state before it installs the adapter.
 */
package com.vallemex.tablet.fr.list;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.SearchDetailActivity;
import com.vallemex.tablet.adapter.SearchAdapter;
import com.vallemex.tablet.fr.grid.SearchGridFM;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.SearchService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.SearchMetaVO;

import java.util.ArrayList;

public class SearchListFM extends BaseListFM
{
	private SearchAdapter adapter;
	private ListView listView;
	/**
	 * Empty by default, so a fragment built without newInstance loads nothing: the task skips the
	 * search for an empty phrase and the blank view appears.
	 */
	private String phrase = "";
	private String filePath = "";
	/**
	 * Integer.MIN_VALUE means no row has been chosen yet; the >= 0 check below skips unselecting
	 * in that case.
	 */
	private int selectedPosition = Integer.MIN_VALUE;

	public static SearchListFM newInstance(String phrase, String filePath)
	{
		SearchListFM instance = new SearchListFM();
		instance.phrase = phrase;
		instance.filePath = filePath;
		return instance;
	}

	@Override
	public BaseAdapter getAdapter()
	{
		return this.adapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		this.listView = super.getListView();
		this.listView.setFocusableInTouchMode(false);
		this.listView.setDrawSelectorOnTop(true);
		this.listView.setSmoothScrollbarEnabled(true);
		this.listView.setCacheColorHint(0);
		if (!NetworkUtil.isAvailable(ctx()))
		{
			showDisconnectView(this.listView, new SearchAdapter(ctx(), R.layout.fr_search_list_item, new ArrayList<SearchMetaVO>()));
			return;
		}
		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_search));
		// The single empty-string parameter is ignored; the task reads the phrase given to its
		// constructor.
		new GetSearchMetaListTask(ctx(), this.phrase).executeOnExecutor(HIGH_EXECUTOR, new String[] { "" });
	}

	@Override
	public void onListItemClick(ListView lv, final View v, final int position, long id)
	{
		if (!NetworkUtil.isAvailable(ctx()))
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
		else
			try
			{
				SearchMetaVO vo = (SearchMetaVO) getListAdapter().getItem(position);
				// A category with no hits shows a toast instead of navigating.
				if ((vo == null) || (vo.count == 0))
					ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.msg_search_empty));
				else
				{
					boolean isFolder = false;
					// Only the first row is flagged as a folder category, and the flag is passed
					// to the detail screen or the grid.
					if (position == 0)
						isFolder = true;
					// If the search container is absent, the layout is single-pane.
					if (getActivity().findViewById(R.id.activity_search_layout) == null)
					{
						Intent i = new Intent(ctx(), SearchDetailActivity.class);
						i.putExtra("category", vo.category);
						i.putExtra("phrase", this.phrase);
						i.putExtra("isFolder", isFolder);
						i.putExtra("filePath", this.filePath + " > " + vo.title);
						startActivity(i);
					}
					else
					{
						v.setSelected(true);
						// Re-tapping the current row only marks the view selected; the grid is
						// replaced only when the row changes.
						if (this.selectedPosition != position)
						{
							if (this.selectedPosition >= 0)
								this.adapter.unSelect(this.selectedPosition);
							this.adapter.select(position);
							this.selectedPosition = position;
							FragmentTransaction frt = FragmentTransactionFactory.create(getActivity());
							Fragment searchFM = SearchGridFM.newInstance(vo.category, this.phrase, isFolder, this.filePath + " > " + vo.title);
							frt.replace(R.id.activity_search_layout, searchFM);
							frt.commitAllowingStateLoss();
						}
					}
				}
			}
			catch (Exception e)
			{
			}
	}

	class GetSearchMetaListTask extends HighAsyncTask<String, Integer, ArrayList<SearchMetaVO>>
	{
		private Context ctx;
		private String phrase;

		public GetSearchMetaListTask(Context ctx, String phrase)
		{
			this.ctx = ctx;
			this.phrase = phrase;
		}

		@Override
		protected ArrayList<SearchMetaVO> doInBackground(String... pm)
		{
			ArrayList<SearchMetaVO> list = null;
			if (!StringUtil.isEmpty(this.phrase))
				try
				{
					list = SearchService.create().searchMetaList(this.ctx, this.phrase, 30000);
				}
				catch (Exception e)
				{
				}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<SearchMetaVO> files)
		{
			// Login is checked before the results, so an expired session sends the user to
			// IndexActivity even when a list came back.
			if (!AuthService.isLogined(this.ctx))
			{
				ToastFactory.show(this.ctx, StrCacheMap.str(this.ctx, R.string.msg_expired_authentication));
				SearchListFM.this.startActivity(new Intent(this.ctx, IndexActivity.class));
				return;
			}
			try
			{
				// Null covers an empty phrase and a failed search as well as an empty result.
				if ((files == null) || (files.size() == 0))
				{
					SearchListFM.this.showBlankView(SearchListFM.this.listView, new SearchAdapter(this.ctx, R.layout.fr_search_list_item, new ArrayList<SearchMetaVO>()));
					return;
				}
				SearchListFM.this.adapter = new SearchAdapter(this.ctx, R.layout.fr_search_list_item, files);
				SearchListFM.this.setListAdapter(SearchListFM.this.adapter);
			}
			catch (Exception e)
			{
			}
		}
	}
}
