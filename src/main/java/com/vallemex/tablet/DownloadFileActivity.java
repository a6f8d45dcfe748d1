/*
 * Hosts a file browser for downloaded items and shows the current path above it. onCreate reads
 * the path, full path, entry list and selected position from the intent extras, then calls
 * initialize to fill the panes. When the layout has no grid container, only a list fragment is
 * shown. Otherwise the list fragment goes in one pane and the other pane shows either a grid of
 * the selected folder or a viewer for the selected file.
 */
package com.vallemex.tablet;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TextView;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.fr.grid.DownloadFileGridFM;
import com.vallemex.tablet.fr.list.DownloadFileListFM;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.fr.viewer.DownloadFileViewerFM;
import com.vallemex.tablet.vo.LocalFileVO;

import java.util.List;

public class DownloadFileActivity extends AbstractAuthActivity implements Initializable{
	
	private String filePath = "";
	private String fileFullPath = "";
	
	private TextView pathView;
	
	/**
	 * Entries passed in by the caller. position indexes into this list and is read only in the
	 * two-pane branch.
	 */
	private List<LocalFileVO> dList;
	
	private int position = 0;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(android.os.Build.VERSION.SDK_INT >= 14){
			super.onLoadSplitActionBar();
		}
		super.getActionBar().setDisplayHomeAsUpEnabled(true);
		super.setContentView(R.layout.activity_download);
		ActivityManager.add(this);
		
		// onCreate has no catch, so a missing extras bundle or a missing filePath or fileFullPath
		// extra throws here.
		this.filePath = getIntent().getExtras().getString("filePath").trim();
		this.fileFullPath = getIntent().getExtras().getString("fileFullPath").trim();		
		this.dList = getIntent().getParcelableArrayListExtra("list");
		this.position = getIntent().getExtras().getInt("position");
		
		pathView = (TextView)findViewById(R.id.activity_download_path);
		this.pathView.setText(" " + this.filePath);
		
		initialize();
	}
	
	public void initialize() {
		try {
			final FragmentTransaction frt = FragmentTransactionFactory.create(this);
			DownloadFileListFM listFM;
			
			// The pane mode is detected from the inflated layout: the grid container exists only
			// in the two-pane layout.
			if(this.findViewById(R.id.activity_download_grid) == null){ //single-pane layout
				listFM = DownloadFileListFM.newInstance(this.filePath, this.fileFullPath);
				frt.replace(R.id.activity_download_list, listFM).commitAllowingStateLoss();
			}else{
				// position must be a valid index into dList. Otherwise the exception lands in the
				// catch below and no fragment transaction is committed.
				final LocalFileVO vo = this.dList.get(this.position);
				listFM = DownloadFileListFM.newInstance(this.filePath, this.dList, this.position);
				frt.replace(R.id.activity_download_list, listFM);
				if(vo.isDir){
					// A folder opens as a grid, with its display path built by joining the current
					// path and the folder name.
					final Fragment viewFM = DownloadFileGridFM.newInstance(StringUtil.makePath(this.filePath, vo.fileName), vo.fileFullPath);
					frt.replace(R.id.activity_download_grid, viewFM).commitAllowingStateLoss();
				}else{
					// The viewer receives the list fragment so the two panes can interact; only
					// this branch passes it on.
					final Fragment viewFM = DownloadFileViewerFM.newInstance(this.filePath, vo.fileFullPath, vo, listFM);
					frt.replace(R.id.activity_download_grid, viewFM).commitAllowingStateLoss();
				}
			}
		} catch (Exception e) {
		}
		
	}
}
