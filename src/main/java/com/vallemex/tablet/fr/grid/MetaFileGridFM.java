/*
 * Shows a category's search results as a grid of files that loads one page at a time. initialize
 * resets the paging fields and runs GetSearchListTask. The task calls SearchService in the
 * background, then on the UI thread either builds a new adapter for page 0 or appends a later page
 * to the current one. onScroll requests the next page when the grid reaches its last rows, and
 * mLockListView keeps it to one request at a time. A tap opens the detail activity, or toggles the
 * item in checkList while the action mode runs; a long click starts that mode, and
 * MultiChoiceListener passes the selected ids to the actor classes.
 */
package com.vallemex.tablet.fr.grid;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.LoginActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.TabMetaFileDetailActivity;
import com.vallemex.tablet.UpdateChecker;
import com.vallemex.tablet.WebViewerActivity;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDeleteActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileOpenActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.MultiShareCreateActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.adapter.MetaFileDetailGridAdapter;
import com.vallemex.tablet.fr.BlankFM;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.fr.viewer.ViewTypeChecker;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.SearchService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.PagingVO;
import com.vallemex.tablet.vo.SearchVO;
import com.vallemex.tablet.vo.SearchVOBoxBox;

import java.util.ArrayList;

/**
 * Paging state (page, start, count, totalCount) comes from BaseGridFM; this class reads and
 * updates it from the task, the scroll listener and the item click.
 */
public class MetaFileGridFM extends BaseGridFM implements Initializable, AbsListView.OnScrollListener {
	public View v;

	/**
	 * Both dates stay 0 unless the four-argument factory sets them; doInBackground uses the
	 * date-range search only when both are greater than zero.
	 */
	private String category = "";
	private long sDate = 0;
	private long eDate = 0;
	private String filePath = "";

	public static MetaFileGridFM newInstance(String category, String filePath) {
		MetaFileGridFM instance = new MetaFileGridFM();
		instance.category = category;
		instance.filePath = filePath;
		return instance;
	}

	/**
	 * If either bound is 0 or negative, the plain search without dates is used, as if no range had
	 * been given.
	 */
	public static MetaFileGridFM newInstance(String category, String filePath, long sDate, long eDate) {
		MetaFileGridFM instance = new MetaFileGridFM();
		instance.category = category;
		instance.filePath = filePath;
		instance.sDate = sDate;
		instance.eDate = eDate;
		return instance;
	}

	public GridView gridView;
	public MetaFileDetailGridAdapter adapter;
	private LinearLayout centerLoadingLayout;
	private LinearLayout footerLoadingLayout;

	private ActionMode actionMode;
	private MultiChoiceListener actionListener;
	/**
	 * Selected items in selection order. The list is created on the first long click, cleared when
	 * the action mode ends, and then reused.
	 */
	private ArrayList<SearchVO> checkList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		v = inflater.inflate(R.layout.fr_tab_file_detail_grid, container, false);

		centerLoadingLayout = (LinearLayout) v.findViewById(R.id.fr_tab_file_detail_grid_center_loading_layout);
		// Both loading layouts start hidden; only the center one is shown later, by the task, and
		// only for a load made before any adapter exists.
		centerLoadingLayout.setVisibility(View.GONE);

		footerLoadingLayout = (LinearLayout) v.findViewById(R.id.fr_tab_file_detail_grid_footer_loading_layout);
		footerLoadingLayout.setVisibility(View.GONE);

		gridView = (GridView) v.findViewById(R.id.fr_tab_file_detail_gridview);

		// With this listener registered, every scroll reaches onScroll, which drives the paging.
		gridView.setOnScrollListener(this);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// The network check runs before both branches, so with no network neither the
				// detail screen opens nor a selection changes.
				if (!NetworkUtil.isAvailable(ctx())) {
					ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
					return;
				}

