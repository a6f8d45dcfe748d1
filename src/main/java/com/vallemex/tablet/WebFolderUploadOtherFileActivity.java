/*
 * Lets the user browse local folders and pick files to upload to a WebDAV collection. Each folder
 * level is a new instance of this activity, started with filePath (the displayed path),
 * fileFullPath (the local directory) and srcFullPath (the WebDAV URL). Every instance sits in the
 * static CloseActivityList, so cancel or select can finish the whole chain of folders. Tapping a
 * file toggles it in the adapter and in this instance's checkedList. Select starts
 * PostWebFolderFileTask, which PUTs each checked file and shows a toast with the result.
 */
package com.vallemex.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.adapter.UploadOtherFilesAdapter;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.vo.LocalFileVO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

public class WebFolderUploadOtherFileActivity extends AbstractAuthActivity {
    
    /**
     * Display path for this level; each sub-folder extends it with StringUtil.makePath.
     */
    private String filePath = "";
    /**
     * Local directory whose entries this instance lists.
     */
    private String fileFullPath = "";
    /**
     * WebDAV collection URL, passed unchanged to every sub-folder and used as the upload target.
     */
    private String srcFullPath = "";
    /**
     * Rebuilt in each initialize call, so only files picked at this folder level are uploaded when
     * this instance's select is pressed.
     */
    private ArrayList<LocalFileVO> checkedList;
    private Button selectBtn;
    /**
     * Button label prefix, later followed by the count of checked files.
     */
    private String selectWithCount;
    private ListView listView;
    private TextView pathView;
    private UploadOtherFilesAdapter adapter;
    
    /**
     * Static and shared by every instance. Instances are added in onCreate and removed in
     * onDestroy.
     */
    static ArrayList<Activity> CloseActivityList = 
    		new ArrayList<Activity>();
    
    @Override
    public void onCreate(
      Bundle info
    ) 
    {
        super.onCreate(
            info
        );
        
        // Registered first so that cancel or select at any deeper level also finishes this
        // instance; onDestroy removes it.
        CloseActivityList.add(
        	this
        );        
        
        // The action bar is hidden, with a null check because the theme may provide none.
        if (super.getActionBar() != null) 
        {
            super.getActionBar().hide();
        }

        super.setContentView(
            R.layout.activity_upload_other_files
        );
        
        ActivityManager.add(
            this
        );

        selectWithCount = 
        	this.getString(
            	R.string.lbl_select
        	);

        // All three path extras are required; a missing one makes trim throw.
        filePath = 
            this.getIntent().getExtras().getString(
                "filePath"
            ).trim();
        
        fileFullPath = 
            this.getIntent().getExtras().getString(
                "fileFullPath"
            ).trim();
        
        srcFullPath =
            this.getIntent().getExtras().getString(
                "srcFullPath"
            ).trim();

        listView = 
            (ListView)findViewById(
                R.id.activity_upload_other_files_listview
            );
        
        selectBtn = 
            (Button)findViewById(
                R.id.activity_upload_other_files_select_btn
            );
        
        // Select stays disabled until at least one file is checked.
        selectBtn.setEnabled(
        		false
        );
        
        selectBtn.setText(
        		selectWithCount + "( 0 )"
        );

        if (filePath != null) {
            filePath = filePath.trim();
        }        
        
        initialize();
    }
    
