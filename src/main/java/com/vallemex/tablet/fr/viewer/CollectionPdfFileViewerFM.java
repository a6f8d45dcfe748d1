/*
 * Shows one file from a collection as a PDF. On view creation a background task either reuses a
 * cached copy, keyed by file id and extension, or downloads the file over HTTPS with the session
 * id, reporting percent progress to a bar. When the file arrives, the PDF view loads it, page
 * changes update a page label, and the file's absolute path and a view tag are stored. The print
 * action checks that path and tag before it runs. Menu items hand the current file id, name and
 * size to actors, and a rename writes the new id and name back through change().
 */
package com.vallemex.tablet.fr.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.vallemex.common.Constants;
import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.HttpsUrlConnectionFactory;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.FileViewerActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.actor.Actionable;
import com.vallemex.tablet.actor.CollectionItemsRemoveActor;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileOpenActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.fr.list.BaseListFM;
import com.vallemex.tablet.fr.listener.FileNameChangeable;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.util.ViewIconUtil;
import com.vallemex.tablet.vo.BaseVO;
import com.vallemex.tablet.vo.CollectionContentVO;
import com.vallemex.tablet.vo.SearchVO;
import com.vallemex.tablet.vo.ServiceFolderVO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

public class CollectionPdfFileViewerFM extends BaseViewerFM implements FileNameChangeable, OnPageChangeListener {
	
	private int collectionId;
	private int collectionFileId;
	private String fileId;
	private String filePath;
	private String fileAbsolutePath;
	
	private String fileName;
	private String fileExt;
	private long modified = 0;
	private long size = 0;
	private int imageSize = 0;

	private ImageView mImageView;
	private PDFView mPdfView;
    private TextView mPdfPageInfo;
	private View mBottomLayout;
	private ProgressBar mLoadingBar;
	private PdfDownloadTask pdfDownloadTask;
	private TextView mFilenameView;
	private TextView mFileInfoView;

	private boolean isTabletView = false;
	private BaseVO vo;
	private BaseListFM listFM;

	int pageNumber = 0;
	int pageCount = 0;


	public CollectionPdfFileViewerFM() {

	}

	/**
	 * This factory leaves vo and listFM null and isTabletView false, so rename takes the
	 * non-tablet path and the settings and feedback menu items stay visible.
	 */
	public static CollectionPdfFileViewerFM newInstance(int collectionId, int collectionFileId, String fileId, String filePath, String fileName, long modified, long size) {
		CollectionPdfFileViewerFM instance = new CollectionPdfFileViewerFM();
		instance.collectionId = collectionId;
		instance.collectionFileId = collectionFileId;
		instance.filePath = filePath;
		instance.fileId = fileId;
		instance.fileName = fileName;
		instance.modified = modified;
		instance.size = size;
		return instance;
	}
	
	/**
	 * Id, name, modified time and size are copied from whichever of the three VO types vo is. A
	 * CollectionContentVO supplies them from its nested fileVO, using modifiedGmt. For any other
	 * type they keep their defaults of null and 0.
	 */
	public static CollectionPdfFileViewerFM newInstance(int collectionId, int collectionFileId, String filePath, BaseVO vo, BaseListFM listFM) {
		CollectionPdfFileViewerFM instance = new CollectionPdfFileViewerFM();
		instance.collectionId = collectionId;
		instance.collectionFileId = collectionFileId;
		instance.filePath = filePath;
		instance.vo = vo;
		instance.listFM = listFM;
		if(vo instanceof ServiceFolderVO) {
			ServiceFolderVO sfVo = (ServiceFolderVO) vo;
			instance.fileId = sfVo.id;
			instance.fileName = sfVo.name;
			instance.modified = sfVo.modified;
			instance.size = sfVo.size;
		}
		if(vo instanceof SearchVO) {
			SearchVO sVo = (SearchVO) vo;
			instance.fileId = sVo.id;
			instance.fileName = sVo.name;
			instance.modified = sVo.modified;
			instance.size = sVo.size;
		}

		if(vo instanceof CollectionContentVO) {
			CollectionContentVO cVo = (CollectionContentVO) vo;
			instance.fileId = cVo.fileVO.id;
			instance.fileName = cVo.fileVO.name;
			instance.modified = cVo.fileVO.modifiedGmt;
			instance.size = cVo.fileVO.size;
		}
		
		instance.isTabletView = true;
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_file_viewer_pdf, null);

