/*
 * Browses a remote folder, in one pane or two depending on which layout was inflated. onCreate
 * reads the folder ids, path, the list of entries, paging state and the selected position from the
 * intent, then calls initialize. In one pane, only a folder list is shown. In two panes, the list
 * shows the passed entries and the detail pane shows the selected entry: a sub-folder grid, a web
 * viewer, a PDF viewer or a generic file viewer. created() reloads the folder contents after a
 * folder is created, and the options handler refuses every item except Up while the network is
 * down.
 */
package com.vallemex.tablet;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.fr.grid.FolderGridFM;
import com.vallemex.tablet.fr.list.FolderListFM;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.fr.viewer.FileViewerFM;
import com.vallemex.tablet.fr.viewer.PdfFileViewerFM;
import com.vallemex.tablet.fr.viewer.ViewTypeChecker;
import com.vallemex.tablet.fr.viewer.WebViewerFM;
import com.vallemex.tablet.listener.CreateFolderListener;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.vo.PagingVO;
import com.vallemex.tablet.vo.ServiceFolderVO;

import java.util.ArrayList;

public class FolderActivity extends AbstractAuthActivity implements Initializable, CreateFolderListener {
	private TextView pathView;
	/**
	 * Passed only to the two-pane list, together with fList and paging. fileId is used only by the
	 * single-pane list.
	 */
	private String listId = "";
	private String fileId = "";
	private String filePath = "";
	/**
	 * Paging state of fList, handed to the two-pane list so that list can continue from where it
	 * left off.
	 */
	private PagingVO paging;
	
	private ArrayList<ServiceFolderVO> fList;
	private int position = 0;
	

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			super.onLoadSplitActionBar();
		}
		super.getActionBar().setDisplayHomeAsUpEnabled(true);
		super.setContentView(R.layout.activity_folder);
		ActivityManager.add(this);
		
		this.listId = getIntent().getExtras().getString("listId");	
		this.fileId = getIntent().getExtras().getString("fileId");		
		// filePath must be present. onCreate has no catch, so a missing value throws here.
		this.filePath = getIntent().getExtras().getString("filePath").trim();
		this.fList = getIntent().getParcelableArrayListExtra("list");
		this.paging = getIntent().getExtras().getParcelable("paging");
		this.position = getIntent().getExtras().getInt("position");
		
		pathView = (TextView)findViewById(R.id.activity_folder_path);
		this.pathView.setText(" " + this.filePath);
		initialize();
	}

	@Override
	public void initialize() {
		try{
			final FragmentTransaction fmt = FragmentTransactionFactory.create(this);
			FolderListFM listFM;
			
			// The detail container exists only in the two-pane layout, so its absence selects the
			// single-pane path.
			if (findViewById(R.id.activity_folder_detail_layout) == null) {	//single-pane layout
				fmt.replace(R.id.activity_folder_list, FolderListFM.newInstance(this.fileId, this.filePath));
				fmt.commitAllowingStateLoss();
			} else {
				// position must index fList. Otherwise the exception is ignored by the catch below
				// and nothing is committed.
				final ServiceFolderVO vo = this.fList.get(this.position);
				listFM = FolderListFM.newInstance(this.listId, this.filePath, this.fList, this.paging, this.position);
				fmt.replace(R.id.activity_folder_list, listFM);
				if (vo.dir) {
					fmt.replace(R.id.activity_folder_detail_layout,
						FolderGridFM.newInstance(vo.id, StringUtil.makePath(this.filePath, vo.name)));
					fmt.commitAllowingStateLoss();
				} else {
					final String fileExt = FileUtil.getFileExtension(vo.name);
					// The viewer type comes from the extension alone. Any type other than 1, or
					// other than 2 for a freemium user, falls through to the native viewers.
					final int type = ViewTypeChecker.getType(fileExt);
					Logger.d(CNAME, "type ---------------->" + type + ", fileExt -------------->" + fileExt);
					// type 1 always opens in the web viewer, type 2 only for freemium users
					if (type == 1 || (type == 2 && AuthService.isFreeMium(ctx()))) {
						final Fragment viewFM = WebViewerFM.newInstance(type, vo.id, StringUtil.makePath(this.filePath, vo.name), vo, listFM);
						fmt.replace(R.id.activity_folder_detail_layout, viewFM);
						fmt.commitAllowingStateLoss();
					} else {
						final Fragment viewFM;
						// The PDF check ignores case, so a file named "a.PDF" also gets the PDF
						// viewer.
						if (!StringUtil.isEmpty(fileExt) && fileExt.toLowerCase().equals("pdf")){
							viewFM = PdfFileViewerFM.newInstance(this.filePath, vo, listFM);
						}else{
							viewFM = FileViewerFM.newInstance(this.filePath, vo, listFM);
						}
						fmt.replace(R.id.activity_folder_detail_layout, viewFM);
						fmt.commitAllowingStateLoss();
					}
				}
			}
		}catch(Exception e){
		}
	}

	/**
	 * Reloads whichever pane lists the folder contents after a folder is created. In two-pane, the
	 * detail pane is reloaded only when it holds a FolderGridFM. Otherwise it is left as it is.
	 */
	@Override
	public void created() {
		
		final FragmentTransaction frt = FragmentTransactionFactory.create(this);
		
		if (findViewById(R.id.activity_folder_detail_layout) == null) {	//single-pane layout
			frt.replace(R.id.activity_folder_list, FolderListFM.newInstance(this.fileId, this.filePath));
			frt.commitAllowingStateLoss();
		}
		else{
			// Finds whichever fragment the detail pane holds now. It may be a grid or a viewer.
			final Fragment cur = getFragmentManager().findFragmentById(R.id.activity_folder_detail_layout);
			if (cur instanceof FolderGridFM) {
				FolderGridFM fm = (FolderGridFM)cur;
				// A new grid built from the old fragment's id and path replaces the old one, so
				// its contents are fetched again.
				frt.replace(R.id.activity_folder_detail_layout, FolderGridFM.newInstance(fm.fileId, fm.filePath));
				frt.commitAllowingStateLoss();
			}
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		final boolean ret;
		// Every item except Up is refused while offline. A toast is shown and false is
		// returned.
		if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			ret = false;
		} else if (item.getItemId() == android.R.id.home) {
			// Up behaves the same as the back key.
			onBackPressed();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	  @Override
	    public void onSaveInstanceState(Bundle savedInstanceState) {
	        // Adds nothing to the default state saving; the fields are rebuilt from the intent.
	        super.onSaveInstanceState(savedInstanceState);
	    }

}
