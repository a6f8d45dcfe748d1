/*
 * Shows file search results in a grid, loads them page by page in the background, and lets the
 * user select items for file actions. initialize resets the paging fields (page, start, count,
 * totalCount, which are not declared in this class) and starts GetSearchListTask for page 0.
 * Scrolling to the end starts the next page, and mLockListView blocks overlapping loads. A long
 * click starts an action mode in which taps toggle items in checkList and MultiChoiceListener
 * shows or hides the action menu. When that mode ends, the selection is cleared and taps open
 * SearchDetailActivity again.
 */
package com.vallemex.tablet.fr.grid;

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
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.LoginActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.SearchDetailActivity;
import com.vallemex.tablet.UpdateChecker;
import com.vallemex.tablet.WebViewerActivity;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDeleteActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileOpenActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.MultiShareCreateActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.adapter.SearchDetailGridAdapter;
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

/********************************************************************
 * 설명	: 파일검색 목록을 Grid 형태로 나타내기 위한 View
 *
 ********************************************************************/
public class SearchGridFM extends BaseGridFM implements Initializable, AbsListView.OnScrollListener {

	/**
	 * Root view inflated in onCreateView and returned to the framework.
	 */
	private View v;

	private GridView gridView;
	private LinearLayout centerLoadingLayout;
	private LinearLayout footerLoadingLayout;

	private SearchDetailGridAdapter adapter;
	/**
	 * Selected items in the order they were picked; stays null until the first long click, then is
	 * reused and cleared whenever the action mode is destroyed.
	 */
	private ArrayList<SearchVO> checkList;

	private String category = "";
	private String phrase = "";
	private String filePath = "";
	private boolean isFolder = false;
	/**
	 * The date-bounded search overload is used only when both sDate and eDate are greater than
	 * zero; otherwise the search runs without dates.
	 */
	private long sDate = 0;
	private long eDate = 0;

	private MenuItem refreshItem;
	/**
	 * Non-null while selection mode is active; the item click handler checks it to choose between
	 * opening the detail screen and toggling the selection.
	 */
	private ActionMode actionMode;

	private AdapterView.OnItemLongClickListener longClickListener = new ListItemLongClickListener();
	private MultiChoiceListener actionListener;

	/**
	 * True from the moment a GetSearchListTask is constructed until its onPostExecute finally
	 * block runs; the refresh menu item is ignored while it is set.
	 */
	private boolean isLoading = false;

	/**
	 * Keeps onScroll from starting another page request while one is still in flight; it is
	 * cleared in the same finally block as isLoading.
	 */
	boolean mLockListView= false;

	/**
	 * Leaves category empty and isFolder false, so the search runs without a category filter
	 * unless the other factory is used.
	 */
	public static SearchGridFM newInstance(final String phrase, final String filePath) {
		final SearchGridFM instance = new SearchGridFM();
		instance.phrase = phrase;
		instance.filePath = filePath;
		return instance;
	}

	public static SearchGridFM newInstance(final String category, final String phrase,
			final boolean isFolder, final String filePath) {
		final SearchGridFM instance = new SearchGridFM();
		instance.category = category;
		instance.phrase = phrase;
		instance.isFolder = isFolder;
		instance.filePath = filePath;
		return instance;
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.fr_search_detail_grid, container, false);

		centerLoadingLayout = (LinearLayout) v.findViewById(R.id.fr_search_detail_grid_center_loading_layout);
		centerLoadingLayout.setVisibility(View.GONE);

		footerLoadingLayout = (LinearLayout) v.findViewById(R.id.fr_search_detail_grid_footer_loading_layout);
		footerLoadingLayout.setVisibility(View.GONE);

