/*
 * Shows one remote file in a viewer fragment chosen by its extension: onCreate reads the file's
 * id, name, breadcrumb path, modification time and size from the intent, shows the path, and
 * places a WebViewerFM for the type ViewTypeChecker returns, finishing instead when that type is
 * 0. Through change, a rename updates the shown path and the stored id and name, and sets
 * UpdateChecker.isUpdate.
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
import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.fr.listener.FileNameChangeable;
import com.vallemex.tablet.fr.viewer.ViewTypeChecker;
import com.vallemex.tablet.fr.viewer.WebViewerFM;

public class WebViewerActivity extends AbstractAuthActivity implements FileNameChangeable
{
    String fileId;
    
    String fileName;
    
    String filePath;
    
    private TextView filePathView;
    
    long modified = 0;
    
    long size = 0;
    
    static final WebSettings.ZoomDensity dencity = WebSettings.ZoomDensity.MEDIUM;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (Build.VERSION.SDK_INT >= 14)
        {
            super.onLoadSplitActionBar();
        }
        super.getActionBar().setDisplayHomeAsUpEnabled(true);
        
        setContentView(R.layout.activity_detail_web_viewer);
        
        // A missing filePath extra throws here, outside the try below, because trim is called on
        // it.
        filePath = getIntent().getExtras().getString("filePath").trim();
        filePathView = (TextView) findViewById(R.id.activity_detail_web_viewer_path);
        filePathView.setText(" " + filePath);
        fileId = getIntent().getExtras().getString("fileId");
        fileName = getIntent().getExtras().getString("fileName");
        
        modified = getIntent().getExtras().getLong("modified");
        size = getIntent().getExtras().getLong("size");
        
        try
        {
            // The fragment is added only if the layout has this container; type 0 closes the
            // activity with no fragment, and commitAllowingStateLoss lets the replace go through
            // even after state has been saved.
            if (findViewById(R.id.activity_detail_web_viewer_layout) != null)
            {
                int type = ViewTypeChecker.getType(FileUtil.getFileExtension(fileName));
                
                if (type == 0)
                {
                    finish();
                }
                else
                {
                    FragmentTransaction fmt = FragmentTransactionFactory.create(this);
                    Fragment viewFm = WebViewerFM.newInstance(type, fileId, filePath, fileName, modified, size);
                    fmt.replace(R.id.activity_detail_web_viewer_layout, viewFm).commitAllowingStateLoss();
                    
                }
            }
            
        }
        catch (Exception ex)
        {
            
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
    
    @Override
    public void change(String id, String name)
    {
        // A null or empty new name leaves the path, id and name unchanged.
        if (!StringUtil.isEmpty(name))
        {
            try
            {
                // Only the last occurrence is swapped, so "Docs > a > a" renamed from "a" to "b"
                // shows "Docs > a > b".
                int idx = filePath.lastIndexOf(fileName);
                // If the old name is not found, the path text stays as it was but id and name are
                // still replaced and the update flag is still set.
                if (idx >= 0)
                {
                    filePath = filePath.substring(0, idx) + name + filePath.substring(idx + fileName.length());
                }
                filePathView.setText(" " + filePath);
                fileId = id;
                fileName = name;
                UpdateChecker.isUpdate = true;
            }
            catch (Exception ex)
            {
                
            }
        }
        
    }
    
}