		mImageView = (ImageView) v.findViewById(R.id.fr_file_viewer_pdf_imageview);
		mPdfView = (PDFView) v.findViewById(R.id.fr_file_viewer_pdf_pdfview);
		// The PDF view stays hidden, while the icon and loading bar show, until the download
		// task's onPostExecute loads a file into it.
		mPdfView.setVisibility(View.GONE);
		// The listener reads mBottomLayout, which is assigned further down. This works because
		// clicks can only arrive after this method has finished.
		mPdfView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBottomLayout.getVisibility() == View.VISIBLE) {
					mBottomLayout.setVisibility(View.GONE);
				} else {
					mBottomLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
	    mPdfPageInfo = (TextView) v.findViewById(R.id.fr_file_viewer_pdf_page_info);
	    mPdfPageInfo.setVisibility(View.GONE);
		
		mBottomLayout = v.findViewById(R.id.fr_file_viewer_pdf_center_layout);
		
		
		mLoadingBar = (ProgressBar) v.findViewById(R.id.fr_file_viewer_pdf_loading);
		mLoadingBar.setVisibility(View.VISIBLE);
		mFilenameView   = (TextView) v.findViewById(R.id.fr_file_viewer_pdf_file_name);
		mFileInfoView   = (TextView) v.findViewById(R.id.fr_file_viewer_pdf_file_info);

		// If fileName is non-empty, the extension comes from it. Otherwise the task gets the
		// fileExt field as it stands at this point, since initializeImageView runs later, in
		// onActivityCreated.
		pdfDownloadTask = new PdfDownloadTask(getActivity(), fileId, fileName, StringUtil.isEmpty(fileName) ? fileExt : FileUtil.getFileExtension(fileName), size);
		// The empty-string argument is ignored by doInBackground, which works only from the fields
		// given to the constructor.
		pdfDownloadTask.executeOnExecutor(Constants.HIGH_EXECUTOR, "");

		return v;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		super.setHasOptionsMenu(true);

		/* FlurryWrapper */
		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_file_preview));

		// Sets fileExt from fileName. open() later passes that value to FileOpenActor.
		initializeImageView();
		mFilenameView.setText(fileName);
		mFileInfoView.setText(TextMaker.makeFileInfo(modified, size, 2));

		
	}

	@Override
	public void onDestroyView() {
		// cancel(true) makes the download loop's isCancelled check return null, so reading stops
		// once the view is gone.
		if (pdfDownloadTask != null) {
			pdfDownloadTask.cancel(true);
		}
		super.onDestroyView();
	}
	
	@Override
	public void change(String newId, String newName) {
		if (!StringUtil.isEmpty(newName)) {
			try {
				this.fileId = newId;
				this.fileName = newName;
				mFilenameView.setText(fileName);
				if(activity() instanceof FileViewerActivity) {
					((FileViewerActivity) activity()).setPathViewText(newName);
				}
			} catch(Exception e) {}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Each item is checked for null before use, because it may not be present in the inflated
		// menu. Search and web desktop are hidden in both modes.
		if(menu.findItem(R.id.menu_search) != null) {
			menu.findItem(R.id.menu_search).setVisible(false);
		}
		if(menu.findItem(R.id.menu_webdesktop) != null) {
			menu.findItem(R.id.menu_webdesktop).setVisible(false);
		}
		if(isTabletView) {
			if(menu.findItem(R.id.menu_settings) != null) {
				menu.findItem(R.id.menu_settings).setVisible(false);
			}
			if(menu.findItem(R.id.menu_feedback) != null) {
				menu.findItem(R.id.menu_feedback).setVisible(false);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fr_collection_file_viewer_menu, menu);
		if(menu.findItem(R.id.menu_print) != null) {
			// Print is hidden first and shown again by setMenu only on KitKat or later, where
			// PrintManager is available.
			menu.findItem(R.id.menu_print).setVisible(false);
			setMenu(menu);
		}
		
	}

	@SuppressLint("NewApi")
	private void setMenu(Menu menu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	if(menu.findItem(R.id.menu_print) != null) {
        		menu.findItem(R.id.menu_print).setVisible(true);
        	}
        }
	}
	
	private void open() {
		try {
			// isLoading starts true and is cleared only in the task's onPostExecute. Until then,
			// open shows a loading toast instead of acting. Any exception from the actor is
			// swallowed.
			if(pdfDownloadTask != null && pdfDownloadTask.isLoading()) {
				ToastFactory.show(ctx(),StrCacheMap.str(ctx(), R.string.msg_file_loading));
				return;
			}
			FileOpenActor.newInstance(ctx(), fileId,fileName, fileExt, size, modified).act();
		} catch(Exception e) {}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without a network, every item except Home is refused, and false is returned so no
		// other handler sees it.
		if(item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
			return false;
		}
		
	    int itemId = item.getItemId();
	    if (itemId == android.R.id.home) {
    		getActivity().onBackPressed();
    		return true;
	    } else if(itemId == R.id.menu_open) {
	    	open();
	    	return true;
	    } else if(itemId == R.id.menu_copy) {
	    	// The copy dialog receives a one-element id array under the "selectArray" extra.
	    	String[] ids = {fileId};
			Intent i = new Intent(ctx(), DialogCopyActivity.class);
			i.putExtra("selectArray", ids);
			startActivity(i);
			return true;
	    } else if(itemId == R.id.menu_share) {
	    	ShareActor.newInstance(ctx(), fileId).act();
	    	return true;
	    } else if(itemId == R.id.menu_collection_add) {
	    	String[] ids = {fileId};
			CopyFile2CollectionActor.newInstance(getActivity(), ids).act();
	    	return true;
	    } else if(itemId == R.id.menu_collection_item_remove) {
	    	// Removal is keyed by collectionFileId, the record inside the collection, not by
	    	// fileId.
	    	int[] records = {collectionFileId};
	    	CollectionItemsRemoveActor actor = CollectionItemsRemoveActor.newInstance(activity(), collectionId, records, null);
	    	actor.setTabletView(isTabletView);
	    	actor.act();
	    	return true;
	    } else if(itemId == R.id.menu_download) {
	    	FileDownloadActor.newInstance(ctx(), fileId, fileName, size).act();
	    	return true;
	    } else if(itemId == R.id.menu_rename) {
	    	// Outside tablet view, only this fragment is given as the listener. In tablet view the
	    	// actor also needs the VO and the list adapter, and nothing happens when no list
	    	// fragment was given.
	    	if(!isTabletView) {
	    		FileRenameActor.newInstance(activity(), fileId, fileName, this).act();
	    	} else {
	    		if(listFM == null) {
	    			return true;
	    		} else {
					Actionable actor = FileRenameActor.newInstance(activity(), fileId, fileName, vo, listFM.getAdapter(), this);
					((FileRenameActor) actor).setTabletView(isTabletView);
					actor.act();
	    		}
	    	}

	    	return true;
	    } else if(itemId == R.id.menu_print) {
	    	if(mPdfView == null) {
	    		return true;
	    	}
	    	// The tag is set to "loaded" only after the PDF view has been given a file. Printing
	    	// earlier shows the preparing message instead.
	    	if(mPdfView.getTag() == null || TextUtils.isEmpty((String) mPdfView.getTag())) {
	    		 ToastFactory.show(ctx(), ctx().getString(R.string.msg_print_preparing));
	    		 return true;
	    	}
	    	print();
	    	return true;
	    }

		return super.onOptionsItemSelected(item);
	}

	@SuppressLint({ "NewApi", "ParserError" })
	private void print() {
		// A second guard: fileAbsolutePath is set in onPostExecute just before the tag, so an
		// empty path also means the file is not ready.
		if(TextUtils.isEmpty(fileAbsolutePath)) {
			  ToastFactory.show(ctx(), ctx().getString(R.string.msg_print_preparing));
		} else {
		// The adapter streams the cached PDF bytes unchanged into the print destination. It
		// reports ALL_PAGES whatever page ranges were requested, leaving page selection to the
		// print framework.
		PrintDocumentAdapter pda = new PrintDocumentAdapter() {
			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {

				InputStream input = null;
				OutputStream output = null;

				try {

					input = new FileInputStream(fileAbsolutePath);
					output = new FileOutputStream(destination.getFileDescriptor());

					byte[] buf = new byte[4096];
					int bytesRead;

					// The loop stops when read returns 0 or -1. Close errors in the finally block
					// are ignored.
					while ((bytesRead = input.read(buf)) > 0) {
						output.write(buf, 0, bytesRead);
					}

					callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });

				} catch (FileNotFoundException ee) {
					callback.onWriteFailed(ee.getMessage());
				} catch (Exception e) {
					callback.onWriteFailed(e.getMessage());
				} finally {
					try {
						if (input != null)
							input.close();
						if (output != null)
							output.close();
					} catch (IOException e) {
					}
				}

			}

			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
				if (cancellationSignal.isCanceled()) {
					callback.onLayoutCancelled();
				} else {
					// Layout reports a document named after the file with content changed set to
					// true and no page count, so the framework learns the pages from the written
					// PDF.
					PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(fileName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
					callback.onLayoutFinished(pdi, true);
				}
			}
		};

		PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
		// A null attributes argument lets the print dialog start from its defaults. The job name
		// is the file name.
		printManager.print(fileName, pda, null);
		}
	}


	private void initializeImageView() {
		// With an empty fileName, fileExt keeps its previous value and the layout's default icon
		// stays.
		if (!StringUtil.isEmpty(fileName)) {
			fileExt = FileUtil.getFileExtension(fileName);
			mImageView.setImageResource(ViewIconUtil.getIconId(fileExt));
		}
	}
	
	@Override
	public void onPageChanged(int page,  int pageCount ) {
		  mPdfPageInfo.setVisibility(View.VISIBLE);
		  // The label is formatted with the page number as the PDF library reports it, e.g. page 3
		  // of 12 gives " 3 / 12 ".
		  mPdfPageInfo.setText(String.format(" %s / %s ", page, pageCount));
	}

	/**
	 * Downloads or reuses the cached file on a background thread. It also holds the isLoading flag
	 * that open() checks.
	 */
	class PdfDownloadTask extends HighAsyncTask<String, Integer, File> {

		private boolean isLoading = true;
		private Context ctx;
		private String fileName;
		private String fileId;
		private String fileExt;
		private long fileSize;
		int max;
		int bufferSize = 1024 * 32;
		int start = 0;

		public PdfDownloadTask(Context ctx, String fileId, String fileName, String fileExt, long fileSize) {
			this.ctx = ctx;
			this.fileId = fileId;
			this.fileName = fileName;
			this.fileExt = fileExt;
			this.fileSize = fileSize;
			// The size passed in is cast to int as the starting progress divisor. A positive
			// content length from the response replaces it later.
			this.max = (int) fileSize;
		}

		public boolean isLoading() {
			return isLoading;
		}

		public String attachUrl(String subUrl) {
			return attachUrl(AuthService.appServerUrl, subUrl);
		}

		/**
		 * Returns "" when either part is empty. Otherwise one trailing slash is dropped from the
		 * base before joining, e.g. "base/" and "/mobile/content?fileId=7" give
		 * "base/mobile/content?fileId=7".
		 */
		public String attachUrl(String url, String subUrl) {
			if (StringUtil.isEmpty(url) || StringUtil.isEmpty(subUrl))
				return "";

			if (url.lastIndexOf("/") == url.length() - 1) {
				url = url.substring(0, url.length() - 1);
			}

			return url.trim() + subUrl.trim();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Values are percentages, because doInBackground sets the bar's max to 100.
			mLoadingBar.setProgress(progress[0]);
		}

		@Override
		protected File doInBackground(String... params) {

			File file = null;
			HttpsURLConnection conn = null;
			InputStream is = null;
			BufferedOutputStream bos = null;

			isLoading = true;
			if (isCancelled())
				return null;

			try {
				// A cached file under the same id-and-extension name is returned at once, skipping
				// the network and progress updates.
				if (FileUtil.isCachedFileExist(fileId + "." + fileExt)) {
					file = FileUtil.getCachedFile(fileId + "." + fileExt);
					return file;
				}

				// The file id is URL-encoded because it is sent as a query parameter.
				String rUrl = attachUrl("/mobile/content?fileId=" + ConvertUtil.encodeUrl(fileId));

				conn = HttpsUrlConnectionFactory.create("GET", rUrl, AuthService.getSessionId(getActivity()), 600000); // 10 minutes

				is = conn.getInputStream();
				file = FileUtil.getCachedFile(fileId + "." + fileExt);
				if (file.exists()) {
					file.delete();
				}

				BufferedInputStream bis = new BufferedInputStream(is);
				bos = new BufferedOutputStream(new FileOutputStream(file));

				int r = 0;
				int size = 0;
				
				// The response's content length replaces the size passed in as the progress
				// divisor only when it is positive; otherwise the size cast to int stays in use.
				if(conn.getContentLength() > 0) {
					 max = conn.getContentLength();
				} 
				
				mLoadingBar.setProgress(0);
				mLoadingBar.setMax(100);

				int count = 0;
				byte[] buffer = new byte[16384];

				while ((r = bis.read(buffer, 0, buffer.length)) != -1) {

					if (isCancelled()) {
						return null;
					}
					count++;
					size += r;
					
					// Progress is published on every fourth read and when the running total equals
					// max. E.g. with max 1,000,000 and 16384-byte reads, the fourth read gives
					// 65536 * 100 / 1,000,000 = 6 percent.
					if (max > 0 && (max == size || count % 4 == 0)) {
						publishProgress((int) ((size * 100) / max));
					}

					Logger.d(CollectionPdfFileViewerFM.this.CNAME, "loopCount=" + count + ", rcount=" + r + ", tsize=" + size + ", max = " + max);

					bos.write(buffer, 0, r);
				}

			} catch (Exception e) {
				// On any failure the partly written file is deleted and null is returned, so
				// onPostExecute shows the error toast.
				if(file != null) {
					try { file.delete(); } catch(Exception e1) {}
				}

				Logger.e(CollectionPdfFileViewerFM.this.CNAME, ExceptionUtil.exception(e));
				return null;
			} finally {
				// This block also runs on the early returns above, including cancellation, so the
				// connection and streams are closed in every case.
				if (conn != null) {
					conn.disconnect();
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException ioe) {

					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException ioe) {

					}
				}
			}

			return file;
		}

		@Override
		protected void onPostExecute(File result) {
			try {
				// The flag is cleared before the result is checked, so after a failure open() no
				// longer reports loading.
				isLoading = false;

				if (result == null) {
					ToastFactory.show(getActivity(), getActivity().getString(R.string.err_etc));
					 return;
				}
				// Files under 100 bytes count as a failed download. They are deleted so the cache
				// check misses next time and the file is fetched again.
				if(result.length() < 100) { 
					result.delete();
					ToastFactory.show(getActivity(), getActivity().getString(R.string.err_etc));
					return;
				}
				
				// The path is stored before loading so that print() can copy this file.
				fileAbsolutePath = result.getAbsolutePath();
				if(mPdfView != null) {
					// The fragment is registered as the page listener so that onPageChanged fills
					// the page label. Viewing starts at page 1 with the minimap shown.
					mPdfView.fromFile(result).defaultPage(1).showMinimap(true).onPageChange(CollectionPdfFileViewerFM.this).load();
					mPdfView.setVisibility(View.VISIBLE);
					mPdfView.setTag("loaded");
					mBottomLayout.setVisibility(View.GONE);
					mImageView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// If loading into the PDF view throws, the icon and bottom info layout are shown
				// again in place of the PDF.
				mBottomLayout.setVisibility(View.VISIBLE);
				mImageView.setVisibility(View.VISIBLE);
			} finally {
				// The loading bar is hidden in every outcome, including the early returns for a
				// null or too-small file.
				mLoadingBar.setVisibility(View.GONE);
			}
		}
	}
}
