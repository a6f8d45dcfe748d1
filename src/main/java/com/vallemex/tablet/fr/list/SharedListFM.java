/*
 * Shows the user's shared links. A cached copy from the local database appears first, then the
 * list is refreshed from the server. GetCachedSharedListTask reads the JSON stored under the user
 * id plus "_shared" and always starts GetSharedListTask when it finishes. That second task
 * compares the server list, serialized the same way, with the cached string: it rebuilds the
 * adapter and rewrites the cache only when they differ. In a single-pane layout, a tap opens a
 * viewer activity and a long press starts a one-item action mode for open, reshare and unshare. In
 * a two-pane layout, a tap replaces the detail fragment.
 */
package com.vallemex.tablet.fr.list;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.SharedViewerActivity;
import com.vallemex.tablet.TabletApplication;
import com.vallemex.tablet.actor.SharedOpenActor;
import com.vallemex.tablet.actor.SharedReshareActor;
import com.vallemex.tablet.actor.SharedUnshareActor;
import com.vallemex.tablet.adapter.SharedAdapter;
import com.vallemex.tablet.db.cache.CacheRecord;
import com.vallemex.tablet.db.cache.ServerListDataSource;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.fr.viewer.SharedViewerFM;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.ShareService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.vo.SharedVO;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SharedListFM extends BaseListFM implements Initializable {

	/**
	 * Works on the single row in selectedPosition, not on the list's checked items.
	 */
	class CollectionSingleChoiceModeListener implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_activity_tab_shared_action, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (!NetworkUtil.isAvailable(ctx())) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
				return true;
			}
			int id = item.getItemId();
			try {
				// Any exception here falls through to returning false, so the click is reported as
				// unhandled.
				SharedVO selectedItem = adapter.getItem(selectedPosition);
				if (id == R.id.menu_shared_open) {
					SharedOpenActor.newInstance(ctx(), selectedItem.url).act();
					return true;
				} else if (id == R.id.menu_shared_reshare) {
					SharedReshareActor.newInstance(ctx(), selectedItem.fileName, selectedItem.url).act();
					return true;
				} else if (id == R.id.menu_shared_unshare) {
					SharedUnshareActor.newInstance(activity(), selectedPosition, SharedListFM.this, mode).act();
					return true;
				}
			} catch (Exception e) {
				// nothing to do
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing actionMode lets the next long press start a new mode, and MIN_VALUE marks
			// that no row is selected.
			actionMode = null;
			selectedPosition = Integer.MIN_VALUE;
			adapter.unSelectAll();
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			listView.getCheckedItemCount();
		}
	}

	class GetCachedSharedListTask extends HighAsyncTask<String, Integer, ArrayList<SharedVO>> {
		private Context ctx;

		public GetCachedSharedListTask(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected ArrayList<SharedVO> doInBackground(String... arg0) {
			ArrayList<SharedVO> result = null;
			try {
				// Uses the same key that insert() writes, so each user has their own cached list.
				CacheRecord list = ServerListDataSource.newInstance(ctx).get(AuthService.getUserId(ctx) + "_shared");
				if (list == null || StringUtil.isEmpty(list.value)) {
					result = null;
				} else {
					// The raw JSON is kept so GetSharedListTask can compare strings instead of
					// lists.
					cache = list.value;
					result = new Gson().fromJson(list.value, type);
				}
			} catch (Exception e) {
				// nothing to do
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<SharedVO> result) {
			try {
				if (result == null || result.size() == 0) {
					// A missing or empty cache sets cache to null, so a failed server fetch later
					// shows the empty view.
					cache = null;
				} else {
					adapter = new SharedAdapter(ctx, R.layout.fr_tab_shared_list_item, result);
					setListAdapter(adapter);
					TabletApplication tabletApp = (TabletApplication) ctx().getApplicationContext();
					tabletApp.setSharedAdapter(adapter);

				}
			} catch (Exception e) {
				// nothing to do
			} finally {
				// Runs in finally, so the server fetch starts after a cache hit, a miss or an
				// error alike.
				new GetSharedListTask(ctx()).executeOnExecutor(HIGH_EXECUTOR, "");
			}

		}
	}

	class GetSharedListTask extends HighAsyncTask<String, Integer, ArrayList<SharedVO>> {
		private Context ctx;

		public GetSharedListTask(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected void onPreExecute() {
			// nothing to do
		}

		@Override
		protected ArrayList<SharedVO> doInBackground(String... arg0) {
			ArrayList<SharedVO> result = null;
			try {
				// Without a network the result stays null, which is handled like a failed fetch.
				if (NetworkUtil.isAvailable(ctx())) {
					result = ShareService.create().getSharedList(ctx);
				}
			} catch (Exception e) {
				// nothing to do
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<SharedVO> result) {
			try {
				if (AuthService.isLogined(ctx)) {
					if (result == null) {
						// A failed fetch keeps the cached list on screen when one was shown.
						if (cache == null) {
							displayEmptyList();
						}
					} else {
						if (result.size() == 0) {
							displayEmptyList();
							// An empty list is stored as "", which the cache task reads as no
							// cache next time.
							insert("");
						} else {
							String sValue = new Gson().toJson(result, type);
							// Serializing with the same type makes equal content produce equal
							// strings. The same items in the same order skip the rebuild, but a
							// changed order counts as different.
							if (cache != null && cache.equals(sValue)) {
								// nothing to do
								return;
							} else {

								adapter = new SharedAdapter(ctx, R.layout.fr_tab_shared_list_item, result);
								setListAdapter(adapter);
								TabletApplication tabletApp = (TabletApplication) ctx().getApplicationContext();
								tabletApp.setSharedAdapter(adapter);
								// The cache is written only after the new adapter is shown. A
								// failure here is swallowed by the outer catch.
								insert(sValue);
							}
						}
					}
				} else {
					// A logged-out user is sent back to the index screen.
					ToastFactory.show(ctx, ctx.getString(R.string.msg_expired_authentication));
					startActivity(new Intent(ctx, IndexActivity.class));
				}
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (actionMode == null) {
				selectedPosition = position;
				listView.setItemChecked(position, true);
				adapter.select(position);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				actionMode = getActivity().startActionMode(actionListener);
				// Returning true consumes the long press only when the action mode actually
				// started.
				return actionMode != null;
			}
			return false;
		}
	}

	/**
	 * Static, so it is shared by every instance. onResume reloads while it is true, and
	 * initialize() clears it.
	 */
	public static boolean isForceUpdate;
	public static SharedListFM newInstance() {
		return new SharedListFM();
	}

	/**
	 * MIN_VALUE means no selection. The two-pane branch unselects only values >= 0.
	 */
	public int selectedPosition = Integer.MIN_VALUE;
	private ListView listView;
	private ActionMode actionMode;
	public SharedAdapter adapter;
	AdapterView.OnItemLongClickListener longClickListener = new ListItemLongClickListener();
	private String cache;
	/**
	 * Gives Gson the generic list type for both reading and writing the cache.
	 */
	private Type type = new TypeToken<ArrayList<SharedVO>>() {
	}.getType();

	AbsListView.MultiChoiceModeListener actionListener = new CollectionSingleChoiceModeListener();

	@Override
	public BaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = super.getListView();
		listView.setFocusableInTouchMode(false);
		listView.setDrawSelectorOnTop(true);
		listView.setSmoothScrollbarEnabled(true);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setVerticalScrollBarEnabled(false);
		selectedPosition = Integer.MIN_VALUE;

		if (NetworkUtil.isAvailable(ctx())) {
			// Long press is wired only in the single-pane layout, and only when the network was
			// available at creation.
			if (getActivity().findViewById(R.id.activity_tab_shared_layout) == null) {
				listView.setOnItemLongClickListener(longClickListener);
			}
		}
		initialize();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (isForceUpdate) {
			initialize();
		}
	}

	@Override
	public void initialize() {
		isForceUpdate = false;
		new GetCachedSharedListTask(ctx()).executeOnExecutor(HIGH_EXECUTOR, "");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			return;
		}
		try {
			SharedVO item = (SharedVO) getListAdapter().getItem(position);
			if (getActivity().findViewById(R.id.activity_tab_shared_layout) == null) {
				if (actionMode != null) {
					// Tapping the selected row ends the action mode, and onDestroyActionMode then
					// clears the selection. Tapping another row moves the selection.
					if (selectedPosition == position) {
						adapter.unSelect(selectedPosition);
						actionMode.finish();
					} else {
						adapter.unSelect(selectedPosition);
						adapter.select(position);
						selectedPosition = position;
					}
				} else {
					Intent intent = new Intent(ctx(), SharedViewerActivity.class);
					intent.putExtra("name", item.fileName);
					intent.putExtra("url", item.url);
					intent.putExtra("dir", item.dir);
					intent.putExtra("count", item.views);
					intent.putExtra("expire", item.expDate);
					intent.putExtra("shareId", item.shareId);
					intent.putExtra("index", position);
					startActivity(intent);
				}
			} else {
				// Re-tapping the row already shown does nothing. Otherwise the selection moves and
				// the detail pane is replaced.
				if (selectedPosition != position) {
					FragmentTransaction frt = null;
					if (selectedPosition >= 0) {
						adapter.unSelect(selectedPosition);
					}
					adapter.select(position);
					selectedPosition = position;

					frt = FragmentTransactionFactory.create(getActivity());
					Fragment sharedViewFM = SharedViewerFM.newInstance(item.fileName, item.url, item.dir, item.views, item.expDate, item.shareId, position,
							this);
					frt.replace(R.id.activity_tab_shared_layout, sharedViewFM, CNAME);
					// Lets the commit go ahead even after the activity has saved its state.
					frt.commitAllowingStateLoss();
				}
			}
		} catch (Exception e) {
			// nothing to do
		}
	}

	void displayEmptyList() {
		// Keeps adapter non-null, so getAdapter() and later selection calls have an empty list to
		// work with.
		adapter = new SharedAdapter(ctx(), R.layout.fr_tab_shared_list_item, new ArrayList<SharedVO>());
		showBlankView(listView, adapter);
	}

	/**
	 * Writes or replaces the cache row for this user, stamped with the current time in
	 * milliseconds as a string.
	 */
	void insert(String value) throws Exception {
		CacheRecord target = CacheRecord.newInstance();
		target.key = AuthService.getUserId(ctx()) + "_shared";
		target.value = value;
		target.timestamp = System.currentTimeMillis() + "";
		ServerListDataSource ds = ServerListDataSource.newInstance(ctx());
		ds.insertOrUpdate(target);
	}
}
