/*
 * Shows one PDF file inside a fragment. At view creation it starts a background task that uses a
 * cached copy named fileId.fileExt if one exists, and otherwise downloads the file over HTTPS into
 * that cache. On success the task loads the file into the PDFView, records its absolute path for
 * printing and tags the view as "loaded". Options-menu items hand open, copy, share, collection,
 * download, rename and delete work to actor classes; print streams the cached file through the
 * Android print framework. A newInstance factory must set the fields before onCreateView reads
 * them; the tablet factory also supplies the VO and list fragment used for rename.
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
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDeleteActor;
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

/**
 * The instance is passed to FileRenameActor as its FileNameChangeable callback, and it is
 * registered with the PDFView as the page-change listener in onPostExecute.
 */
public class PdfFileViewerFM extends BaseViewerFM implements FileNameChangeable, OnPageChangeListener {
	
    // 파일 정보
	private String fileId;		    // 파일ID 또는 컬렉션ID
	private String filePath;		// 파일경로
	private String fileName;		// 파일명
	private String fileExt;			// 파일 확장명
	/**
	 * Stays null until the download task succeeds; print() shows a "preparing" toast while it is
	 * empty.
	 */
	private String fileAbsolutePath;	// 다운로드된 파일의 절대경로 (프린트용)
	private long modified = 0;
	private long size = 0;

	private TextView mFilenameView;			    // 파일명 View
	private TextView mFileInfoView;			    // 파일정보 View
	private TextView mPdfPageInfo;              // PDF Page정보 View
	private ImageView mImageView;			    // 파일 타입에 따른 ImageView
	private View mBottomLayout;					    // 하단 정보 영역
	private ProgressBar mLoadingBar;			// 로딩바
	
	private PDFView mPdfView;					// PDF Viewer
	/**
	 * Cancelled in onDestroyView; open() asks it whether loading is still in progress.
	 */
	private PdfDownloadTask pdfDownloadTask;    // PDF File 로딩 Task
	
	// Tablet View :: fileinfo, tree navi, file list, file viewer 등.
    private boolean isTabletView = false;       // 태블릿 모드 여부
	/**
	 * vo and listFM are only set by the tablet factory; rename in tablet mode returns early when
	 * listFM is null.
	 */
	private BaseVO vo;
	private BaseListFM listFM;	
	
	// 파일 정보 가져오기에 따른 method 분기를 위해 static creator 구현
	public static PdfFileViewerFM newInstance(String fileId, String filePath, String fileName, long modified, long size) {
	  // Phone-mode factory: the metadata is copied straight into fields, and isTabletView keeps
	  // its false default.
	  PdfFileViewerFM instance = new PdfFileViewerFM();
      instance.filePath = filePath;
      instance.fileId = fileId;
      instance.fileName = fileName;
      instance.modified = modified;
      instance.size = size; 
      return instance;
    }

