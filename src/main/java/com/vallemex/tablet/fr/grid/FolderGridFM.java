/*
 * Shows one folder's contents in a paged grid and offers file actions through a contextual action
 * bar. initialize resets paging and starts GetFolderContentTask for page 0, and scrolling near the
 * end starts the next page; onPostExecute either replaces the adapter for page 0 or appends to it.
 * A long press starts multi-choice mode, in which the tap listener, MultiChoiceListener.update and
 * onDestroyActionMode keep checkList, the adapter's selection flags and actionMode in step.
 * isLoading and isLockView are raised when a load starts and cleared when it ends, which stops
 * refresh and scrolling from stacking requests.
 */
package com.vallemex.tablet.fr.grid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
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
import android.widget.TextView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.FolderActivity;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.UpdateChecker;
import com.vallemex.tablet.UploadOtherFileActivity;
import com.vallemex.tablet.UploadPhotoVideoActivity;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDeleteActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileOpenActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.FolderCreateActor;
import com.vallemex.tablet.actor.MultiShareCreateActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.adapter.FolderGridAdapter;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.FolderService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.util.ServiceNameMapper;
import com.vallemex.tablet.vo.PagingVO;
import com.vallemex.tablet.vo.ServiceFolderVO;
import com.vallemex.tablet.vo.ServiceFolderVoBox;

import java.util.ArrayList;

public class FolderGridFM extends BaseGridFM implements Initializable, AbsListView.OnScrollListener {

	/**
	 * Folder id; when an upload path is built it is split on ':' and only its first two parts are
	 * kept.
	 */
	public String fileId = "";
	/**
	 * Display path whose parts are separated by '>'; the upload path drops the first part and
	 * trims the others.
	 */
	public String filePath = "";
	private View v;
	private GridView gridView;
	private FolderGridAdapter adapter;
	private LinearLayout centerLoadingLayout;
	private LinearLayout footerLoadingLayout;
	private TextView blankLayout;
	private ActionMode actionMode;
	/**
	 * Items selected in action mode, in the order they were picked; created on the first long
	 * press and cleared, not discarded, when the mode ends.
	 */
	private ArrayList<ServiceFolderVO> checkList;
	/**
	 * True from the task's constructor until its onPostExecute finishes; a refresh is ignored
	 * while it is set.
	 */
	private boolean isLoading = false;
	private MenuItem refreshItem;
	private MultiChoiceListener choiceListener;

