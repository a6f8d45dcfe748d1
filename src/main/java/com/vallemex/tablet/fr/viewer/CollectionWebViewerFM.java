/*
 * Shows a cloud file preview in a WebView and offers file actions from the options menu. A factory
 * fills the fragment's fields before it is attached. onCreateView then sets up the WebView and,
 * depending on type, starts a task that loads an Evernote note or a Google document into it,
 * passing this fragment along. A URL given back through setUrl is kept for the open action. Menu
 * actions use the stored ids, name and size, and change() replaces the id and name after a rename
 * so that later actions use the new values.
 */
package com.vallemex.tablet.fr.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.DefaultChromeClient;
import com.vallemex.common.wz.DefaultWebViewClient;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.common.wz.WebViewSetter;
import com.vallemex.tablet.CollectionWebViewerActivity;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.actor.CollectionItemsRemoveActor;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.actor.UrlOpenActor;
import com.vallemex.tablet.fr.list.BaseListFM;
import com.vallemex.tablet.fr.listener.FileNameChangeable;
import com.vallemex.tablet.listener.SetUrlListener;
import com.vallemex.tablet.task.ViewEvernoteTask;
import com.vallemex.tablet.task.ViewGoogleDocTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.BaseVO;
import com.vallemex.tablet.vo.CollectionContentVO;
import com.vallemex.tablet.vo.SearchVO;
import com.vallemex.tablet.vo.ServiceFolderVO;

/**
 * Web Viewer for file preview
 * 
 */
public class CollectionWebViewerFM extends BaseViewerFM implements FileNameChangeable, SetUrlListener {

	// web view
	private WebView mWebView;
	private ProgressBar mProgressBar;

	// parameter
	private int type;
	/**
	 * Selects the loader in onCreateView: 1 starts the Evernote task and 2 the Google document
	 * task, while any other value loads nothing; rename is also refused for 1.
	 */
	private int collectionId;
	/**
	 * Record id of the file inside the collection, used only by the remove action; fileId is what
	 * the other actions use.
	 */
	private int collectionFileId;

	private String fileId;
	private String filePath;
	private String fileName;
	private String fileExt;
	private long modified = 0;
	private long size = 0;

	private BaseListFM listFM;
	private BaseVO vo;
	/**
	 * Set to true only by the VO-based factory; it hides the settings and feedback items and sends
	 * a rename through the list fragment's adapter.
	 */
	private boolean isTabletView;

	/**
	 * parameter list for new instance
	 */
	public static CollectionWebViewerFM newInstance(int type, int collectionId, int collectionFileId, String fileId, String filePath, String fileName, long modified,
			long size) {
		// Phone path: vo and listFM stay null and isTabletView stays false, so rename never
		// touches listFM here.
		CollectionWebViewerFM f = new CollectionWebViewerFM();
		f.type = type;
		f.collectionId = collectionId;
		f.collectionFileId = collectionFileId;
		f.filePath = filePath;
		f.fileId = fileId;
		f.fileName = fileName;
		f.fileExt = FileUtil.getFileExtension(fileName);
		f.modified = modified;
		f.size = size;
		return f;
	}