	// Tablet View :: vo info 및 List 포함
	public static PdfFileViewerFM newInstance(String filePath, BaseVO vo, BaseListFM listFM) {
      PdfFileViewerFM instance = new PdfFileViewerFM();
      instance.filePath = filePath;
      instance.vo = vo;
      instance.listFM = listFM;
      
      // The three instanceof checks are independent; a VO of none of these types leaves fileId and
      // fileName null and modified and size at 0.
      if (vo instanceof ServiceFolderVO) {
          ServiceFolderVO _vo = (ServiceFolderVO) vo;
          instance.fileId = _vo.id;
          instance.fileName = _vo.name;
          instance.modified = _vo.modified;
          instance.size = _vo.size;
      }
      if (vo instanceof SearchVO) {
          SearchVO _vo = (SearchVO) vo;
          instance.fileId = _vo.id;
          instance.fileName = _vo.name;
          instance.modified = _vo.modified;
          instance.size = _vo.size;
      }
      // Collection entries wrap the file, so the metadata comes from the nested fileVO, using its
      // modifiedGmt time.
      if (vo instanceof CollectionContentVO) {
          CollectionContentVO _vo = (CollectionContentVO) vo;
          instance.fileId = _vo.fileVO.id;
          instance.fileName = _vo.fileVO.name;
          instance.modified = _vo.fileVO.modifiedGmt;
          instance.size = _vo.fileVO.size;
      }
      
      // Set for every VO type; it hides the settings and feedback items and switches rename and
      // delete to their tablet variants.
      instance.isTabletView = true;
      
      return instance;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Layout 초기화
		View v = inflater.inflate(R.layout.fr_file_viewer_pdf, container, false);
		Logger.d(CNAME, "fileId="+fileId+", filePath="+filePath+", fileName="+fileName+", fileExt="+fileExt);
		
        // ImageView (파일 확장자 아이콘)
		mImageView = (ImageView) v.findViewById(R.id.fr_file_viewer_pdf_imageview);
		
		// PDF View :: 파일 로딩 전에는 보이지 않게
		mPdfView = (PDFView) v.findViewById(R.id.fr_file_viewer_pdf_pdfview);
		// Hidden until onPostExecute has loaded a file into it.
		mPdfView.setVisibility(View.GONE);
		// mBottomLayout is assigned further down, but this listener can only fire once the view is
		// visible, which is after onCreateView has returned.
		mPdfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Click : Show / Hide Info Bottom Layout
                if(mBottomLayout.getVisibility() == View.VISIBLE) {
                    mBottomLayout.setVisibility(View.GONE);    
                } else {
                    mBottomLayout.setVisibility(View.VISIBLE);
                }
            }
        });
		
		// PDF Page 정보 View :: 파일 로딩 전에는 보이지 않게, page 변경시 visible 
        mPdfPageInfo = (TextView) v.findViewById(R.id.fr_file_viewer_pdf_page_info);
        // Stays hidden until the first onPageChanged call.
        mPdfPageInfo.setVisibility(View.GONE);
        
		// LoadingBar, Bottom Info Layout
		mBottomLayout = v.findViewById(R.id.fr_file_viewer_pdf_center_layout);
		mLoadingBar = (ProgressBar) v.findViewById(R.id.fr_file_viewer_pdf_loading);
        // Visible for the whole download; the finally block of onPostExecute hides it.
        mLoadingBar.setVisibility(View.VISIBLE);
		
		// TextView
		mFilenameView = (TextView) v.findViewById(R.id.fr_file_viewer_pdf_file_name);
		mFileInfoView = (TextView) v.findViewById(R.id.fr_file_viewer_pdf_file_info);
		
		// pdf file load
		if (!StringUtil.isEmpty(fileName)) fileExt = FileUtil.getFileExtension(fileName);
		// The task receives its own copies of the id, name, extension and size, so a later
		// change() does not alter a download already running.
		pdfDownloadTask = new PdfDownloadTask(getActivity(), fileId, fileName, fileExt, size);
		// Runs on Constants.HIGH_EXECUTOR; doInBackground does not read the single empty-string
		// parameter.
		pdfDownloadTask.executeOnExecutor(Constants.HIGH_EXECUTOR, "");
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

        // * 메뉴가 실제 표시되기 위해서는 아래 코드와 같이 이를 해당 Fragment에서 인지할 수 있도록 해야 함.
        super.setHasOptionsMenu(true);
		
		// Flurry 로그 기록
		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_file_preview));
		
		// 초기값 셋팅
		initializeImageView();
		mFilenameView.setText(fileName);
		mFileInfoView.setText(TextMaker.makeFileInfo(modified, size, 2));
		
	}
	
	@Override
    public void onDestroyView() {
		// The null check covers the case where onCreateView never ran. doInBackground checks
		// isCancelled on every chunk and deletes the partial file when it sees it.
		if (pdfDownloadTask != null) pdfDownloadTask.cancel(true);
		super.onDestroyView();
	}

	@Override
    public void change(String newId, String newName) {
        // An empty new name is ignored. Otherwise the id and name are replaced together, and any
        // exception is logged and swallowed.
        if (!StringUtil.isEmpty(newName)) {
            try {
                fileId = newId;
                fileName = newName; mFilenameView.setText(fileName);
                // The path bar is updated only when the host is a FileViewerActivity.
                if (activity() instanceof FileViewerActivity) ((FileViewerActivity) activity()).setPathViewText(newName);
            } catch (Exception e) { 
                Logger.e(CNAME, ExceptionUtil.exception(e));
            }
        }
    }
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

        // Search and web-desktop are hidden in every mode. Each item is null-checked because the
        // menu may not contain it.
        if (menu.findItem(R.id.menu_search) != null) menu.findItem(R.id.menu_search).setVisible(false);
        if (menu.findItem(R.id.menu_webdesktop) != null) menu.findItem(R.id.menu_webdesktop).setVisible(false);
        
        if (isTabletView) {
            if (menu.findItem(R.id.menu_settings) != null) menu.findItem(R.id.menu_settings).setVisible(false);
            if (menu.findItem(R.id.menu_feedback) != null) menu.findItem(R.id.menu_feedback).setVisible(false);
        }
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 메뉴 생성
        inflater.inflate(R.menu.fr_file_viewer_menu, menu);
        
        // 프린트 메뉴 설정
        if (menu.findItem(R.id.menu_print) != null) {
            // Print starts hidden and setMenu shows it again only on API 19 (KitKat) or later,
            // where PrintManager is available.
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

	private void open() {
        try {
            // While the download task is still loading, open only shows a toast; afterwards
            // FileOpenActor handles the file.
            if (pdfDownloadTask != null && pdfDownloadTask.isLoading()) {
                ToastFactory.show(ctx(), ctx().getString(R.string.msg_file_loading));
            } else {
                FileOpenActor.newInstance(ctx(), fileId, fileName, fileExt, size, modified).act();
            }
        } catch(Exception e) { Logger.e(CNAME, ExceptionUtil.exception(e)); }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // 네트워크 미연결 시 메뉴 처리 안 함
        if(item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
            ToastFactory.show(ctx(), getString(R.string.err_network));
            return false;
        }
        
        int id = item.getItemId();
        
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        if (id == R.id.menu_open) {
            open();
            return true;
        }
        if (id == R.id.menu_copy) {
        	// Copy sends a one-element id array as the "selectArray" extra to DialogCopyActivity.
        	String[] ids = { fileId };
			Intent i = new Intent(ctx(), DialogCopyActivity.class);
			i.putExtra("selectArray", ids);
			startActivity(i);
			return true;
        }
        if (id == R.id.menu_share) {
            ShareActor.newInstance(ctx(), fileId).act();
            return true;
        }
        if (id == R.id.menu_collection_add) {
        	String[] ids = { fileId };
        	CopyFile2CollectionActor.newInstance(getActivity(), ids).act();
            return true;
        }
        if (id == R.id.menu_download) {
            FileDownloadActor.newInstance(ctx(), fileId, fileName, size).act();
            return true;
        }
        if(id == R.id.menu_rename) {
            // Phone mode passes only the id, name and this callback. Tablet mode also passes the
            // VO and the list adapter and sets the actor's tablet flag.
            if(!isTabletView) {
                FileRenameActor.newInstance (activity(), fileId, fileName, this).act();
            } else {
			    // Without a list fragment the item is consumed and nothing happens.
			    if (listFM == null) return true;
                Actionable actor = FileRenameActor.newInstance(activity(), fileId, fileName, vo, listFM.getAdapter(), this);
			    ((FileRenameActor) actor).setTabletView(isTabletView);
			    actor.act();
            }
            return true;
        }
        if (id == R.id.menu_delete) {
        	String[] idArray = { fileId };
        	// Delete takes a one-element id array, null as its third argument, and the tablet
        	// flag.
        	FileDeleteActor.newInstance(getActivity(), idArray, null, isTabletView).act();
        	return true;
        }
        if (id == R.id.menu_print) {
            // The tag is set to "loaded" only after a successful load, so until then print shows a
            // "preparing" toast.
            if (mPdfView == null) {
                // PDF View 없음 :: 처리 안 함
            }
            else if (mPdfView.getTag() == null || TextUtils.isEmpty((String)mPdfView.getTag())) {
                ToastFactory.show(ctx(), ctx().getString(R.string.msg_print_preparing));
            } else {
                print();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
	}
	
	/**
     * PDF 프린트
     */
    @SuppressLint("NewApi")
	private void print() {
        // Re-checks the path because it is only filled in by onPostExecute.
        if (TextUtils.isEmpty(fileAbsolutePath)) { 
            ToastFactory.show(ctx(), ctx().getString(R.string.msg_print_preparing));
        } else {
            // print 중간 처리를 위한 PrintDocumentAdapter 생성
            PrintDocumentAdapter pda = new PrintDocumentAdapter() {

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {

                    InputStream input = null;
                    OutputStream output = null;

                    try {
                        // Each onWrite call opens the file again, so repeated write requests each
                        // copy it from the start.
                        input = new FileInputStream(fileAbsolutePath); //새로운 InputStream 객체 생성
                        output = new FileOutputStream(destination.getFileDescriptor()); //새로운 OutputStream 객체 생성

                        byte[] buf = new byte[4096]; //임시 버퍼 생성
                        int bytesRead;

                        // read returns -1 at end of stream, so the loop stops there, copying 4096
                        // bytes at a time.
                        while ((bytesRead = input.read(buf)) > 0) {
                            //InputStream에서 읽어들인 크기를 bytesRead에 저장
                            //bytesRead가 0보다 큰 경우 OutputStream에 bytesRead만큼 buf를 write
                            output.write(buf, 0, bytesRead);
                        }

                        // write작업이 끝났다면 writeFinished 호출
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
       
                    } catch (FileNotFoundException ex) {
                        // Both catch branches report failure with the exception message. No
                        // partial-success result is possible.
                        callback.onWriteFailed(ex.getMessage());
                    } catch (Exception ex) {
                        callback.onWriteFailed(ex.getMessage());
                    } finally {
                        // Close errors are ignored because the callback has already been given its
                        // result.
                        try {
                            // input과 output을 닫고
                            if(input != null) input.close();
                            if(output != null) output.close();
                        } catch (IOException ioe) {
                            // 무시
                        }
                    }

                }

                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, 
                        CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {

                    // 취소신호가 왔다면 layoutCancelled 호출하고 메소드 종료
                    // 그렇지 않다면 파일 이름을 포함한 PrintDocumentInfo를 넣어서
                    // LayoutResultCallback의 layoutFinished 메소드 호출
                    // boolean 값은 앞서 선택된 옵션에서 새로운 페이지를 생성해야 할 정도로
                    // 다른지를 결정해야 한다. 간단히 하기 위해서
                    // 그냥 다르지 않다고 설정한다. 
                    if (cancellationSignal.isCanceled()) {
                        callback.onLayoutCancelled();
                    } else {
                        // Only the name and content type are set, so the page count is left
                        // unknown to the framework.
                        PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(fileName).setContentType(
                                PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();

                        // Passing true marks the layout as changed, so the framework goes on to
                        // request onWrite.
                        callback.onLayoutFinished(pdi, true);
                    }
                }
            }; 
            
            //print 관련 서비스를 호출
            PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

            //PrintDocumentAdapter를 참조하는 printJob을 start하고 PrintJob 객체 반환
            printManager.print(fileName, pda, null);
        }
    }
	
	/**
	 * 파일 아이콘 설정
	 */
	private void initializeImageView() {
        // With an empty name fileExt is not recomputed and the layout's default icon stays.
        if (!StringUtil.isEmpty(fileName)) {
            fileExt = FileUtil.getFileExtension(fileName);
            mImageView.setImageResource(ViewIconUtil.getIconId(fileExt));
        }
	}
	
	/**
	 * A non-static inner class, so it can update the fragment's loading bar, PDF view, bottom
	 * layout and fileAbsolutePath.
	 */
	class PdfDownloadTask extends HighAsyncTask<String, Integer, File> {
	    /**
	     * Reads use half of this, 16384 bytes per chunk.
	     */
	    int bufferSize = 1024 * 32;
		private String fileId;		// 파일ID
		private String fileName;	// 파일명
		private String fileExt;		// 파일 확장명
		private long fileSize;		// 파일 전체 사이즈
		private Context ctx;		// Activity Context
		private boolean isLoading = true;
		
	    /**
	     * Starts as the expected size passed in and is replaced by the Content-Length when the
	     * server sends a positive one; it is the denominator for progress.
	     */
	    int max;            // 전체 파일 사이즈
	    int start = 0;      // 시작 지점
	    
        public PdfDownloadTask(Context ctx, String fileId, String fileName, String fileExt, long fileSize) {
            super();
            this.ctx = ctx;
            this.fileId = fileId;
            this.fileName = fileName;
            this.fileExt = fileExt;
            this.fileSize = fileSize;
            this.max = (int) fileSize;
        }

        public boolean isLoading() { return isLoading; }
        
        public String attachUrl(String subUrl) {
            return attachUrl(AuthService.appServerUrl, subUrl);
        }
        
        /**
         * Returns "" if either part is empty. A single trailing slash on the base is removed
         * before joining, so "a/" and "/b" give "a/b" instead of "a//b".
         */
        public String attachUrl(String url, String subUrl) {
            if (StringUtil.isEmpty(url) || StringUtil.isEmpty(subUrl)) return "";

            if (url.lastIndexOf("/") == (url.length() - 1)) url = url.substring(0, url.length() - 1);

            return url.trim() + subUrl.trim();
        }

		@Override
		protected void onProgressUpdate(Integer... progress) {
		    // The value is a percentage, since the bar's maximum is set to 100 before the download
		    // loop.
		    mLoadingBar.setProgress(progress[0]);
		}
		
		@Override
		protected File doInBackground(String... params) {
			Logger.d(CNAME, "fileId="+fileId+", fileExt="+fileExt+", fileSize="+fileSize);
			HttpsURLConnection conn = null;
	        BufferedInputStream is = null;
	        BufferedOutputStream bos = null;
	        File targetFile = null;
	        
			try {
			    isLoading = true;
			    
		        // Exits before any cache or network work if the task was cancelled before it
		        // started.
		        if (isCancelled()) return null;
		        
	            // On a cache hit the file is returned without any network access, and no progress
	            // is published.
	            if (FileUtil.isCachedFileExist(fileId + "." + fileExt)) {
	                
	                targetFile = FileUtil.getCachedFile(fileId + "." + fileExt);
	            
	            } else {
	                // The file id is URL-encoded because it goes into the query string.
	                String rUrl = attachUrl("/mobile/content?fileId="+ConvertUtil.encodeUrl(fileId));
	                // The request carries the session id from AuthService and a timeout argument
	                // of 600 * 1000.
	                conn = HttpsUrlConnectionFactory.create("GET", rUrl, 
	                        AuthService.getSessionId(getActivity()), 600 * 1000);
	
	                is = new BufferedInputStream(conn.getInputStream());
	                
	                // Any existing file under the cache name is deleted and the File is fetched
	                // again, so the new download starts from an empty file.
	                targetFile = FileUtil.getCachedFile(fileId + "." + fileExt);
	                if (targetFile.exists()) targetFile.delete();
	                targetFile = FileUtil.getCachedFile(fileId + "." + fileExt);
	                
	                bos = new BufferedOutputStream(new FileOutputStream(targetFile));
	                
	                // 프로그레스바셋팅
	                if (conn.getContentLength() > 0) max = conn.getContentLength(); {
                        PdfFileViewerFM.this.mLoadingBar.setProgress(0);
                        PdfFileViewerFM.this.mLoadingBar.setMax(100);                      
	                }
	                
	                int read = 0;
	                int sum = 0;
	                int i = 0;
	                // 32 * 1024 / 2 = 16384 bytes per read.
	                byte[] data = new byte[bufferSize / 2];
	                while ((read = is.read(data, 0, data.length)) != -1) {
	                    // A cancelled download deletes its partial file, so no truncated copy is
	                    // left for the cache check to find later.
	                    if (isCancelled()) { targetFile.delete(); return null; }
	                    i++; sum += read; 
	                    // Progress is published every fourth chunk and when sum reaches max
	                    // exactly; max > 0 prevents division by zero. Example: max 100000, after
	                    // four chunks sum is 65536, and 65536 * 100L / 100000 = 65. The long
	                    // multiply avoids int overflow once sum passes about 21 MB.
	                    if (max > 0 && (max == sum || i % 4 == 0)) publishProgress((int) (sum * 100L / max));
	                    bos.write(data, 0, read);
	                }
	            }
			} catch (Exception e) {
			    // Any failure deletes the partly written file and returns null, which
			    // onPostExecute turns into an error toast.
			    if (targetFile != null) try { targetFile.delete(); } catch(Exception ee) {}
                Logger.e(CNAME, ExceptionUtil.exception(e));
                return null;
            } finally {
	            // The finally block runs before the return value reaches onPostExecute, so the
	            // output stream has been closed and flushed before the file is loaded.
	            if (conn != null) conn.disconnect();
	            if (is != null) { try { is.close(); } catch (IOException e) {} }
	            if (bos != null) { try { bos.close(); } catch (IOException e) {} }
			}
			return targetFile;
		}
		
		@Override
		protected void onPostExecute(File result) {
            try {
  	            // Cleared first so that open() no longer reports "loading", even when the result
  	            // is an error.
  	            isLoading = false;
	            
                // 네트워크차단 등 예외상황이 생기면 Activity 종료
                if (result == null) {
                    ToastFactory.show(getActivity(), getActivity().getString(R.string.err_etc));
                    getActivity().finish();
                    return ;
                } else if(result.length() < 100) {
                    result.delete();
                    ToastFactory.show(getActivity(), getActivity().getString(R.string.err_etc));
                    getActivity().finish();
                    return ;
                }
              
               // Saved for print(), which copies from this path.
               fileAbsolutePath = result.getAbsolutePath();
               
               if (mPdfView != null) {
                    // Opens at page 1 with the minimap shown, and this fragment receives the page
                    // changes.
                    mPdfView.fromFile(result)
                    .defaultPage(1)
                    .showMinimap(true)
                    .onPageChange(PdfFileViewerFM.this)
                    .load();
                   mPdfView.setVisibility(View.VISIBLE);
                   // This tag is what enables the print menu action.
                   mPdfView.setTag("loaded");
                   mBottomLayout.setVisibility(View.GONE);
                   mImageView.setVisibility(View.GONE);
               }
                
             } catch (Exception e) { 
                Logger.e(CNAME, ExceptionUtil.exception(e));
                // If loading throws, the info area and file icon are shown again in place of the
                // viewer.
                mBottomLayout.setVisibility(View.VISIBLE);
                mImageView.setVisibility(View.VISIBLE);
			} finally {
			    // Runs on every path, including the early returns above, so the spinner never
			    // stays on screen.
			    mLoadingBar.setVisibility(View.GONE);
			}
		}
	};
	
    int pageNumber = 0;
    int pageCount = 0;
    
	@Override
	public void onPageChanged(int page, int pageCount) {
        // Shown on the first change and updated on each later one; for example, page 3 of 12 is
        // shown as " 3 / 12 ".
        mPdfPageInfo.setVisibility(View.VISIBLE);
        mPdfPageInfo.setText(String.format(" %s / %s ", page, pageCount));
	}
}
