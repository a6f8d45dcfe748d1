/*
 * Shows one downloaded file full screen, with its path in a text view above it. The path and full
 * path come from the intent extras. The viewer fragment is added only when the layout contains the
 * viewer container. Any failure while reading extras or building the fragment closes the activity.
 */
package com.vallemex.tablet;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.tablet.fr.viewer.DownloadFileViewerFM;

public class DownloadFileViewerActivity extends AbstractAuthActivity {


	private String filePath;
	private String fileFullPath;
	public TextView pathView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT >= 14) {
			super.onLoadSplitActionBar();
		}
		
		super.getActionBar().setDisplayHomeAsUpEnabled(true);
		super.setContentView(R.layout.activity_download_file_viewer);
		
		try{
			// A missing extras bundle or path extra throws here, and the catch below finishes the
			// activity.
			this.filePath = getIntent().getExtras().getString("filePath").trim();
			this.fileFullPath = getIntent().getExtras().getString("fileFullPath").trim();

			// Both the path label and the viewer depend on this container. A layout without it
			// leaves the screen empty.
			if (findViewById(R.id.activity_download_file_viewer_layout) != null) {
				this.pathView = (TextView)findViewById(R.id.activity_download_file_viewer_path);
				this.pathView.setText(" " + this.filePath);
				
				final FragmentTransaction frt = FragmentTransactionFactory.create(this);
				frt.replace(R.id.activity_download_file_viewer_layout, DownloadFileViewerFM.newInstance(this.filePath, this.fileFullPath));
				frt.commitAllowingStateLoss();
			}
		}catch(Exception e){
			this.finish();
		}
	}
	
	
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }
}
