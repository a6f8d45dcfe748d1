/*
 * Shows the entries of one collection as a paged list and opens whichever entry the user picks.
 * Pages are fetched by GetCollectionContentTask, which reads and rewrites the page, start, count
 * and totalCount paging fields this class shares with its base class. Appending a page is
 * triggered from onScroll. A row click opens a new activity when the activity has no detail
 * container. When it has one, the click replaces the fragment in that container instead. Without
 * the detail container, a long press enters a multi-select action mode: checkList holds the chosen
 * entries and the action menu hands them to the matching actor. onActivityCreated must run first,
 * since it inflates emptyView and sets up the list before any load.
 */
package com.vallemex.tablet.fr.list;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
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
import com.vallemex.tablet.CollectionFileViewerActivity;
import com.vallemex.tablet.CollectionWebViewerActivity;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.FolderActivity;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.UpdateChecker;
import com.vallemex.tablet.WebViewerActivity;
import com.vallemex.tablet.actor.CollectionItemsRemoveActor;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileOpenActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.MultiShareCreateActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.adapter.CollectionDetailAdapter;
import com.vallemex.tablet.fr.grid.FolderGridFM;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.fr.viewer.CollectionFileViewerFM;
import com.vallemex.tablet.fr.viewer.CollectionPdfFileViewerFM;
import com.vallemex.tablet.fr.viewer.CollectionWebViewerFM;
import com.vallemex.tablet.fr.viewer.ViewTypeChecker;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.CollectionService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.CollectionContentVO;
import com.vallemex.tablet.vo.CollectionContentVOBox;
import com.vallemex.tablet.vo.PagingVO;

import java.util.ArrayList;
import java.util.List;

public class CollectionListDetailFM extends BaseListFM implements Initializable, AbsListView.OnScrollListener {
	private int collectionId;	
	private String filePath;	
	private ListView listView;
	private List<CollectionContentVO> collectionList;
	private CollectionDetailAdapter adapter;
	/**
	 * Integer.MAX_VALUE stands for no highlighted row. In detail-pane mode this value lets a
	 * second click on the same row be ignored, and it tells the adapter which row to unselect.
	 */
	private int selectedPosition = Integer.MAX_VALUE;
	FileMultiChoiceModeListener actionListener;
	AdapterView.OnItemLongClickListener longClickListener = new CollectionListDetailItemLongClickListener();
	/**
	 * Entries checked in action mode. It is created on the first long press and emptied when the
	 * action mode is destroyed.
	 */
	private ArrayList<CollectionContentVO> checkList;
	private ActionMode actionMode;
	/**
	 * Set while a next-page task is running so that repeated scroll callbacks don't start a second
	 * fetch for the same page. onPostExecute clears it.
	 */
	private boolean isLockView = false;
	
	/**
	 * Sets the fields directly on the new instance. The contents are then fetched by initialize
	 * once the activity exists.
	 */
	public static CollectionListDetailFM newInstance(int collectionId, String filePath) {
		CollectionListDetailFM instance = new CollectionListDetailFM();
		instance.collectionId = collectionId;
		instance.filePath = filePath;		
		return instance;
	}
	
