/*
 * Shows one file inside a WebView fragment, built by one of two factories: the phone factory takes
 * the file fields directly, the tablet factory reads them from a value object and keeps the list
 * fragment. onCreateView sets up the WebView and, by type, starts a background task that loads the
 * content and reports a URL back through setUrl. The options menu sends the stored fileId,
 * fileName and size to actor classes. Printing is offered only on API 19 and later, and runs only
 * once the WebView tag holds a non-empty string.
 */
package com.vallemex.tablet.fr.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.DefaultChromeClient;
import com.vallemex.common.wz.DefaultWebViewClient;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.common.wz.WebViewSetter;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.WebViewerActivity;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDeleteActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.actor.UrlOpenActor;
import com.vallemex.tablet.fr.list.BaseListFM;
import com.vallemex.tablet.listener.SetUrlListener;
import com.vallemex.tablet.task.ViewEvernoteTask;
import com.vallemex.tablet.task.ViewGoogleDocTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.BaseVO;
import com.vallemex.tablet.vo.CollectionContentVO;
import com.vallemex.tablet.vo.SearchVO;
import com.vallemex.tablet.vo.ServiceFolderVO;

public class WebViewerFM extends BaseViewerFM implements SetUrlListener {

	/**
	 * The values 1 and 2 each start a loading task in onCreateView, and any other value starts
	 * none; rename and delete refuse type 1.
	 */
	private int type;
	private BaseVO vo;
	private BaseListFM listFM;
	private boolean isTabletView;
	private WebView mWebView;
	private ProgressBar mProgressBar;

	private String filePath;
	private String fileName;
	private String fileId;
	private String fileExt;
	private long modified = 0L;
	private long size = 0L;
	/**
	 * Set only by setUrl with a non-empty value, so it stays null until the loading task reports
	 * one; menu_open passes it to UrlOpenActor.
	 */
	private String loadUrl;

	/**
	 * newInstance.
	 * 
	 * @param type
	 * @param fileId
	 * @param filePath
	 * @param fileName
	 * @param modified
	 * @param size
	 * @return WebViewerFM
	 */
	public static WebViewerFM newInstance(int type, String fileId, String filePath, String fileName, long modified, long size) {
		// Here vo and listFM stay null and isTabletView stays false, so rename takes the branch
		// that casts the host activity to WebViewerActivity.
		WebViewerFM obj = new WebViewerFM();
		obj.type = type;
		obj.filePath = filePath;
		obj.fileId = fileId;
		obj.fileName = fileName;
		obj.fileExt = FileUtil.getFileExtension(fileName);
		obj.modified = modified;
		obj.size = size;
		return obj;
	}

	/**
	 * newInstance. (for tablet layout)
	 * 
	 * @param type
	 * @param fileId
	 * @param filePath
	 * @param vo
	 * @param listFM
	 * @return WebViewerFM
	 */
	public static WebViewerFM newInstance(int type, String fileId, String filePath, BaseVO vo, BaseListFM listFM) {
		// The three instanceof checks below are independent; if vo matches none of them, fileId,
		// fileName and fileExt stay null and modified and size stay 0.
		WebViewerFM obj = new WebViewerFM();
		obj.type = type;
		obj.filePath = filePath;
		obj.vo = vo;
		obj.listFM = listFM;

		if (vo instanceof ServiceFolderVO) {
			ServiceFolderVO pVo = (ServiceFolderVO) vo;
			obj.fileId = pVo.id;
			obj.fileName = pVo.name;
			obj.fileExt = FileUtil.getFileExtension(pVo.name);
			obj.modified = pVo.modified;
			obj.size = pVo.size;
		}

		if (vo instanceof SearchVO) {
			SearchVO sVo = (SearchVO) vo;
			obj.fileId = sVo.id;
			obj.fileName = sVo.name;
			obj.fileExt = FileUtil.getFileExtension(sVo.name);
			obj.modified = sVo.modified;
			obj.size = sVo.size;
		}
		if (vo instanceof CollectionContentVO) {
			CollectionContentVO cVo = (CollectionContentVO) vo;
			obj.fileId = cVo.fileVO.id;
			obj.fileName = cVo.fileVO.name;
			obj.fileExt = FileUtil.getFileExtension(cVo.fileVO.name);
			// Collection items take modifiedGmt from their nested fileVO instead of a plain
			// modified field.
			obj.modified = cVo.fileVO.modifiedGmt;
			obj.size = cVo.fileVO.size;
		}
		// This flag makes rename pass vo and listFM's adapter, which needs listFM to be non-null,
		// and it also hides the settings and feedback items.
		obj.isTabletView = true;
		return obj;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_detail_web_viewer, container, false);
		Logger.d(CNAME, "fileId=" + fileId + ", filePath=" + filePath + ", fileName=" + fileName + ", fileExt=" + fileExt + ", modified =" + modified);
		// This must run before onResume and onPause, because CookieSyncManager.getInstance throws
		// if createInstance has not yet been called.
		CookieSyncManager.createInstance(getActivity());