    public void initialize() {
        
        // With no local directory, no adapter is set and the list stays empty.
        if ( StringUtil.isEmpty(
                fileFullPath
            ) 
        ) 
        {
            return;
        }
        
        checkedList = new ArrayList<LocalFileVO>();
        
        try 
        {
            // Empties the previous adapter before a new one replaces it.
            if ( adapter != null ) 
            {
                adapter.clear();
            }
            
            LocalFileVO vo = null;
            
            File flRoot = new File( fileFullPath );
            // listFiles returns null when the path is not a readable directory; both null and an
            // empty result lead to the blank view below.
            File[] flList = flRoot.listFiles();
            
            if ( flList != null 
            	&& flList.length != 0
            )
            {
                ArrayList<LocalFileVO> fileList = new ArrayList<LocalFileVO>();
                
                for (
                	File fl : flList
                ) 
                {
                    vo = LocalFileVO.newInstance(
                        fl
                    );
                    
                    fileList.add(
                    	vo
                    );
                }
                
                // Reverses whatever order listFiles returned; File does not guarantee that order.
                Collections.reverse(fileList);
                
                adapter = 
                    new UploadOtherFilesAdapter(
                        ctx(), 
                        R.layout.fr_upload_other_files_list_item, 
                        fileList
                    );
                
                listView.setAdapter(
                    adapter
                );
	            
	            listView.setOnItemClickListener(
	                new AdapterView.OnItemClickListener() {
	                    
	                    @Override
	                    public void onItemClick(
	                        AdapterView a, 
	                        View v, 
	                        int position, 
	                        long id
	                    ) {
	                        LocalFileVO vo = 
	                            (LocalFileVO)a.getItemAtPosition(
	                                position
	                            );
	                        
	                        // A directory opens another instance of this screen for it, while the
	                        // current instance stays on the stack.
	                        if ( vo.isDir ) 
	                        {
	                        	// Open the sub-folder in a new instance of this screen
	                        	Intent moveIntent = 
	                                new Intent(
	                    	            WebFolderUploadOtherFileActivity.this, 
	                    	            WebFolderUploadOtherFileActivity.class
	                    	        );
	                        	
	                        	moveIntent.putExtra(
	        	                    "filePath",
	        	                    StringUtil.makePath(
	                        	    		filePath,
	                        	    		vo.fileName
	                        	    )
	        	                ); 
	                        	
	                        	moveIntent.putExtra(
	                        		"fileFullPath", 
	                        		((LocalFileVO)vo).fileFullPath
	                        	);
	                        	
	                        	moveIntent.putExtra(
	                        		"srcFullPath", 
	                        		srcFullPath
	                        	);
	                        	
	                            startActivity(
	                                moveIntent
	                            );
	                        } 
	                        else 
	                        {
	                            // A second tap on a checked file unchecks it, removing the same
	                            // object that the adapter returns for that position.
	                            if ( ((LocalFileVO)vo).selected ) 
	                            {
	                                adapter.unSelect(
	                                    position
	                                );
	                                
	                                checkedList.remove(
	                                    adapter.getItem(
	                                        position
	                                    )
	                                );
	                            }
	                            else 
	                            {
	                                adapter.select(
	                                    position
	                                );
	                                
	                                checkedList.add( 
	                                    adapter.getItem(
	                                        position
	                                    )
	                                );
	                            }
	                            
	                            // For example, three checked files give the label prefix followed
	                            // by " ( 3 ) ".
	                            selectBtn.setText(
	                        		selectWithCount + " ( " + checkedList.size() + " ) "
	                            );
	                            
	                            // Disabling first and re-enabling only when the count is above
	                            // zero keeps the button off once the last file is unchecked.
	                            selectBtn.setEnabled(
	                            		false
	                			);
	                            
	                            if ( checkedList.size() > 0 )
	                            {
	                            	selectBtn.setEnabled(
	                        			true
	                    			);
	                            }
	                        }
	                    }
	                }
	            );
            }
            else
            {
                // Empty folder: a blank footer view is shown and the list is disabled.
                LayoutInflater lInflater = (LayoutInflater) ctx().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                View blankView = lInflater.inflate( R.layout.fr_common_folder_blank, null );
                listView.setClickable(false);
                listView.setEnabled(false);
                listView.setDividerHeight(0);            
                listView.setBackgroundColor(Color.TRANSPARENT);
                // The footer is added before setAdapter, which older Android versions require.
                listView.addFooterView(blankView);
                listView.setAdapter(
                    new UploadOtherFilesAdapter(
                        ctx(), 
                        R.layout.fr_upload_other_files_list_item, 
                        new ArrayList<LocalFileVO>()
                    )
                );
            }
        }
        catch (Exception e) 
        {
        }
    }
    
