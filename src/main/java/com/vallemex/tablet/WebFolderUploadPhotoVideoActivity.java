/*
 * Lets the user pick photos and videos from the device's media store in a grid and upload the
 * picked files by WebDAV PUT to the folder URL in the fileId extra. onCreate reads the extras,
 * sizes grid columns for phone or non-phone layout and for orientation, then calls initialize,
 * which loads and sorts the media, attaches the adapter and wires tap and scroll listeners;
 * onConfigurationChanged reinflates the layout and calls initialize again. Taps toggle items in
 * checkedList, which PostWebFolderFileTask uploads after onSelectClick. The static isBusy flag
 * tracks scrolling, and the idle handler redraws visible cells and queues thumbnails not yet
 * loaded.
 */
package com.vallemex.tablet;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.ResourceUtil;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.adapter.UploadImageVideoAdapter;
import com.vallemex.tablet.adapter.view.LocalFileViewHolder;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.CameraUtil;
import com.vallemex.tablet.vo.UploadFileVO;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

public class WebFolderUploadPhotoVideoActivity extends AbstractAuthActivity implements Initializable
{
    
    /**
     * Column width in pixels, set before initialize because the adapter receives it when
     * constructed.
     */
    private int             cellWidth      = 0;
    
    private String          title          = "";
    
    private GridView        gridView;
    
    private Button          selectBtn;
    
    private List< UploadFileVO > files;
    
    private List< UploadFileVO > checkedList;
    
    private UploadImageVideoAdapter adapter;
    
    /**
     * True while the grid is dragged or flung, false once idle and after initialize; public and
     * static, so it is shared across instances.
     */
    public static boolean   isBusy         = false;
    
    /**
     * Set from a text view in the inflated layout; static, so the most recent onCreate decides it
     * for every instance.
     */
    public static boolean   isPhone        = true;
    
    /**
     * Target folder URL; PostWebFolderFileTask opens a WebDAV resource on it for each file.
     */
    private String          fileId         = "";
    
    private String          filePath       = "";
    
    private String          servicePath    = "";
    
    /**
     * Select-button label prefix; the checked count follows in parentheses.
     */
    private String          selectWithCount = "";
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        title = getString(R.string.lbl_upload_photos_videos);
        // Both extras are read from a Bundle that must be present, and filePath must be non-null
        // because it is split below.
        fileId = getIntent().getExtras().getString("fileId");
        filePath = getIntent().getExtras().getString("filePath");
        selectWithCount = getString(R.string.lbl_select);
        
        // filePath is a breadcrumb separated by '>'; the first segment is dropped and the rest are
        // trimmed and joined with slashes, so "Root > Photos > Trip" gives "/Photos/Trip".
        String[] paths = filePath.split(">");
        
        if (paths.length >= 2)
        {
            for (int i = 1; i < paths.length; i++)
                servicePath += "/" + paths[i].trim();
        }
        
        if (getActionBar() != null)
            getActionBar().hide();
        
        setContentView(R.layout.activity_upload_photo_video);
        
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        
        TextView tv = (TextView) findViewById(R.id.activity_upload_photo_video_phone);
        String phoneFlag = tv.getText().toString();
        // The layout's text acts as a flag: empty or "1" keeps phone sizing, any other value
        // switches to the non-phone column counts, so the inflated layout resource decides.
        if (!StringUtil.isEmpty(phoneFlag) && !"1".equals(phoneFlag))
        {
            isPhone = false;
        }
        else
        {
            isPhone = true;
        }
        gridView = (GridView) findViewById(R.id.activity_upload_photo_video_gridview);
        selectBtn = (Button) findViewById(R.id.activity_upload_photo_video_select_btn);
        selectBtn.setEnabled(false);
        selectBtn.setText(selectWithCount + "( 0 )");
        
        int orientation = getResources().getConfiguration().orientation;
        
