/*
 * Lets the user browse local folders and pick files to queue for upload to a fixed remote
 * destination. Each folder opened starts a new instance of this activity, passing the display
 * path, the directory to list and the unchanged upload destination. Every instance is kept in a
 * shared static list, so cancel or upload can finish the whole chain of folder screens at once.
 * Tapping a file toggles its selection in both the adapter and checkedList, and the select button
 * shows the count. On select, each checked file becomes a type 3 queue record for UploadFileActor,
 * the actor is started, and all instances close.
 */
package com.vallemex.tablet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.actor.UploadFileActor;
import com.vallemex.tablet.adapter.UploadOtherFilesAdapter;
import com.vallemex.tablet.db.UploadQueueRecord;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.LocalFileVO;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public class UploadOtherFileActivity extends AbstractAuthActivity {

	/**
	 * Shared by every open instance: onCreate adds to it, onDestroy removes from it, and
	 * onCancelClick and onSelectClick finish each entry.
	 */
	static ArrayList<Activity> CloseActivityList = new ArrayList<Activity>();
	// 현재  뷰
	private String filePath = "";
	private String fileFullPath = "";
	// 업로드할 대상 경로
	private String srcFullPath = "";
	
	private TextView pathView;
	private UploadOtherFilesAdapter adapter;
	private ArrayList<LocalFileVO> checkedList;
	private ListView listView;
	private Button selectBtn;
	private String selectWithCount;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        CloseActivityList.add(this);

    	super.setContentView(R.layout.activity_upload_other_files);
    	
    	selectWithCount = getString(R.string.lbl_select);
    	
   	 	// All three extras must be present, because trim() is called directly on each value and a
   	 	// missing one throws NullPointerException.
   	 	this.filePath = this.getIntent().getExtras().getString("filePath").trim();
   		this.fileFullPath = this.getIntent().getExtras().getString("fileFullPath").trim();
   		this.srcFullPath = this.getIntent().getExtras().getString("srcFullPath").trim();
   		
   		FlurryWrapper.onEvent(StrCacheMap.str(this, R.string.flurry_evt_upload_files));
  		  
        listView = (ListView)findViewById(R.id.activity_upload_other_files_listview);
        selectBtn = (Button)findViewById(R.id.activity_upload_other_files_select_btn);
        selectBtn.setEnabled(false);
        selectBtn.setText(selectWithCount + "( 0 )");
        
        if( this.filePath != null )
        	this.filePath = this.filePath.trim();
		
		if( this.getActionBar() != null) {
			this.getActionBar().setBackgroundDrawable( this.getResources().getDrawable(R.drawable.abs__shadow_holo) );
			this.getActionBar().setDisplayShowHomeEnabled(false);
			this.getActionBar().setDisplayUseLogoEnabled(false);
			this.getActionBar().setTitle( this.filePath );
		}
		
		initialize();
		
    }

	public void initialize() {
		// When no directory path was passed, nothing is listed.
		if( !StringUtil.isEmpty(this.fileFullPath) ) {
			checkedList = new ArrayList<LocalFileVO>();
			
			try {
				if (this.adapter != null) {
					this.adapter.clear();
				}
				
				// listFiles returns null when the path is not a readable directory, and that case
				// is handled the same as an empty folder.
				File[] fileArray = new File(this.fileFullPath).listFiles();
				
				// 아무런 파일이 없다
		        if( fileArray == null || fileArray.length == 0 ) {		        	
		        	// For an empty folder, the placeholder layout becomes the footer of an empty,
		        	// disabled list, so no item can be clicked.
		        	LayoutInflater layoutInflater = (LayoutInflater)ctx().getSystemService( Activity.LAYOUT_INFLATER_SERVICE);
		        	View lv = layoutInflater.inflate(R.layout.fr_common_folder_blank, null);

		        	listView.setClickable(false);
		        	listView.setEnabled(false);
		            listView.setDividerHeight(0);
		            listView.setBackgroundColor(Color.TRANSPARENT);
		        	listView.addFooterView(lv);
		        	listView.setAdapter( new UploadOtherFilesAdapter(ctx(), R.layout.fr_upload_other_files_list_item, new ArrayList<LocalFileVO>() ) );
				}
				else {
			        // 파일을 정렬한다.
					Arrays.sort(fileArray, new Comparator() {
						@Override
						public int compare(Object f1, Object f2) {
							// Names are lowercased before comparing, so "alpha" sorts before
							// "Zeta". Plain compareTo would put "Zeta" first, because uppercase
							// letters sort before lowercase ones.
							return ((File) f1).getName().toLowerCase().compareTo(((File) f2).getName().toLowerCase());
						}
					});
					// 리스트를 생성한다.
					ArrayList<LocalFileVO> files = new ArrayList<LocalFileVO>();
					// 디렉토리부터 리스트에 추가한다
					for (File file : fileArray) {
						// Two passes over the already sorted array put folders first and then
						// files, with each group still in name order.
						if( file.isDirectory() ) files.add(LocalFileVO.newInstance(file));
					}
					// 파일들 리스트에 추가한다
					for (File file : fileArray) {
						if( !file.isDirectory() ) files.add(LocalFileVO.newInstance(file));
					}
					
					this.adapter = new UploadOtherFilesAdapter(ctx(), R.layout.fr_upload_other_files_list_item, files );
			        listView.setAdapter(adapter);
			        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			            @Override
			            public void onItemClick(AdapterView parent, View v, int position, long id) {
			                // 클릭된 Item 정보
			            	final LocalFileVO vo = (LocalFileVO)parent.getItemAtPosition(position);
			            	
			            	// A folder opens a child instance. The title path grows by the folder
			            	// name, while srcFullPath is passed unchanged, so every level uploads
			            	// to the same destination.
			            	if( vo.isDir ) {
			            		Intent i = new Intent(UploadOtherFileActivity.this, UploadOtherFileActivity.class);
			            		i.putExtra("filePath", StringUtil.makePath(filePath,vo.fileName) );
			            		i.putExtra("fileFullPath", vo.fileFullPath);
			            		i.putExtra("srcFullPath", srcFullPath);
			            		startActivity( i );	
			            	}
			            	else {
			            		// Selection is held both in the adapter, for display, and in
			            		// checkedList, for upload. Removal looks up the same item object
			            		// that was added on select.
			            		if( vo.selected ) { // 선택되어 있으므로 해제
			            			adapter.unSelect(position);
			            			checkedList.remove(adapter.getItem(position));
			    	            } else { // 선택한다.
			    	            	adapter.select(position);
			    	            	checkedList.add(adapter.getItem(position));
			    	            }
			    	            // The button is disabled first and re-enabled only when at least
			    	            // one file is checked.
			    	            selectBtn.setText(selectWithCount + " ( " + checkedList.size() + " ) ");
			    	            selectBtn.setEnabled(false);
			    	            
			    	            if (checkedList.size() > 0) {
			    	            	selectBtn.setEnabled(true);
			    	            }
			            	}
			            }
			        });
				}
	        } catch (Exception e) {
	        }
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public void onDestroy() {
        CloseActivityList.remove(this);
        super.onDestroy();
    }
    
    /**
     * Finishes every instance in the folder chain, including this one.
     */
    public void onCancelClick(View view) {
    	for (int i = 0; i < CloseActivityList.size(); i++) {
    		(CloseActivityList.get(i)).finish();
    	}

    }
    
    public void onSelectClick(View view) {
    	//기타 파일리스트를 업로드할리스트 테이블에 등록    	
    	if( this.checkedList.size() == 0) {
    		ToastFactory.show(this, "not checked");
    	} else {
    		AuthService.isLogined(this);
	    	
	    	Iterator<LocalFileVO> iter = this.checkedList.iterator();
			while( iter.hasNext() ) {
				LocalFileVO vo = iter.next();
				
				// 업로드 테이블에 등록한다.
				UploadQueueRecord record = UploadQueueRecord.newInstance();
				// Every file picked on this screen is queued as type 3, whereas the photo screen
				// copies each item's own type.
				record.type = 3;
				record.userName = AuthService.userId;
				record.fileName = new File(vo.fileFullPath).getName();
				record.modified = vo.lastModified;
				record.insertTime = System.currentTimeMillis();
				// 초기값
				record.completeTime = 0L;
				// 초기값
				record.status = 1;
				// 파일크기
				record.size = vo.size;
				// 업로드할 경로
				record.dest = this.srcFullPath;
				// 로컬파일 전체경로
				record.fileFullPath = vo.fileFullPath;
				
				
				// All records are queued first, and the actor is run once after the loop.
				UploadFileActor.add(this.getApplicationContext(), record);
			}
			
			// 업로드 작업을 실행한다.
			UploadFileActor.newInstance(this.getApplicationContext()).act();
			
			// 업로드 클릭후 종료해버린다.
			for (int i = 0; i < CloseActivityList.size(); i++) {
	    		(CloseActivityList.get(i)).finish();
	    	}
    	}
    }
    
}
