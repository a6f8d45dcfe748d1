/*
 * Shows the user's cloud storage services as a list, cache first and then from the server.
 * initialize starts GetCachedServiceListTask, which reads the JSON list stored under the user's
 * key, shows it and always chains GetServiceListTask. The server result is reordered, compared
 * with the cached JSON in the shared cache field, and stored and redrawn only when it differs.
 * AddWidiskTask then appends fixed rows. A click opens the account setup screen, a web folder, or
 * a folder either as a new activity (single pane) or in the detail pane (dual pane).
 */
package com.vallemex.tablet.fr.list;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.AbstractActivity;
import com.vallemex.tablet.FolderActivity;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.SettingAccountActivity;
import com.vallemex.tablet.WebFolderActivity;
import com.vallemex.tablet.adapter.CloudAdapter;
import com.vallemex.tablet.db.cache.CacheRecord;
import com.vallemex.tablet.db.cache.ServerListDataSource;
import com.vallemex.tablet.fr.grid.FolderGridFM;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.CloudService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.CloudVO;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CloudListFM extends BaseListFM implements Initializable {

	static final String CNAME = CloudListFM.class.getSimpleName();

	public static CloudListFM newInstance() {
		CloudListFM f = new CloudListFM();
		return f;
	}

	/**
	 * Null until one of the tasks has built an adapter.
	 */
	@Override
	public BaseAdapter getAdapter() {
		return this.adapter;
	}

	static final String WIDISK_URL = "http://192.168.1.67:8000";

	private CloudAdapter adapter;
	private ListView listView;
	private String cache;
	/**
	 * MIN_VALUE means no row is selected in the dual pane; the >= 0 check below keeps unSelect
	 * from being called with it.
	 */
	private int selectedPosition = Integer.MIN_VALUE;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// configure list view
		this.listView = super.getListView();
		this.listView.setFocusableInTouchMode(false);
		this.listView.setDrawSelectorOnTop(true);
		this.listView.setSmoothScrollbarEnabled(true);
		this.listView.setFastScrollEnabled(true);
		this.listView.setCacheColorHint(Color.TRANSPARENT);
		this.listView.setClipToPadding(false);
		this.listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// Runs last because the tasks write into listView, which must be set by then.
		initialize();
	}

	@Override
	public void initialize() {

		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_my_cloud));
		// The "ALL" argument is never read by this task.
		new GetCachedServiceListTask(ctx()).executeOnExecutor(HIGH_EXECUTOR,
				"ALL");
	}

	/**
	 * One type token shared by serialisation in GetServiceListTask and parsing in
	 * GetCachedServiceListTask, so both sides use the same list shape.
	 */
	private Type type = new TypeToken<ArrayList<CloudVO>>() {
	}.getType();

	@Override
	public void onResume() {
		super.onResume();
		// The finally clears the static flag even if initialize throws, so one flag set gives at
		// most one reload.
		try {
			if (AbstractActivity.isForceUpdate == true) {
				initialize();
			}
		} finally {
			AbstractActivity.isForceUpdate = false;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// Checked before any branch, so offline every row, the "add" row included, only shows a
		// toast.
		if (NetworkUtil.isAvailable(ctx()) == false) {

			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			return;
		}

		Intent intent;

		try {
			
			// Any exception in this block, such as a failed cast, is swallowed and the click does
			// nothing.
			CloudVO vo = (CloudVO) getListAdapter().getItem(position);
			FlurryWrapper.onEvent("/" + vo.serviceName);

			// [P] Add
			if ("add".equals(vo.prefix)) {
				intent = new Intent(ctx(), SettingAccountActivity.class);
				startActivity(intent);
			} else if ("widisk".equals(vo.prefix)) {

				intent = new Intent(ctx(), WebFolderActivity.class);
				intent.putExtra("listUrl", System.getProperty("vallemex.widiskUrl", WIDISK_URL));
				intent.putExtra("filePath", vo.displayName);
				startActivity(intent);

			} else {

				// [P] single pane interface
				if (getActivity().findViewById(
						R.id.activity_tab_cloud_detail_layout) == null) {
					intent = new Intent(getActivity(), FolderActivity.class);
					intent.putExtra("fileId", vo.prefix);
					intent.putExtra("filePath", " " + vo.displayName);
					startActivity(intent);

					// [P] dual pane interface
				} else {

					/* not already selected */
					if (selectedPosition != position) {

						if (selectedPosition >= 0) {
							adapter.unSelect(selectedPosition);
						}

						adapter.select(position);
						selectedPosition = position;
						FragmentTransaction frt = FragmentTransactionFactory
								.create(getActivity());
						frt.replace(R.id.activity_tab_cloud_detail_layout,
								FolderGridFM.newInstance(vo.prefix, " "
										+ vo.displayName));
						// Commits even after the activity has saved its state, at the cost of
						// losing this transaction on restore.
						frt.commitAllowingStateLoss();
					}
				}
			}

		} catch (Exception e) {}
	}

	/**
	 * Writes under "<userId>_cloud", the key GetCachedServiceListTask reads, with the current time
	 * in milliseconds as a string.
	 */
	void insert(String value) throws Exception {

		CacheRecord record = CacheRecord.newInstance();
		record.key = AuthService.getUserId(ctx()) + "_cloud";
		record.value = value;
		record.timestamp = "" + System.currentTimeMillis();

		ServerListDataSource.newInstance(ctx()).insertOrUpdate(record);
	}

	// Utilities
	static Comparator<CloudVO> comparator = new Comparator<CloudVO>() {
		@Override
		public int compare(CloudVO lhs, CloudVO rhs) {
			return lhs.serviceName.compareTo(rhs.serviceName);
		}
	};

	/********************
	 * Get service list from the server
	 */
	class GetServiceListTask extends
			HighAsyncTask<String, Integer, ArrayList<CloudVO>> {

		private Context ctx;

		public GetServiceListTask(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Returns null when offline or on any exception (30-second limit), which onPostExecute
		 * treats differently from an empty list.
		 */
		@Override
		protected ArrayList<CloudVO> doInBackground(String... params) {
			ArrayList<CloudVO> result = null;

			try {

				if (NetworkUtil.isAvailable(ctx())) {
					result = CloudService.create().getServices(this.ctx,
							"ALL", 30 * 1000);
				}
			} catch (Exception e) {}

			return result;
		}

		void displayEmptyList() {

			CloudListFM.this.adapter = new CloudAdapter(ctx,
					R.layout.fr_tab_cloud_item, new ArrayList<CloudVO>());
			showBlankView(listView, CloudListFM.this.adapter);
		}

		@Override
		protected void onPostExecute(ArrayList<CloudVO> result) {

			try {
				
				// An expired login sends the user to IndexActivity and skips all list handling.
				if (AuthService.isLogined(ctx) == false) {
					ToastFactory.show(ctx, CloudListFM.this
							.getString(R.string.msg_expired_authentication));
					startActivity(new Intent(ctx, IndexActivity.class));

					return;
				}

				if (result != null) {

					if (result.size() != 0) {

						// Undoes an earlier blank view, which disabled the list.
						listView.setEnabled(true);
						listView.removeFooterView(emptyView);

						// Example: server order [Dropbox, 4shared, MyStorage, Box] becomes
						// [MyStorage, Box, Dropbox, 4shared]. Only the first MyStorage is kept,
						// and with several 4shared entries only the last index survives.
						ArrayList<CloudVO> resultList = new ArrayList<CloudVO>();

						// find myStorage
						for (CloudVO vo : result) {

							if ("MyStorage".equals(vo.serviceName)) {

								resultList.add(vo);

								break;
							}

						}

						Collections.sort(result, comparator);
						int Index4shared = -1;

						// add the others, keeping 4shared for the end
						for (int i = 0; i < result.size(); i++) {

							CloudVO vo = result.get(i);
							if ("4shared".equals(vo.serviceName)) {
								Index4shared = i;
							} else {
								if ("MyStorage".equals(vo.serviceName) == false)
									resultList.add(vo);
							}
						}
						if (Index4shared >= 0)
							resultList.add(result.get(Index4shared));

						// AddWidiskTask appends the WiDisk row, when its network test passes, and
						// "New Connection".
						new AddWidiskTask().execute();

						Gson gson = new Gson();
						String sValue = gson.toJson(resultList, type);
						// A null cache (nothing cached) always rebuilds; an identical JSON string
						// keeps the cached adapter and skips the write.
						if (!(cache != null && cache.equals(sValue))) {

							CloudListFM.this.adapter = new CloudAdapter(
									CloudListFM.this.ctx(),
									R.layout.fr_tab_cloud_item, resultList);
							setListAdapter(CloudListFM.this.adapter);
							insert(sValue);
						}

					} else {

						// An empty server list shows the blank footer and overwrites the stored
						// record with an empty value.
						displayEmptyList();
						insert("");
					}

				} else {
					// A failed fetch keeps any cached list on screen; the blank view appears only
					// when nothing was cached.
					if (CloudListFM.this.cache == null) {
						displayEmptyList();
					}
				}

			} catch (Exception e) {}
		}
	}

	// =============================================
	// [Internal Classes]
	// =============================================
	class GetCachedServiceListTask extends
			HighAsyncTask<String, Integer, ArrayList<CloudVO>> {

		private Context ctx;

		public GetCachedServiceListTask(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected ArrayList<CloudVO> doInBackground(String... params) {

			ArrayList<CloudVO> result = null;
			try {
				
				CacheRecord record = ServerListDataSource.newInstance(ctx)
						.get(AuthService.getUserId(ctx) + "_cloud");
				if (record != null && !StringUtil.isEmpty(record.value)) {

					// Set before parsing; if parsing throws, result stays null and onPostExecute
					// clears cache again.
					cache = record.value;

					// [P] parse exist data
					Gson gson = new Gson();
					result = gson.fromJson(record.value, type);

				} else {
					result = null;
				}

			} catch (Exception e) {}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<CloudVO> result) {
			try {

				// 로그인에러이면 재로그인을 유도한다.
				if (AuthService.isLogined(ctx) == false) {
					ToastFactory.show(ctx, CloudListFM.this
							.getString(R.string.msg_expired_authentication));
					startActivity(new Intent(ctx, IndexActivity.class));

				} else {

					// Clearing cache makes the following server result always redraw and store.
					if (result == null || result.size() == 0) {
						cache = null;

					} else {
						adapter = new CloudAdapter(ctx(),
								R.layout.fr_tab_cloud_item, result);

						setListAdapter(adapter);

					}
				}

			} catch (Exception e) {

			} finally {

				// In finally, so the server fetch starts after every cached load, even when the
				// session expired or display failed.
				new GetServiceListTask(ctx())
						.executeOnExecutor(HIGH_EXECUTOR, "ALL");

			}
		}

	}

	// ================================================================================
	// WiDisk task
	// ================================================================================
	class AddWidiskTask extends AsyncTask<String, Integer, Boolean> {

		private boolean bindNeed = false;
		private String ipStr = "";

		@Override
		protected Boolean doInBackground(String... params) {

			Boolean result = false;
			try {
				ipStr = NetworkUtil.getIPAddress(true);

				// True only when the device IP address is on the WiDisk network, "192.168.1"
				// unless the system property vallemex.widiskNetwork names another.
				String net = System.getProperty("vallemex.widiskNetwork", "192.168.1");
				// The trailing dot makes the prefix match whole parts only: "a.b.1." does not
				// match an address whose third part is 12.
				result = ipStr.startsWith(net.endsWith(".") ? net : net + ".");
			} catch (Exception e) {}

			return result;
		}

		private boolean isWidiskAvailable() {
			boolean result = false;
			try {
				// 192.168.1.*
				result = (NetworkUtil.getIPAddress(true).indexOf("192.168.1") != -1) ? true : false;

			} catch (Exception e) {}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try {
				
				// Off the network only "New Connection" is appended, and only to a non-empty list;
				// an empty or missing list gets an empty adapter and the blank footer instead.
				if (result == false) {

					if (CloudListFM.this.adapter != null
							&& CloudListFM.this.adapter.getList() != null
							&& CloudListFM.this.adapter.getList().size() != 0) {

						CloudListFM.this.adapter.add(CloudVO.create("add",
								"New Connection", "New Connection"));

						CloudListFM.this.adapter.notifyDataSetChanged();

					} else {

						CloudListFM.this.adapter = new CloudAdapter(ctx(),
								R.layout.fr_tab_cloud_item,
								new ArrayList<CloudVO>());

						listView.setClickable(false);
						listView.setEnabled(false);
						listView.setDividerHeight(0);
						listView.addFooterView(emptyView);
						setListAdapter(adapter);
					}
				} else {

					// With no adapter yet, the list holds just the WiDisk and New Connection rows.
					if (CloudListFM.this.adapter == null) {

						CloudListFM.this.adapter = new CloudAdapter(ctx(),
								R.layout.fr_tab_cloud_item,
								new ArrayList<CloudVO>());

						CloudListFM.this.adapter.add(CloudVO.create("widisk",
								"WiDisk", "WiDisk"));

						CloudListFM.this.adapter.add(CloudVO.create("add",
								"New Connection", "New Connection"));

						setListAdapter(adapter);

					} else {

						CloudListFM.this.adapter.add(CloudVO.create("widisk",
								"WiDisk", "WiDisk"));

						CloudListFM.this.adapter.add(CloudVO.create("add",
								"New Connection", "New Connection"));

						// Reinstalls the same adapter before notifying, so the list shows the two
						// new rows.
						setListAdapter(adapter);

						CloudListFM.this.adapter.notifyDataSetChanged();

					}

				}

			} catch (Exception e) {}
		}

	}// end of internal class
}
