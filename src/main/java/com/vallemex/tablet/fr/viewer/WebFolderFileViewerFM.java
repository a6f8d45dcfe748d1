/*
 * Shows one file from a WebDAV folder: its name, an info line built from its modified time and
 * size, and a preview area. initializeImageView picks an icon from the file extension. For image
 * files it shows a cached bitmap if the list cache has one, then downloads the file in
 * GetWebFolderImageTask and replaces the preview with a bitmap decoded at half size. Tapping a
 * non-image file or choosing the open menu item launches WebFolderFileOpenActor, unless
 * thumbNailTask reports that it is still loading. onDestroy frees a cache-tagged bitmap, and
 * clearing imageView there stops a late download from touching the view.
 */
package com.vallemex.tablet.fr.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.actor.webdav.WebFolderFileOpenActor;
import com.vallemex.tablet.fr.list.BaseListFM;
import com.vallemex.tablet.task.GetThumbnailCacheTask;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.util.ViewIconUtil;
import com.vallemex.tablet.vo.BaseVO;

import java.io.File;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

/**
 * Webファイル表示ビューアフラグメント
 *
 */
public class WebFolderFileViewerFM extends BaseViewerFM
{
    /**
     * Class simple name, available as a tag for this class.
     */
    static final String CNAME = WebFolderFileViewerFM.class.getSimpleName();

    private String fileUrl;
    private String fileName;
    private String fileExt;
    /**
     * Stored by the factory but not read by the code in this class.
     */
    private String filePath;
    /**
     * Both values feed the info line and are also passed to the open actor, modified among them.
     */
    private long modified = 0;
    private long size = 0;
    /**
     * Passed to the open actor, and nothing in this class changes it from 0.
     */
    private int imageSize = 0;
    //サムネイルを取得するAsyncTask
    private GetThumbnailCacheTask thumbNailTask;
    /**
     * Neither this field nor vo is assigned by the factory.
     */
    private BaseListFM listFM;
    private BaseVO vo;
    //タブレットビューモードか？
    private boolean isTabletView = false;
    //ビュー
    private ImageView imageView;
    private ProgressBar loadingBar;
    private TextView fileNameView;
    private TextView fileInfoView;

