/*
 * Lists local files with an extension-based icon, a name and an info line, marking directories
 * with a folder icon and an arrow. Cells are reused through a view-holder tag. For image files,
 * getView decodes a scaled-down preview straight from the file on the calling thread and caches it
 * by full path. Each returned cell is recorded by position as a weak reference in viewArray, which
 * select, unSelect and the recycle methods use.
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallemex.android.lib.ZLog;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.ResourceUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.UploadOtherFilesViewHolder;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.vo.LocalFileVO;

import java.lang.ref.WeakReference;
import java.util.List;

public class UploadOtherFilesAdapter extends ArrayAdapter<LocalFileVO> {

	static String CNAME = UploadOtherFilesAdapter.class.getSimpleName();
	boolean isFolderIcon = false;

	private Context ctx;

	private List<LocalFileVO> list;

	private SparseArray<WeakReference<View>> viewArray;

	private LayoutInflater inflater;

	private UploadOtherFilesViewHolder vHolder;

	public UploadOtherFilesAdapter(Context ctx, int txtViewId, List<LocalFileVO> files) {
		super(ctx, txtViewId, files);
		this.ctx = ctx;
		this.list = files;
		// Initial capacity 72; the map grows past it as needed.
		viewArray = new SparseArray<WeakReference<View>>(72);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only the background marks selection here; with no live cell recorded, getView applies it
	 * when the row is next built.
	 */
	public void select(int position) {
		getItem(position).selected = true;
		if (viewArray.get(position) != null && viewArray.get(position).get() != null) {
			View v = (View) viewArray.get(position).get();
			v.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
		}
	}

	public void unSelect(int position) {
		getItem(position).selected = false;
		if (viewArray.get(position) != null && viewArray.get(position).get() != null) {
			View view = viewArray.get(position).get();
			try {
				view.setBackgroundColor(0);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Flags are cleared before cells so rows built later come out unselected; any exception ends
	 * the whole pass and is logged.
	 */
	public void unSelectAll() {
		try {
			if(list != null) {
				for (int i = 0; i < list.size(); i++) {
					list.get(i).selected = false;
				}
				for (int i = 0; i < viewArray.size(); i++) {
					View v = viewArray.valueAt(i).get();
					if (v != null) {
						v.setBackgroundColor(0);
					}
				}
			}
		} catch (Exception e) {
			ZLog.e("error", e);
		}
	}

	public int getCount() {
		return list.size();
	}

	public LocalFileVO getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void recycle() {
		try {
			for (int i = 0; i < viewArray.size(); i++) {
				ResourceUtil.recursiveRecycle(viewArray.valueAt(i).get());
			}
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	}

	/**
	 * Recycles the lowest-position half, since SparseArray keeps keys sorted, then removes index 0
	 * that many times; with 7 entries, 3 are recycled and removed.
	 */
	public void recycleHalf() {
		try {
			int size = viewArray.size() / 2;
			for (int i = 0; i < size; i++) {
				ResourceUtil.recursiveRecycle(viewArray.valueAt(i).get());
			}
			for (int i = 0; i < size; i++) {
				viewArray.removeAt(0);
			}
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	}

	public View getView(int position, View cView, ViewGroup pView) {
		this.vHolder = UploadOtherFilesViewHolder.newInstance();
		// A new cell gets its holder built and tagged once; a reused cell brings its holder back
		// through the tag.
		if (cView == null) {
			cView = inflater.inflate(R.layout.fr_upload_other_files_list_item, pView, false);
			this.vHolder.imageView = ((ImageView) cView.findViewById(R.id.fr_upload_other_files_imageview));
			this.vHolder.fileNameVew = ((TextView) cView.findViewById(R.id.fr_upload_other_files_file_name));
			this.vHolder.fileInfoView = ((TextView) cView.findViewById(R.id.fr_upload_other_files_file_info));
			this.vHolder.arrowLayout = ((LinearLayout) cView.findViewById(R.id.fr_upload_other_files_arrow_layout));
			cView.setTag(this.vHolder);
		} else {
			this.vHolder = ((UploadOtherFilesViewHolder) cView.getTag());
		}
		try {
			LocalFileVO vo = getItem(position);
			// Background, icon and arrow are reset on every call because a reused cell may still
			// show another row.
			cView.setBackgroundColor(this.ctx.getResources().getColor(android.R.color.transparent));
			if (vo.selected) {
				cView.setBackgroundColor(this.ctx.getResources().getColor(R.color.fr_list_selected));
			}
			String fileName = vo.fileName;
			String fileExt = FileUtil.getFileExtension(fileName);
			this.vHolder.imageView.setImageResource(ListIconUtil.getIconId(fileExt));
			this.vHolder.arrowLayout.setVisibility(View.GONE);
			if (vo.isDir) {
				this.vHolder.imageView.setImageResource(R.drawable.filetype_folder_56);
				this.vHolder.arrowLayout.setVisibility(View.VISIBLE);
			}
			this.vHolder.fileNameVew.setText(fileName);
			this.vHolder.fileInfoView.setText(TextMaker.makeFileInfo(vo.lastModified, vo.size, 1));
			// Only image extensions go on to the preview; other files keep the type icon.
			if (!ListIconUtil.isImageFile(fileExt)) {
				return cView;
			}

			if (CacheUtil.listCache().get(vo.fileFullPath) == null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// larger files are decoded with a larger sample size
				int m = 8;
				// Example: a 1,572,864-byte file is not below 1048576 but is at most 2097152, so m
				// is 8 and each side is decoded at one eighth, one sixty-fourth of the pixels.
				if (vo.size < 1048576) {
					m = 4;
				} else if (vo.size <= 2097152L) {
					m = 8;
				} else if (vo.size > 2097152L) {
					m = 16;
				} else {
					m = 6;
				}
				// A 16 KB scratch buffer is used for decoding, and inPurgeable marks the pixels as
				// reclaimable where the platform honours it.
				options.inTempStorage = new byte[16384];
				options.inSampleSize = m;
				options.inPurgeable = true;
				options.inJustDecodeBounds = false;
				Bitmap bm = BitmapFactory.decodeFile(vo.fileFullPath, options);
				this.vHolder.imageView.setImageBitmap(bm);
				// Keyed by full path, so a later call for the same file takes the cached branch
				// below.
				CacheUtil.listCache().put(vo.fileFullPath, bm);
				return cView;
			}
			this.vHolder.imageView.setImageBitmap(CacheUtil.listCache().get(vo.fileFullPath));
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		} catch (OutOfMemoryError oe) {
			// An OutOfMemoryError is logged and half the recorded cells are recycled; the cell is
			// still returned.
			Logger.e(CNAME, oe.getLocalizedMessage());
			recycleHalf();
		} finally {
			// Also runs on the early returns, so every cell handed out is recorded under its
			// position.
			viewArray.put(position, new WeakReference<View>(cView));
		}
		return cView;
	}
}
