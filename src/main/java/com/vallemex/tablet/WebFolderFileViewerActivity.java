/*
 * Shows one web folder file. onCreate reads the file's URL, path, name, modification time and size
 * from the intent extras, shows the path in the header, and places a WebFolderFileViewerFM in the
 * viewer container. Any exception during that setup finishes the activity. setPathViewText lets
 * callers rename the file shown in the header.
 */
package com.vallemex.tablet;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.tablet.fr.viewer.WebFolderFileViewerFM;

public class WebFolderFileViewerActivity extends AbstractAuthActivity {
    
	private TextView pathTextView;
    String fileUrl = "";
    String filePath = "";
    String fileName = "";
    String fileExt = ""; 

    /**
     * getLong gives 0 for missing "modified" or "size" extras.
     */
    long modified = 0;
    long size = 0;
    
    @Override
    public void onCreate
    (
        Bundle savedInstanceState
    ) 
    {
        super.onCreate(
            savedInstanceState
        );
        
        if (Build.VERSION.SDK_INT >= 14) 
        {
            super.onLoadSplitActionBar();
        }
        
        super.getActionBar().setDisplayHomeAsUpEnabled(
            true
        );
        
        super.setContentView(
            R.layout.activity_file_viewer
        );
        
        // A missing extras bundle or filePath throws inside this try and closes the screen through
        // finish.
        try {

            filePath = 
            	this.getIntent().getExtras().getString(
            		"filePath"
            	).trim();
            fileUrl = 
            	this.getIntent().getExtras().getString(
            		"fileUrl"
            	);
            fileName = 
            	this.getIntent().getExtras().getString(
            		"fileName"
            	);
            
            modified  = 
            	this.getIntent().getExtras().getLong(
            		"modified"
            	);
            size = 
            	this.getIntent().getExtras().getLong(
            		"size"
            	);
            
            pathTextView = 
            	(TextView) findViewById(
            		R.id.activity_file_viewer_path
            	);
            
            pathTextView.setText(
            	" " + filePath
            );
            
            int layoutId = R.id.activity_file_viewer_layout;
            
            // The viewer fragment is only placed when the layout contains the container.
            if (findViewById(layoutId) != null) 
            {
                FragmentTransaction frt = 
                	FragmentTransactionFactory.create(
                		this
                	);
                
                Fragment viewFM = 
                	WebFolderFileViewerFM.newInstance(
                        fileUrl,
                        filePath,
                        fileName,
                        modified,
                        size
                    );
                
                frt.replace(
                    layoutId,
                    viewFM
                ).commitAllowingStateLoss();
            }
        } catch (Exception e) 
        {
            finish();
        }
    }
    
    /**
     * Builds the text from the original filePath each time, swapping every occurrence of the
     * original fileName for the new one; for example "/docs/a.txt" with "a.txt" and "b.txt" gives
     * " /docs/b.txt". The parameter shadows the field of the same name. Exceptions are swallowed,
     * for example when onCreate failed before pathTextView was set.
     */
    public void setPathViewText
    (
    	String fileName
    )
    {
        try 
        {
	        pathTextView.setText(
	                    " " + filePath.replace(this.fileName, fileName));
        } 
        catch (Exception e) 
        {
        }

    }
    
    @Override
    public boolean onCreateOptionsMenu
    (
        Menu menu
    )
    {
        // Returning true without inflating anything leaves the menu with no items.
        return true;
    }
  
}
