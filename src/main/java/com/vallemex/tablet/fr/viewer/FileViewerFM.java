/*
 * Previews one file: it shows the file's name with its modified time and size, and for image files
 * it loads a picture that can be zoomed. The picture comes from an in-memory cache, from a disk
 * cache file, or from a background task. Files that are not images show a type icon, and clicking
 * that icon opens the file. One of the two factory methods fills the fields, onCreateView derives
 * the extension and flags, and onActivityCreated fills the views and starts image loading. Menu
 * items hand the file id to actor objects, and change() refreshes the name after a rename.
 */
package com.vallemex.tablet.fr.viewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.print.PrintHelper;
import android.text.TextUtils;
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

import com.vallemex.android.lib.ZLog;
import com.vallemex.common.Constants;
import com.vallemex.common.util.BitmapUtil;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.FileViewerActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.actor.Actionable;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDeleteActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileOpenActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.fr.list.BaseListFM;
import com.vallemex.tablet.fr.listener.FileNameChangeable;
import com.vallemex.tablet.task.GetImageCacheTask;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.util.ImageViewBinder;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.util.ViewIconUtil;
import com.vallemex.tablet.vo.BaseVO;
import com.vallemex.tablet.vo.CollectionContentVO;
import com.vallemex.tablet.vo.SearchVO;
import com.vallemex.tablet.vo.ServiceFolderVO;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 파일 미리보기
 */
public class FileViewerFM extends BaseViewerFM implements FileNameChangeable {
    /**
     * Metadata set by newInstance; modified and size feed the info line and the open and download
     * actors.
     */
    private long modified = 0;
    private long size = 0;
    private int imageSize = 0;
    /**
     * fileExt is derived from fileName in onCreateView and derived again in initializeImageView.
     */
    private String fileId, fileName, filePath, fileExt;
    /**
     * Set only by the three-argument factory and passed on to the tablet rename actor.
     */
    private BaseVO vo;

    private TextView mFilenameView;
    private TextView mFileInfoView;
    private ImageView mImageView;
    private ProgressBar mLoadingBar;
    private View mBottomLayout;
    /**
     * True only through the three-argument factory; it hides the settings and feedback items and
     * selects the tablet rename and delete paths.
     */
    private boolean isTabletView = false;
    private boolean isPrintable = false;
    /**
     * Set in onCreateView and read when the menu is built and when print is chosen.
     */
    private boolean isImageFile = false;
    /**
     * Supplies the list adapter that the tablet rename actor needs; null from the five-argument
     * factory.
     */
    private BaseListFM listFM;

    /**
     * Created only when a disk-cached image is bound directly in initializeImageView.
     */
    private PhotoViewAttacher mPhotoAttacher;

    /**
     * 생성자
     */
    public FileViewerFM() {
    }

    /**
     * Phone-style factory: isTabletView stays false, and vo and listFM stay null.
     */
    public static FileViewerFM newInstance(String fileId, String filePath, String fileName,
                                    long modified, long size) {
        FileViewerFM instance = new FileViewerFM();
        instance.filePath = filePath;
        instance.fileId = fileId;
        instance.fileName = fileName;
        instance.modified = modified;
        instance.size = size;
        return instance;
    }

