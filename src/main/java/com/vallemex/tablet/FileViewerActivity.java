/*
 * Opens one remote file in a viewer fragment chosen by file extension. onCreate reads the id,
 * path, name, modification time and size from the intent extras and shows the path. Files with a
 * pdf extension go to the PDF viewer and all others go to the generic viewer. setPathViewText lets
 * a fragment update the shown path after a rename.
 */
package com.vallemex.tablet;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.fr.viewer.FileViewerFM;
import com.vallemex.tablet.fr.viewer.PdfFileViewerFM;

public class FileViewerActivity extends AbstractAuthActivity {

	String fileId = "";
	String filePath = "";
	String fileName = "";
	String fileExt = "";
	long modified = 0;
	long size = 0;
	private TextView pathTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			super.onLoadSplitActionBar();
		}
		super.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		super.setContentView(R.layout.activity_file_viewer);
		try{
			// Only filePath is trimmed. A missing filePath throws here, and the catch finishes the
			// activity.
			this.filePath = getIntent().getExtras().getString("filePath").trim();
			this.fileId = getIntent().getExtras().getString("fileId");
			this.fileName = getIntent().getExtras().getString("fileName");
			this.modified = getIntent().getExtras().getLong("modified");
			this.size = getIntent().getExtras().getLong("size");
			
			pathTextView = (TextView)findViewById(R.id.activity_file_viewer_path);
			pathTextView.setText(" " + this.filePath);
			
			if (findViewById(R.id.activity_file_viewer_layout) != null) {
				final FragmentTransaction frt = FragmentTransactionFactory.create(this);

				// The extension comes from the file name, not from the path.
				final String fileExt = FileUtil.getFileExtension(this.fileName);
				final Fragment viewFM;
				
				// The comparison ignores case, so "Report.PDF" also opens in the PDF viewer.
				if (!StringUtil.isEmpty(fileExt) && fileExt.toLowerCase().equals("pdf")){
					viewFM = PdfFileViewerFM.newInstance(this.fileId, this.filePath, this.fileName, this.modified, this.size);
				}else{
					viewFM = FileViewerFM.newInstance(this.fileId, this.filePath, this.fileName, this.modified, this.size);
				}
				frt.replace(R.id.activity_file_viewer_layout, viewFM).commitAllowingStateLoss();
			}
		}catch(Exception e){
			this.finish();
		}

	}
	
	/**
	 * Rewrites the shown path by swapping the old name for newFileName. For example, "
	 * /docs/a.txt" becomes " /docs/b.txt" when the old name is "a.txt" and the new one is "b.txt".
	 * String.replace swaps every occurrence of the old name, including any that also appears in a
	 * folder name. The stored filePath and fileName fields are left unchanged. A null name, or a
	 * call before onCreate has set pathTextView, throws inside the try and is ignored.
	 */
	public void setPathViewText(final String newFileName){
		try{
			pathTextView.setText(" " + this.filePath.replace(this.fileName, newFileName));
		}catch(Exception e){}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Returning true without inflating anything leaves the options menu empty.
		return true;
	}
}
