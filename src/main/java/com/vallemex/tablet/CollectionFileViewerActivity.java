/*
 * Opens a collection file for viewing: it reads the file's collection ids, path, name, modified
 * time and size from the intent extras, and hosts a PDF viewer fragment for PDF extensions or a
 * general viewer fragment otherwise. Any failure while reading the extras or setting up the
 * fragment finishes the activity.
 */
package com.vallemex.tablet;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.tablet.fr.viewer.CollectionFileViewerFM;
import com.vallemex.tablet.fr.viewer.CollectionPdfFileViewerFM;

public class CollectionFileViewerActivity extends AbstractAuthActivity {

    int collectionId;
    int collectionFileId;
	private TextView pathTextView;

    String fileId = "";
    String filePath = "";
    String fileName = "";
    String fileExt = "";
    long modified = 0;
    long size = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= 14) {
			onLoadSplitActionBar();
		}

        getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_file_viewer);
		
		try {
            collectionId = getIntent().getExtras().getInt("collectionId");
            collectionFileId = getIntent().getExtras().getInt("collectionFileId");
			// trim() throws when "filePath" is missing, which ends in the catch and finishes the
			// activity.
			filePath = getIntent().getExtras().getString("filePath").trim();
            fileId = getIntent().getExtras().getString("fileId");
            fileName = getIntent().getExtras().getString("fileName");
            modified = getIntent().getExtras().getLong("modified");
            // Read as an int with default 0 and widened to long, so a size stored under this key
            // as a long is not picked up here.
            size = getIntent().getExtras().getInt("size", 0);
			
			pathTextView = (TextView) this.findViewById(R.id.activity_file_viewer_path);
            pathTextView.setText(" " + filePath);
			
			// The viewer fragment is added only when the layout in use has this container.
			if(this.findViewById(R.id.activity_file_viewer_layout) != null) {
				FragmentTransaction frt = FragmentTransactionFactory.create(this);
				Fragment viewFM;
				String ext = FileUtil.getFileExtension(fileName);
				if(FileUtil.isPdfFile(ext)){
					viewFM = CollectionPdfFileViewerFM.newInstance(collectionId, collectionFileId, fileId, filePath, fileName, modified, size);
				}else{
					viewFM = CollectionFileViewerFM.newInstance(collectionId, collectionFileId, fileId, filePath, fileName, modified, size);
				}
				frt.replace(R.id.activity_file_viewer_layout, viewFM).commitAllowingStateLoss();
			}
		} catch (Exception e) {
			finish();
		}
	}

    /**
     * Shows the path with every occurrence of the old file name swapped for the new one. Errors
     * such as a null path or label are ignored, so the label simply keeps its old text.
     */
    public void setPathViewText(String newFileName) {
        try {
            pathTextView.setText(" " + filePath.replace(fileName, newFileName));
        } catch (Exception e) {
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}	
}