	/**
	 * Reuses a list that has already been loaded, together with its paging state, so no fetch
	 * happens and the row at position is highlighted. The paging values are copied field by field
	 * from pVo.
	 */
	public static CollectionListDetailFM newInstance(int collectionId, String filePath, List<CollectionContentVO> cList, PagingVO pVo, int position) {
		CollectionListDetailFM instance = newInstance(collectionId, filePath);
		instance.collectionList = cList;
		instance.page = pVo.page;
		instance.start = pVo.start;
		instance.count = pVo.count;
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
		// Inflated before initListView, because that method and the load task both refer to
		// emptyView.
		emptyView = inflater.inflate(R.layout.fr_common_collection_blank, null);

		initListView();

		// When offline, a disconnect view with an empty adapter is shown and the adapter field
		// stays null.
		if (!NetworkUtil.isAvailable(ctx())) {
			showDisconnectView(listView, new CollectionDetailAdapter(ctx(), R.layout.fr_tab_collection_item_detail, new ArrayList<CollectionContentVO>()));			
		} else {
			if (collectionList == null) {
				initialize();
			} else {
				adapter = new CollectionDetailAdapter(ctx(), R.layout.fr_tab_collection_item_detail, collectionList, selectedPosition);
				// The loading footer is added only when the server holds more rows. For example,
				// start 0, count 20 and totalCount 45 give 20 < 45, so the footer is added. It
				// stays hidden until a page load shows it.
				if (start+count < totalCount) {
					listView.addFooterView(loadingView);
				}
				loadingView.setVisibility(View.GONE);
				
				setListAdapter(adapter);
				listView.setSelected(true);				
				adapter.select(selectedPosition);
				// For rows up to index 8 the list stays at its top; a later row is scrolled into
				// view.
				if (selectedPosition > 8) setSelection(selectedPosition);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The shared static flag is cleared before reloading, so a later resume reloads again only
		// if the flag is set again.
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
		listView.setSmoothScrollbarEnabled(true);
		listView.setCacheColorHint(0);
		// Long-press multi-select is wired only in the single-pane layout, where the activity
		// lacks the detail container.
		if (getActivity().findViewById(R.id.activity_tab_collection_detail_layout) == null) listView.setOnItemLongClickListener(longClickListener);
		// Drops an emptyView footer left behind by an earlier blank or disconnected state.
		if (listView.getFooterViewsCount() > 0) listView.removeFooterView(emptyView);
	}
	
	@Override
	public void initialize() {
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			return;
		} 
		
		// Resets paging to the first page. The task constructor leaves start alone for page 0, so
		// start must be zeroed here.
		initListView();
		page = 0;
		start = 0;
		totalCount = 0;
		
		// Ends any action mode first, so checked entries don't outlive the rows about to be
		// replaced.
		if (actionMode != null) actionMode.finish();
		new GetCollectionContentTask(ctx(), page).executeOnExecutor(HIGH_EXECUTOR, "ALL");	
	}	

	
	@Override
	public void onStop() {
		super.onStop();
		if (actionMode != null) actionMode.finish();		
	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			return;
		}

		try {
			CollectionContentVO vo = (CollectionContentVO)getListAdapter().getItem(position);

			// Single-pane mode, in which each click starts a new activity.
			if (getActivity().findViewById(R.id.activity_tab_collection_detail_layout) == null) {					
				// While the action mode is open, a click toggles the row's membership in checkList
				// instead of opening it. The finally block refreshes the count in the title and
				// ends the mode once the last row is unchecked.
				if (actionMode != null) {
					try {
						if (((CollectionContentVO)adapter.getItem(position)).selected) {
							checkList.remove(adapter.getItem(position));
							adapter.unSelect(position);					
						} else {
							checkList.add(adapter.getItem(position));
							adapter.select(position);
						}
					} finally {
						if(actionListener != null) actionListener.update(checkList.size()+"");
						if (checkList.size() == 0) {
							if (actionMode != null) actionMode.finish();
						}
					}
					return;
				}
				// A folder opens FolderActivity, and its display path is extended with " > " and
				// the folder name.
				if (vo.fileVO.dir) { // folder
					FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_navi)); // count navigation
					Intent i = new Intent(ctx(), FolderActivity.class);
					i.putExtra("fileId", vo.fileVO.id);
					i.putExtra("filePath", filePath + " > " + vo.fileVO.name);					
					startActivity(i);
				} else { // file					
					int type = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.fileVO.name));
				