    /**
     * Tablet factory that copies id, name, modified time and size from a ServiceFolderVO, a
     * SearchVO or a CollectionContentVO; the last takes its values from its nested fileVO, using
     * modifiedGmt for the time. Any other VO type leaves id and name null and the numbers zero.
     */
    public static FileViewerFM newInstance(String filePath, BaseVO vo, BaseListFM listFM) {
        FileViewerFM instance = new FileViewerFM();
        instance.filePath = filePath;
        instance.vo = vo;
        instance.listFM = listFM;

        if(vo instanceof ServiceFolderVO) {
            ServiceFolderVO sfVo = (ServiceFolderVO) vo;
            instance.fileId = sfVo.id;
            instance.fileName = sfVo.name;
            instance.modified = sfVo.modified;
            instance.size = sfVo.size;
        }
        if(vo instanceof SearchVO) {
            SearchVO sVo = (SearchVO) vo;
            instance.fileId = sVo.id;
            instance.fileName = sVo.name;
            instance.modified =  sVo.modified;
            instance.size = sVo.size;
        }
        if(vo instanceof CollectionContentVO) {
            CollectionContentVO cVo = (CollectionContentVO) vo;
            instance.fileId = cVo.fileVO.id;
            instance.fileName = cVo.fileVO.name;
            instance.modified =  cVo.fileVO.modifiedGmt;
            instance.size = cVo.fileVO.size;
        }
        instance.isTabletView = true;
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_file_viewer,
                container, false);

        // The flags below are set here, before setHasOptionsMenu in onActivityCreated, so they are
        // ready when onCreateOptionsMenu reads isImageFile.
        fileExt = FileUtil.getFileExtension(fileName);
        Logger.d(CNAME, "fileId=" + fileId
                + ", filePath=" + filePath
                + ", fileName=" + fileName
                + ", fileExt=" + fileExt);

        mImageView = (ImageView) v.findViewById(R.id.fr_file_viewer_imageview);
        mBottomLayout = v.findViewById(R.id.fr_file_viewer_center_layout);
        mLoadingBar = (ProgressBar) v.findViewById(R.id.fr_file_viewer_loading);
        mFilenameView = (TextView) v.findViewById(R.id.fr_file_viewer_file_name);
        mFileInfoView = (TextView) v.findViewById(R.id.fr_file_viewer_file_info);
        if(ListIconUtil.isImageFile(fileExt)) {
            isImageFile = true;
        }
        if(ListIconUtil.isDocFile(fileExt)) {
            isPrintable = true;
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Enabling the menu here makes onCreateOptionsMenu run after the views and flags above
        // exist.
        super.setHasOptionsMenu(true);
        FlurryWrapper.onEvent(
                StrCacheMap.str(ctx(), R.string.flurry_evt_file_preview));
        // Needs the views bound in onCreateView, so it cannot run before them.
        initializeImageView();
        mFilenameView.setText(fileName);
        mFileInfoView.setText(
                TextMaker.makeFileInfo(modified, size, 2));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a view tagged "loaded" has its bitmap recycled; recycle errors are logged and not
        // rethrown, so tearing down the view does not fail.
        if(mImageView != null && mImageView.getTag() != null) {
            try {
                if("loaded".equals(mImageView.getTag().toString())) {
                    BitmapUtil.recycle(mImageView);
                }
            } catch (RuntimeException re) {
                Logger.e(CNAME, "This case is recycle() call of the resource image."
                        + ExceptionUtil.exception(re));
            } catch (Exception e) {
                Logger.e(CNAME, ExceptionUtil.exception(e));
            }
        }
    }