	public static CollectionWebViewerFM newInstance(int type, int collectionId, int collectionFileId, String fileId, String filePath, BaseVO vo, BaseListFM fm) {
		CollectionWebViewerFM f = new CollectionWebViewerFM();
		f.type = type;
		f.collectionId = collectionId;
		f.collectionFileId = collectionFileId;
		f.filePath = filePath;
		f.vo = vo;
		f.listFM = fm;
		// The file fields come only from vo; if vo matches none of these three types, fileId,
		// fileName and fileExt stay null and modified and size stay 0.
		if (vo instanceof ServiceFolderVO) {
			ServiceFolderVO pVo = (ServiceFolderVO) vo;
			f.fileId = pVo.id;
			f.fileName = pVo.name;
			f.fileExt = FileUtil.getFileExtension(pVo.name);
			f.modified = pVo.modified;
			f.size = pVo.size;
		}

		if (vo instanceof SearchVO) {
			SearchVO sVo = (SearchVO) vo;
			f.fileId = sVo.id;
			f.fileName = sVo.name;
			f.fileExt = FileUtil.getFileExtension(sVo.name);
			f.modified = sVo.modified;
			f.size = sVo.size;
		}

		if (vo instanceof CollectionContentVO) {
			CollectionContentVO cVo = (CollectionContentVO) vo;
			// A collection entry holds its file in fileVO, and its time comes from modifiedGmt.
			f.fileId = cVo.fileVO.id;
			f.fileName = cVo.fileVO.name;
			f.fileExt = FileUtil.getFileExtension(cVo.fileVO.name);
			f.modified = cVo.fileVO.modifiedGmt;
			f.size = cVo.fileVO.size;
		}
		// The tablet flag is what later lets rename use listFM.getAdapter(), so listFM must not be
		// null on this path.
		f.isTabletView = true;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fr_detail_web_viewer, container, false);

		// onResume and onPause call CookieSyncManager.getInstance(), which only works after
		// createInstance has been called, so this must run first.
		CookieSyncManager.createInstance(getActivity());
		mWebView = (WebView) v.findViewById(R.id.fr_detail_web_viewer_webview);
		mProgressBar = (ProgressBar) v.findViewById(R.id.fr_detail_web_viewer_loading);

		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebChromeClient(new DefaultChromeClient(mProgressBar));
		mWebView.setWebViewClient(new DefaultWebViewClient());
		WebViewSetter.set(mWebView);

		// type 1: evernote, type 2: google doc
		if (type == 1) {
			// This fragment is passed to the task, and setUrl is how a loaded URL reaches loadUrl
			// for the open action.
			new ViewEvernoteTask(getActivity(), this.fileId, mWebView, this).execute();
		}

