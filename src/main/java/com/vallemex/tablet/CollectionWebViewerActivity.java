/*
 * Opens a collection file in a web-based viewer fragment. It maps the file's extension to a view
 * type and finishes when that type is 0. Otherwise it passes the type together with the collection
 * ids, path, name, modified time and size from the intent extras. Failures while reading the
 * extras are swallowed, so the activity stays open without a viewer.
 */
package com.vallemex.tablet;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.tablet.fr.viewer.CollectionWebViewerFM;
import com.vallemex.tablet.fr.viewer.ViewTypeChecker;

public class CollectionWebViewerActivity extends AbstractAuthActivity {

	static final WebSettings.ZoomDensity dencity = WebSettings.ZoomDensity.MEDIUM;

    int collectionId;
    int collectionFileId;
    String fileId;
    String filePath;
	private TextView pathTextView;

    String fileName;
    long modified = 0;
    long size = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= 14) {
			onLoadSplitActionBar();
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_detail_web_viewer);
		
		try {
			
            collectionId = getIntent().getExtras().getInt("collectionId");
            collectionFileId = getIntent().getExtras().getInt("collectionFileId");
            // The label is set before the remaining extras are read, so it can already show the
            // path when a later read throws.
            filePath = getIntent().getExtras().getString("filePath").trim();
            pathTextView = (TextView) this.findViewById(R.id.activity_detail_web_viewer_path);
            pathTextView.setText(" " + filePath);
            fileId = getIntent().getExtras().getString("fileId");
			fileName = getIntent().getExtras().getString("fileName");
			modified = getIntent().getExtras().getLong("modified");
            // Read as an int with default 0 and widened to long.
            size = getIntent().getExtras().getInt("size", 0);
			
			if(this.findViewById(R.id.activity_detail_web_viewer_layout) != null) {
				int type = ViewTypeChecker.getType(FileUtil.getFileExtension(fileName));
				// Type 0 means the extension has no web view type, so nothing is shown and the
				// activity closes.
				if (type == 0) {
					finish();
				} else {
					FragmentTransaction fmt = FragmentTransactionFactory.create(this);
					Fragment viewFm = CollectionWebViewerFM.newInstance(type, collectionId, collectionFileId, fileId, filePath, fileName, modified, size);
					fmt.replace(R.id.activity_detail_web_viewer_layout, viewFm).commitAllowingStateLoss();
				}				
			}
		} catch (Exception e) {}
	}

    /**
     * Swaps each occurrence of the original file name in the path for the new name and shows the
     * result. Errors are ignored and leave the label unchanged.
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
