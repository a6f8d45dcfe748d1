/*
 * Shows a paged list of search results for one category, optionally limited to a date range, and
 * lets the user open entries, load more rows by scrolling, or select several rows for batch
 * actions. GetSearchListTask sets page and start in its constructor, runs the search off the main
 * thread, and on completion either replaces the adapter (first page, or no adapter yet) or appends
 * the new rows. The paging fields page, start, count and totalCount are shared by the fragment and
 * the task, and onScroll requests the next page only while mLockListView is clear. When the
 * activity layout has R.id.activity_tab_file_detail_layout, a click swaps a viewer fragment into
 * that container and long-press selection is not wired. Otherwise clicks start activities, and a
 * long press opens an action mode whose checkList drives the batch menu.
 */
package com.vallemex.tablet.fr.list;

import android.app.Fragment;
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

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.FileViewerActivity;
import com.vallemex.tablet.FolderActivity;
import com.vallemex.tablet.LoginActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.UpdateChecker;
import com.vallemex.tablet.WebViewerActivity;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDeleteActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileOpenActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.MultiShareCreateActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.adapter.MetaFileDetailAdapter;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.fr.viewer.FileViewerFM;
import com.vallemex.tablet.fr.viewer.PdfFileViewerFM;
import com.vallemex.tablet.fr.viewer.ViewTypeChecker;
import com.vallemex.tablet.fr.viewer.WebViewerFM;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.SearchService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.PagingVO;
import com.vallemex.tablet.vo.SearchVO;
import com.vallemex.tablet.vo.SearchVOBoxBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging state (page, start, count, totalCount), loadingView, emptyView and HIGH_EXECUTOR are
 * inherited from BaseListFM and read or written here and in GetSearchListTask.
 */