        // Columns per row: phone 5 landscape or 3 portrait, otherwise 8 or 5, each minus a few
        // pixels; a 1080-pixel-wide phone in portrait gets 1080 / 3 - 6 = 354.
        if (isPhone)
            if (Configuration.ORIENTATION_LANDSCAPE == orientation)
                cellWidth = getResources().getDisplayMetrics().widthPixels / 5 - 4;
            else
                cellWidth = getResources().getDisplayMetrics().widthPixels / 3 - 6;
        else if (Configuration.ORIENTATION_LANDSCAPE == orientation)
            cellWidth = getResources().getDisplayMetrics().widthPixels / 8 - 4;
        else
            cellWidth = getResources().getDisplayMetrics().widthPixels / 5 - 8;
        
        gridView.setColumnWidth(cellWidth);
        // 3 is GridView.STRETCH_SPACING_UNIFORM: columns keep cellWidth and leftover width is
        // spread over the gaps, outer edges included; onConfigurationChanged sets 0, NO_STRETCH,
        // instead.
        gridView.setStretchMode(3);
        
        initialize();
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
    
    @Override
    public void onDestroy()
    {
        // Tells the adapter's consumer thread to stop before the view tree is torn down.
        if (adapter != null)
            adapter.getConsumerThread().setStop(true);
        ResourceUtil.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }
    
    public void onCancelClick(View view)
    {
        finish();
    }
    
    public void onSelectClick(View view)
    {
        // With nothing checked only a toast appears; otherwise the upload task starts and the
        // activity finishes at once while the task keeps reading checkedList in the background.
        if (checkedList.size() == 0)
        {
            ToastFactory.show(this, "not checked");
        }
        else
        {
            AuthService.isLogined(this);
            
            new PostWebFolderFileTask().execute("");
            finish();
        }
    }
    