					// Type 1, or type 2 for a freemium account, goes to the web viewer. Every
					// other type goes to the file viewer activity. Both intents carry the same
					// extras.
					if (type == 1 || (type == 2 && AuthService.isFreeMium(v.getContext()))) { // unsupport
						Intent i = new Intent(v.getContext(), CollectionWebViewerActivity.class);
						i.putExtra("collectionId", collectionId);
						i.putExtra("collectionFileId", vo.id);
						i.putExtra("filePath", StringUtil.makePath(filePath, vo.fileVO.name));
						i.putExtra("fileId", vo.fileVO.id);
						i.putExtra("fileName", vo.fileVO.name);
						i.putExtra("modified", vo.fileVO.modifiedGmt);
						i.putExtra("size", vo.fileVO.size);
						startActivity(i);
					} else {
						Intent i = new Intent(ctx(), CollectionFileViewerActivity.class);
						i.putExtra("collectionId", collectionId);
						i.putExtra("collectionFileId", vo.id);
						i.putExtra("filePath", StringUtil.makePath(filePath, vo.fileVO.name));
						i.putExtra("fileId", vo.fileVO.id);
						i.putExtra("fileName", vo.fileVO.name);
						i.putExtra("modified", vo.fileVO.modifiedGmt);
						i.putExtra("size", vo.fileVO.size);
						startActivity(i);
					}
				}
			} else {	
				// Detail-pane mode. A click on the already highlighted row does nothing; otherwise
				// the highlight moves and the detail container's fragment is replaced.
				if (selectedPosition != position) {
					v.setSelected(true);
					v.setBackgroundColor(getResources().getColor(R.color.fr_list_selected));								
					adapter.unSelect(selectedPosition);
					adapter.select(position);
					selectedPosition = position;
					
					FragmentTransaction fmt = FragmentTransactionFactory.create(getActivity());
					
					if (vo.fileVO.dir) { // folder
						FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_navi)); // count navigation
						
						Fragment viewFm = FolderGridFM.newInstance(vo.fileVO.id, StringUtil.makePath(filePath, vo.fileVO.name));
						// commitAllowingStateLoss does not throw when the activity has already
						// saved its state, which a plain commit would.
						fmt.replace(R.id.activity_tab_collection_detail_layout, viewFm).commitAllowingStateLoss(); 
					} else { // file
						int type = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.fileVO.name));
						
						// Uses the same type rule as the single-pane branch. Among the remaining
						// types, PDFs get their own viewer fragment.
						if (type == 1 || (type == 2 && AuthService.isFreeMium(v.getContext()))) { // unsupport
							Fragment viewFm = CollectionWebViewerFM.newInstance(type, collectionId, vo.id, vo.fileVO.id, StringUtil.makePath(filePath, vo.fileVO.name), vo, this);
							fmt.replace(R.id.activity_tab_collection_detail_layout, viewFm).commitAllowingStateLoss();
						} else {
							Fragment viewFm;
							if (FileUtil.isPdfFile(FileUtil.getFileExtension(vo.fileVO.name))) {
								viewFm = CollectionPdfFileViewerFM.newInstance(collectionId, vo.id, StringUtil.makePath(filePath, vo.fileVO.name), vo, this);
							} else {
								viewFm = CollectionFileViewerFM.newInstance(collectionId, vo.id, StringUtil.makePath(filePath, vo.fileVO.name), vo, this);
							}
							
							fmt.replace(R.id.activity_tab_collection_detail_layout, viewFm).commitAllowingStateLoss();
						} 
					}
				} 
			}
		} catch (Exception npe) {
			// Any failure while handling the click is logged and shown as a generic error toast.
			Log.w("CollectionListDetailFM", "list item click failed", npe);
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_etc));
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads the next page only when all of these hold: rows remain on the server, the last
		// visible row has reached the end of the list, the list is not empty, and no load is in
		// progress. For example, with 20 items and 8 visible, the load starts once
		// firstVisibleItem reaches 12.
		if (start + this.count < totalCount && (firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0) && !isLockView) {
			
			if (!NetworkUtil.isAvailable(ctx())) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
				
				return;
			} 
			FlurryWrapper.onPageView();
			// The lock is taken before the task starts, because onScroll keeps firing while the
			// fetch runs.
			isLockView = true;
			
			GetCollectionContentTask asyncTask = new GetCollectionContentTask(ctx(), page + 1);
			asyncTask.executeOnExecutor(HIGH_EXECUTOR, "");
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }
	
	/**
	 * Fetches one page of collection entries. The constructor runs on the calling thread and moves
	 * the shared page and start fields forward at once. It keeps the old values so that a failed
	 * fetch can put them back.
	 */
	class GetCollectionContentTask extends HighAsyncTask<String, Integer, CollectionContentVOBox> {
		private Context ctx;
		private int prevPage;
		private int prevStart;

		public GetCollectionContentTask(Context ctx, int index) {
			this.ctx = ctx;
			prevPage = page;
			prevStart = start;
			page = index;
			// The offset is derived from the page number. For example, page 2 with count 20 gives
			// start 40. Page 0 keeps whatever start already holds.
			if (page >= 1) start = page * count;
		}

		@Override
		public void onPreExecute() {
			// The loading footer is shown only for pages after the first.
			if (page>0) loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected CollectionContentVOBox doInBackground(String... params) {
			CollectionContentVOBox box = null;
			
			try {
				// Exceptions are swallowed here, and the null result tells onPostExecute that the
				// fetch failed.
				box = CollectionService.instance(ctx).getCollectionContent(ctx, collectionId, start, count);
			} catch (Exception e) { }
			
			return box;
		}

		@Override
		protected void onPostExecute(CollectionContentVOBox result) {
			// allow the next page to be requested
			isLockView = false;
			// When the session is no longer logged in, the user is sent to IndexActivity. The lock
			// has already been released above.
			if (!AuthService.isLogined(ctx)) {
				ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.msg_expired_authentication));
				startActivity(new Intent(ctx, IndexActivity.class));
			} else {
				try {
					loadingView.setVisibility(View.GONE);
					// Removes the loading footer once this page reaches the end. It uses the new
					// total, or the old one when the fetch failed. For example, start 40, count 20
					// and total 55 give 60 >= 55, so the footer is removed.
					if (start + count >= (result != null ? result.totalCount : totalCount) && listView.getFooterViewsCount() > 0) listView.removeFooterView(loadingView);
					if (result == null) {
						ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.err_etc));
						// Restoring the paging fields means the next scroll asks for the same page
						// again.
						page = prevPage;
						start = prevStart;
					} else {
						totalCount = result.totalCount;
						// An empty collection on the first page shows the blank view instead of a
						// list.
						if (page==0 && totalCount==0) {
							showBlankView(listView, new CollectionDetailAdapter(ctx, R.layout.fr_tab_collection_item_detail, new ArrayList<CollectionContentVO>()));
						} else {
							if (listView.getFooterViewsCount() > 0) listView.removeFooterView(emptyView);
							// A later page is appended to the existing adapter. A reload of page 0
							// gets a new adapter that replaces the old one. A first load with no
							// adapter also gets a new adapter, plus the footer when more rows
							// remain.
							if (page != 0 && adapter != null) {
								adapter.addAll(result.lists);
								adapter.notifyDataSetChanged();
							} else if (page == 0 && adapter != null) {
								adapter = new CollectionDetailAdapter(ctx, R.layout.fr_tab_collection_item_detail, result.lists);
								setListAdapter(adapter);
							} else { // adapter == null
								adapter = new CollectionDetailAdapter(ctx, R.layout.fr_tab_collection_item_detail, result.lists);
								
								// For example, totalCount 45 with 20 rows returned means the
								// footer is added, but hidden until a next-page load shows it.
								if (totalCount > result.lists.size()) {
									listView.addFooterView(loadingView);
									loadingView.setVisibility(View.GONE);
								} 
								setListAdapter(adapter);
							} 
						}
					}
				} catch (Exception npe) {
					
				}
											
			}
		}
	}

	/**
	 * Starts multi-select from a long press. The row is marked, the list switches to multiple
	 * choice, the activity's action mode starts and the entry goes into checkList.
	 */
	class CollectionListDetailItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			// While a mode is already open, returning false leaves the press unconsumed; toggling
			// rows is handled by onListItemClick.
			if (actionMode != null) return false;
			
			((CollectionContentVO)adapter.getItem(position)).selected = true;
			listView.setItemChecked(position, true);
			adapter.select(position);
			v.setSelected(true);
			v.setBackgroundColor(getResources().getColor(R.color.fr_list_selected));

			actionListener = new FileMultiChoiceModeListener();
				
			listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			listView.setMultiChoiceModeListener(actionListener);
			actionMode = getActivity().startActionMode(actionListener);
			
			if (checkList == null) checkList = new ArrayList<CollectionContentVO>();
			
			checkList.add(adapter.getItem(position));
			
			actionListener.update(checkList.size()+"");
			
			// The press is consumed only if the activity actually started an action mode.
			return actionMode != null;
		}
	}
	
	/**
	 * Drives the action bar for the checked entries. update relies on onCreateActionMode having
	 * looked up the menu item fields.
	 */
	class FileMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {
		private ActionMode mode;
		private MenuItem openItem;
		private MenuItem copyItem;
		private MenuItem renameItem;
		private MenuItem collectionCopyItem;
		private MenuItem shareItem;
		private MenuItem removeCollectionItem;
		private MenuItem downloadItem;
			
		/**
		 * Shows the checked count in the title, makes every action visible, then hides those that
		 * don't fit the selection. With more than one entry, open, rename and download are hidden.
		 * With a single folder, open and download are hidden but rename stays. For example, three
		 * checked entries leave copy, share, add-to-collection and remove.
		 */
		public void update(String count) {
			if (mode != null) mode.setTitle(count + " Selected");
			if (checkList == null || checkList.size() == 0 ) return;
			
			openItem.setEnabled(true).setVisible(true);
			copyItem.setEnabled(true).setVisible(true);
			renameItem.setEnabled(true).setVisible(true);
			collectionCopyItem.setEnabled(true).setVisible(true);
			shareItem.setEnabled(true).setVisible(true);
			removeCollectionItem.setEnabled(true).setVisible(true);
			downloadItem.setEnabled(true).setVisible(true);
			
			if (checkList.size() > 1) {
				openItem.setEnabled(false).setVisible(false);
				renameItem.setEnabled(false).setVisible(false);
				downloadItem.setEnabled(false).setVisible(false);
			}
			
			if (checkList.size() == 1 && checkList.get(0).fileVO.dir) {
				openItem.setEnabled(false).setVisible(false);
				downloadItem.setEnabled(false).setVisible(false);
			}
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			this.mode = mode;
			this.mode.getMenuInflater().inflate(R.menu.menu_activity_tab_collection_detail_action, menu);
			openItem = menu.findItem(R.id.menu_open);
			copyItem = menu.findItem(R.id.menu_copy);
			renameItem = menu.findItem(R.id.menu_rename);
			shareItem = menu.findItem(R.id.menu_share);
			collectionCopyItem = menu.findItem(R.id.menu_collection_add);
			removeCollectionItem = menu.findItem(R.id.menu_collection_item_remove);
			downloadItem = menu.findItem(R.id.menu_download);
			
			return true;
		}
		
		/**
		 * Returning false reports that the menu was not changed here; visibility is handled by
		 * update instead.
		 */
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
			
			if (checkList == null || checkList.size() == 0 ) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.msg_select_empty));
				return true;
			}
			
			int i = item.getItemId();
			if (i == R.id.menu_open) {
				// Open acts on the first checked entry. Unsupported types go to WebViewerActivity
				// without the collection extras, PDFs go to CollectionFileViewerActivity, and
				// anything else goes through FileOpenActor.
				CollectionContentVO vo = checkList.get(0);

				int type = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.fileVO.name));
				
				if (type == 1 || (type == 2  && AuthService.isFreeMium(ctx()))) { // unsupport									
					Intent innerIntent = new Intent(ctx(), WebViewerActivity.class);
					innerIntent.putExtra("filePath", StringUtil.makePath(filePath, vo.fileVO.name));
					innerIntent.putExtra("fileId", vo.fileVO.id);
					innerIntent.putExtra("fileName", vo.fileVO.name);
					innerIntent.putExtra("size", vo.fileVO.size);
					startActivity(innerIntent);
				}  else if (FileUtil.isPdfFile(FileUtil.getFileExtension(vo.fileVO.name))) {
					Intent innerIntent = new Intent(ctx(), CollectionFileViewerActivity.class);
					innerIntent.putExtra("collectionId", collectionId);
					innerIntent.putExtra("collectionFileId", vo.id);					
					innerIntent.putExtra("filePath", StringUtil.makePath(filePath, vo.fileVO.name));
					innerIntent.putExtra("fileId", vo.fileVO.id);
					innerIntent.putExtra("fileName", vo.fileVO.name);
					innerIntent.putExtra("modified", vo.fileVO.modifiedGmt);
					innerIntent.putExtra("size", vo.fileVO.size);
					startActivity(innerIntent);
				} else {
					FileOpenActor.newInstance(ctx(), vo.fileVO.id, vo.fileVO.name, FileUtil.getFileExtension(vo.fileVO.name), vo.fileVO.size, vo.fileVO.modifiedGmt).act();	
				}
			} else if (i == R.id.menu_copy) {
				// Copy sends the underlying file ids to the copy dialog as a string array.
				String[] ids = new String[checkList.size()];
				for (int j = 0; j < checkList.size(); j++) {
					ids[j] = checkList.get(j).fileVO.id;
				}
				
				Intent i2 = new Intent(ctx(), DialogCopyActivity.class);
				i2.putExtra("selectArray", ids);
				startActivity(i2);
			} else if (i == R.id.menu_rename) {	
				CollectionContentVO vo = checkList.get(0);
				if (vo == null) return true;
				FileRenameActor.newInstance(getActivity(), vo.fileVO.id, vo.fileVO.name, vo, adapter).act();
			} else if (i == R.id.menu_share) {
				// A single entry uses ShareActor. Several entries have their file ids gathered for
				// MultiShareCreateActor.
				if (checkList.size() == 1) {
					CollectionContentVO vo = checkList.get(0);
					ShareActor.newInstance(ctx(), vo.fileVO.id).act();
				} else {
					String[] idArray = new String[checkList.size()];
					for (int j = 0; j < checkList.size(); j++) {
						idArray[j] = checkList.get(j).fileVO.id;
					}				
					MultiShareCreateActor.newInstance(getActivity(), idArray).act();	
				}
			} else if (i == R.id.menu_collection_add) {
				String[] ids = new String[checkList.size()];
				for (int j = 0; j < checkList.size(); j++) {
					ids[j] = checkList.get(j).fileVO.id;
				}					
				CopyFile2CollectionActor.newInstance(activity(), ids).act();
			} else if (i == R.id.menu_collection_item_remove) {
				// Removal works on the collection entry ids (vo.id), not the file ids, and passes
				// this fragment along to the actor.
				int size = checkList.size();
				int[] records = new int[size];

				for(int j=0; j<size; j++) {
					records[j] = checkList.get(j).id;
				}

				CollectionItemsRemoveActor.newInstance(activity(), collectionId, records, CollectionListDetailFM.this ).act();

			} else if (i == R.id.menu_download) {
				// Download acts on the first entry only; update hides this action for several
				// entries or for a folder.
				CollectionContentVO vo = checkList.get(0);				
				FileDownloadActor.newInstance(ctx(), vo.fileVO.id, vo.fileVO.name, vo.fileVO.size).act();
			} else {
				// Unknown items return false so they are left for others to handle.
				return false;
			}
			return true;			
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
			listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			adapter.unSelectAll();
			checkList.clear();
		}
		
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			listView.getCheckedItemCount();
		}
	}
}