	/**
	 * Sets the public fields directly and also stores them as fragment arguments so they
	 * survive recreation.
	 */
	public static FolderGridFM newInstance(String fileId, String filePath) {
		FolderGridFM fr = new FolderGridFM();
		fr.fileId = fileId;
		fr.filePath = filePath;
		Bundle args = new Bundle();
		args.putString("fileId", fileId);
		args.putString("filePath", filePath);
		fr.setArguments(args);
		return fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments win over the fields, so the values set in newInstance come back after the
		// fragment is recreated.
		Bundle args = getArguments();
		if (args != null) {
			fileId = args.getString("fileId");
			filePath = args.getString("filePath");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fr_folder_detail_grid, container, false);
		blankLayout = (TextView) v
				.findViewById(R.id.fr_folder_detail_grid_blank_container);
		blankLayout.setVisibility(View.GONE);
		centerLoadingLayout = (LinearLayout) v
				.findViewById(R.id.fr_folder_detail_grid_center_loading_container);
		centerLoadingLayout.setVisibility(View.GONE);
		footerLoadingLayout = (LinearLayout) v
				.findViewById(R.id.fr_folder_detail_grid_footer_loading_container);
		footerLoadingLayout.setVisibility(View.GONE);
		gridView = (GridView) v.findViewById(R.id.fr_folder_detail_gridview);
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// With no network, neither navigation nor selection toggling happens; the tap only
				// shows an error.
				if (!NetworkUtil.isAvailable(ctx())) {
					ToastFactory.show(
							ctx(),
							StrCacheMap.str(ctx(), R.string.err_network));
				} else {
					ServiceFolderVO vo = adapter.getItem(position);
					// Outside action mode a tap opens FolderActivity and passes it the whole
					// loaded list, the current paging state and the tapped position.
					if (actionMode == null) {
						if (vo.dir) {
							FlurryWrapper.onEvent(StrCacheMap.str(ctx(),
									R.string.flurry_evt_navi));
						}
						Intent intent = new Intent(getActivity(),
								FolderActivity.class);
						intent.putExtra("listId", fileId);
						intent.putExtra("fileId", vo.id);
						intent.putExtra("filePath", filePath);
						intent.putParcelableArrayListExtra("list",
								(ArrayList<? extends Parcelable>) adapter
										.getList());
						intent.putExtra(
								"paging",
								PagingVO.create(page, start, count,
										totalCount));
						intent.putExtra("position", position);
						startActivity(intent);
					} else {
						// In action mode a tap toggles the item, removing it from checkList or
						// adding it, and mirrors that in the adapter.
						try {
							boolean select = adapter.getItem(position).selected;
							if (select) {
								checkList.remove(adapter.getItem(position));
								adapter.unSelect(position);
							} else {
								checkList.add(adapter.getItem(position));
								adapter.select(position);
							}
						} finally {
							// Runs even if toggling throws: the title count is refreshed, and
							// clearing the last selection ends the mode so onDestroyActionMode
							// resets the grid.
							if (choiceListener != null) {
								choiceListener.update(checkList.size() + "");
							}
							if (checkList.size() == 0 && actionMode != null) {
								actionMode.finish();
							}
						}
					}
				}
			}
		});
		// A long press is the only way into action mode here.
		gridView.setOnItemLongClickListener(longClickListener);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// refreshItem may still be null when this first load starts, which is why the task checks
		// it before use.
		super.setHasOptionsMenu(true);
		initialize();
	}

	@Override
	public void initialize() {
		// Resets paging to the first page and ends any action mode before reloading; the blank
		// view stays hidden until the result decides.
		page = 0;
		start = 0;
		totalCount = 0;
		if (actionMode != null) {
			actionMode.finish();
		}
		blankLayout.setVisibility(View.GONE);
		new GetFolderContentTask(page).executeOnExecutor(HIGH_EXECUTOR,
				new String[] { "" });
	}

	@Override
	public void onResume() {
		super.onResume();
		// The shared flag is cleared before reloading, so one raised flag causes one reload.
		if (UpdateChecker.isGridUpdate) {
			UpdateChecker.isGridUpdate = false;
			initialize();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ending the mode here runs onDestroyActionMode, which drops the selection.
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Create-folder and upload entries are removed when ServiceNameMapper disallows folder
		// creation for this fileId; each is looked up first.
		if (!ServiceNameMapper.canCreateFolder(ctx(), fileId)) {
			if (menu.findItem(R.id.menu_create_folder_grid) != null){
				menu.removeItem(R.id.menu_create_folder_grid);
			}
			if (menu.findItem(R.id.menu_upload) != null){
				menu.removeItem(R.id.menu_upload);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fr_folder_grid_menu, menu);
		refreshItem = menu.findItem(R.id.menu_refresh);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
		} else {
			int menuId = item.getItemId();
			if (menuId == R.id.menu_create_folder_grid) {
				FolderCreateActor.newInstance(getActivity(), fileId, this)
						.act();
				res = true;
			} else if (menuId == R.id.menu_refresh) {
				// A refresh while a load is running is consumed without starting a second load.
				if (this.isLoading) {
					res = true;
				} else {
					initialize();
					res = true;
				}
			} else if (menuId == R.id.menu_upload_photo_video) {
				Intent i = new Intent(ctx(), UploadPhotoVideoActivity.class);
				i.putExtra("fileId", fileId);
				i.putExtra("filePath", filePath);
				startActivity(i);
				res = true;
			} else if (menuId == R.id.menu_upload_file) {
				Intent i = new Intent(ctx(), UploadOtherFileActivity.class);
				// For fileId "a:b:c" and filePath "Root > Docs > Work" the source path becomes
				// "a:b/Docs/Work".
				String[] tmpS = fileId.split(":");
				String[] tmpP = filePath.split(">");
				String fullPath = tmpS[0] + ":" + tmpS[1];
				if (tmpP.length >= 2) {
					for (int idx = 1; idx < tmpP.length; idx++) {
						fullPath += "/" + tmpP[idx].trim();
					}
				}
				i.putExtra("filePath", "Storage");
				i.putExtra("fileFullPath", "/mnt");
				i.putExtra("srcFullPath", fullPath);
				startActivity(i);
				res = true;
			} else {
				res = super.onOptionsItemSelected(item);
			}
		}
		return res;
	}

	/**
	 * Set when a scroll starts a load and cleared in onPostExecute's finally, so the many onScroll
	 * calls during that load return early.
	 */
	boolean isLockView = false;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// More is loaded only while items remain and the last row is visible: with 40 items
		// loaded, 12 visible and the first visible at 28, 28 >= 40 - 12 starts page + 1. The zero
		// check stops it firing on an empty grid.
		if (start + count < totalCount) {
			boolean loadMore = firstVisibleItem >= totalItemCount
					- visibleItemCount;
			if (loadMore && totalItemCount != 0) {
				if (isLockView) {
					return;
				}
				if (!NetworkUtil.isAvailable(ctx())) {
					ToastFactory.show(
							ctx(),
							StrCacheMap.str(ctx(),
									R.string.err_network));
				} else {
					FlurryWrapper.onPageView();
					isLockView = true;
					new GetFolderContentTask(page + 1).executeOnExecutor(
							HIGH_EXECUTOR, new String[] { "" });
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	class GetFolderContentTask extends
			HighAsyncTask<String, Integer, ServiceFolderVoBox> {
		/**
		 * Runs on the calling thread. It marks loading, shows the spinner in the refresh item and
		 * stores the page; start becomes page * count only from page 1 on (count 20, page 2 gives
		 * 40), while page 0 relies on initialize having set start to 0.
		 */
		public GetFolderContentTask(int page) {
			isLoading = true;
			if (refreshItem != null) {
				refreshItem.setActionView(R.layout.actionbar_refresh_progress);
			}
			FolderGridFM.this.page = page;
			if (FolderGridFM.this.page >= 1) {
				FolderGridFM.this.start = FolderGridFM.this.page * count;
			}
		}

		@Override
		public void onPreExecute() {
			// The centre spinner shows only before the first adapter exists; later pages show
			// progress only in the refresh item.
			if (adapter == null) {
				centerLoadingLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected ServiceFolderVoBox doInBackground(String... params) {
			ServiceFolderVoBox rtn = null;
			// Skips the request when start is past the known total; on the first load both are 0,
			// so it goes ahead.
			if (start > totalCount) {
				return rtn;
			}
			try {
				// A failed call leaves rtn null, which onPostExecute treats as empty on page 0 and
				// as a network error on later pages.
				rtn = FolderService.create().getFolderContent(ctx(), fileId,
						"ALL", start, count);
			} catch (Exception e) {
			}
			return rtn;
		}

		@Override
		protected void onPostExecute(ServiceFolderVoBox result) {
			try {
				centerLoadingLayout.setVisibility(View.GONE);
				// Without a login the result is dropped and IndexActivity is started; the finally
				// block still clears the loading flags.
				if (!AuthService.isLogined(ctx())) {
					ToastFactory.show(
							ctx(),
							StrCacheMap.str(ctx(),
									R.string.msg_expired_authentication));
					startActivity(new Intent(ctx(), IndexActivity.class));
					return;
				}
				// An empty or failed first page clears the grid and shows the blank view.
				if (page == 0 && (result == null || result.totalCount == 0)) {
					if (adapter != null)
						adapter.clear();
					blankLayout.setVisibility(View.VISIBLE);
				} else if (result == null) {
					FolderGridFM.this.page = page - 1;
					start = page * count;
					ToastFactory.show(ctx(),
							StrCacheMap.str(ctx(), R.string.err_network));
				} else {
					totalCount = result.totalCount;
					// Page 0 builds a new adapter, replacing the old list; later pages are
					// appended to the existing one.
					if (adapter == null || page == 0) {
						adapter = new FolderGridAdapter(ctx(),
								R.layout.fr_folder_detail_grid_item, result.items);
						gridView.setAdapter(adapter);
					} else {
						if (page == 0 && adapter != null) {
							adapter = new FolderGridAdapter(ctx(),
									R.layout.fr_folder_detail_grid_item, result.items);
							gridView.setAdapter(adapter);
						} else {
							adapter.addAll(result.items);
							adapter.notifyDataSetChanged();
						}
					}
				}
			} catch (Exception e) {
			} finally {
				// Reached on every outcome, including the early return, so loading can always
				// start again.
				isLockView = false;
				isLoading = false;
				if (refreshItem != null) {
					refreshItem.setActionView(null);
				}
			}
		}
	}

	class ListItemLongClickListener implements
			AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View v,
				int position, long id) {
			// Only starts a mode when none is active. It selects the item, switches the grid to
			// multiple choice, starts the action mode and seeds checkList with the pressed item.
			if (actionMode == null) {
				adapter.select(position);
				gridView.setItemChecked(position, true);
				choiceListener = new MultiChoiceListener();
				gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
				gridView.setMultiChoiceModeListener(choiceListener);
				actionMode = getActivity().startActionMode(choiceListener);
				if (checkList == null) {
					checkList = new ArrayList<ServiceFolderVO>();
				}
				checkList.add(adapter.getItem(position));
				// update uses the menu items that onCreateActionMode looks up, so it runs after
				// startActionMode.
				choiceListener.update(checkList.size() + "");
				// The long press counts as handled only if the action mode actually started.
				return actionMode != null;
			} else {
				return false;
			}
		}
	}

	AdapterView.OnItemLongClickListener longClickListener = new ListItemLongClickListener();

	class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {

		private MenuItem openItem;
		private MenuItem copyItem;
		private MenuItem renameItem;
		private MenuItem collectionCopyItem;
		private MenuItem shareItem;
		private MenuItem downloadItem;
		private MenuItem deleteItem;

		/**
		 * Sets the title to "N Selected", shows every action, then narrows them: with two or more
		 * items open, rename and download are hidden, and with one folder open and download are
		 * hidden. An empty checkList leaves the items as they were.
		 */
		public void update(String countStr) {
			if (mode != null) {
				mode.setTitle(countStr+" Selected");				
			}			
			
			if (checkList != null && checkList.size() != 0) {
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
					if (checkList.get(0).dir) {
						openItem.setEnabled(false).setVisible(false);
						downloadItem.setEnabled(false).setVisible(false);
					}
				}
			}
		}

		private ActionMode mode;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			this.mode = mode;
			this.mode.getMenuInflater().inflate(
					R.menu.menu_action_file_default_menu, menu);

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
			// The menu is never changed here; visibility is managed only in update.
			return false;
		}     
		   

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean res = false;
			if (!NetworkUtil.isAvailable(ctx())) {
				ToastFactory
						.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
				res = true;
			} else if (checkList == null || checkList.size() == 0) {
				ToastFactory.show(ctx(),
						StrCacheMap.str(ctx(), R.string.msg_select_empty));
				res = true;
			} else {
				int menuId = item.getItemId();
				// Open, rename and download use the first selected item; update shows them only
				// when one item is selected.
				if (menuId == R.id.menu_open) {
					ServiceFolderVO vo = checkList.get(0);
					FileOpenActor.newInstance(ctx(), vo.id, vo.name,
							FileUtil.getFileExtension(vo.name), vo.size,
							vo.modified).act();
					res = true;
				} else if (menuId == R.id.menu_copy) {
					String[] arr = new String[checkList.size()];
					for (int idx = 0; idx < checkList.size(); idx++) {
						arr[idx] = checkList.get(idx).id;
					}
					Intent intent = new Intent(ctx(), DialogCopyActivity.class);
					intent.putExtra("selectArray", arr);
					startActivity(intent);
					res = true;
				} else if (menuId == R.id.menu_rename) {
					ServiceFolderVO vo = checkList.get(0);
					FileRenameActor.newInstance(getActivity(), vo.id, vo.name,
							vo, adapter).act();
					res = true;
				} else if (menuId == R.id.menu_share) {
					// One item is shared by its id; several are passed together as an id array.
					if (checkList.size() == 1) {
						ServiceFolderVO vo = checkList.get(0);
						ShareActor.newInstance(ctx(), vo.id).act();
						res = true;
					} else {
						String[] fileIds = new String[checkList.size()];
						for (int i = 0; i < checkList.size(); i++) {
							fileIds[i] = checkList.get(i).id;
						}
						MultiShareCreateActor
								.newInstance(getActivity(), fileIds).act();
						res = true;
					}
				} else if (menuId == R.id.menu_collection_add) {
					String[] arr = new String[checkList.size()];
					for (int idx = 0; idx < checkList.size(); idx++) {
						arr[idx] = checkList.get(idx).id;
					}
					CopyFile2CollectionActor.newInstance(activity(), arr).act();
					res = true;
				} else if (menuId == R.id.menu_download) {
					ServiceFolderVO vo = checkList.get(0);
					FileDownloadActor.newInstance(ctx(), vo.id, vo.name,
							vo.size).act();
					res = true;
				} else if (menuId == R.id.menu_delete) {
					// Repeats the empty check already made above, so this branch always reaches
					// the else.
					if (checkList == null || checkList.size() == 0) {
						res = true;
					} else {
						String[] arr = new String[checkList.size()];
						for (int idx = 0; idx < checkList.size(); idx++) {
							arr[idx] = checkList.get(idx).id;
						}
						FileDeleteActor.newInstance(activity(), arr,
								FolderGridFM.this).act();
						res = true;
					}
				}
			}
			return res;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing actionMode makes taps navigate again; the choice mode, adapter selections
			// and checkList are reset so the next long press starts fresh.
			actionMode = null;
			gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
			adapter.unSelectAll();
			checkList.clear();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			gridView.getCheckedItemCount();
		}
	}
}
