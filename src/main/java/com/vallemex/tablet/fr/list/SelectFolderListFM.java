/*
 * Shows the contents of one folder as a paged list, so the hosting copy or share screen can let
 * the user step into subfolders. The first page loads when the activity is created or when
 * initialize() runs. Later pages load when the list is scrolled to its end. GetFolderContentTask
 * writes the inherited paging fields page, start and totalCount, which onScroll then reads to
 * decide whether more remain. isLockView is set before a next-page task starts and is cleared in
 * that task's finally block, so only one next-page load runs at a time.
 */
package com.vallemex.tablet.fr.list;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vallemex.android.lib.ZLog;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.ActionShareActivity;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.FolderAdapter;
import com.vallemex.tablet.adapter.FolderCopyAdapter;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.FolderService;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.ServiceFolderVO;
import com.vallemex.tablet.vo.ServiceFolderVoBox;

import java.util.ArrayList;

public class SelectFolderListFM extends BaseListFM implements Initializable, AbsListView.OnScrollListener {

	/**
	 * Fetches one page of the folder. Paging state is moved in the constructor, and the list is
	 * updated on the UI thread in onPostExecute.
	 */
	class GetFolderContentTask extends AsyncTask<String, Integer, ServiceFolderVoBox> {

		private Context ctx;

		/**
		 * page and start change as soon as the task is built, before it runs. Page 2 with count 20
		 * gives start 40. Page 0 leaves start untouched, which is why initialize() resets it to 0
		 * itself.
		 */
		public GetFolderContentTask(Context ctx, int p) {
			this.ctx = ctx;
			page = p;
			if (page >= 1) {
				start = page * count;
			}
		}

		@Override
		public void onPreExecute() {
			// The footer spinner appears only for later pages; the first load shows none.
			if (page > 0) {
				loadingView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected ServiceFolderVoBox doInBackground(String... arg0) {
			ServiceFolderVoBox result = null;
			try {
				// Any exception leaves result null, which onPostExecute reports as a network
				// error.
				result = FolderService.create().getFolderContent(ctx, fileId, "ALL", start, count);
			} catch (Exception e) {
				// nothing to do
			}
			return result;
		}

		@Override
		protected void onPostExecute(ServiceFolderVoBox result) {
			try {
				if (AuthService.isLogined(ctx)) {
					loadingView.setVisibility(View.GONE);
					// totalCount still holds the previous page's value here. With start 40, count
					// 20 and totalCount 55, 60 >= 55 holds, so the footer is dropped because no
					// page is left.
					if (start + count >= totalCount && listView.getFooterViewsCount() > 0) {
						listView.removeFooterView(loadingView);
					}
					if (result == null) {
						ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.err_network));
						// A failed later page steps back so the next scroll retries it. A failed
						// page 3 with count 20 becomes page 2 with start 40.
						if (page > 0) {
							page = page - 1;
							start = page * count;
						} else {
							showDisconnectView(listView, (new FolderAdapter(ctx, R.layout.fr_folder_list_item, new ArrayList<ServiceFolderVO>())));
						}
						return;
					}
					if (result != null) {
						totalCount = result.totalCount;
					}
					// An empty folder on the first load shows the blank view instead of a list.
					if (page == 0 && totalCount == 0 && listView.getFooterViewsCount() == 0) {
						showBlankView(listView, new FolderCopyAdapter(ctx, R.layout.fr_folder_list_item, new ArrayList<ServiceFolderVO>()));
						return;
					} else if (page == 0 || adapter == null) {
						if (listView.getFooterViewsCount() > 0) {
							listView.removeFooterView(emptyView);
						}
						adapter = new FolderCopyAdapter(ctx, R.layout.fr_folder_list_item, result.items);
						// The footer spinner is attached only when the server reports more items
						// than this first batch.
						if (totalCount > result.items.size()) {
							listView.addFooterView(loadingView);
							loadingView.setVisibility(View.GONE);
						}
						setListAdapter(adapter);
					} else {
						// Later pages append to the existing adapter rather than replacing it.
						adapter.addAll(result.items);
						adapter.notifyDataSetChanged();
					}
				} else {
					ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.msg_expired_authentication));
					startActivity(new Intent(ctx, IndexActivity.class));
				}
			} catch (Exception e) {
				// nothing to do
			} finally {
				// Runs on every path, including early returns and the logged-out branch, so
				// scrolling can start another load.
				isLockView = false;
			}
		}
	}

	// Members
	private ListView listView;
	private FolderCopyAdapter adapter;
	/**
	 * fileId is the folder whose contents are requested. filePath is the breadcrumb text that
	 * child folder names are appended to.
	 */
	public String fileId = "";
	private String filePath = "";
	private boolean isLockView = false;

	public static SelectFolderListFM newInstance(String fileId, String filePath) {
		SelectFolderListFM fm = new SelectFolderListFM();
		fm.fileId = fileId;
		fm.filePath = filePath;

		return fm;
	}

	@Override
	public BaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListView();
		if (!NetworkUtil.isAvailable(ctx())) {
			showDisconnectView(listView, (new FolderAdapter(ctx(), R.layout.fr_folder_list_item, new ArrayList<ServiceFolderVO>())));
		} else {
			// Uses the current page value, which is 0 for a fresh fragment.
			new GetFolderContentTask(ctx(), page).executeOnExecutor(EXECUTOR, "");
		}

	}

	private void initListView() {
		try {
			listView = super.getListView();
			listView.setClickable(true);
			listView.setEnabled(true);
			listView.setDividerHeight(1);
			listView.setFocusableInTouchMode(false);
			listView.setOnScrollListener(this);
			listView.setDrawSelectorOnTop(true);
			listView.setSmoothScrollbarEnabled(true);
			listView.setVerticalScrollBarEnabled(false);
			listView.setCacheColorHint(0);
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(emptyView);
			}
		} catch (Exception e) {
			ZLog.e("error", e);
		}
	}

	@Override
	public void initialize() {
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
		} else {
			initListView();
			// Resets all paging so the reload starts again from the first page.
			page = 0;
			start = 0;
			totalCount = 0;
			new GetFolderContentTask(ctx(), page).executeOnExecutor(EXECUTOR, "");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			return;
		}
		try {
			// Only directory taps act; tapping a file does nothing.
			ServiceFolderVO item = (ServiceFolderVO) getListAdapter().getItem(position);
			if (item.dir)
				FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_navi));
			if (item.dir) {
				// The host activity is asked to replace this list with the child folder. The
				// child's path becomes the parent path plus " > " and the name.
				if (getActivity() instanceof DialogCopyActivity) {
					((DialogCopyActivity) getActivity()).replace(item.id, filePath + " > " + item.name);
				}
				if (getActivity() instanceof ActionShareActivity) {
					((ActionShareActivity) getActivity()).replace(item.id, filePath + " > " + item.name);
				}
			}
		} catch (Exception e) {
			// nothing to do
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads only while items remain past the current window. With start 20, count 20 and
		// totalCount 50, 40 < 50 holds.
		if (this.start + this.count < totalCount) {
			int lastInScreen = firstVisibleItem + visibleItemCount;
			// Fires when the last visible row reaches the end of the list, for example first 15 +
			// visible 5 >= total 20. A zero total never triggers.
			if (lastInScreen >= totalItemCount && (totalItemCount != 0) && !isLockView) {
				if (!NetworkUtil.isAvailable(ctx())) {
					ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
				} else {
					FlurryWrapper.onPageView();
					isLockView = true;
					new GetFolderContentTask(ctx(), page + 1).executeOnExecutor(EXECUTOR, "");
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// nothing to do
	}
}