    /**
     * Click handler bound by View; it acts like the back key and closes only this level.
     */
    public void onBackClicked(View v) 
    {
        this.onBackPressed();
    }
    
    @Override
    public boolean onCreateOptionsMenu
    (
        Menu menu
    )
    {
        return true;
    }
    
    @Override
    public void onDestroy()
    {
        // Dropped from the shared list so later cancel or select calls do not reach an already
        // destroyed instance.
        CloseActivityList.remove(this);
        super.onDestroy();
    }
    
    /**
     * finish does not destroy at once, so the list keeps its size during this loop and every
     * tracked level is finished.
     */
    public void onCancelClick(View v) {
        
        for (
        	int i=0; i < CloseActivityList.size(); i++
        )
        {
            CloseActivityList.get(i).finish();
        }
        
    }
    
    /**
     * Nothing is uploaded when no file is checked at this level.
     */
    public void onSelectClick(View v) 
    {
        if ( checkedList.size() == 0 ) 
        {
            ToastFactory.show(
                    this, 
                    "not checked");   
        } 
        else 
        {
        	AuthService.isLogined(this);
        	
            // Started before the activities are finished; the task keeps a reference to this
            // instance's checkedList, and onPostExecute uses the application context, so its toast
            // still appears after the screens close.
            new PostWebFolderFileTask().execute(
                    new String[] { "" });
            
            // Closes every folder level, including this one.
            for (
            	int i=0; i < CloseActivityList.size(); i++
            )
            {
                CloseActivityList.get(i).finish();
            }
        }
    }
    
    /**
     * AsyncTask
     */
    class PostWebFolderFileTask extends
            AsyncTask<String, Integer, Boolean> 
    {
        /**
         * Any exception ends the loop and returns false, even when earlier files were already
         * stored on the server.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            
            try 
            {
            	// Each file gets a fresh WebdavResource on srcFullPath and is put at the
            	// collection path plus "/" plus its name. For example, "/share" and "a.jpg" give
            	// "/share/a.jpg", and the root "/" gives "/a.jpg". The first exception stops the
            	// remaining uploads.
            	boolean completed = true;
            	Iterator<LocalFileVO> iter = checkedList.iterator();
            	
                while( iter.hasNext() )
                {
                    LocalFileVO fileVO = iter.next();
                    
                    File f = new File(fileVO.fileFullPath);

                    WebdavResource webResource = 
                		new WebdavResource(
                    		new HttpURL(
                        		srcFullPath
                    		)
                		);
            	
                    try
                    {
                    // putMethod is called before && is checked, so an earlier failed PUT does not
                    // skip later files; for example, results false, true give completed false with
                    // both files tried.
                    completed = webResource.putMethod(
                		webResource.getPath().replaceFirst("/$", "") 
                		+ "/" + f.getName(), 
                		f
                    ) && completed;
                    
                    }
                    finally
                    {
                        // Closed in finally, so the resource is released even when putMethod
                        // throws.
                        webResource.close();
                    }
                }
                // True only when every PUT succeeded, so "Uploading completed!" shows.
                return completed;

            } 
            catch (Exception e) 
            {
            }
            
            return false;
        }
        
        @Override
        protected void onPostExecute(
            Boolean result
        )
        {
            // Exceptions while showing the toast are swallowed.
            try 
            {
	            if ( result )
	            {
	                ToastFactory.show(
	                        getApplicationContext(), 
	                        "Uploading completed!");
	            }
	            else
	            {
	                ToastFactory.show(
	                        getApplicationContext(), 
	                        "Uploading failed!");
	            }
	        } 
	        catch (Exception e) 
	        {
	        }
        }
    }
    
}
