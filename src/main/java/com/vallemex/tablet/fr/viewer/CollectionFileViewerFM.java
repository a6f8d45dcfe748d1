/*
 * Shows one collection file: a factory fills the file fields, onCreateView inflates the layout,
 * and onActivityCreated shows the name, the file info and the preview. Image files get a cached or
 * task-loaded bitmap with zoom, and other files get a type icon that opens the file on tap. The
 * options menu hands each action to an actor class. The factory must set fileName before
 * onCreateView, because isImageFile is derived there and decides whether print is offered. The
 * ImageView tag is shared state: onDestroy recycles only a "loaded" bitmap, and print waits for a
 * non-empty tag.
 */
package com.vallemex.tablet.fr.viewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import com.vallemex.tablet.CollectionFileViewerActivity;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.actor.Actionable;
import com.vallemex.tablet.actor.CollectionItemsRemoveActor;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileOpenActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.fr.list.BaseListFM;
import com.vallemex.tablet.fr.listener.FileNameChangeable;
import com.vallemex.tablet.task.GetImageCacheTask;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.util.ViewIconUtil;
import com.vallemex.tablet.vo.BaseVO;
import com.vallemex.tablet.vo.CollectionContentVO;
import com.vallemex.tablet.vo.SearchVO;
import com.vallemex.tablet.vo.ServiceFolderVO;

import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener;

public class CollectionFileViewerFM extends BaseViewerFM implements FileNameChangeable {

	private int collectionId;
	private int collectionFileId;
	private String filePath;
	private String fileId;
	private String fileName;
	private String fileExt;
	private long modified = 0;
	private long size = 0;
	private int imageSize = 0;
	/**
	 * vo and listFM are set only by the second factory and are read only by the tablet rename
	 * path.
	 */
	private BaseVO vo;
	private BaseListFM listFM;
	/**
	 * True only through the second factory; it hides settings and feedback and routes rename
	 * through the list adapter.
	 */
	private boolean isTabletView = false;

	private ImageView mImageView;
	private View mBottomLayout;
	private ProgressBar mLoadingBar;
	private TextView mFilenameView;
	private TextView mFileInfoView;
	private PhotoViewAttacher mPhotoAttacher;
	private GetImageCacheTask getImageTask;
	/**
	 * Set in onCreateView and read in onCreateOptionsMenu, so it must be known before the menu is
	 * built.
	 */
	private boolean isImageFile = false;

	/**
	 * The fields are assigned directly, not through arguments; vo and listFM stay null and
	 * isTabletView stays false.
	 */
	public static CollectionFileViewerFM newInstance(int collectionId, int collectionFileId, String fileId, String filePath, String fileName, long modified, long size) {
		CollectionFileViewerFM f = new CollectionFileViewerFM();
		f.collectionId = collectionId;
		f.collectionFileId = collectionFileId;
		f.filePath = filePath;
		f.fileId = fileId;
		f.fileName = fileName;
		f.modified = modified;
		f.size = size;
		return f;
	}

	public static CollectionFileViewerFM newInstance(int collectionId, int collectionFileId, String filePath, BaseVO vo, BaseListFM listFM) {
		CollectionFileViewerFM f = new CollectionFileViewerFM();
		f.collectionId = collectionId;
		f.collectionFileId = collectionFileId;
		f.filePath = filePath;
		f.vo = vo;
		f.listFM = listFM;

		// These are independent checks on the runtime type; if vo matches none of them, fileId and
		// fileName stay null and initializeImageView returns early.
		if(vo instanceof ServiceFolderVO) {
			ServiceFolderVO sfVo = (ServiceFolderVO)vo;
			f.fileId = sfVo.id;
			f.fileName = sfVo.name;
			f.modified = sfVo.modified;
			f.size = sfVo.size;
		}
		if(vo instanceof SearchVO) {
			SearchVO sVo = (SearchVO)vo;
			f.fileId = sVo.id;
			f.fileName = sVo.name;
			f.modified = sVo.modified;
			f.size = sVo.size;
		}
		if(vo instanceof CollectionContentVO) {
			CollectionContentVO cVo = (CollectionContentVO)vo;
			f.fileId = cVo.fileVO.id;
			f.fileName = cVo.fileVO.name;
			// Collection entries keep their file data in the nested fileVO, and the timestamp
			// comes from modifiedGmt.
			f.modified = cVo.fileVO.modifiedGmt;
			f.size = cVo.fileVO.size;
		}
		f.isTabletView = true;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_file_viewer, container, false);
		mImageView = (ImageView) v.findViewById(R.id.fr_file_viewer_imageview);
		mBottomLayout = v.findViewById(R.id.fr_file_viewer_center_layout);
		mLoadingBar = (ProgressBar) v.findViewById(R.id.fr_file_viewer_loading);
		mFilenameView = (TextView) v.findViewById(R.id.fr_file_viewer_file_name);
		mFileInfoView = (TextView) v.findViewById(R.id.fr_file_viewer_file_info);

