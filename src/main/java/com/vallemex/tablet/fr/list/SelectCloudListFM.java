/*
 * Lists the available cloud services so a host activity can pick a destination. A tap passes the
 * service's prefix and display name to replace on DialogCopyActivity or ActionShareActivity, and
 * does nothing in any other host. GetServiceListTask loads the services in the background, and its
 * onPostExecute orders and filters them. The "MyStorage" entry is placed first, the rest are
 * sorted by service name, and unless isPhoto is set only a fixed list of names is kept. An empty
 * result disables the list and shows emptyView as a footer.
 */
package com.vallemex.tablet.fr.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vallemex.android.lib.asynctask.HAsyncTask;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.ActionShareActivity;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.CloudAdapter;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.CloudService;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.CloudVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectCloudListFM extends BaseListFM implements Initializable
{
	/**
	 * Compares with String.compareTo, which is case-sensitive, so names starting with an
	 * upper-case letter sort before those starting with a lower-case letter.
	 */
	static Comparator<CloudVO> comparator = new Comparator<CloudVO>()
	{
		@Override
		public int compare(CloudVO o1, CloudVO o2)
		{
			return o1.serviceName.compareTo(o2.serviceName);
		}
	};
	private CloudAdapter adapter;
	private ListView listView;
	/**
	 * Saved so the empty state can set the divider height to 0 and a later non-empty load can
	 * restore it.
	 */
	private int dividerHeight;
	/**
	 * When true, every service except the two skipped names is shown; when false, only names in
	 * the fixed list are kept.
	 */
	private boolean isPhoto = false;

	public static SelectCloudListFM newInstance()
	{
		return new SelectCloudListFM();
	}

	public static SelectCloudListFM newInstance(boolean isPhoto)
	{
		SelectCloudListFM fm = new SelectCloudListFM();
		fm.isPhoto = isPhoto;
		return fm;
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
		this.listView.setVerticalScrollBarEnabled(false);
		// Read before any empty result sets the divider to 0, so the value restored later is the
		// list's own divider height.
		this.dividerHeight = this.listView.getDividerHeight();
		if (!NetworkUtil.isAvailable(ctx()))
		{
			showDisconnectView(this.listView, new CloudAdapter(ctx(), R.layout.fr_tab_cloud_item, new ArrayList<CloudVO>()));
			return;
		}
		initialize();
	}

	@Override
	public void initialize()
	{
		// Checks the network again because initialize can also be called directly as an
		// Initializable; without a connection it only shows a toast.
		if (!NetworkUtil.isAvailable(ctx()))
		{
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			return;
		}
		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_my_cloud));
		new GetServiceListTask(ctx()).executeOnExecutor(EXECUTOR, new String[] { "ALL" });
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id)
	{
		if (!NetworkUtil.isAvailable(ctx()))
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
		else
			try
			{
				CloudVO vo = (CloudVO) getListAdapter().getItem(position);
				// The two checks are independent; a host of neither type makes the tap do nothing.
				if ((getActivity() instanceof DialogCopyActivity)) {
					DialogCopyActivity copyActivity = (DialogCopyActivity) getActivity();
					copyActivity.replace(vo.prefix, vo.displayName);
				}
				if ((getActivity() instanceof ActionShareActivity)) {
					ActionShareActivity shareActivity = (ActionShareActivity)getActivity();
					shareActivity.replace(vo.prefix, vo.displayName);
				}
			}
			catch (Exception e)
			{
			}
	}

	class GetServiceListTask extends HAsyncTask<String, Integer, ArrayList<CloudVO>>
	{
		private Context ctx;

		public GetServiceListTask(Context ctx)
		{
			this.ctx = ctx;
		}

		@Override
		protected ArrayList<CloudVO> doInBackground(String... pm)
		{
			ArrayList<CloudVO> list = null;
			try
			{
				list = CloudService.create().getServices(this.ctx, "ALL", 30000);
			}
			catch (Exception ex)
			{
				// A failed call is only logged and returns null, which onPostExecute treats the
				// same as an empty list.
				Logger.e(SelectCloudListFM.this.CNAME, ExceptionUtil.exception(ex));
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<CloudVO> files)
		{
			// Login is tested first, so an expired session goes to IndexActivity whatever the
			// result.
			if (!AuthService.isLogined(this.ctx))
			{
				ToastFactory.show(this.ctx, this.ctx.getString(R.string.msg_expired_authentication));
				SelectCloudListFM.this.startActivity(new Intent(this.ctx, IndexActivity.class));
				return;
			}
			try
			{
				if ((files == null) || (files.size() == 0))
				{
					SelectCloudListFM.this.adapter = new CloudAdapter(SelectCloudListFM.this.ctx(), R.layout.fr_tab_cloud_item, new ArrayList<CloudVO>());
					SelectCloudListFM.this.listView.setClickable(false);
					SelectCloudListFM.this.listView.setEnabled(false);
					SelectCloudListFM.this.listView.setDividerHeight(0);
					// Removing the footer before adding it keeps emptyView from being attached
					// twice when a reload is empty again.
					SelectCloudListFM.this.listView.removeFooterView(SelectCloudListFM.this.emptyView);
					SelectCloudListFM.this.listView.addFooterView(SelectCloudListFM.this.emptyView);
					SelectCloudListFM.this.setListAdapter(SelectCloudListFM.this.adapter);
					return;
				}
				// MyStorage always comes first, the rest follow sorted by service name
				ArrayList<CloudVO> displayfiles = new ArrayList<CloudVO>();
				// Only the first "MyStorage" entry found is taken.
				for (CloudVO f : files)
					if ("MyStorage".equals(f.serviceName))
					{
						displayfiles.add(f);
						break;
					}
				// Sorts the fetched list in place; the MyStorage entry already placed first is
				// skipped in the loop below.
				Collections.sort(files, SelectCloudListFM.comparator);
				for (int i=0;i<files.size();i++)
				{
					CloudVO f = files.get(i);
					// MyStorage is skipped because it was added above, and the other excluded name
					// is dropped in both modes; both checks are case-sensitive.
					if ((("4shared".equals(f.serviceName)) || ("MyStorage".equals(f.serviceName))))
						continue;
					// The allow-list test uses the lower-cased name, so the letter case in
					// serviceName does not matter there; for example, a name in the list written
					// with capitals still passes.
					String serviceName = f.serviceName.toLowerCase();
					if (SelectCloudListFM.this.isPhoto)
						displayfiles.add(f);
					else if (("dropbox".equals(serviceName)) || ("skydrive".equals(serviceName))
							|| ("boxnet".equals(serviceName)) || ("google".equals(serviceName))
							|| ("sugarsync".equals(serviceName)) || ("bitcasa".equals(serviceName))
							|| ("copycom".equals(serviceName)) || ("yandex".equals(serviceName))
							|| ("clouddrive".equals(serviceName)))
						displayfiles.add(f);
				}
				// Re-enables the list, restores the divider that an earlier empty result may have
				// zeroed, and removes the empty footer.
				SelectCloudListFM.this.listView.setEnabled(true);
				SelectCloudListFM.this.listView.setDividerHeight(SelectCloudListFM.this.dividerHeight);
				SelectCloudListFM.this.listView.removeFooterView(SelectCloudListFM.this.emptyView);
				SelectCloudListFM.this.adapter = new CloudAdapter(SelectCloudListFM.this.ctx(), R.layout.fr_tab_cloud_item, displayfiles);
				SelectCloudListFM.this.setListAdapter(SelectCloudListFM.this.adapter);
			}
			catch (Exception e)
			{
			}
		}
	}
}
