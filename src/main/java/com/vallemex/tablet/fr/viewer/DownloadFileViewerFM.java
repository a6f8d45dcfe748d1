/*
 * Shows a downloaded local file. An image is decoded at reduced size and made zoomable; any other
 * file shows an icon for its extension that opens the file when tapped, together with its name and
 * info text. onActivityCreated builds this from fileFullPath, or finishes the activity when that
 * path is empty. Menu actions all work on fileFullPath. change() rebuilds that path after a rename
 * and sets the list's or the grid's update flag, depending on the hosting activity. The image
 * bitmap is recycled in onDestroyView only when the image view is tagged "loaded".
 */
package com.vallemex.tablet.fr.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.DownloadFileViewerActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.actor.LocalFileDeleteActor;
import com.vallemex.tablet.actor.LocalFileOpenActor;
import com.vallemex.tablet.actor.LocalFileRenameActor;
import com.vallemex.tablet.actor.LocalFileShareActor;
import com.vallemex.tablet.fr.grid.DownloadFileGridFM;
import com.vallemex.tablet.fr.list.BaseListFM;
import com.vallemex.tablet.fr.list.DownloadFileListFM;
import com.vallemex.tablet.fr.listener.FileNameChangeable;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.util.ViewIconUtil;
import com.vallemex.tablet.vo.BaseVO;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DownloadFileViewerFM extends BaseViewerFM implements FileNameChangeable {

	private String fileName;
	private String filePath;
	/**
	 * Absolute path used by every file action; filePath is the display path in which the old file
	 * name is replaced on rename.
	 */
	private String fileFullPath;
	private File file;

	private ImageView imageView;
	private View bottomLayout;
	private TextView fileNameView;
	private TextView fileInfoView;
	private PhotoViewAttacher photoAttacher;

	/**
	 * Set only by the four-argument factory; a null vo selects the plain rename actor.
	 */
	private BaseListFM listFM;
	private BaseVO vo;

	/**
	 * load local file by File to view
	 * @param filePath	display path
	 * @param fileFullPath	absolute path
	 * @return	{@link DownloadFileViewerFM} object
	 */
	public static DownloadFileViewerFM newInstance(String filePath, String fileFullPath) {
		DownloadFileViewerFM f = new DownloadFileViewerFM();
		f.filePath = filePath;
		f.fileFullPath = fileFullPath;
		return f;
	}

	public static DownloadFileViewerFM newInstance(String filePath, String fileFullPath, BaseVO vo, BaseListFM listFM) {
		DownloadFileViewerFM f = new DownloadFileViewerFM();
		f.filePath = filePath;
		f.fileFullPath = fileFullPath;
		f.vo = vo;
		f.listFM = listFM;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent, so no container layout params are applied to the root.
		View v = inflater.inflate(R.layout.fr_download_file_viewer, null);
		Logger.d(CNAME, "filePath = " + filePath + ", fileFullPath = " + fileFullPath);
		imageView = (ImageView) v.findViewById(R.id.fr_download_file_viewer_icon);
		bottomLayout = v.findViewById(R.id.fr_download_file_viewer_center_layout);
		fileNameView = (TextView) v.findViewById(R.id.fr_download_file_viewer_file_name);
		fileInfoView = (TextView) v.findViewById(R.id.fr_download_file_viewer_file_info);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// Tell the fragment that we want to participate in
		// populating the Options Menu with items.

		super.setHasOptionsMenu(true);
		// Without a path there is nothing to show, so the host activity is closed.
		if (StringUtil.isEmpty(fileFullPath)) {
			getActivity().finish();
		} else {
			try {
				// Any exception here is logged, and the views filled before it keep their values.
				file = new File(fileFullPath);
				initializeImageView(file);
				// fileName must match the last part of filePath, because change() replaces it
				// there.
				fileName = file.getName();
				fileNameView.setText(file.getName());
				fileInfoView.setText(TextMaker.makeFileInfo(file.lastModified(), file.length(), 2));
			} catch (Exception ex) {
				Logger.e(CNAME, ExceptionUtil.exception(ex));
			}
		}
	}

	/**
	 * set the file's icon by extension; if it is a picture, display the picture itself
	 */
	private void initializeImageView(File file) {
		try {

			String fileExt = FileUtil.getFileExtension(file.getName());
			// The extension icon is set first even for images; a successful decode replaces it
			// with the bitmap.
			imageView.setImageResource(ViewIconUtil.getIconId(fileExt));
			if (!ListIconUtil.isImageFile(fileExt)) {
				FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				imageViewParams.gravity = Gravity.CENTER;
				imageView.setLayoutParams(imageViewParams);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LocalFileOpenActor.newInstance(getActivity(), fileFullPath).act();

					}
				});
			} else {
				// For images the name and info panel starts hidden, and a tap on the photo toggles
				// it.
				bottomLayout.setVisibility(View.INVISIBLE);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				// read the image size only, to pick the sample size
				BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
				opt.inScaled = true;
				opt.inDither = true;
				// Picks the downscale factor from the size read above: 1000x1000 gives 2,
				// 3000x1500 gives 4 and 4500x800 gives 8, because the larger check runs last. A
				// factor of 2 halves each side, leaving a quarter of the pixels.
				opt.inSampleSize = 2;
				if (opt.outWidth >= 2000 || opt.outHeight >= 2000) {
					opt.inSampleSize = 4;
				}
				if (opt.outWidth >= 4000 || opt.outHeight >= 4000) {
					opt.inSampleSize = 8;
				}
				// The second decode reads the pixels using the chosen sample size.
				opt.inJustDecodeBounds = false;
				imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), opt));
				// This tag tells onDestroyView that the view holds a decoded bitmap to recycle.
				imageView.setTag("loaded");
				photoAttacher = new PhotoViewAttacher(imageView);
				photoAttacher.setOnPhotoTapListener(new PhotoTapListener(bottomLayout));
			}
		} catch (OutOfMemoryError ex) {
			// On out-of-memory the icon set earlier stays in place and no zoom or tap handling is
			// attached.
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * Always false, because the file is read from local storage during onActivityCreated.
	 */
	public boolean isLoading() {
		return false;
	}

	private static void recycleBitmap(ImageView iv) throws Exception {
		Drawable d = iv.getDrawable();
		if (d instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			b.recycle();
		}
		d.setCallback(null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Only views tagged by the image path are recycled; icon resources are left alone, and
		// errors during recycling are swallowed.
		if (imageView != null && imageView.getTag() != null) {
			try {
				String tag = imageView.getTag().toString();
				if ("loaded".equals(tag)) {
					recycleBitmap(imageView);
				}
			} catch (RuntimeException e) {
			} catch (Exception t) {
			}
		}
	}

	/**
	 * remove the item that can not support viewer function
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (menu.findItem(R.id.menu_webdesktop) != null) {
			menu.findItem(R.id.menu_webdesktop).setVisible(false);
		}
		if (menu.findItem(R.id.menu_search) != null) {
			menu.findItem(R.id.menu_search).setVisible(false);
		}

	}

	/**
	 * create option menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fr_download_file_viewer, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true, so home and each matched action return true.
		boolean handled = true;
		// action bar
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			getActivity().onBackPressed();
		} else {
			try {
				// open
				if (itemId == R.id.menu_open) {
					LocalFileOpenActor.newInstance(getActivity(), this.fileFullPath).act();
					return handled;
				}
				// share
				if (itemId == R.id.menu_share) {
					LocalFileShareActor.newInstance(getActivity(), new String[] { this.fileFullPath }).act();
					return handled;
				}

				// rename
				if (itemId == R.id.menu_rename) {
					// A null vo means the fragment came from the two-argument factory, so rename
					// only calls back into this fragment.
					if (this.vo == null) {
						LocalFileRenameActor.newInstance(getActivity(), this.fileFullPath, this).act();
						return handled;
					}
					LocalFileRenameActor.newInstance(getActivity(), this.fileFullPath, vo, listFM.getAdapter(), this).act();
					return handled;
				}
				// delete
				if (itemId == R.id.menu_delete) {

					// The host activity decides which delete call is used: the phone viewer
					// activity gets one form and any other host the tablet form.
					Activity activity = getActivity();
					if (activity instanceof DownloadFileViewerActivity) {
						// normal version
						LocalFileDeleteActor.create(getActivity(), new String[] { this.fileFullPath }, true, null, null).act();
						return handled;
					}
					// tablet version
					LocalFileDeleteActor.create(getActivity(), new String[] { this.fileFullPath }, true, true).act();
					return handled;
				}
			} catch (Exception ex) {
			}
			// Reached when no item matched or an actor threw; the base class then decides.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void change(String newId, String newFileName) {
		try {
			this.fileNameView.setText(newFileName);
			// The new path keeps the parent directory: /sdcard/dl/a.txt renamed to b.txt becomes
			// /sdcard/dl/b.txt.
			this.fileFullPath = new File(new File(this.fileFullPath).getParentFile(), newFileName).getAbsolutePath();
			Activity activity = getActivity();
			// The path text is built by replacing the old fileName inside filePath, so fileName is
			// updated only afterwards. For example, "Download/a.txt" with new name "b.txt" becomes
			// "Download/b.txt", and String.replace swaps every occurrence of the old name.
			if (activity instanceof DownloadFileViewerActivity) {
				((DownloadFileViewerActivity) activity).pathView.setText(this.filePath.replace(this.fileName, newFileName));
				this.fileName = newFileName;
				this.fileNameView.setText(this.fileName);
				// Static flag that tells the download list to refresh.
				DownloadFileListFM.isUpdate = true;
			} else {
				// Outside DownloadFileViewerActivity, there is no path text; the grid's update flag
				// is raised.
				this.fileName = newFileName;
				// Same signal as above, sent to the grid for hosts other than the phone viewer
				// activity.
				DownloadFileGridFM.setUpdate(true);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Toggles the given view between VISIBLE and INVISIBLE on each photo tap; a null or GONE view
	 * is left unchanged.
	 */
	public class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		private View v;

		public PhotoTapListener(View v) {
			this.v = v;
		}

		@Override
		public void onPhotoTap(View view, float x, float y) {

			if (v != null && v.getVisibility() == View.VISIBLE) {
				v.setVisibility(View.INVISIBLE);
			}

			else if (v != null && v.getVisibility() == View.INVISIBLE) {
				v.setVisibility(View.VISIBLE);
			}

		}
	}
}
