/*
 * Shows a web folder listing for the path passed in the launching intent. onCreate reads listUrl,
 * position, gridUrl and filePath from the extras and shows filePath in the header. It then calls
 * initialize, which puts a WebFolderListFM for listUrl and filePath into the list container. That
 * fragment is added only when the layout has no detail pane.
 */
package com.vallemex.tablet;

import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.tablet.fr.list.WebFolderListFM;
import com.vallemex.tablet.fr.listener.Initializable;

public class WebFolderActivity extends AbstractAuthActivity implements Initializable {
    
    private String listUrl = "";
    private String gridUrl = "";
    private String filePath = "";
    private int position = 0;
    private TextView pathView;
    
    @Override
    public void onCreate(
    	Bundle info
    ) {
        super.onCreate( 
            info
        );
        
        // The split action bar is only loaded on API 14 and above.
        if (Build.VERSION.SDK_INT >= 14) 
        {
            super.onLoadSplitActionBar();
        }
        
        super.getActionBar().setDisplayHomeAsUpEnabled(
            true
        );
        
        super.setContentView(
            R.layout.activity_webfolder
        );
        
        ActivityManager.add(
            this
        );
        
        // The launching intent must carry extras and a filePath string; otherwise getExtras or
        // trim throws and onCreate fails.
        listUrl = 
        	this.getIntent().getExtras().getString(
                    "listUrl"
        	);
        // getInt returns 0 when the "position" extra is absent.
        position = 
        	this.getIntent().getExtras().getInt(
                    "position"
        	);
        gridUrl = 
        	this.getIntent().getExtras().getString(
        		"gridUrl"
        	);
        filePath = 
        	this.getIntent().getExtras().getString(
        		"filePath"
        	).trim();
        
        pathView = 
        	(TextView) findViewById(
        		R.id.activity_webfolder_path
        	);
        
        // The leading space pads the path text away from the view's edge.
        pathView.setText(
        	" " + filePath
        );
        
        initialize();
    }
    
    @Override
    public void initialize() 
    {
        // Any exception is swallowed, leaving the screen without a list.
        try 
        {
            FragmentTransaction fmt = 
            	FragmentTransactionFactory.create(
            		this
            	);
            
            // The list fragment is placed only when the current layout lacks the detail layout id;
            // when that id is present, nothing is added here.
            if ( 
            	findViewById(
                    R.id.activity_webfolder_detail_layout
                ) == null 
            ) 
            {
            	WebFolderListFM listFM = 
                    WebFolderListFM.newInstance(
                        listUrl,
                        filePath,
                        0
                    );
                
                fmt.replace(
                    R.id.activity_webfolder_list, 
                    listFM
                );
                
                // Allows the commit even after state has been saved, at the cost of the change
                // being lost if the activity is later restored.
                fmt.commitAllowingStateLoss();
            }
        } 
        catch (Exception e) 
        {
        }
    }
    
    @Override
    public void onSaveInstanceState(
    	Bundle savedInstanceState
    ) 
    {
        super.onSaveInstanceState(
            savedInstanceState
        );
    }
}