		if (type == 2) {
			new ViewGoogleDocTask(getActivity(), this.fileId, this.fileName, mWebView, this).execute();
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		// Tell the fragment that we want to participate in
		// populating the Options Menu with items.
		super.setHasOptionsMenu(true);
		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_file_preview));

	}


	@Override
	public void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.setVisibility(View.VISIBLE);
		}
		// The sync started here is stopped in onPause, and the WebView is shown while resumed and
		// hidden while paused.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.setVisibility(View.INVISIBLE);
		}
		CookieSyncManager.getInstance().stopSync();
	}


	@Override
	public void change(String newId, String newName) {
		// An empty new name is ignored and keeps the old id as well; any exception thrown while
		// updating the activity's path text is swallowed after the fields have already changed.
		if (!StringUtil.isEmpty(newName)) {
			try {
				this.fileId = newId;
				this.fileName = newName;
				if (activity() instanceof CollectionWebViewerActivity) {
					((CollectionWebViewerActivity) activity()).setPathViewText(newName);
				}
			} catch (Exception ex) {
			}

		}
	}

	/**
	 * remove the item that can not support viewer function
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (menu.findItem(R.id.menu_search) != null) {
			menu.findItem(R.id.menu_search).setVisible(false);
		}
		if (menu.findItem(R.id.menu_webdesktop) != null) {
			menu.findItem(R.id.menu_webdesktop).setVisible(false);
		}
		if (isTabletView) {
			if (menu.findItem(R.id.menu_settings) != null) {
				menu.findItem(R.id.menu_settings).setVisible(false);
			}
			if (menu.findItem(R.id.menu_feedback) != null) {
				menu.findItem(R.id.menu_feedback).setVisible(false);
			}
		}

	}

	/**
	 * create option menu; print is shown only on API 19 and above
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fr_collection_file_viewer_menu, menu);
		// Print is hidden first and shown again only on API 19 and above, where
		// WebView.createPrintDocumentAdapter exists.
		if (menu.findItem(R.id.menu_print) != null) {
			menu.findItem(R.id.menu_print).setVisible(false);
			setMenu(menu);
		}
	}

	@SuppressLint("NewApi")
	private void setMenu(Menu menu) {
		if (Build.VERSION.SDK_INT >= 19) {
			if (menu.findItem(R.id.menu_print) != null) {
				menu.findItem(R.id.menu_print).setVisible(true);
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false when the offline toast is shown.
		boolean handled = false;
		// Every item except home is blocked while offline; the method then returns false
		// after showing the network toast.
		if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
		} else {

			// action bar back
			int itemId = item.getItemId();
			if (itemId == android.R.id.home) {
				getActivity().onBackPressed();
				handled = true;
			} else if (itemId == R.id.menu_open) {
				// loadUrl stays null until setUrl receives a non-empty URL.
				UrlOpenActor.newInstance(activity(), loadUrl).act();
				handled = true;
			}
			// copy
			else if (itemId == R.id.menu_copy) {
				// The copy dialog takes an array of ids; here it holds just this file.
				String[] ids = { this.fileId };
				Intent i = new Intent(ctx(), DialogCopyActivity.class);
				i.putExtra("selectArray", ids);
				startActivity(i);
				handled = true;
			}
			// share
			else if (itemId == R.id.menu_share) {
				ShareActor.newInstance(ctx(), this.fileId).act();
				handled = true;
			}
			// add collection item
			else if (itemId == R.id.menu_collection_add) {
				String[] ids = { this.fileId };
				CopyFile2CollectionActor.newInstance(activity(), ids).act();
				handled = true;
			}
			// remove collection item
			else if (itemId == R.id.menu_collection_item_remove) {
				// Removal is keyed by collectionId and collectionFileId, not by fileId.
				int[] records = { this.collectionFileId };
				CollectionItemsRemoveActor actor = CollectionItemsRemoveActor.newInstance(activity(), this.collectionId, records, null);
				actor.setTabletView(isTabletView);
				actor.act();
				handled = true;
			}
			// download
			else if (itemId == R.id.menu_download) {
				FileDownloadActor.newInstance(ctx(), this.fileId, this.fileName, this.size).act();
				handled = true;
			}
			// rename
			else if (itemId == R.id.menu_rename) {

				// Evernote items cannot be renamed, so the item is reported as handled after only
				// a toast.
				if (this.type == 1) {
					ToastFactory.show(activity(), ctx().getString(R.string.err_not_support_function));
					handled = true;
				} else if (!isTabletView) {
					FileRenameActor.newInstance(activity(), this.fileId, this.fileName, this).act();
					handled = true;
				} else {
					// tablet view
					FileRenameActor actor = FileRenameActor.newInstance(activity(), this.fileId, this.fileName, vo, listFM.getAdapter());
					actor.setTabletView(isTabletView);
					actor.act();
					handled = true;
				}
			}

			// print
			else if (itemId == R.id.menu_print) {
				// Printing waits until the WebView's tag holds a non-empty String; until then a
				// "preparing" toast is shown and the item still counts as handled.
				if (mWebView.getTag() == null || TextUtils.isEmpty((String) mWebView.getTag())) {
					ToastFactory.show(ctx(), ctx().getString(R.string.msg_print_preparing));
					handled = true;
				} else {
					print();
					handled = true;
				}
			} else {
				// Ids not listed here go to the base class, whose result is returned.
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	@SuppressLint("NewApi")
	private void print() {

		PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
		PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter();
		// The print job is named after fileName, and null attributes leave the print settings to
		// the print dialog.
		printManager.print(fileName, printAdapter, null);

	}

	/**
	 * URL used by the open action, filled only through setUrl.
	 */
	private String loadUrl;

	@Override
	public void setUrl(String url) {
		// An empty URL is ignored, so an earlier non-empty URL is kept.
		if (!StringUtil.isEmpty(url)) {
			loadUrl = url;
		}
	}
}