		// The decision uses the extension of the name given by the factory.
		if(ListIconUtil.isImageFile(FileUtil.getFileExtension(this.fileName))) {
			isImageFile = true;
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this, neither onCreateOptionsMenu nor onPrepareOptionsMenu is called for this
		// fragment.
		super.setHasOptionsMenu(true);

		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_file_preview));
		// This needs the views found in onCreateView, so it cannot run earlier.
		initializeImageView();
		mFilenameView.setText(fileName);
		mFileInfoView.setText(TextMaker.makeFileInfo(modified, size, 2));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only a bitmap decoded here is tagged "loaded" and recycled; the "cached" thumbnail still
		// belongs to the list cache and is left alone.
		if(mImageView != null && mImageView.getTag() != null) {
			try {
				if("loaded".equals(mImageView.getTag().toString())) {
					BitmapUtil.recycle(mImageView);
				}
			} catch(RuntimeException re) {
				Logger.e(CNAME, "This case is recycle() call of the resource image." + ExceptionUtil.exception(re));
			} catch(Exception e) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
	}

	@Override
	public void change(String newId, String newName) {
		if(!StringUtil.isEmpty(newName)) {
			try {
				fileId = newId;
				fileName = newName;
				mFilenameView.setText(fileName);

				if(activity() instanceof CollectionFileViewerActivity) {
					((CollectionFileViewerActivity)activity()).setPathViewText(newName);
				}
			} catch(Exception e) {}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Each item is looked up before use because the menu may not contain it.
		if(menu.findItem(R.id.menu_search) != null) {
			menu.findItem(R.id.menu_search).setVisible(false);
		}

		if(menu.findItem(R.id.menu_webdesktop) != null) {
			menu.findItem(R.id.menu_webdesktop).setVisible(false);
		}

		if(isTabletView) {
			if(menu.findItem(R.id.menu_settings) != null) {
				menu.findItem(R.id.menu_settings).setVisible(false);
			}

			if(menu.findItem(R.id.menu_feedback) != null) {
				menu.findItem(R.id.menu_feedback).setVisible(false);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fr_collection_file_viewer_menu, menu);

		// Print starts hidden and is shown only for image files.
		if(menu.findItem(R.id.menu_print) != null) {
			menu.findItem(R.id.menu_print).setVisible(false);
			if(isImageFile) {
				setMenu(menu);
			}
		}
	}

	@SuppressLint("NewApi")
	private void setMenu(Menu menu) {
		// The platform print framework needs API 19 or higher.
		if(Build.VERSION.SDK_INT >= 19 && menu.findItem(R.id.menu_print) != null) {
			menu.findItem(R.id.menu_print).setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This runs before the switch, so without a network every item except home and print shows
		// the error and is reported as unhandled.
		if(item.getItemId() != android.R.id.home && item.getItemId() != R.id.menu_print && !NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
			return false;
		}

		switch(item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;

			case R.id.menu_open:
				open();
				return true;

			case R.id.menu_copy:
				// The single file id goes into a one-element array under the "selectArray" extra.
				String[] ids = {fileId};
				Intent i = new Intent(ctx(), DialogCopyActivity.class);
				i.putExtra("selectArray", ids);
				startActivity(i);
				return true;

			case R.id.menu_share:
				ShareActor.newInstance(ctx(), fileId).act();
				return true;

			case R.id.menu_collection_add:
				String[] ids2 = {fileId};
				CopyFile2CollectionActor.newInstance(activity(), ids2).act();
				return true;

			case R.id.menu_collection_item_remove:
				// Removal uses the collection record id, not fileId.
				int[] records = {collectionFileId};
				CollectionItemsRemoveActor actor = CollectionItemsRemoveActor.newInstance(activity(), collectionId, records, null);
				actor.setTabletView(isTabletView);
				actor.act();
				return true;

			case R.id.menu_download:
				FileDownloadActor.newInstance(ctx(), fileId, fileName, size).act();
				return true;

			case R.id.menu_rename:
				// The phone path passes only this fragment as the rename listener.
				if(!isTabletView) {
					FileRenameActor.newInstance(activity(), fileId, fileName, this).act();
					return true;
				}

				// With no list fragment, the item is still reported as handled, but nothing is
				// done.
				if(listFM == null) {
					return true;
				}

				// The tablet path also passes vo and the list adapter so the actor can work with
				// the list entry.
				Actionable actor2 = FileRenameActor.newInstance(activity(), fileId, fileName, vo, listFM.getAdapter(), this);
				((FileRenameActor)actor2).setTabletView(isTabletView);
				actor2.act();
				return true;

			case R.id.menu_print:
				if(mImageView == null) {
					return true;

				} else if(mImageView.getTag() == null || TextUtils.isEmpty((String)mImageView.getTag())) {
					ToastFactory.show(ctx(), ctx().getString(R.string.msg_print_preparing));
					return true;

				} else {
					try {
						PrintHelper photoPrinter = new PrintHelper(getActivity());
						photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
						// If the drawable is not a BitmapDrawable, the cast throws and the
						// exception is only logged.
						Bitmap bm = ((BitmapDrawable)mImageView.getDrawable()).getBitmap();
						photoPrinter.printBitmap(fileName, bm);

					} catch(Exception e) {
						ZLog.e("error", e);
					}
					return true;
				}
		}

		// Items not matched above go to the default handling.
		return super.onOptionsItemSelected(item);
	}

	private void open() {
		try {
			// Opening is refused while the preview task is still loading.
			if(getImageTask != null && getImageTask.isLoading()) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.msg_image_loading));
				return;
			}

			FileOpenActor.newInstance(ctx(), fileId, fileName, fileExt, size, modified).act();
		} catch(Exception e) {
		}
	}

	private void initializeImageView() {
		// With no name, the layout's default image stays and no click handler is set.
		if(StringUtil.isEmpty(this.fileName)) {
			return;
		}

		this.fileExt = FileUtil.getFileExtension(this.fileName);
		// The type icon is shown first; for images it is replaced below.
		mImageView.setImageResource(ViewIconUtil.getIconId(fileExt));

		if(!ListIconUtil.isImageFile(fileExt)) {
			// Non-image icons are centred at their natural size and open the file on tap.
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.CENTER;
			mImageView.setLayoutParams(p);
			mImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					open();
				}
			});

		} else {
			try {
				// A list thumbnail, if present, is shown at once while the full image is decoded
				// or fetched.
				if(CacheUtil.listCache().get(fileId) != null) {
					mImageView.setScaleType(ScaleType.FIT_CENTER);
					mImageView.setImageBitmap(CacheUtil.listCache().get(fileId));
					mImageView.setTag("cached");
				}

				// The bottom bar starts hidden for images; a photo tap toggles it.
				mBottomLayout.setVisibility(View.INVISIBLE);
				// This local name shadows the field: the cache file is fileId plus ".jpg", and
				// this same name is passed to GetImageCacheTask.
				String fileName = fileId + ".jpg";

				if(FileUtil.isCachedFileExist(fileName)) {
					String fullPath = FileUtil.getCachedFileAbsolutePath(fileName);

					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					opt.inScaled = true;
					opt.inDither = true;
					opt.inSampleSize = 1;

					// read only the image dimensions to pick a sample size
					BitmapFactory.decodeFile(fullPath, opt);

					// A 3000x1500 image gets sample size 2 (half of each side). A 4500x3000 image
					// first gets 2 and then 4. A 1999x1999 image keeps 1.
					if(opt.outWidth >= 2000 || opt.outHeight >= 2000) {
						opt.inSampleSize = 2;
					}

					if(opt.outWidth >= 4000 || opt.outHeight >= 4000) {
						opt.inSampleSize = 4;
					}

					// Reset so that the second decode returns pixels rather than only bounds.
					opt.inJustDecodeBounds = false;

					mImageView.setScaleType(ScaleType.CENTER_INSIDE);
					mImageView.setImageBitmap(BitmapFactory.decodeFile(fullPath, opt));
					mImageView.setTag("loaded");

					// The attacher adds zoom to the view and a tap listener that toggles the
					// bottom bar.
					mPhotoAttacher = new PhotoViewAttacher(mImageView);
					mPhotoAttacher.setOnPhotoTapListener(new PhotoTapListener(mBottomLayout));
				} else {
					// Without a cached file, the view, loading bar and tap listener go to
					// GetImageCacheTask, which runs on Constants.HIGH_EXECUTOR.
					getImageTask = new GetImageCacheTask(ctx(), mImageView, fileId, fileName, mLoadingBar, new PhotoTapListener(mBottomLayout));
					getImageTask.executeOnExecutor(Constants.HIGH_EXECUTOR, "");
				}
			} catch(OutOfMemoryError e) {
				// On memory exhaustion, the icon or thumbnail already set stays on screen, and a
				// collection is requested.
				Logger.e(CNAME, "Out of memory while loading the preview image. " + e);
				System.gc();
			} catch(Exception e) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
	}

	/**
	 * Switches the given view between VISIBLE and INVISIBLE; a GONE or null view is left as it is.
	 */
	public class PhotoTapListener implements OnPhotoTapListener {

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

	public boolean isLoading() {
		// This is false before any task exists, so callers can check it at any time.
		return getImageTask != null && getImageTask.isLoading();
	}
}