    /**
     * Callback passed to FileRenameActor as this. An empty new name is ignored, and the id is
     * replaced together with the name so later menu actions use the renamed file. The path text
     * changes only when the host is a FileViewerActivity.
     */
    @Override
    public void change(String newId, String newName) {
        if(!StringUtil.isEmpty(newName)) {
            try {
                this.fileId = newId;
                this.fileName = newName;
                mFilenameView.setText(fileName);
                if(activity() instanceof FileViewerActivity) {
                    ((FileViewerActivity)activity())
                            .setPathViewText(newName);
                }

            } catch(Exception e) {
                Logger.e(CNAME, ExceptionUtil.exception(e));
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search and webdesktop are hidden in both modes; settings and feedback are also hidden in
        // tablet view.
        super.onPrepareOptionsMenu(menu);
        if(menu.findItem(R.id.menu_search) != null)
            menu.findItem(R.id.menu_search).setVisible(false);

        if(menu.findItem(R.id.menu_webdesktop) != null)
            menu.findItem(R.id.menu_webdesktop).setVisible(false);

        if(isTabletView) {
            if(menu.findItem(R.id.menu_settings) != null)
                menu.findItem(R.id.menu_settings).setVisible(false);
            if(menu.findItem(R.id.menu_feedback) != null)
                menu.findItem(R.id.menu_feedback).setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Print starts hidden and is shown only for image files, through setMenu.
        inflater.inflate(R.menu.fr_file_viewer_menu, menu);
        if(menu.findItem(R.id.menu_print) != null) {
            menu.findItem(R.id.menu_print).setVisible(false);
            if(isImageFile) {
                setMenu(menu);
            }
        }
    }

    private void setMenu(Menu menu) {
        // PrintHelper's system printing needs API 19 (KitKat) or later, so older devices never see
        // the item.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && menu.findItem(R.id.menu_print) != null) {
            menu.findItem(R.id.menu_print).setVisible(true);
        }
    }

    /**
     * While the image task is still downloading, a toast is shown instead of opening the file;
     * otherwise FileOpenActor gets the current id, name, extension, size and time.
     */
    private void open() {
        try {
            if(getImageTask != null && getImageTask.isLoading()) {
                ToastFactory.show(ctx(), ctx().getString(R.string.msg_image_loading));
            } else {
                FileOpenActor.newInstance(ctx(), fileId,
                        fileName, fileExt, size, modified).act();
            }

        } catch (Exception e) {
            Logger.e(CNAME, ExceptionUtil.exception(e));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Every item except home is blocked while offline. The toast is shown and false is
        // returned.
        if(item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
            ToastFactory.show(ctx(), getString(R.string.err_network));

        } else {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                // Home is the only item allowed offline, so back navigation still works without a
                // network.
                getActivity().onBackPressed();
                handled = true;

            } else if (itemId == R.id.menu_open) {
                open();
                handled = true;

            } else if (itemId == R.id.menu_copy) {
                String[] ids = new String[]{fileId};
                // The copy dialog receives a one-element id array under the "selectArray" extra.
                Intent i = new Intent(ctx(), DialogCopyActivity.class);
                i.putExtra("selectArray", ids);
                startActivity(i);
                handled = true;

            } else if (itemId == R.id.menu_share) {
                ShareActor.newInstance(ctx(), fileId).act();
                handled = true;
            } else if (itemId == R.id.menu_collection_add) {
                String[] ids = new String[]{fileId};
                CopyFile2CollectionActor.newInstance(getActivity(), ids).act();
                handled = true;
            } else if (itemId == R.id.menu_download) {
                FileDownloadActor.newInstance(ctx(), fileId, fileName, size).act();
                handled = true;
            } else if (itemId == R.id.menu_rename) {
                // The phone path passes only this as the rename callback; the tablet path also
                // passes vo and the list adapter so the list can reflect the new name. Without
                // listFM the item is consumed and nothing happens.
                if(!isTabletView) {
                    FileRenameActor.newInstance(activity(), fileId, fileName, this).act();
                    handled = true;
                } else {
                    if(listFM == null) return true;

                    Actionable actor = FileRenameActor.newInstance(activity(), fileId, fileName,
                            vo, listFM.getAdapter(), this);
                    ((FileRenameActor) actor).setTabletView(isTabletView);
                    actor.act();
                    handled = true;
                }
            } else if (itemId == R.id.menu_delete) {
                String[] idArray = new String[]{fileId};
                // Deletes the single current id; the tablet flag is forwarded so the actor can act
                // for the view mode.
                FileDeleteActor.newInstance(getActivity(),
                        idArray, null, isTabletView).act();
                handled = true;
            } else if (itemId == R.id.menu_print) {
                // Print is consumed even when nothing can be printed, so the selection does not
                // fall through to the base class.
                if(mImageView == null) return true;

                if(isImageFile) {
                    // A missing or empty tag means no full bitmap has been bound yet, so a toast
                    // says printing is being prepared.
                    if(mImageView.getTag() == null
                            || TextUtils.isEmpty((String) mImageView.getTag())) {
                        ToastFactory.show(ctx(), ctx().getString(R.string.msg_print_preparing));
                        return true;
                    }
                    try {
                        PrintHelper photoPrinter = new PrintHelper(getActivity());
                        // SCALE_MODE_FIT scales the whole image to fit within the page.
                        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                        // If the drawable is not a BitmapDrawable, the cast throws and the catch
                        // below only logs it.
                        Bitmap bm = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
                        photoPrinter.printBitmap(fileName, bm);
                    } catch (Exception e) {
                        ZLog.e("error", e);
                    }
                }
                handled = true;
            } else {
                // Items not listed above are passed to the base fragment.
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Stays null unless a download starts; open() reads it to refuse opening during a load.
     */
    private GetImageCacheTask getImageTask;
    private void initializeImageView() {
        // With no name, the layout's default image stays and no loading starts.
        if (StringUtil.isEmpty(fileName)) return;

        fileExt = FileUtil.getFileExtension(fileName);
        // The type icon is set first as a placeholder, and an image bitmap replaces it later.
        mImageView.setImageResource(ViewIconUtil.getIconId(fileExt));

        if(!ListIconUtil.isImageFile(fileExt)) {
            // A non-image icon is shown at its own size, centred, and clicking it opens the file.
            FrameLayout.LayoutParams imageViewParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            imageViewParams.gravity = Gravity.CENTER;
            mImageView.setLayoutParams(imageViewParams);

            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open();
                }
            });
        } else {
            try {
                // first shows image from in-memory cache.
                if(CacheUtil.listCache().get(fileId) != null) {
                    mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mImageView.setImageBitmap(CacheUtil.listCache().get(fileId));
                }
                // The bottom panel starts hidden for images, and PhotoTapListener shows or hides
                // it on each tap.
                mBottomLayout.setVisibility(View.INVISIBLE);
                // This local name shadows the field and is the disk cache key: id "abc" gives
                // "abc.jpg". The task receives it as well.
                String fileName = fileId + ".jpg";
                if(FileUtil.isCachedFileExist(fileName)) {
                    String fullPath = FileUtil.getCachedFileAbsolutePath(fileName);
                    ImageViewBinder.bind(mImageView, fullPath, 1280);
                    // The tag lets onDestroyView recycle this bitmap and lets print see that the
                    // image is ready.
                    mImageView.setTag("loaded");

                    // The attacher adds zoom to the bound image and routes taps to the panel
                    // toggle.
                    mPhotoAttacher = new PhotoViewAttacher(mImageView);
                    mPhotoAttacher.setOnPhotoTapListener(new PhotoTapListener(mBottomLayout));

                } else {
                    // On a cache miss the task gets the image view, loading bar and a tap
                    // listener, and runs on the shared high-priority executor.
                    getImageTask = new GetImageCacheTask(ctx(), mImageView,
                            fileId, fileName, mLoadingBar,
                            new PhotoTapListener(mBottomLayout));
                    getImageTask.executeOnExecutor(Constants.HIGH_EXECUTOR, "");
                }

            } catch(OutOfMemoryError er) {
                // On out-of-memory the view keeps the icon or cached bitmap already set, and a
                // garbage collection is requested.
                Logger.e(CNAME, er.getMessage());
                System.gc();

            } catch (Exception e) {
                Logger.e(CNAME, ExceptionUtil.exception(e));
            }
        }
    }



    /**
     * Switches the given view between VISIBLE and INVISIBLE on each photo tap; a null view or a
     * GONE view is left unchanged.
     */
    public class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {
        private View v;

        public PhotoTapListener(View v) {
            this.v = v;
        }

        @Override
        public void onPhotoTap(View view, float x, float y) {
            if(v != null && v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.INVISIBLE);
            } else if(v != null && v.getVisibility() == View.INVISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }
}