				if (actionMode == null) {
					Intent i = new Intent(getActivity(), TabMetaFileDetailActivity.class);
					// The detail screen receives everything loaded so far plus the paging state,
					// so it can continue from the same page.
					i.putParcelableArrayListExtra("list", (ArrayList) adapter.getList());
					i.putExtra("paging", PagingVO.create(page, start, count, totalCount));
					i.putExtra("position", position);
					i.putExtra("category", " " + category);
					i.putExtra("filePath", " " + filePath);
					startActivity(i);
				} else {
					// The finally block refreshes the counter and ends the mode even if the toggle
					// throws. Example: deselecting the last selected item leaves size 0, finish()
					// is called, and onDestroyActionMode clears every selection.
					try {
						if (adapter.getItem(position).selected) {
							checkList.remove(adapter.getItem(position));
							adapter.unSelect(position);
						} else {
							checkList.add(adapter.getItem(position));
							adapter.select(position);
						}
					} finally {
						if (actionListener != null) {
							actionListener.update(checkList.size() + "");
						}

						if (checkList.size() == 0) {
							if (actionMode != null) {
								actionMode.finish();
							}
						}
					}
				}
			}
		});

		gridView.setOnItemLongClickListener(longClickListener);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// Without this, onCreateOptionsMenu is never called and refreshItem stays null.
		super.setHasOptionsMenu(true);
		initialize();
	}

	@Override
	public void initialize() {
		// Setting page back to 0 makes onPostExecute replace the adapter instead of appending to
		// it.
		this.page = 0;
		this.start = 0;
		this.totalCount = 0;

		// Open selections are dropped before a reload, since the positions they point to are about
		// to change.
		if (actionMode != null) {
			actionMode.finish();
		}

		// The task constructor runs here, on the caller's thread: it sets isLoading, shows the
		// refresh spinner and fixes page and start before the background work begins.
		new GetSearchListTask(page).executeOnExecutor(HIGH_EXECUTOR, "");
	}

	@Override
	public void onResume() {
		super.onResume();

		// The static flag is cleared before the reload, so one request causes only one reload.
		if (UpdateChecker.isGridUpdate) {
			UpdateChecker.isGridUpdate = false;
			initialize();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The selection mode never outlives the visible screen; finishing it runs
		// onDestroyActionMode.
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	private MenuItem refreshItem;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fr_file_detail_menu, menu);
		// Kept so the task can swap in a progress view while it loads and restore the item
		// afterwards.
		refreshItem = menu.findItem(R.id.menu_refresh);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without a network, every item is refused, including those super would handle, and false
		// is returned.
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
			return false;
		}

		if (item.getItemId() == R.id.menu_refresh) {
			// A refresh is ignored while a load is running, so two tasks never change page and
			// start at once.
			if (!isLoading) {
				initialize();
			}
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * True from the moment a next-page task is scheduled until that task's onPostExecute finishes;
	 * onScroll fires many times while the grid sits at the bottom, and this stops it from starting
	 * duplicate requests.
	 */
	boolean mLockListView = false;

	/**
	 * 리스트 하단이 아닌 위치에서는 페이징처리를 하지 않는다.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Paging continues only while items remain. Example: start 40, count 20, totalCount 55
		// gives 60, which is not below 55, so no further page is requested.
		if (this.start + this.count < this.totalCount) {
			// This local shadows the count field and marks the first position at which the last
			// row is visible. Example: 30 items with 12 visible gives 18, so firstVisibleItem 18
			// or more means the bottom has been reached.
			int count = totalItemCount - visibleItemCount;

			// On an empty grid, 0 >= 0 would always hold; the totalItemCount check stops a request
			// from firing before any items exist.
			if (firstVisibleItem >= count && totalItemCount != 0) {
				try {
					if (mLockListView == false) {
						if (!NetworkUtil.isAvailable(ctx())) {
							ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
							// The lock stays false here, so a later scroll tries again once the
							// network is back.
							return;
						} else {
							FlurryWrapper.onPageView();
						}

						mLockListView = true;
						new GetSearchListTask(page + 1).executeOnExecutor(HIGH_EXECUTOR, "");
					}
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private boolean isLoading = false;

	class GetSearchListTask extends HighAsyncTask<String, Integer, SearchVOBoxBox> {
		/**
		 * page 0 leaves start as it is (initialize has set it to 0); page 1 or above derives it.
		 * Example: page 2 with count 20 gives start 40.
		 */
		public GetSearchListTask(int index) {
			isLoading = true;

			if (refreshItem != null) {
				refreshItem.setActionView(R.layout.actionbar_refresh_progress);
			}

			page = index;
			if (page >= 1) {
				start = page * count;
			}
		}

		@Override
		public void onPreExecute() {
			// The center spinner covers only the very first load; later loads show just the
			// refresh spinner.
			if (adapter == null) {
				centerLoadingLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected com.vallemex.tablet.vo.SearchVOBoxBox doInBackground(String... params) {
			SearchVOBoxBox result = null;
			try {
				if (sDate > 0 && eDate > 0) {
					result = SearchService.create().search(ctx(), category, null, "", false, true, sDate, eDate, start, count);
				} else {
					result = SearchService.create().search(ctx(), category, "", false, true, start, count);
				}
			} catch (Exception e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(com.vallemex.tablet.vo.SearchVOBoxBox result) {
			try {
				centerLoadingLayout.setVisibility(View.GONE);

				// An expired login sends the user to the login screen and skips the result
				// entirely; the finally block still releases the flags.
				if (!AuthService.isLogined(ctx())) {
					ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.msg_expired_authentication));
					startActivity(new Intent(ctx(), LoginActivity.class));
					return;
				}

				// A null result means the search threw, and the error shows. On the first page an
				// empty listing shows the blank screen. The replace is skipped when the hosting
				// activity has no file layout container. A later page keeps the loaded items, and a
				// failed one is requested again on the next scroll.
				if (result == null || (result.folderBox.items.size() == 0 && result.fileBox.items.size() == 0)) {
					if (result == null) {
						ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_etc));
					}
					if (page == 0 && result != null) {
						FragmentTransaction frt = getFragmentManager().beginTransaction();
						frt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						if (getActivity().findViewById(R.id.activity_tab_file_layout) != null) {
							frt.replace(R.id.activity_tab_file_layout, BlankFM.newInstance());
							frt.commitAllowingStateLoss();
						}
					} else if (result == null && page > 0) {
						page--;
						start = page * count;
					}
					return;
				}

				Logger.d(CNAME, "list size=" + result.folderBox.totalCount + ",  " + result.fileBox.totalCount);

				// Folders and files are summed here, but only fileBox items reach the adapter.
				// Example: 3 folders and 50 files give totalCount 53, and onScroll pages against
				// 53.
				totalCount = result.folderBox.totalCount + result.fileBox.totalCount;

				// The first load creates the adapter from file items only.
				if (adapter == null && page == 0) {
					ArrayList<SearchVO> searchList = new ArrayList<SearchVO>();
					searchList.addAll(result.fileBox.items);
					adapter = new MetaFileDetailGridAdapter(ctx(), R.layout.fr_tab_file_detail_grid_item, searchList);

					gridView.setAdapter(adapter);
				}

				// On page 0 an existing adapter is replaced by a fresh one. Because the block
				// above has just set adapter, a first load also passes here, and the adapter is
				// built again when totalCount is positive.
				if (adapter != null && page == 0) {
					if (totalCount > 0) {
						ArrayList<SearchVO> searchList = new ArrayList<SearchVO>();
						searchList.addAll(result.fileBox.items);
						adapter = new MetaFileDetailGridAdapter(ctx(), R.layout.fr_tab_file_detail_grid_item, searchList);
						gridView.setAdapter(adapter);
					}
				} else {
					// Pages after the first are appended to the current adapter, so the loaded
					// items persist.
					if (adapter != null) {
						adapter.addAll(result.fileBox.items);
						adapter.notifyDataSetChanged();
					}
				}

				// This covers results that held only folders. Example: page 0 with 4 folders and 0
				// files passes the early check but leaves the adapter empty, so the blank screen
				// replaces the grid.
				if (adapter != null && adapter.getCount() == 0) {
					FragmentTransaction frt = getFragmentManager().beginTransaction();
					frt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					if (getActivity().findViewById(R.id.activity_tab_file_layout) != null) {
						frt.replace(R.id.activity_tab_file_layout, BlankFM.newInstance());
						frt.commitAllowingStateLoss();
					}
				}
			} catch (Exception e) {
			} finally {
				// These resets run on every path, including the early returns and any exception,
				// so paging and refresh are never left locked.
				mLockListView = false;
				isLoading = false;

				if (refreshItem != null) {
					refreshItem.setActionView(null);
				}
			}
		}
	}

	private AdapterView.OnItemLongClickListener longClickListener = new ListItemLongClickListener();

	class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			boolean bResult = false;

			// While a selection mode is already running, a long click does nothing and returns
			// false.
			if (MetaFileGridFM.this.actionMode == null) {
				adapter.select(position);
				gridView.setItemChecked(position, true);

				actionListener = new MultiChoiceListener();
				gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
				gridView.setMultiChoiceModeListener(actionListener);
				// startActionMode may return null; then the long click reports false, although the
				// first item is already selected.
				actionMode = getActivity().startActionMode(actionListener);

				if (checkList == null) {
					checkList = new ArrayList<SearchVO>();
				}

				checkList.add(adapter.getItem(position));
				actionListener.update(checkList.size() + "");

				if (actionMode != null) {
					bResult = true;
				}
			}

			return bResult;
		}
	}

	class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
		/**
		 * Called after each selection change. It sets the title, then shows all actions and hides
		 * the ones that don't fit. Example: 2 selected hides open, rename and download; one folder
		 * hides open and download but keeps rename.
		 */
		public void update(String count) {
			if (mode != null) {
				mode.setTitle(count + " Selected");
			}

			// With nothing selected, the menu items are left as they were.
			if (checkList == null || checkList.size() == 0) {
				return;
			}

			openItem.setEnabled(true).setVisible(true);
			copyItem.setEnabled(true).setVisible(true);
			renameItem.setEnabled(true).setVisible(true);
			collectionCopyItem.setEnabled(true).setVisible(true);
			shareItem.setEnabled(true).setVisible(true);
			downloadItem.setEnabled(true).setVisible(true);
			deleteItem.setEnabled(true).setVisible(true);

			if (checkList.size() > 1) {
				openItem.setEnabled(false).setVisible(false);
				renameItem.setEnabled(false).setVisible(false);
				downloadItem.setEnabled(false).setVisible(false);
			}

			if (checkList.size() == 1) {
				if (checkList.get(0).dir) { // 폴더일경우
					openItem.setEnabled(false).setVisible(false);
					downloadItem.setEnabled(false).setVisible(false);
				}
			}
		}

		/**
		 * Set in onCreateActionMode; while it is null, update only skips the title.
		 */
		private ActionMode mode;
		private MenuItem openItem = null;
		private MenuItem copyItem = null;
		private MenuItem renameItem = null;
		private MenuItem shareItem = null;
		private MenuItem collectionCopyItem = null;
		private MenuItem downloadItem = null;
		private MenuItem deleteItem = null;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			this.mode = mode;
			this.mode.getMenuInflater().inflate(R.menu.menu_action_file_default_menu, menu);
			openItem = menu.findItem(R.id.menu_open);
			copyItem = menu.findItem(R.id.menu_copy);
			renameItem = menu.findItem(R.id.menu_rename);
			shareItem = menu.findItem(R.id.menu_share);
			collectionCopyItem = menu.findItem(R.id.menu_collection_add);
			downloadItem = menu.findItem(R.id.menu_download);
			deleteItem = menu.findItem(R.id.menu_delete);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed here; visibility is handled
			// only in update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// These early returns give true, so the action mode stays open for another try.
			if (!NetworkUtil.isAvailable(ctx())) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
				return true;
			}

			if (checkList == null || checkList.size() == 0) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.msg_select_empty));
				return true;
			}

			int itemId = item.getItemId();
			if (itemId == R.id.menu_open) { // open
				SearchVO vo = checkList.get(0);

				// Only types 1 and 2 are considered here; every other case goes to FileOpenActor
				// below.
				int nType = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.name));

				// type 1, or type 2 for Freemium users, opens in the web viewer
				if (nType == 1 || (nType == 2 && AuthService.isFreeMium(ctx()))) {
					Intent i = new Intent(ctx(), WebViewerActivity.class);
					i.putExtra("fileId", vo.id);
					i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
					i.putExtra("fileName", vo.name);
					i.putExtra("size", vo.size);
					startActivity(i);
					return true;
				}

				FileOpenActor.newInstance(ctx(), vo.id, vo.name, FileUtil.getFileExtension(vo.name), vo.size, vo.modified).act();
			} else if (itemId == R.id.menu_copy) { // copy
				// Copy, collection add, share and delete all act on the ids of every selected
				// item; open, rename and download use only the first.
				String[] ids = new String[checkList.size()];
				for (int i = 0; i < checkList.size(); i++) {
					ids[i] = checkList.get(i).id;
				}

				Intent i = new Intent(ctx(), DialogCopyActivity.class);
				i.putExtra("selectArray", ids);
				startActivity(i);
			} else if (itemId == R.id.menu_rename) { // rename
				SearchVO vo = checkList.get(0);
				if (vo == null) {
					return true;
				}

				FileRenameActor.newInstance(getActivity(), vo.id, vo.name, vo, adapter).act();
			} else if (itemId == R.id.menu_share) { // share
				if (checkList.size() == 1) { // single
					SearchVO vo = checkList.get(0);
					ShareActor.newInstance(ctx(), vo.id).act();
				} else { // multiple
					String[] idArray = new String[checkList.size()];
					for (int i = 0; i < checkList.size(); i++) {
						idArray[i] = checkList.get(i).id;
					}
					MultiShareCreateActor.newInstance(getActivity(), idArray).act();
				}
			} else if (itemId == R.id.menu_collection_add) {
				String[] ids = new String[checkList.size()];
				for (int i = 0; i < checkList.size(); i++) {
					ids[i] = checkList.get(i).id;
				}

				CopyFile2CollectionActor.newInstance(getActivity(), ids).act();
			} else if (itemId == R.id.menu_download) { // download
				SearchVO vo = checkList.get(0);
				FileDownloadActor.newInstance(ctx(), vo.id, vo.name, vo.size).act();
			} else if (itemId == R.id.menu_delete) { // delete
				if (checkList == null || checkList.size() == 0) {
					return true;
				}

				String[] idArray = new String[checkList.size()];
				for (int i = 0; i < checkList.size(); i++) {
					idArray[i] = checkList.get(i).id;
				}

				FileDeleteActor.newInstance(getActivity(), idArray, MetaFileGridFM.this).act();
			} else { // 기타
				// Unknown items return false, so the action is left to other handlers.
				return false;
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// With actionMode null, taps open the detail screen again. The list is cleared rather
			// than dropped, so the next long click reuses it.
			actionMode = null;
			gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			adapter.unSelectAll();

			checkList.clear();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			gridView.getCheckedItemCount();
		}
	}

}