    @Override
    public void initialize()
    {
        // initialize runs at creation and after every handled rotation, so it clears the busy flag
        // and starts with new, empty lists, dropping any earlier selection.
        isBusy = false;
        
        files = new ArrayList< UploadFileVO >(32);
        checkedList = new ArrayList< UploadFileVO >();
        
        try
        {
            // 附加系统DB中video，image的数据
            files.addAll(CameraUtil.getCameraPhotos(this));
            files.addAll(CameraUtil.getCameraVideo(this));
            
            // 排序
            Collections.sort(files, new UploadFileVO.FileVOComparator());
            
            adapter = new UploadImageVideoAdapter(getApplicationContext(), R.layout.fr_local_image_video_grid_item, files, cellWidth);
            gridView.setAdapter(adapter);
            
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id)
                {
                    // The item's selected flag picks the branch, and the same adapter item is
                    // added to or removed from checkedList, so the list follows the taps in order.
                    UploadFileVO vo = (UploadFileVO) parent.getItemAtPosition(position);
                    
                    if (vo.selected)
                    {
                        adapter.unSelect(position, view);
                        checkedList.remove(adapter.getItem(position));
                    }
                    else
                    {
                        adapter.select(position, view);
                        checkedList.add(adapter.getItem(position));
                    }
                    selectBtn.setText(selectWithCount + " ( " + checkedList.size() + " ) ");
                    // Disabled first, then enabled only with at least one check; tapping one cell
                    // twice shows "( 0 )" and leaves the button disabled.
                    selectBtn.setEnabled(false);
                    if (checkedList.size() > 0)
                    {
                        selectBtn.setEnabled(true);
                    }
                    view.postInvalidate();
                }
            });
            
            // Listview 滚动监听
            gridView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                /** 起始的可显示项位置 */
                int first  = 0;
                
                /** 总界面中显示的个数 */
                int count  = 0;
                
                int tCount = 0;
                
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // onScroll reports every scroll step, so these fields always hold the latest
                    // visible window for the idle branch below.
                    first = firstVisibleItem;
                    count = visibleItemCount;
                    tCount = totalItemCount;
                }
                
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    switch (scrollState)
                    {
                    // Dragging and flinging both set isBusy; only the idle state clears it.
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    {
                        isBusy = true;
                    }
                        break;
                    
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    {
                        // Once the grid settles, each visible child is refreshed: child temp shows
                        // adapter item first + temp, so first 12 and count 9 cover items 12 to 20.
                        isBusy = false;
                        
                        // 加载角标
                        for (int temp = 0; temp < count; temp++)
                        {
                            // The holder's views are looked up again, then every cell is reset to
                            // an unchecked, opaque placeholder before this item's state is
                            // applied, since a recycled child may still show an earlier item.
                            LocalFileViewHolder vHolder = (LocalFileViewHolder) view.getChildAt(temp).getTag();
                            
                            vHolder.imageView = (ImageView) view.getChildAt(temp).findViewById(R.id.fr_local_image_video_grid_item_imageview);
                            vHolder.checkbox = (CheckBox) view.getChildAt(temp).findViewById(R.id.fr_local_image_video_grid_item_checkbox);
                            vHolder.txtView = (TextView) view.getChildAt(temp).findViewById(R.id.fr_local_image_video_grid_item_desc);
                            vHolder.iconView = (ImageView) view.getChildAt(temp).findViewById(R.id.fr_local_image_video_grid_item_video_icon);
                            
                            vHolder.imageView.setImageResource(R.drawable.edittext_t_bg);
                            vHolder.imageView.setVisibility(View.VISIBLE);
                            vHolder.iconView.setVisibility(View.INVISIBLE);
                            vHolder.checkbox.setChecked(false);
                            vHolder.txtView.setVisibility(View.INVISIBLE);
                            
                            vHolder.imageView.setAlpha(255);
                            vHolder.checkbox.setAlpha(255.0F);
                            
                            // Any exception or OutOfMemoryError for one cell is swallowed, so the
                            // loop goes on with the next child; the finally block still records
                            // the cell.
                            try
                            {
                                view.getChildAt(temp).setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                UploadFileVO vo = adapter.getItem(first + temp);
                                if (vo.selected)
                                {
                                    // A selected cell gets the highlight background and a checked
                                    // box, with image and box faded to 40 of 255 alpha, about 16
                                    // percent.
                                    view.getChildAt(temp).setBackgroundColor(getResources().getColor(R.color.fr_list_selected));
                                    vHolder.checkbox.setChecked(true);
                                    vHolder.checkbox.setAlpha(40 / 255.0F);
                                    vHolder.imageView.setAlpha(40);
                                }
                                // Type 2 is handled as a video: its thumbnail is read from
                                // MediaStore by media id on the main thread, sampled at half size
                                // by inSampleSize 2; a non-numeric mediaId throws and lands in the
                                // catch.
                                if (vo.type == 2)
                                {
                                    vHolder.imageView.setVisibility(View.VISIBLE);
                                    vHolder.iconView.setVisibility(View.VISIBLE);
                                    vHolder.txtView.setVisibility(View.VISIBLE);
                                    vHolder.txtView.setAlpha(20.0F);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inSampleSize = 2;
                                    
                                    Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), Long.parseLong(vo.mediaId),
                                            MediaStore.Video.Thumbnails.MINI_KIND, options);
                                    
                                    // Without a thumbnail the placeholder stays; continue still
                                    // runs the finally block, so the cell is recorded.
                                    if (bm == null)
                                        continue;
                                    
                                    vHolder.imageView.setImageBitmap(bm);
                                }
                                else
                                {
                                    // Other items try the in-memory list cache, then a gallery
                                    // thumbnail file on disk, which is decoded and cached, and
                                    // otherwise are pushed to the front of the adapter's shared
                                    // deque together with the cell and its image view.
                                    if (null != CacheUtil.listCache().get(vo.mediaId))
                                    {
                                        vHolder.imageView.setImageBitmap(CacheUtil.listCache().get(vo.mediaId));
                                    }
                                    else
                                    {
                                        if (FileUtil.isGalleryThumbNailExist(vo.mediaId))
                                        {
                                            String fullPath = FileUtil.getGalleryThumbNailAbsolutePath(vo.mediaId);
                                            Bitmap sr = BitmapFactory.decodeFile(fullPath);
                                            vHolder.imageView.setImageBitmap(sr);
                                            CacheUtil.listCache().put(vo.mediaId, sr);
                                        }
                                        else
                                        {
                                            UploadImageVideoAdapter.deque.offerFirst(new UploadImageVideoAdapter.Element(view.getChildAt(temp), vHolder.imageView, vo));
                                        }
                                    }
                                }
                            }
                            catch (Exception | OutOfMemoryError e)
                            {
                            }
                            finally
                            {
                                // Records the cell under its adapter position through a
                                // WeakReference, which does not keep the view alive once it leaves
                                // the grid.
                                adapter.getViewArray().append(first + temp, new WeakReference< View >(view.getChildAt(temp)));
                                
                            }
                        }
                        
                        // end for
                    }
                        break;
                    
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    {
                        isBusy = true;
                    }
                        break;
                    default:
                        break;
                    }
                }
                
            });
            
            // checkedList was just recreated empty, so this ends with the button disabled.
            selectBtn.setEnabled(true);
            if (checkedList.size() == 0)
            {
                selectBtn.setEnabled(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Android calls this only for changes the activity declares it handles; for portrait or
        // landscape the layout is reinflated, cellWidth is recomputed with the same ratios as
        // onCreate, and initialize reloads the media, which clears the selection and resets the
        // button.
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        switch (orientation)
        {
        case Configuration.ORIENTATION_PORTRAIT:
        case Configuration.ORIENTATION_LANDSCAPE:
        {
            setContentView(R.layout.activity_upload_photo_video);
            gridView = (GridView) findViewById(R.id.activity_upload_photo_video_gridview);
            selectBtn = (Button) findViewById(R.id.activity_upload_photo_video_select_btn);
            selectBtn.setEnabled(false);
            selectBtn.setText(selectWithCount + "( 0 )");
            
            int currentOrientation = getResources().getConfiguration().orientation;
            
            if (isPhone)
            {
                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                    cellWidth = getResources().getDisplayMetrics().widthPixels / 3 - 6;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    cellWidth = getResources().getDisplayMetrics().widthPixels / 5 - 4;
            }
            else
            {
                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                    cellWidth = getResources().getDisplayMetrics().widthPixels / 5 - 8;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    cellWidth = getResources().getDisplayMetrics().widthPixels / 8 - 4;
                
            }
            
            gridView.setColumnWidth(cellWidth);
            // 0 is GridView.NO_STRETCH: after rotation columns keep exactly cellWidth and leftover
            // width is left unused.
            gridView.setStretchMode(0);
            initialize();
        }
        
            break;
        
        default:
            break;
        }
        
    }
    
    /**
     * Inner class, so it reads the activity's checkedList; files are sent one after another, each
     * with its own WebDAV resource and PUT.
     */
    class PostWebFolderFileTask extends AsyncTask< String, Integer, Boolean >
    {
        
        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                File file;
                boolean completed = true;
                Iterator< UploadFileVO > iter = checkedList.iterator();
                while (iter.hasNext())
                {
                    UploadFileVO temp = iter.next();
                    // Only the local file's last name segment is used for the remote name.
                    file = new File(temp.fileFullPath);
                    // A fresh resource is opened per file and closed after its PUT. For the path
                    // /dav/Photos and file a.jpg, the target is /dav/Photos/a.jpg; for the root
                    // path /, it is /a.jpg.
                    WebdavResource res = new WebdavResource(new HttpURL(fileId));
                    try
                    {
                        // putMethod runs before completed is checked, so later files are still
                        // sent after a failure; results true, false, true leave completed false.
                        completed = res.putMethod(res.getPath().replaceFirst("/$", "") + "/" + file.getName(), file) && completed;
                    }
                    finally
                    {
                        res.close();
                    }
                }
                // True only when every PUT succeeded, so "Uploading completed!" shows.
                return completed;
            }
            catch (Exception ex)
            {
            }
            // An exception from any file stops the remaining uploads and is reported as a failure.
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // The application context stays usable after onSelectClick has finished the activity.
            try
            {
                if (result)
                {
                    ToastFactory.show(getApplicationContext(), "Uploading completed!");
                }
                else
                {
                    ToastFactory.show(getApplicationContext(), "Uploading failed!");
                }
            }
            catch (Exception ex)
            {
                
            }
        }
    }
}
