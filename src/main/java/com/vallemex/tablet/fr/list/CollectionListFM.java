/*
 * Shows the signed-in user's collections in a list: first from a cached JSON string kept per user,
 * then from the server. onActivityCreated sets up the list and calls initialize, which starts the
 * cache task. That task's onPostExecute starts the network task in its finally block, so the
 * cached list appears first and is replaced only when the fresh JSON differs from the string held
 * in cache. A long press opens an action mode to rename, delete or share one item, tracked through
 * actionMode and selectedPosition. The CollectionListener callbacks keep the adapter and the
 * cached row in step after those actions.
 */
package com.vallemex.tablet.fr.list;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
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
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.TabCollectionDetailActivity;
import com.vallemex.tablet.actor.CollectionDeleteActor;
import com.vallemex.tablet.actor.CollectionRenameActor;
import com.vallemex.tablet.actor.CollectionShareActor;
import com.vallemex.tablet.adapter.CollectionAdapter;
import com.vallemex.tablet.db.cache.CacheRecord;
import com.vallemex.tablet.db.cache.ServerListDataSource;
import com.vallemex.tablet.fr.grid.CollectionGridFM;
import com.vallemex.tablet.fr.grid.IndexGridFM;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.listener.CollectionListener;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.CollectionService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.vo.CollectionVO;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CollectionListFM extends BaseListFM implements Initializable, CollectionListener {
	private CollectionAdapter adapter;
	private ListView listView;
	private String cache;
	private ActionMode actionMode;
	/**
	 * Integer.MIN_VALUE means nothing is selected, which is why some paths check for a value of
	 * zero or more before unselecting.
	 */
	private int selectedPosition = Integer.MIN_VALUE;
	AdapterView.OnItemLongClickListener longClickListener = new ListItemLongClickListener();
	/**
	 * The same list type is used to parse and to serialize, so the string comparison in
	 * GetCollectionListTask compares two outputs of Gson for the same type.
	 */
	private Type type = new TypeToken<ArrayList<CollectionVO>>() {}.getType();

	public CollectionListFM() {
	}
	
	public static CollectionListFM newInstance() {
		return new CollectionListFM();
	}
	
	@Override
	public BaseAdapter getAdapter() {
		return this.adapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = super.getListView();
		listView.setFocusableInTouchMode(false);
		listView.setDrawSelectorOnTop(true);
		listView.setSmoothScrollbarEnabled(true);
		listView.setCacheColorHint(0);
		// The long-press listener is registered only if the network is up when the activity is
		// created, and it is not added again later, so action mode is unavailable if the fragment
		// started offline.
		if (NetworkUtil.isAvailable(ctx())) {
			listView.setOnItemLongClickListener(longClickListener);
		}

		initialize();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void initialize() {
		new GetCachedCollectionListTask(ctx()).executeOnExecutor(HIGH_EXECUTOR, "ALL");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// While offline every tap, including one made during action mode, only shows a toast.
		if(!NetworkUtil.isAvailable(ctx())){
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			return;
		}
		
		try {
			CollectionVO vo = adapter.getItem(position);
			
			// During action mode a tap moves the single selection, and tapping the row that is
			// already selected ends the mode; onDestroyActionMode then clears the selection and
			// resets selectedPosition.
			if (actionMode != null) { // action mode일 경우.
				if (selectedPosition == position) {
					adapter.unSelect(selectedPosition);
					actionMode.finish();
				} else {
					adapter.unSelect(selectedPosition);
					adapter.select(position);
					selectedPosition = position;
				}
			} else { // normal
				// The detail container exists only in the large layout; without it, the item opens
				// in its own activity, with drawerName passed as filePath.
				if (getActivity().findViewById(R.id.activity_tab_collection_layout) == null) { // small			
					Intent intent = new Intent(this.getActivity(), TabCollectionDetailActivity.class);
					intent.putExtra("collectionId", vo.id);
					intent.putExtra("filePath", vo.drawerName);
					startActivity(intent);
				} else { // large
					// Tapping the row that is already selected does nothing, so its grid fragment
					// is not rebuilt.
					if (this.selectedPosition != position) {
						if (this.selectedPosition >= 0) {
							this.adapter.unSelect(this.selectedPosition);
						}

						this.adapter.select(position);
						this.selectedPosition = position;

						FragmentTransaction frt = FragmentTransactionFactory.create(getActivity());
						frt.replace(R.id.activity_tab_collection_layout,
								CollectionGridFM.newInstance(vo.id, vo.drawerName));
						frt.commitAllowingStateLoss();
					}
				}
			}

		} catch (Exception e) {
		}
	}
	
	/**
	 * The adapter is replaced with an empty one rather than set to null, so later calls to added,
	 * removed or updated still have an adapter to work on.
	 */
	void displayEmptyList() {
		adapter = new CollectionAdapter(ctx(), R.layout.fr_tab_collection_item, new ArrayList<CollectionVO>());
		showBlankView(listView, adapter);
	}

	class GetCachedCollectionListTask extends HighAsyncTask<String, Integer, ArrayList<CollectionVO>> {
		private Context ctx;

		public GetCachedCollectionListTask(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected ArrayList<CollectionVO> doInBackground(String... params) {
			ArrayList<CollectionVO> result = null;

			try {
				// The key is the user id followed by "_collection", the same key that insert
				// writes.
				CacheRecord record = ServerListDataSource.newInstance(ctx).get(AuthService.getUserId(ctx) + "_collection");
				if (record != null && !StringUtil.isEmpty(record.value)) {
					// cache is set on the background thread before parsing, and
					// GetCollectionListTask reads it later to decide whether it must redraw.
					cache = record.value;

					Gson gson = new Gson();
					result = gson.fromJson(record.value, type);
				} else {
					return null;
				}
			} catch (Exception e) {
				// Ignore exception
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<CollectionVO> result) {
			try {
				// If the login has expired the user is sent to IndexActivity, but the finally
				// block still starts the network task.
				if (!AuthService.isLogined(ctx)) {
					ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.msg_expired_authentication));
					startActivity(new Intent(ctx, IndexActivity.class));
				} else if (result == null || result.size() == 0) {
					// An empty cached list resets cache, so a null result from the server then
					// shows the empty view.
					cache = null;
					return;
				} else {
					adapter = new CollectionAdapter(ctx, R.layout.fr_tab_collection_item, result);
					setListAdapter(adapter);
				}
			} catch (Exception e) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			} finally {
				// This runs in finally, so even after the return above the network fetch always
				// follows the cache load.
				new GetCollectionListTask(ctx()).executeOnExecutor(HIGH_EXECUTOR, "ALL");
			}
		}
	}

	class GetCollectionListTask extends HighAsyncTask<String, Integer, ArrayList<CollectionVO>> {
		private Context ctx;

		public GetCollectionListTask(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected void onPreExecute() {
			try {
				setListShown(true);
			} catch (Exception e) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}

		@Override
		protected ArrayList<CollectionVO> doInBackground(String... params) {
			ArrayList<CollectionVO> result = null;
			// Offline, the result stays null; this keeps the cached list on screen, or shows the
			// empty view when there was no cache.
			if (NetworkUtil.isAvailable(ctx())) {
				try {
					result = CollectionService.instance(ctx).getCollections(ctx);
				} catch (Exception e) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<CollectionVO> result) {
			try {
				if (!AuthService.isLogined(ctx)) {
					ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.msg_expired_authentication));
					startActivity(new Intent(ctx, IndexActivity.class));
				} else if (result == null) {
					// Example: offline with no cache, cache is null and the empty view is shown;
					// offline with a cache, the cached list stays as it is.
					if (cache == null) {
						displayEmptyList();
					}
					return;
				} else if (result.size() == 0) {
					// 값이 지워졌을 때 리스트를 빈 리스트로 변환한다.
					displayEmptyList();
					// An empty string is stored, so the next cache load treats it as no record and
					// returns null.
					insert("");
				} else {
					String sValue = new Gson().toJson(result, type);
					// The list is rebuilt and saved only when the serialized server list differs
					// from the cached string; an identical response leaves the cached adapter and
					// the stored row untouched.
					if (cache == null || !cache.equals(sValue)) {
						adapter = new CollectionAdapter(ctx, R.layout.fr_tab_collection_item, result);
						setListAdapter(adapter);
						insert(sValue);
					}
				}
			} catch (Exception e) {
				
			}
			
		}
	}

	// 캐시를 집어 넣음.
	void insert(String value) throws Exception {
		// insertOrUpdate with the same per-user key overwrites the earlier row, and the timestamp
		// is stored as a string of milliseconds.
		CacheRecord record = CacheRecord.newInstance();
		record.key = AuthService.getUserId(ctx()) + "_collection";
		record.value = value;
		record.timestamp = System.currentTimeMillis() + "";
		ServerListDataSource.newInstance(ctx()).insertOrUpdate(record);
	}

	// Collection Listener interface methods.
	@Override
	public void added(CollectionVO vo) {
		if (vo == null) {
			return;
		}
		
		try {
			// A footer on the list is taken to mean the empty placeholder is showing; only then is
			// the adapter rebuilt around the new item.
			if (listView == null || listView.getFooterViewsCount() <= 0) { //emptyList가 아닐경우
				adapter.add(vo);
				adapter.notifyDataSetChanged();
			} else { //emptyList일 경우 새롭게 어댑터를 만든다.
				listView.removeFooterView(emptyView);
				// This restores the clickable, enabled and divider state so the list is usable
				// again after the placeholder is removed.
				listView.setClickable(true);
				listView.setEnabled(true);
				listView.setDividerHeight(1);
				
				ArrayList<CollectionVO> result = new ArrayList<CollectionVO>(1);
				result.add(vo);
				
				adapter = new CollectionAdapter(ctx(), R.layout.fr_tab_collection_item, result);
				setListAdapter(adapter);
			}
		} finally {
			try {
				// Whatever the adapter now holds is saved, even if the add above threw, and a
				// failure to save is silently dropped.
				insert(new Gson().toJson(adapter.getList(), type));
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void removed(CollectionVO vo) {
		// Action mode is finished first, which clears the selection before the removal shifts
		// positions.
		if (actionMode != null) {
			actionMode.finish();
		}
		adapter.remove(vo);
		adapter.notifyDataSetChanged();
		// When the list is empty after the removal, the empty view is shown and an empty string is
		// stored in the cache.
		if (listView.getCount() == 0) {
			displayEmptyList();
			try {
				insert("");
			} catch (Exception e) {
			}
		} else {
			try {
				insert(new Gson().toJson(adapter.getList(), type));
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void updated() {
		// Called after an in-place change such as a rename; unlike removed, it leaves the stored
		// cache alone when the list is empty.
		adapter.notifyDataSetChanged();
		if (listView.getCount() == 0) {
			displayEmptyList();
		} else {
			try {
				insert(new Gson().toJson(adapter.getList(), type));
			} catch (Exception e) {
			}
		}
	}

	class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			boolean result = false;

			// A long press while action mode is already active returns false and changes nothing.
			if (actionMode == null) {
				if (selectedPosition >= 0) {
					adapter.unSelect(selectedPosition);
				}
				selectedPosition = position;
				adapter.select(position);
				listView.setItemChecked(position, true);

				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// startActionMode may return null, in which case this returns false.
				actionMode = getActivity().startActionMode(actionListener);
				if (actionMode != null) {
					result = true;
				}
			}

			return result;
		}
	}

	AbsListView.MultiChoiceModeListener actionListener = new CollectionSingleChoiceModeListener();

	class CollectionSingleChoiceModeListener implements AbsListView.MultiChoiceModeListener {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_activity_tab_collection_action, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Offline, this returns true, so the item counts as handled and the mode stays open.
			if(!NetworkUtil.isAvailable(ctx())){
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
				return true;
			}
			
			boolean result = false;

			int id = item.getItemId();
			if (id == R.id.menu_collection_rename) {
				// Rename and delete receive this fragment as a listener so they can call back into
				// updated or removed; share receives no listener.
				CollectionRenameActor.newInstance(getActivity(), CollectionListFM.this, adapter.getItem(selectedPosition)).act();
				result = true;
			} else if (id == R.id.menu_collection_delete) {
				CollectionDeleteActor.newInstance(getActivity(), CollectionListFM.this, adapter.getItem(selectedPosition)).act();
				result = true;
			} else if (id == R.id.menu_collection_share) {
				CollectionShareActor.newInstance(getActivity(), adapter.getItem(selectedPosition)).act();
				result = true;
			}

			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// This runs however the mode ends, whether by tapping the selected row, by removed(),
			// or by the user closing it.
			actionMode = null;
			adapter.unSelectAll();
			selectedPosition = Integer.MIN_VALUE;

			// 큰 화면에서 액션모드 종료시 빈 그리드화면으로 변경한다.
			if (getActivity().findViewById(R.id.activity_tab_collection_layout) != null) {
				FragmentTransaction frt = FragmentTransactionFactory.create(getActivity());
				frt.replace(R.id.activity_tab_collection_layout, IndexGridFM.newInstance());
				frt.commitAllowingStateLoss();
			}

			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			listView.getCheckedItemCount();
		}
	}
}