    /**
     * Fields are assigned directly rather than through an arguments Bundle. fileExt is not set
     * here but derived from fileName in initializeImageView.
     */
    public static WebFolderFileViewerFM newInstance(String fileUrl, String filePath, String fileName, long modified, long size)
    {
        WebFolderFileViewerFM viewer = new WebFolderFileViewerFM();
        viewer.filePath = filePath;
        viewer.fileUrl = fileUrl;
        viewer.fileName = fileName;
        viewer.modified = modified;
        viewer.size = size;
        return viewer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fr_webfolder_file_viewer, null);
        imageView = (ImageView)v.findViewById(R.id.fr_file_viewer_imageview);
        loadingBar = (ProgressBar)v.findViewById(R.id.fr_file_viewer_loading);
        fileNameView = (TextView)v.findViewById(R.id.fr_file_viewer_file_name);
        fileInfoView = (TextView)v.findViewById(R.id.fr_file_viewer_file_info);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle arg0)
    {
        super.onActivityCreated(arg0);
        super.setHasOptionsMenu(true);

        // initializeImageView must run after onCreateView has looked up imageView, which the
        // fragment lifecycle guarantees.
        initializeImageView();
        fileNameView.setText(fileName);
        fileInfoView.setText(TextMaker.makeFileInfo(modified, size, 2));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Only a bitmap tagged "loaded" is recycled. Only the cache path sets that tag, so icon
        // resources and task results are never recycled here, nor a bitmap the cache still holds.
        if (this.imageView!=null && this.imageView.getTag()!=null) {
            try {
                if ("loaded".equals(this.imageView.getTag().toString())) {
                    BitmapDrawable draw = (BitmapDrawable)this.imageView.getDrawable();
                    // The bitmap stored in the list cache under the encoded url is excluded, so a
                    // bitmap the cache still hands out is not recycled.
                    if (draw!=null && !draw.getBitmap().isRecycled()
                            && draw.getBitmap() != CacheUtil.listCache().get(ConvertUtil.encodeUrl(this.fileUrl))) draw.getBitmap().recycle();
                    // Once this is null, onPostExecute skips setting a bitmap if the download
                    // finishes after destruction.
                    this.imageView = null;
                }
            } catch (RuntimeException e) {
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.menu_search) != null) {menu.findItem(R.id.menu_search).setVisible(false);}
        if (menu.findItem(R.id.menu_webdesktop) != null) {menu.findItem(R.id.menu_webdesktop).setVisible(false);}
        // In tablet view, settings and feedback are hidden in addition to search and webdesktop.
        if (isTabletView)
        {
            if (menu.findItem(R.id.menu_settings) != null) {menu.findItem(R.id.menu_settings).setVisible(false);}
            if (menu.findItem(R.id.menu_feedback) != null) {menu.findItem(R.id.menu_feedback).setVisible(false);}
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.fr_webfolder_file_viewer_menu, menu);
    }

    /**
     * Web共有ファイルオープンアクター実行
     *
     */
    private void open()
    {
        try
        {
            // While the task is loading, the user gets a message instead of the actor.
            if (this.thumbNailTask != null && this.thumbNailTask.isLoading())
            {
                ToastFactory.show(ctx(), getString(R.string.msg_image_loading));
            }
            else
            {
                // fileExt comes from initializeImageView, so it is null here if fileName was
                // empty.
                WebFolderFileOpenActor.newInstance(ctx(), fileUrl, fileName, this.fileExt, this.imageSize, this.modified).act();
            }
        }
        catch (Exception e)
        {
            // Any exception from building or running the actor is shown as an unsupported-file
            // message.
            ToastFactory.show(ctx(), getString(R.string.msg_not_support_file));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The network check runs before any item except home.
        if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx()))
        {
            ToastFactory.show(ctx(), getString(R.string.err_network));
            // Returning false reports the item as not handled while offline.
            return false;
        }

        boolean flag = true;
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Home behaves like the back key of the host activity.
            getActivity().onBackPressed();

        }
        else if (id == R.id.menu_open)
        {
            this.open();
        }
        else
        {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    /**
     * 表示イメージ変更
     */
    private void initializeImageView()
    {
        // With no file name, the preview keeps whatever the layout defines and no tap listener is
        // set.
        if (StringUtil.isEmpty(fileName))
        {
            return;
        }

        fileExt = FileUtil.getFileExtension(fileName);
        // If the no thumbnails, the file type icon is displayed.
        imageView.setImageResource(ViewIconUtil.getIconId(fileExt));

        // If is not the image file, return.
        if (!ListIconUtil.isImageFile(fileExt))
        {
            // Non-image files keep the type icon at its natural size, centred in the frame.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
        	//ドキュメントをタップした場合に開くイベント作成
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    open();
                }
            });
            return;
        }

        try
        {
        	String encodeUrl = ConvertUtil.encodeUrl(this.fileUrl);
            // A cache hit shows the stored bitmap at once and tags the view "loaded", which
            // onDestroy relies on. The download below still runs and replaces it when it finishes.
            if (CacheUtil.listCache().get(encodeUrl) != null) {
                //キャッシュ取得
                this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                this.imageView.setImageBitmap(CacheUtil.listCache().get(encodeUrl));
                this.imageView.setTag("loaded");
            }

        	// The string argument is ignored by doInBackground, and the task reads fileUrl from
        	// the fragment instead.
        	new WebFolderFileViewerFM.GetWebFolderImageTask().execute("");
        }
        catch (OutOfMemoryError oome)
        {
            // On an out-of-memory error the type icon set above stays visible.
            System.gc();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * ロード中か
     */
    public boolean isLoading()
    {
        // True only while a thumbnail task exists and reports that it is loading.
        return this.thumbNailTask != null && this.thumbNailTask.isLoading();
    }

    // WebDAVから画像をダウンロードして表示するタスク
    class GetWebFolderImageTask extends AsyncTask<String, Integer, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(String... params)
		{
			boolean flg = false;
			WebdavResource resource = null;
			try
			{
				Bitmap bitmap = null;
				resource = new WebdavResource(new HttpURL(fileUrl));
				// The local file name is the encoded url, so the same url always lands on the same
				// file in the webfolder directory and later downloads overwrite it.
				String filename = ConvertUtil.encodeUrl(fileUrl);
				String dir = FileUtil.webfolderDirectory();
				File file = new File(dir + "/" + filename);

				// getMethod writes the remote content to the file and reports success. On false,
				// control falls through to the final return null.
				flg = resource.getMethod(file);
				if (flg)
				{
		            BitmapFactory.Options opts = new BitmapFactory.Options();
		            // A sample size of 2 halves width and height, so a 4000 by 3000 image decodes
		            // as 2000 by 1500 and uses about a quarter of the memory.
		            opts.inSampleSize = 2;
		            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
					return bitmap;
				}
			}
			catch (Exception e)
			{
				return null;
			}
			catch (OutOfMemoryError oome)
			{
			    System.gc();
				return null;
			}
			finally
			{
				// The resource is closed on every path, and any error while closing is ignored.
				if (resource != null)
				{
					try { resource.close(); } catch (Exception e) {}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			// Runs on the UI thread and replaces the icon or cached bitmap only when the view
			// still exists and decoding succeeded.
			if (imageView != null && result != null) imageView.setImageBitmap(result);
		}
	}

}