public class MetaFileDetailListFM extends BaseListFM implements Initializable,
		AbsListView.OnScrollListener {

	private String category = "";
	private long sDate = 0L;
	private long eDate = 0L;
	private String filePath = "";
	private MetaFileDetailAdapter adapter;
	private List<SearchVO> sList;
	private MenuItem refreshItem;
	private ListView listView;
	/**
	 * Starts at Integer.MAX_VALUE, so in the two-pane layout the first click on any row differs
	 * from it and opens a viewer.
	 */
	private int selectedPosition = Integer.MAX_VALUE;
	/**
	 * Set true in the GetSearchListTask constructor and cleared in its onPostExecute finally
	 * block; the refresh menu item does nothing while it is true.
	 */
	private boolean isLoading = false;
	private ActionMode actionMode;
	/**
	 * Rows selected in the action mode. Created on the first long press and emptied in
	 * onDestroyActionMode.
	 */
	private ArrayList<SearchVO> checkList;
	private ListMultiChoiceModeListener actionListener;

	AdapterView.OnItemLongClickListener longClickListener = new ListItemLongClickListener();
	/**
	 * Set before a scroll-triggered page load and cleared when that task finishes, so repeated
	 * onScroll calls during one fling start at most one extra task.
	 */
	boolean mLockListView = false;

	/**
	 * category must be non-null because it is trimmed. No rows are supplied, so onActivityCreated
	 * fetches the first page.
	 */
	public static MetaFileDetailListFM newInstance(String category, long sDate,
			long eDate, String filePath) {
		MetaFileDetailListFM instance = new MetaFileDetailListFM();
		instance.category = category.trim();
		instance.sDate = sDate;
		instance.eDate = eDate;
		instance.filePath = filePath;
		return instance;
	}

	/**
	 * Restores a list that is already loaded, together with its paging state and highlighted row,
	 * so onActivityCreated shows it without a network call. pVo must be non-null.
	 */
	public static MetaFileDetailListFM newInstance(List<SearchVO> sList,
			String category, long sDate, long eDate, String filePath,
			PagingVO pVo, int position) {

		MetaFileDetailListFM instance = new MetaFileDetailListFM();
		instance.sList = sList;
		instance.category = category.trim();
		instance.sDate = sDate;
		instance.eDate = eDate;
		instance.filePath = filePath;
		instance.page = pVo.page;
		instance.count = pVo.count;
		instance.start = pVo.start;
		instance.totalCount = pVo.totalCount;
		instance.selectedPosition = position;

		return instance;
	}

	@Override
	public BaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		super.setHasOptionsMenu(true);

		initListView();
		if (NetworkUtil.isAvailable(ctx())) {
			if (sList != null) {
				adapter = new MetaFileDetailAdapter(ctx(),
						R.layout.fr_tab_file_detail_item, sList,
						selectedPosition);
				// The loading footer is added only if rows remain past this window. For example,
				// with start 20, count 20 and totalCount 50, 40 < 50 adds the footer; it stays
				// hidden until a later page loads.
				if (start + count < totalCount) {
					listView.addFooterView(loadingView);
				}
				loadingView.setVisibility(View.GONE);
				setListAdapter(adapter);
				listView.setSelected(true);
				adapter.select(selectedPosition);
				// Rows 0 to 8 are left at the top scroll position; only later rows are scrolled
				// into view.
				if (selectedPosition > 8) {
					setSelection(selectedPosition);
				}
			} else {
				// With no preloaded rows, the page number currently held in the field is fetched.
				new GetSearchListTask(ctx(), page)
						.executeOnExecutor(HIGH_EXECUTOR, "");
			}
		} else {
			// Offline, an empty adapter is passed to the disconnect view instead of loading.
			showDisconnectView(listView, new MetaFileDetailAdapter(ctx(),
					R.layout.fr_tab_file_detail_item, new ArrayList<SearchVO>()));
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The static flag is reset before reloading, so only one resume reloads for each time the
		// flag is set.
		if (UpdateChecker.isUpdate) {
			UpdateChecker.isUpdate = false;
			initialize();
		}
	}

	private void initListView() {
		listView = super.getListView();
		listView.setClickable(true);
		listView.setEnabled(true);
		listView.setDividerHeight(1);
		listView.setFocusableInTouchMode(false);
		listView.setOnScrollListener(this);
		listView.setDrawSelectorOnTop(true);
		listView.setCacheColorHint(0);
		// The long-press selection mode is attached only in the single-pane layout.
		if (getActivity().findViewById(R.id.activity_tab_file_detail_layout) == null) {
			listView.setOnItemLongClickListener(longClickListener);
		}
		// initListView runs again on each initialize, so any emptyView footer left by an earlier
		// load is removed here.
		if (listView.getFooterViewsCount() > 0) {
			listView.removeFooterView(emptyView);
		}
	}

	/**
	 * Resets paging to the first page and ends any action mode, so no selection refers to rows
	 * that are about to be replaced, then fetches page 0.
	 */
	@Override
	public void initialize() {
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			return;
		}
		initListView();
		page = 0;
		start = 0;
		totalCount = 0;

		if (actionMode != null)
			actionMode.finish();
		new GetSearchListTask(ctx(), page).executeOnExecutor(HIGH_EXECUTOR, "");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (actionMode != null)
			actionMode.finish();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// In the two-pane layout no menu is inflated, so refreshItem stays null; the task checks
		// for null before touching it.
		if (getActivity().findViewById(R.id.activity_tab_file_detail_layout) == null) {
			inflater.inflate(R.menu.fr_file_detail_menu, menu);
			refreshItem = menu.findItem(R.id.menu_refresh);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
			return false;
		}

		if (item.getItemId() == R.id.menu_refresh) {
			// While a load is running, refresh is ignored but still reported as handled.
			if (!isLoading) {
				initialize();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			return;
		}
		try {
			SearchVO vo = (SearchVO) getListAdapter().getItem(position);
			if (getActivity().findViewById(R.id.activity_tab_file_detail_layout) == null) {
				// Without an action mode, folders open FolderActivity with the path extended by
				// the folder name. Files open the web viewer for type 1, or for type 2 when
				// isFreeMium is true, and open FileViewerActivity otherwise.
				if (actionMode == null) {
					if(vo.dir)
					{
						FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_navi));
						Intent i = new Intent(ctx(), FolderActivity.class);
						i.putExtra("fileId", vo.id);
						i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
						startActivity(i);
					} else {
						int type = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.name));
						if(type == 1 || (type == 2 && AuthService.isFreeMium(v.getContext()))) {
							Intent i = new Intent(v.getContext(), WebViewerActivity.class);
							i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
							i.putExtra("fileId", vo.id);
							i.putExtra("fileName", vo.name);
							i.putExtra("modified", vo.modified);
							i.putExtra("size", vo.size);
							startActivity(i);
						} else {
							Intent i = new Intent(ctx(), FileViewerActivity.class);
							i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
							i.putExtra("fileId", vo.id);
							i.putExtra("fileName", vo.name);
							i.putExtra("modified", vo.modified);
							i.putExtra("size", vo.size);
							startActivity(i);
						}
					}
				} else {
					// In an action mode, a tap toggles the row in both checkList and the adapter.
					// The finally block refreshes the title count and ends the mode when the last
					// row is unselected, which clears the selection through onDestroyActionMode.
					try {
						if(((SearchVO)adapter.getItem(position)).selected) {
							checkList.remove(adapter.getItem(position));
							adapter.unSelect(position);
						} else {
							checkList.add(adapter.getItem(position));
							adapter.select(position);
						}
					} finally {
						if (actionListener != null)
							actionListener.update(checkList.size() + "");
						if (checkList.size() == 0 && actionMode != null)
							actionMode.finish();
					}

				}
			} else {
				// Two-pane layout: clicking the row already shown does nothing. Otherwise the
				// highlight moves, and the container's fragment is replaced even if state was
				// already saved.
				if (selectedPosition != position) {
					adapter.unSelect(selectedPosition);
					adapter.select(position);
					selectedPosition = position;
					FragmentTransaction fmt = FragmentTransactionFactory
							.create(getActivity());
					Fragment viewFM;
					int type = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.name));
					if (type == 1
							|| (type == 2 && AuthService
									.isFreeMium(v.getContext()))) {
						viewFM = WebViewerFM.newInstance(type, vo.id,
								StringUtil.makePath(filePath, vo.name), vo, this);
						fmt.replace(R.id.activity_tab_file_detail_layout,
								viewFM);
						fmt.commitAllowingStateLoss();
					} else {
						// Among the non-web types, a pdf extension picks PdfFileViewerFM and any
						// other extension picks FileViewerFM.
						if (FileUtil.isPdfFile(FileUtil.getFileExtension(vo.name))) {
							viewFM = PdfFileViewerFM.newInstance(
									StringUtil.makePath(filePath, vo.name), vo,
									this);
						} else {
							viewFM = FileViewerFM.newInstance(
									StringUtil.makePath(filePath, vo.name), vo,
									this);
						}

						fmt.replace(R.id.activity_tab_file_detail_layout,
								viewFM).commitAllowingStateLoss();
					}

				}
			}
		} catch (Exception e) {
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// This line reads the count field, because the local count declared below is not yet in
		// scope. Scrolling stops requesting pages once every row is loaded.
		if (start + count >= totalCount)
			return;
		// Number of rows that are not visible. For example, 40 rows plus the footer give
		// totalItemCount 41; with 10 visible this is 31, and a request fires once firstVisibleItem
		// reaches 31. A zero totalItemCount never fires a request.
		int count = totalItemCount - visibleItemCount;
		if (firstVisibleItem >= count && totalItemCount != 0) {
			try {
				if (!mLockListView) {
					if (!NetworkUtil.isAvailable(ctx())) {
						ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
						return;
					}
					FlurryWrapper.onPageView();

					mLockListView = true;
					new GetSearchListTask(ctx(), page + 1)
							.executeOnExecutor(HIGH_EXECUTOR, "");
				}
			} catch (Exception e) {
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	class GetSearchListTask extends HighAsyncTask<String, Integer, SearchVOBoxBox> {

		private Context ctx;

		/**
		 * The constructor runs on the caller's thread and changes the shared paging fields at
		 * once, before doInBackground runs.
		 */
		public GetSearchListTask(Context ctx, int index) {
			this.ctx = ctx;
			isLoading = true;
			if (refreshItem != null) {
				refreshItem.setActionView(R.layout.actionbar_refresh_progress);
			}
			page = index;
			// For page 1 and above, start is the page times count; with count 20, page 2 gives
			// start 40. Page 0 leaves start as it is, and initialize has already set it to 0.
			if (page >= 1) {
				start = page * count;
			}
		}

		@Override
		public void onPreExecute() {
			// The progress footer is shown only for later pages; the first load is marked only by
			// the action bar spinner.
			if (page > 0) {
				loadingView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected SearchVOBoxBox doInBackground(String... params) {
			SearchVOBoxBox result = null;
			try {
				// The date-range search runs only when both dates are positive; otherwise only the
				// category is searched. Any exception leaves the result null.
				if (sDate > 0 && eDate > 0) {
					result = SearchService.create().search(ctx, category,
							null, "", false, true, sDate, eDate, start, count);
				} else {
					result = SearchService.create().search(ctx, category, "",
							false, true, start, count);
				}

			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(SearchVOBoxBox result) {
			try {
				// Authentication is checked first. If the login has expired, LoginActivity opens
				// and the list is left untouched, while the finally block still clears the loading
				// flags.
				if (!AuthService.isLogined(ctx)) {
					ToastFactory.show(ctx, StrCacheMap.str(ctx,
							R.string.msg_expired_authentication));
					startActivity(new Intent(ctx, LoginActivity.class));
					return;
				}
				// A failed later page rolls page and start back, so the next scroll asks for the
				// same page again. For example, page 3 failing with count 20 leaves page 2 and
				// start 40.
				if (result == null && page > 0) {
					page--;
					start = page * count;
				}
				loadingView.setVisibility(View.GONE);
				// This check uses totalCount from the previous response, since the new one is read
				// only further down.
				if (start + count >= totalCount
						&& listView.getFooterViewsCount() > 0) {
					listView.removeFooterView(loadingView);
				}
				// A null result means the search threw: the error shows, and the list and
				// totalCount stay as they were.
				if (result == null) {
					ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.err_etc));
					return;
				}
				totalCount = result.fileBox.totalCount;

				// The blank view is used only when nothing was shown before. A refresh that
				// returns zero rows while an adapter exists takes the else branch and installs an
				// empty adapter.
				if (adapter == null && totalCount == 0) {
					showBlankView(listView, new MetaFileDetailAdapter(ctx,
							R.layout.fr_tab_file_detail_item,
							new ArrayList<SearchVO>()));
				} else {
					if (page == 0 || adapter == null) {
						// first load and refresh: replace the adapter and add the paging footer when rows remain
						adapter = new MetaFileDetailAdapter(ctx,
								R.layout.fr_tab_file_detail_item,
								result.fileBox.items);
						// For example, totalCount 50 with 20 rows returned adds the hidden footer
						// that lets onScroll page onward.
						if (totalCount > result.fileBox.items.size()) {
							listView.addFooterView(loadingView);
							loadingView.setVisibility(View.GONE);
						}
						setListAdapter(adapter);
					} else {
						// Later pages append to the existing adapter, so rows already loaded keep
						// their positions.
						adapter.addAll(result.fileBox.items);
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
			} finally {
				// This runs on every path, including the early returns, so scrolling and refresh
				// are released after each load.
				mLockListView = false;
				isLoading = false;
				if (refreshItem != null) {
					refreshItem.setActionView(null);
				}
			}

		}
	}

	class ListItemLongClickListener implements
			android.widget.AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {
			// A long press does anything only when no action mode is running. It switches the list
			// to modal multi-choice, seeds checkList with the pressed row and sets the title. It
			// consumes the press only if the activity returned a mode.
			if (actionMode == null) {
				listView.setItemChecked(position, true);
				adapter.select(position);
				actionListener = new ListMultiChoiceModeListener();
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
				listView.setMultiChoiceModeListener(actionListener);
				actionMode = MetaFileDetailListFM.this.getActivity()
						.startActionMode(actionListener);
				if (checkList == null)
					checkList = new ArrayList<SearchVO>();
				checkList.add(adapter.getItem(position));
				actionListener.update(checkList.size() + "");
				if (actionMode != null)
					return true;
			}
			return false;
		}
	}

	class ListMultiChoiceModeListener implements
			AbsListView.MultiChoiceModeListener {
		private ActionMode mode;

		private MenuItem openItem;
		private MenuItem renameItem;
		private MenuItem shareItem;
		private MenuItem copyItem;
		private MenuItem downloadItem;
		private MenuItem deleteItem;

		/**
		 * Sets the title to the count, then shows every action and hides some of them. More than
		 * one selected row hides open, rename and download; a single folder hides open and
		 * download. For example, with 3 rows selected only share, add-to-collection, copy and
		 * delete remain. This must run after onCreateActionMode has set the items.
		 */
		public void update(String count) {
			if (mode != null) {
				mode.setTitle(count + " Selected");
			}
			if (checkList == null || checkList.size() == 0)
				return;
			openItem.setEnabled(true).setVisible(true);
			renameItem.setEnabled(true).setVisible(true);
			shareItem.setEnabled(true).setVisible(true);
			copyItem.setEnabled(true).setVisible(true);
			downloadItem.setEnabled(true).setVisible(true);
			deleteItem.setEnabled(true).setVisible(true);
			if (checkList.size() > 1) {
				openItem.setEnabled(false).setVisible(false);
				renameItem.setEnabled(false).setVisible(false);
				downloadItem.setEnabled(false).setVisible(false);
			}
			if (checkList.size() == 1 && checkList.get(0).dir) {
				openItem.setEnabled(false).setVisible(false);
				downloadItem.setEnabled(false).setVisible(false);
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			this.mode = mode;
			this.mode.getMenuInflater().inflate(
					R.menu.menu_action_file_default_menu, menu);
			openItem = menu.findItem(R.id.menu_open);
			renameItem = menu.findItem(R.id.menu_rename);
			shareItem = menu.findItem(R.id.menu_share);
			copyItem = menu.findItem(R.id.menu_collection_add);
			downloadItem = menu.findItem(R.id.menu_download);
			deleteItem = menu.findItem(R.id.menu_delete);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is not rebuilt here; visibility changes go through update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Offline, the click is reported as handled without acting.
			if (!NetworkUtil.isAvailable(ctx())) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
				return true;
			}
			if (checkList == null || checkList.size() == 0) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(),
						R.string.msg_select_empty));
			} else {
				// Open, rename and download act on the first selected row only; update hides them
				// when several rows are selected.
				if (item.getItemId() == R.id.menu_open) {
					SearchVO vo = checkList.get(0);
					int type = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.name));
					if(type == 1 || (type == 2 && AuthService.isFreeMium(ctx()))) {
						Intent i = new Intent(ctx(), WebViewerActivity.class);
						i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
						i.putExtra("fileId", vo.id);
						i.putExtra("fileName", vo.name);
						i.putExtra("size", vo.size);
						startActivity(i);
					} else if (FileUtil.isPdfFile(FileUtil.getFileExtension(vo.name))) {
						Intent i = new Intent(ctx(), FileViewerActivity.class);
						i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
						i.putExtra("fileId", vo.id);
						i.putExtra("fileName", vo.name);
						i.putExtra("modified", vo.modified);
						i.putExtra("size", vo.size);
						startActivity(i);
					} else {
						FileOpenActor.newInstance(ctx(), vo.id, vo.name,
								FileUtil.getFileExtension(vo.name), vo.size,
								vo.modified).act();
					}
				} else if (item.getItemId() == R.id.menu_copy) {
					// The ids of all selected rows are passed to DialogCopyActivity under
					// "selectArray".
					String[] idArray = new String[checkList.size()];
					for (int i = 0; i < checkList.size(); i++) {
						idArray[i] = checkList.get(i).id;
					}

					Intent i = new Intent(ctx(), DialogCopyActivity.class);
					i.putExtra("selectArray", idArray);
					startActivity(i);
				} else if (item.getItemId() == R.id.menu_rename) {
					SearchVO vo = checkList.get(0);
					if (vo == null)
						return true;

					FileRenameActor.newInstance(getActivity(), vo.id, vo.name,
							vo, adapter).act();
				} else if (item.getItemId() == R.id.menu_share) {
					// A single row is shared directly; several rows go through
					// MultiShareCreateActor as an id array.
					if (checkList.size() == 1) {
						SearchVO vo = checkList.get(0);
						ShareActor.newInstance(ctx(), vo.id).act();
					} else {
						String[] idArray = new String[checkList.size()];
						for (int i = 0; i < checkList.size(); i++) {
							idArray[i] = checkList.get(i).id;
						}
						MultiShareCreateActor.newInstance(getActivity(),
								idArray).act();
					}
				} else if (item.getItemId() == R.id.menu_collection_add) {
					ToastFactory.show(getActivity(), "copy to drawer");
					String[] idArray = new String[checkList.size()];
					for (int i = 0; i < checkList.size(); i++) {
						idArray[i] = checkList.get(i).id;
					}
					CopyFile2CollectionActor.newInstance(getActivity(),
							idArray).act();
				} else if (item.getItemId() == R.id.menu_download) {
					SearchVO vo = checkList.get(0);
					FileDownloadActor.newInstance(ctx(), vo.id, vo.name,
							vo.size).act();
				} else if (item.getItemId() == R.id.menu_delete) {
					if (checkList == null || checkList.size() == 0) {
						return true;
					}
					String[] idArray = new String[checkList.size()];
					for (int i = 0; i < checkList.size(); i++) {
						idArray[i] = checkList.get(i).id;
					}
					// The fragment itself is handed to the delete actor together with the selected
					// ids.
					FileDeleteActor.newInstance(getActivity(), idArray, MetaFileDetailListFM.this).act();
				} else {
					// Unknown items return false so they are not treated as handled.
					return false;
				}
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing actionMode sends the next taps back to opening entries, and the choice
			// mode, the highlights and checkList are all reset.
			actionMode = null;
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			adapter.unSelectAll();
			checkList.clear();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// The selection count shown in the title comes from checkList in update, not from the
			// list's checked state.
			listView.getCheckedItemCount();
		}
	}

}