		mWebView = (WebView) v.findViewById(R.id.fr_detail_web_viewer_webview);

		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		mProgressBar = (ProgressBar) v.findViewById(R.id.fr_detail_web_viewer_loading);

		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebChromeClient(new DefaultChromeClient(mProgressBar));
		mWebView.setWebViewClient(new DefaultWebViewClient());
		WebViewSetter.set(mWebView);

		// for evernote
		if (type == 1) {
			// Passing this as the SetUrlListener lets the task store its URL in loadUrl for the
			// open action.
			new ViewEvernoteTask(getActivity(), fileId, mWebView, this).execute();
		}

		// for googledoc
		if (type == 2) {
			new ViewGoogleDocTask(getActivity(), fileId, fileName, mWebView, this).execute();
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this the fragment never gets onCreateOptionsMenu or onPrepareOptionsMenu, and no
		// file actions appear.
		super.setHasOptionsMenu(true);
		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_file_preview));
	}

	@Override
	public void onResume() {
		super.onResume();
		// mWebView is null until onCreateView has run; the view is hidden while paused and shown
		// again on resume, with cookie sync stopped and started alongside.
		if (mWebView != null) {
			mWebView.setVisibility(View.VISIBLE);
		}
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

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fr_file_viewer_menu, menu);
		// Print starts hidden and setMenu shows it again only on KitKat or later, because
		// WebView.createPrintDocumentAdapter needs API 19.
		if (menu.findItem(R.id.menu_print) != null) {
			menu.findItem(R.id.menu_print).setVisible(false);
			setMenu(menu);
		}
	}

	/**
	 * setMenu.
	 * 
	 * @param menu
	 * @return void
	 */
	@SuppressLint("NewApi")
	private void setMenu(Menu menu) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (menu.findItem(R.id.menu_print) != null) {
				menu.findItem(R.id.menu_print).setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false when offline, so the item is not consumed, and true for every case handled
		// in the switch.
		boolean isStop = false;
		// While offline every item except home is refused, and false is returned so the item
		// is not consumed.
		if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
		} else {
			switch (item.getItemId()) {
			case android.R.id.home:
				isStop = true;
				getActivity().onBackPressed();
				break;
			case R.id.menu_open:
				isStop = true;
				UrlOpenActor.newInstance(activity(), loadUrl).act();
				break;
			case R.id.menu_copy:
				isStop = true;
				// The copy dialog receives a one-element id array under the "selectArray" extra.
				String[] ids = { fileId };
				Intent i = new Intent(ctx(), DialogCopyActivity.class);
				i.putExtra("selectArray", ids);
				startActivity(i);
				break;
			case R.id.menu_rename:
				isStop = true;
				if (type == 1) {
					ToastFactory.show(activity(), activity().getString(R.string.err_not_support_function));
				} else {
					// The phone path needs the host to be a WebViewerActivity, or the cast throws
					// ClassCastException.
					if (!isTabletView) {
						FileRenameActor.newInstance(activity(), fileId, fileName, (WebViewerActivity) activity()).act();
					} else {
						FileRenameActor fra = FileRenameActor.newInstance(activity(), fileId, fileName, vo, listFM.getAdapter());
						fra.setTabletView(isTabletView);
						fra.act();
					}
				}
				break;
			case R.id.menu_share:
				isStop = true;
				ShareActor.newInstance(ctx(), fileId).act();
				break;
			case R.id.menu_collection_add:
				isStop = true;
				String[] idArray = { fileId };
				CopyFile2CollectionActor.newInstance(activity(), idArray).act();
				break;
			case R.id.menu_download:
				isStop = true;
				FileDownloadActor.newInstance(ctx(), fileId, fileName, size).act();
				break;
			case R.id.menu_delete:
				isStop = true;
				if (type == 1) {
					ToastFactory.show(activity(), activity().getString(R.string.err_not_support_function));
				} else {
					String[] idLongArray = { fileId };
					FileDeleteActor.newInstance(activity(), idLongArray, null, true).act();
				}
				break;
			case R.id.menu_print:
				isStop = true;
				// Printing waits until the tag holds a non-empty string; before that a toast tells
				// the user printing is still being prepared.
				if (mWebView.getTag() != null && !TextUtils.isEmpty((String) mWebView.getTag())) {
					print();
				} else {
					ToastFactory.show(ctx(), ctx().getString(R.string.msg_print_preparing));
				}
				break;
			default:
				// Unhandled items go to BaseViewerFM, and its return value decides whether the
				// item is consumed.
				isStop = super.onOptionsItemSelected(item);
				break;
			}
		}
		return isStop;
	}

	@SuppressLint("NewApi")
	private void print() {
		PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
		// The file name becomes the print job name, the adapter renders what the WebView currently
		// shows, and null leaves the print attributes at their defaults.
		printManager.print(fileName, mWebView.createPrintDocumentAdapter(), null);
	}

	@Override
	public void setUrl(String url) {
		// Null or empty URLs are ignored, so an earlier non-empty loadUrl is kept.
		if (!StringUtil.isEmpty(url)) {
			loadUrl = url;
		}
	}
}
