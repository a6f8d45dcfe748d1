/*
 * Shows the contents of one collection in a grid that loads page by page and lets the user open
 * items or act on a multi-item selection. GetCollectionContentTask fetches a page from
 * CollectionService and either replaces the adapter (page 0) or appends to it, using the shared
 * page, start, count and totalCount fields. The first load runs in onActivityCreated, a full
 * reload runs through initialize, and onScroll requests the next page while isLockView blocks
 * overlapping requests. A tap opens TabCollectionDetailActivity with the loaded list, unless a
 * long press has started an action mode; in that case taps toggle items in checkList, and
 * MultiChoiceListener sends the chosen action to the matching actor.
 */
package com.vallemex.tablet.fr.grid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.PackageUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.IntentFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.SettingAccountActivity;
import com.vallemex.tablet.SettingActivity;
import com.vallemex.tablet.TabCollectionDetailActivity;
import com.vallemex.tablet.UpdateChecker;
import com.vallemex.tablet.actor.CollectionItemsRemoveActor;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileOpenActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.MultiShareCreateActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.actor.WebDesktopOpenActor;
import com.vallemex.tablet.adapter.CollectionDetailGridAdapter;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.listener.CreateFolderListener;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.CollectionService;
import com.vallemex.tablet.task.CreateFolderTask;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.CollectionContentVO;
import com.vallemex.tablet.vo.CollectionContentVOBox;
import com.vallemex.tablet.vo.PagingVO;

import java.util.ArrayList;

public class CollectionGridFM extends BaseGridFM implements Initializable, AbsListView.OnScrollListener, CreateFolderListener {
	/**
	 * Set only by newInstance; sent to the detail activity and used for every content request and
	 * item removal.
	 */
	private int collectionId;
	private String filePath;
	private LinearLayout centerLoadingLayout;
	private ImageView blankLayout;
	private GridView gridView;
	private LinearLayout footerLoadingLayout;
	private CollectionDetailGridAdapter adapter;
	private View rootView;
	/**
	 * Items selected in action mode, in the order they were picked; open, rename and download act
	 * on index 0. It is created on the first long press and cleared when the action mode ends.
	 */
	private ArrayList<CollectionContentVO> checkList;
	private AdapterView.OnItemLongClickListener longClickListener = new OnListItemLongClickListener();
	private MultiChoiceListener actionListener;
	/**
	 * Non-null while multi-select is active; the item click handler uses it to choose between
	 * opening an item and toggling its selection.
	 */
	private ActionMode actionMode;

	public static CollectionGridFM newInstance(int collectionId, String filePath) {
		CollectionGridFM fm = new CollectionGridFM();
		fm.collectionId = collectionId;
		fm.filePath = filePath;
		return fm;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fr_collection_detail_grid, container, false);
		// Cleared here so that onResume does not start a reload right after the first load.
		UpdateChecker.isGridUpdate = false;

		// The blank image and both loading indicators start hidden; only GetCollectionContentTask
		// shows them.
		blankLayout = (ImageView) rootView.findViewById(R.id.fr_collection_detail_grid_blank_container);
		blankLayout.setVisibility(View.GONE);

		centerLoadingLayout = (LinearLayout) rootView.findViewById(R.id.fr_collection_detail_grid_center_loading_container);
		centerLoadingLayout.setVisibility(View.GONE);
		footerLoadingLayout = (LinearLayout) rootView.findViewById(R.id.fr_collection_detail_grid_footer_loading_container);
		footerLoadingLayout.setVisibility(View.GONE);

		gridView = (GridView) rootView.findViewById(R.id.fr_collection_detail_gridview);
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Both opening and toggling need the network, so an offline tap does nothing but
				// show a toast.
				if (!NetworkUtil.isAvailable(ctx())) {
					ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
					return;
				}

				CollectionContentVO fileItem = ((CollectionDetailGridAdapter) gridView.getAdapter()).getItem(position);