		gridView = (GridView) v.findViewById(R.id.fr_search_detail_gridview);
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position,
					final long id) {
				// Every tap is checked for connectivity first, so nothing opens or toggles while
				// offline.
				if (!NetworkUtil.isAvailable(ctx())) {
					ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
				} else {
					if (actionMode == null) {
						final Intent intent = new Intent(getActivity(), SearchDetailActivity.class);
						intent.putExtra("category", category);
						intent.putExtra("phrase", phrase);
						intent.putExtra("isFolder", isFolder);
						intent.putExtra("filePath", filePath);
						// Hands over the items loaded so far, plus the current paging state, so
						// the detail screen starts at the tapped position with the same result
						// set.
						intent.putParcelableArrayListExtra("list", (ArrayList<SearchVO>) adapter.getList());
						intent.putExtra("paging", PagingVO.create(page, start, count, totalCount));
						intent.putExtra("position", position);
						startActivity(intent);
					} else {
						// 선택 모드에서는 항목 선택을 토글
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
			}
		});
		gridView.setOnItemLongClickListener(longClickListener);

		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		super.setHasOptionsMenu(true);

		initialize();
	}

	@Override
	public void initialize() {
		page = 0;
		start = 0;
		totalCount = 0;

		if (actionMode != null) {
			actionMode.finish();
		}
		// Page 0 keeps start at 0, because the task constructor only recomputes start for pages 1
		// and above.
		new GetSearchListTask(page).executeOnExecutor(HIGH_EXECUTOR, "");
	}

	@Override
	public void onResume() {
		super.onResume();

		// 갱신 요청이 있으면 목록을 다시 불러옴
		if(UpdateChecker.isGridUpdate){
			// The static flag is reset before reloading, so a single update request causes exactly
			// one reload.
			UpdateChecker.isGridUpdate = false;

			initialize();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (actionMode != null) {
			actionMode.finish();
		}
	}


	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.fr_file_detail_menu, menu);
		refreshItem = menu.findItem(R.id.menu_refresh);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean b = true;
		// When offline, the method shows a toast and returns false, so the menu item is not
		// treated as handled.
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
			b = false;
		} else {
			if (item.getItemId() == R.id.menu_refresh) {
				if (!isLoading) {
					initialize();
				}
			} else {
				b = super.onOptionsItemSelected(item);
			}
		}
		return b;
	}


	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount) {
		// More results exist while start + count < totalCount. For example, with count 20 and
		// totalCount 45: start 20 gives 40 < 45, so page 2 loads with start 40; then 60 is not
		// below 45, so paging stops. Because totalCount is 0 before the first result arrives,
		// nothing loads from scrolling until then.
		if (start + count < totalCount) {
			// This is true once the last visible row reaches the end of the loaded items; the
			// totalItemCount check keeps an empty grid from triggering a load.
			if ((firstVisibleItem >= (totalItemCount - visibleItemCount)) && (totalItemCount != 0)) {
				if (!mLockListView) {
					if (!NetworkUtil.isAvailable(ctx())) {
						ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
					} else {
						FlurryWrapper.onPageView();
						// The lock is set before the task starts, because onScroll fires
						// repeatedly while the user is still at the bottom.
						mLockListView = true;
						new GetSearchListTask(page + 1).executeOnExecutor(HIGH_EXECUTOR, "");
					}
				}
			}
		}
	}


	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
	}


	// 파일검색을 위한 AsyncTask 구현 Class
	class GetSearchListTask extends HighAsyncTask<String, Integer, SearchVOBoxBox> {

		private boolean failed = false;

		/**
		 * Runs on the creating thread, so the loading flag and refresh spinner take effect before
		 * the task is queued. For page 2 with count 20, start becomes 40; page 0 keeps whatever
		 * start initialize set.
		 */
		public GetSearchListTask(final int page) {
			isLoading = true;

			if (refreshItem != null) {
				refreshItem.setActionView(R.layout.actionbar_refresh_progress);
			}

			SearchGridFM.this.page = page;
			if (SearchGridFM.this.page >= 1) {
				start = SearchGridFM.this.page * count;
			}
		}

		@Override
		public void onPreExecute() {
			// The centered spinner appears only before the first adapter exists, i.e. on the
			// initial load.
			if (adapter == null) {
				centerLoadingLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected SearchVOBoxBox doInBackground(final String... params) {
			SearchVOBoxBox result = null;
			// Any exception from the search is recorded in failed and turns into a null result,
			// which onPostExecute handles like an empty one but with a network error toast.
			try {
				// 검색 서버 요청
				if (sDate > 0 && eDate > 0) {
					result = SearchService.create()
							.search(ctx(), category, null, phrase, isFolder, false, sDate, eDate, start, count);
				} else {
					result = SearchService.create()
							.search(ctx(), category, phrase, isFolder, false, start, count);
				}
			} catch (Exception e) {
				failed = true;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final SearchVOBoxBox result) {
			try {
				centerLoadingLayout.setVisibility(View.GONE);
				// 인증 만료 확인
				if (!AuthService.isLogined(ctx())) {
					ToastFactory.show(ctx(), getString(R.string.msg_expired_authentication));
					startActivity(new Intent(ctx(), LoginActivity.class));
				} else {

					// A failed request shows an error message. A null or empty result shows an empty
					// grid only on the first page; later pages keep the loaded items.
					if ((result == null) || ((result.folderBox.items.size() == 0) && (result.fileBox.items.size() == 0))) {
						if (failed) {
							ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
						}
						if ((page == 0) || (adapter == null)) {
							adapter = new SearchDetailGridAdapter(ctx(), R.layout.fr_search_detail_grid_item, new ArrayList<SearchVO>());
							gridView.setAdapter(adapter);
						}
					} else {
						// The combined folder and file totals set the limit that onScroll compares
						// against start + count.
						totalCount = result.folderBox.totalCount + result.fileBox.totalCount;
						//첫번째 페이지이거나 아답터가 없는 경우 새 아답터를 생성
						if ((page == 0) || (adapter == null)) {
							final ArrayList<SearchVO> searchData = new ArrayList<SearchVO>();
							// 검색의 경우 폴더먼저 표현하자.
							for (final SearchVO searchVO : result.folderBox.items) {
								searchData.add(searchVO);
							}
							for (final SearchVO searchVO : result.fileBox.items) {
								searchData.add(searchVO);
							}
							adapter = new SearchDetailGridAdapter(ctx(), R.layout.fr_search_detail_grid_item, searchData);
							gridView.setAdapter(adapter);
						} else { //다음페이지일때는 새로운 아답터를 붙이는것이 아니라, 기존 아답터에 Append해주자.
							// 다음페이지 추가 (파일만)
							for (final SearchVO searchVO : result.fileBox.items) {
								adapter.add(searchVO);
							}
							// Redraws the grid once after the whole page has been appended.
							adapter.notifyDataSetChanged();
						}
					}
				}
			} catch (Exception e) {
			} finally {
				// Runs even if the update threw, so scrolling and refresh are never left blocked
				// and the spinner is always removed.
				mLockListView = false;
				isLoading = false;
				if (null != refreshItem) { refreshItem.setActionView(null); }
			}
		}
	}

	// GridView 항목 롱클릭 이벤트 처리 Class
	class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position,
				final long id) {
			// Starts selection only when no action mode is active. It returns true only if the
			// mode actually started, so a long click during selection is not consumed.
			boolean b = false;
			if (actionMode == null) {
				adapter.select(position);
				gridView.setItemChecked(position, true);

				//액션바 설정
				actionListener = new MultiChoiceListener();
				gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
				gridView.setMultiChoiceModeListener(actionListener);

				// startActionMode calls onCreateActionMode before it returns, so the menu items
				// that update uses below already exist.
				actionMode = getActivity().startActionMode(actionListener);

				if (checkList == null) {
					checkList = new ArrayList<SearchVO>();
				}

				checkList.add(adapter.getItem(position));
				actionListener.update(checkList.size() + "");

				if (actionMode != null) {
					b = true;
				}
			}
			return b;
		}

	}

	// MultiChoiceModeListener 구현 Class
	class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {

		private ActionMode mode;
		private MenuItem openItem;
		private MenuItem copyItem;
		private MenuItem renameItem;
		private MenuItem collectionCopyItem;
		private MenuItem shareItem;
		private MenuItem downloadItem;
		private MenuItem deleteItem;

		/**
		 * Sets the title to the count, then starts with every action visible. More than one
		 * selection hides open, rename and download, and a single folder hides open and download.
		 * For example, three selected items leave copy, collection add, share and delete.
		 */
		public void update(final String count) {
			if (mode != null) {
				mode.setTitle(count + " Selected");

			}

			// With nothing selected, the menu is left as it is; the item click handler ends the
			// mode in that case.
			if ((checkList == null) || (checkList.size() == 0)) {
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

			if ((checkList.size() == 1) && checkList.get(0).dir) {
				openItem.setEnabled(false).setVisible(false);
				downloadItem.setEnabled(false).setVisible(false);
			}
		}


		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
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
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			// Returns true in the offline and empty-selection cases as well, so those clicks are
			// consumed with only a toast.
			boolean b = false;
			if (!NetworkUtil.isAvailable(ctx())) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
				b = true;
			} else {
				if ((checkList == null) || (checkList.size() == 0)) {
					ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.msg_select_empty));
					b = true;
				} else {
					final int id = item.getItemId();
					if (id == R.id.menu_open) {
						// Open is only visible for a single non-folder selection, so the first
						// entry is the item to open.
						final SearchVO searchVO = checkList.get(0);
						final int type = ViewTypeChecker.getType(FileUtil.getFileExtension(searchVO.name));
						// 뷰어 타입에 따라 웹뷰어로 열거나 파일을 직접 연다
						if ((type == 1)
								|| ((type == 2)
								&& AuthService.isFreeMium(ctx()))) {
							final Intent intent = new Intent(ctx(), WebViewerActivity.class);
							intent.putExtra("fileId", searchVO.id);
							// The viewer path is built from the folder path the search was created
							// with plus the item name.
							intent.putExtra("filePath", StringUtil.makePath(filePath, searchVO.name));
							intent.putExtra("fileName", searchVO.name);
							intent.putExtra("size", searchVO.size);
							startActivity(intent);
							b = true;
						} else {
							final FileOpenActor actor = FileOpenActor.newInstance(ctx(), searchVO.id,
									searchVO.name, FileUtil.getFileExtension(searchVO.name), searchVO.size,
									searchVO.modified);
							actor.act();
						}
						b = true;
					} else if (id == R.id.menu_copy) {
						// Copy hands all selected ids to DialogCopyActivity under the key
						// selectArray.
						final String ids[] = new String[checkList.size()];

						for (int i = 0; i < checkList.size(); i++) {
							ids[i] = checkList.get(i).id;
						}

						final Intent intent = new Intent(ctx(), DialogCopyActivity.class);
						intent.putExtra("selectArray", ids);
						startActivity(intent);
						b = true;
					} else if (id == R.id.menu_rename) {
						final SearchVO searchVO = checkList.get(0);
						if (searchVO == null) {
							b = true;
						} else {
							// The rename actor receives the item and the adapter alongside the id
							// and current name.
							final FileRenameActor actor = FileRenameActor.newInstance(getActivity(),
									searchVO.id, searchVO.name, searchVO, adapter);
							actor.act();
							b = true;
						}
					} else if (id == R.id.menu_share) {
						// A single item goes to ShareActor; several items are bundled into one
						// MultiShareCreateActor request.
						if (checkList.size() == 1) {
							final SearchVO vo = checkList.get(0);
							final ShareActor actor = ShareActor.newInstance(ctx(), vo.id);
							actor.act();
						} else {
							final String idArray[] = new String[checkList.size()];
							for (int i = 0; i < checkList.size(); i++) {
								idArray[i] = checkList.get(i).id;
							}

							final MultiShareCreateActor actor = MultiShareCreateActor.newInstance(
									getActivity(), idArray);
							actor.act();
						}
						b = true;
					} else if (id == R.id.menu_collection_add) {
						final String[] ids = new String[checkList.size()];
						for (int i = 0; i < checkList.size(); i++) {
							ids[i] = checkList.get(i).id;
						}

						final CopyFile2CollectionActor actor = CopyFile2CollectionActor.newInstance(
								getActivity(), ids);
						actor.act();
						b = true;
					} else if (id == R.id.menu_download) {
						final SearchVO searchVO = checkList.get(0);
						final FileDownloadActor actor = FileDownloadActor.newInstance(ctx(), searchVO.id,
								searchVO.name, searchVO.size);
						actor.act();
						b = true;
					} else if (id == R.id.menu_delete) {
						if ((checkList == null) || (checkList.size() == 0)) {
							b = true;
						} else {
							final String[] idArray = new String[checkList.size()];
							for (int i = 0; i < checkList.size(); i++) {
								idArray[i] = checkList.get(i).id;
							}

							// This fragment, which implements Initializable, is passed to the
							// delete actor along with every selected id.
							final FileDeleteActor actor = FileDeleteActor.newInstance(getActivity(), idArray,
									SearchGridFM.this);
							actor.act();
							b = true;
						}
					}
				}
			}


			return b;
		}

		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			// Called whenever the mode ends, whether from initialize, onStop or deselecting the
			// last item. Clearing actionMode makes taps open the detail screen again, and the
			// grid, adapter highlights and checkList are all reset together.
			actionMode = null;
			gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			adapter.unSelectAll();
			checkList.clear();
		}

		@Override
		public void onItemCheckedStateChanged(final ActionMode mode, final int position,
				final long id, final boolean checked) {
			gridView.getCheckedItemCount();
		}
	}
}