				if (actionMode == null) {
					if (fileItem.fileVO.dir) {
						FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_navi));
					}
					// The whole loaded list, the tapped position and the paging state are passed
					// along so the detail screen can start at this item and keep paging.
					Intent intent = new Intent(getActivity(), TabCollectionDetailActivity.class);
					intent.putExtra("collectionId", collectionId);
					intent.putExtra("filePath", filePath);
					intent.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>) ((CollectionDetailGridAdapter) gridView
							.getAdapter()).getList());
					intent.putExtra("paging", PagingVO.create(page, start, count, totalCount));

					intent.putExtra("position", position);
					startActivity(intent);


				} else {

					// The finally block runs after every toggle, so the title always shows the
					// current count.
					try {
						if (((CollectionDetailGridAdapter) gridView.getAdapter()).getItem(position).selected) {
							checkList.remove(((CollectionDetailGridAdapter) gridView.getAdapter()).getItem(position));
							((CollectionDetailGridAdapter) gridView.getAdapter()).unSelect(position);
						} else {
							checkList.add(((CollectionDetailGridAdapter) gridView.getAdapter()).getItem(position));
							((CollectionDetailGridAdapter) gridView.getAdapter()).select(position);
						}
					} finally {
						if (actionListener != null)
							actionListener.update(checkList.size() + "");
						// Removing the last selected item leaves size 0, which finishes the mode,
						// and onDestroyActionMode then clears the selection state.
						if (checkList.size() == 0 && actionMode != null)
							actionMode.finish();
					}
				}
			}
		});
		gridView.setOnItemLongClickListener(longClickListener);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		super.setHasOptionsMenu(true);
		// The first load uses the page value the fragment already holds.
		new GetCollectionContentTask(page).executeOnExecutor(HIGH_EXECUTOR, "");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before initialize so the reload runs once per flag set.
		if (UpdateChecker.isGridUpdate) {
			UpdateChecker.isGridUpdate = false;
			initialize();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Finishing the mode also clears the selection, so none is left over when the fragment
		// returns.
		if (actionMode != null)
			actionMode.finish();
	}

	@Override
	public void initialize() {
		// The constructor of GetCollectionContentTask sets start only for page 1 or higher, so
		// start has to be reset to 0 here for a page-0 request.
		page = 0;
		start = 0;
		totalCount = 0;

		if (actionMode != null)
			actionMode.finish();
		// A page-0 result replaces the adapter, so everything loaded before is dropped.
		new GetCollectionContentTask(page).executeOnExecutor(HIGH_EXECUTOR, "");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_action_blank, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Offline, every item except home is refused, and false is returned.
		if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
			return false;
		}
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
			case R.id.menu_feedback: {
				// Any failure while building or starting the feedback intent is swallowed, and the
				// item still counts as handled.
				try {
					Intent intent =
							IntentFactory.createFeedbackIntent(ctx(), PackageUtil.version(ctx()));
					startActivity(intent);
				} catch (Exception e) {
				}
				return true;
			}
			case R.id.menu_webdesktop: {
				WebDesktopOpenActor.newInstance(ctx()).act();
				return true;
			}
			case R.id.menu_accounts: {
				Intent intent = new Intent(ctx(), SettingAccountActivity.class);
				startActivity(intent);
				return true;
			}
			case R.id.menu_settings: {
				Intent intent = new Intent(ctx(), SettingActivity.class);
				startActivity(intent);
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void created() {
		initialize();
	}


	/**
	 * Acts as the callback for startActionMode and as the grid's multi-choice listener.
	 * onCreateActionMode caches the menu items that update later shows or hides.
	 */
	class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
		private MenuItem copyItem, collectionCopyItem, openItem, shareItem, renameItem, removeCollectionItem, downloadItem;
		private ActionMode mode;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			this.mode = mode;
			this.mode.getMenuInflater().inflate(R.menu.menu_activity_tab_collection_detail_action, menu);
			this.openItem = menu.findItem(R.id.menu_open);
			this.copyItem = menu.findItem(R.id.menu_copy);
			this.renameItem = menu.findItem(R.id.menu_rename);
			this.shareItem = menu.findItem(R.id.menu_share);
			this.collectionCopyItem = menu.findItem(R.id.menu_collection_add);
			this.removeCollectionItem = menu.findItem(R.id.menu_collection_item_remove);
			this.downloadItem = menu.findItem(R.id.menu_download);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because nothing changes the menu here; update sets the menu items'
			// visibility instead.
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

			// Both guards return true, so the action mode stays open and the user can retry.
			if (!NetworkUtil.isAvailable(ctx())) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
				return true;
			}

			if (checkList == null || checkList.size() == 0) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.msg_select_empty));
				return true;
			}

			int itemId = item.getItemId();
			if (itemId == R.id.menu_open) {
				// update hides open whenever more than one item is selected, so only a single file
				// reaches this branch.
				CollectionContentVO vo = checkList.get(0);
				FileOpenActor.newInstance(ctx(), vo.fileVO.id, vo.fileVO.name, FileUtil.getFileExtension(vo.fileVO.name), vo.fileVO.size, vo.fileVO.modifiedGmt).act();
				return true;
			} else if (itemId == R.id.menu_copy) {
				// Copy collects the file ids of all selected items and passes them to
				// DialogCopyActivity; this branch ends at the return after the if chain.
				String[] selectArray = new String[checkList.size()];
				for (int i = 0; i < checkList.size(); i++)
					selectArray[i] = checkList.get(i).fileVO.id;
				Intent intent = new Intent(ctx(), DialogCopyActivity.class);
				intent.putExtra("selectArray", selectArray);
				startActivity(intent);
			} else if (itemId == R.id.menu_rename) {
				CollectionContentVO vo = checkList.get(0);
				FileRenameActor.newInstance(getActivity(), vo.fileVO.id, vo.fileVO.name, vo, adapter).act();
				return true;
			} else if (itemId == R.id.menu_share) {
				// One selected item goes to ShareActor by its id; two or more go to
				// MultiShareCreateActor as an id array.
				if (checkList.size() == 1) {
					CollectionContentVO vo = checkList.get(0);
					ShareActor.newInstance(ctx(), vo.fileVO.id).act();
				} else {
					String[] idArray = new String[checkList.size()];
					for (int i = 0; i < checkList.size(); i++)
						idArray[i] = checkList.get(i).fileVO.id;
					MultiShareCreateActor.newInstance(getActivity(), idArray).act();
				}
				return true;
			} else if (itemId == R.id.menu_collection_add) {
				String[] ids = new String[checkList.size()];
				for (int i = 0; i < checkList.size(); i++)
					ids[i] = checkList.get(i).fileVO.id;
				CopyFile2CollectionActor.newInstance(activity(), ids).act();
				return true;
			} else if (itemId == R.id.menu_collection_item_remove) {
				// Removal uses the collection item id (vo.id), not the file id that the other
				// actions use.
				int collectionItemIds[] = new int[checkList.size()];
				for (int i = 0; i < collectionItemIds.length; i++)
					collectionItemIds[i] = checkList.get(i).id;
				CollectionItemsRemoveActor.newInstance(activity(), collectionId, collectionItemIds, CollectionGridFM.this).act();
				return true;
			} else if (itemId == R.id.menu_download) {
				CollectionContentVO vo = checkList.get(0);
				FileDownloadActor.newInstance(ctx(), vo.fileVO.id, vo.fileVO.name, vo.fileVO.size).act();
				return true;
			} else {
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Resetting actionMode to null makes taps open items again. Clearing the choice mode,
			// the adapter marks and checkList returns the grid to its plain state.
			actionMode = null;
			gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			((CollectionDetailGridAdapter) gridView.getAdapter()).unSelectAll();
			checkList.clear();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			gridView.getCheckedItemCount();
		}

		/**
		 * Sets a title such as "3 Selected", makes every action visible, and then hides the ones
		 * that do not apply. With two items selected, open, rename and download are hidden. With
		 * one folder selected, open and download are hidden but rename stays.
		 */
		public void update(String title) {
			if (mode != null)
				mode.setTitle(title + " Selected");
			// With nothing selected the menu is left unchanged, because the caller then finishes
			// the mode.
			if (checkList == null || checkList.size() == 0)
				return;

			//모든 버튼이 보여진 상태에서 시작
			openItem.setEnabled(true).setVisible(true);
			copyItem.setEnabled(true).setVisible(true);
			renameItem.setEnabled(true).setVisible(true);
			this.collectionCopyItem.setEnabled(true).setVisible(true);
			this.shareItem.setEnabled(true).setVisible(true);
			this.removeCollectionItem.setEnabled(true).setVisible(true);
			this.downloadItem.setEnabled(true).setVisible(true);

			//item이 2개 이상 선택되었을때
			if (checkList.size() > 1) {
				//지정된 메뉴를 감춘다.
				openItem.setEnabled(false).setVisible(false);
				renameItem.setEnabled(false).setVisible(false);
				this.downloadItem.setEnabled(false).setVisible(false);
			}

			if (checkList.size() == 1 && checkList.get(0).fileVO.dir) {//선택된 아이템이 한개인데 폴더일때
				//지정된 메뉴를 감춘다.
				openItem.setEnabled(false).setVisible(false);
				this.downloadItem.setEnabled(false).setVisible(false);
			}


		}
	}

	class OnListItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Acts only when no mode is active; once a mode is running, the click handler does the
			// toggling and this listener returns false.
			if (actionMode == null) {
				gridView.setItemChecked(position, true);
				adapter.select(position);
				actionListener = new MultiChoiceListener();
				gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
				gridView.setMultiChoiceModeListener(actionListener);
				// startActionMode may return null, and the returned boolean reports whether a mode
				// actually started.
				actionMode = getActivity().startActionMode(actionListener);
				if (checkList == null)
					checkList = new ArrayList<CollectionContentVO>();
				// The pressed item becomes the first entry of checkList, so single-item actions
				// apply to it.
				checkList.add(adapter.getItem(position));
				actionListener.update(checkList.size() + "");
				return actionMode != null;
			}
			return false;
		}
	}

	/**
	 * Builds a dialog with a name field. OK with a non-empty name starts CreateFolderTask and
	 * hands it the listener and the dialog; an empty name starts no task.
	 */
	void showCreateFolderDialog(final CreateFolderListener listener, final String folderId, final Activity activity) {
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = layoutInflater.inflate(R.layout.dialog_folder_create, (ViewGroup) activity.findViewById(R.id.dialog_folder_layout));
		final EditText folderText = (EditText) dialogView.findViewById(R.id.dialog_folder_edittext);
		final AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(ctx(), StrCacheMap.str(ctx(), R.string.lbl_create_folder), "", false);
		adBuilder.setView(dialogView);
		adBuilder.setNegativeButton(StrCacheMap.str(ctx(), R.string.lbl_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogDismisser.dismiss(dialog);
			}
		});
		adBuilder.setPositiveButton(StrCacheMap.str(ctx(), R.string.lbl_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface hostDialog, int which) {
				if (folderText != null && !StringUtil.isEmpty(folderText.getText().toString())) {
					new CreateFolderTask(ctx(), folderId, folderText.getText().toString(), listener, hostDialog)
							.executeOnExecutor(EXECUTOR, "");
				}
			}
		});
		adBuilder.create().show();
	}

	/**
	 * Loads one page of collection content. The constructor writes the shared page and start
	 * fields right away, before the task runs. taskPage keeps this request's own page so that
	 * onPostExecute can spot a result that a newer request has overtaken.
	 */
	class GetCollectionContentTask extends HighAsyncTask<String, Integer, CollectionContentVOBox> {
		private final int taskPage;

		public GetCollectionContentTask(int _page) {
			page = _page;
			taskPage = _page;
			// For page 2 with a count of 20, start becomes 40; page 0 leaves start as it is.
			if (page >= 1)
				start = page * count;
		}

		@Override
		public void onPreExecute() {
			// The center indicator covers the first load, before any adapter exists; the footer
			// indicator marks later pages.
			if (adapter == null) {
				centerLoadingLayout.setVisibility(View.VISIBLE);
			} else if (page > 0) {
				footerLoadingLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected CollectionContentVOBox doInBackground(String... arg0) {
			CollectionContentVOBox outParam = null;
			// On the first load start and totalCount are both 0, so the request goes ahead. Any
			// exception from the service leaves the result null.
			if (start <= totalCount) {
				try {
					outParam =
							CollectionService.instance(getActivity()).getCollectionContent(ctx(), collectionId, start, count);
				} catch (Exception e) {
				}
			}
			return outParam;
		}

		@Override
		protected void onPostExecute(CollectionContentVOBox result) {
			try {
				centerLoadingLayout.setVisibility(View.GONE);
				footerLoadingLayout.setVisibility(View.GONE);

				// A task started before a newer reload no longer matches page and is ignored.
				if (taskPage != page)
					return;

				if (!AuthService.isLogined(ctx())) {
					ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.msg_expired_authentication));
					startActivity(new Intent(ctx(), IndexActivity.class));
					return;
				}

				// Before any adapter exists, a missing or empty result just shows the blank image.
				if (adapter == null && (result == null || result.totalCount == 0)) {
					blankLayout.setVisibility(View.VISIBLE);
					return;
				}
				// A reload that comes back empty clears the items already shown before showing the
				// blank image.
				if (page == 0 && (result == null || result.totalCount == 0)) {
					if (adapter != null)
						adapter.clear();
					blankLayout.setVisibility(View.VISIBLE);
					return;
				}

				// A failed later page goes back to the previous page, so a later scroll requests it again.
				if (result == null) {
					// For example, if page 3 fails, page goes back to 2 and start to 2 * count, so
					// the next scroll asks for page 3 again.
					page = taskPage - 1;
					start = page * count;
					return;
				}

				// The new totalCount is the limit onScroll checks before asking for more.
				totalCount = result.totalCount;

				// Page 0 always builds a new adapter, so a reload replaces the grid contents
				// instead of appending to them.
				if (adapter == null || page == 0) {
					adapter = new CollectionDetailGridAdapter(ctx(), R.layout.fr_tab_collection_detail_grid_item, result.lists);
					gridView.setAdapter(adapter);
					blankLayout.setVisibility(View.GONE);
				} else {
					adapter.addAll(result.lists);
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			} finally {
				// Runs on every path, including the early returns, so scrolling can start another
				// load.
				isLockView = false;
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads the next page when more items exist and the last visible row is the end of the
		// data. For example, with a count of 20 and a totalCount of 45, start 0 gives 20 < 45 and
		// loads page 1, start 20 gives 40 < 45 and loads page 2, and start 40 gives 60, which
		// stops paging.
		if (start + count < totalCount
				&& (firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0 && !isLockView)) {
			if (!NetworkUtil.isAvailable(ctx())) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
				return;
			}
			FlurryWrapper.onPageView();
			// The lock is set before the task starts and released in onPostExecute, so repeated
			// scroll callbacks cannot queue duplicate page requests.
			isLockView = true;
			new GetCollectionContentTask(page + 1).executeOnExecutor(HIGH_EXECUTOR, "");
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * True while a scroll-triggered page request is in flight.
	 */
	boolean isLockView = false;

}
