/*
 * Shows local photos and videos as square grid cells with selection marks and, for videos, a
 * play-time label. getView fills each cell from the in-memory thumbnail cache or a saved thumbnail
 * file, or, for videos, from MediaStore directly. Other image cells get a placeholder and are
 * queued on the static deque, which the UploadImageVideoAdapterThread started in the constructor
 * drains in the background. Every returned cell is recorded by position as a weak reference in
 * viewArray, which the select and recycle methods work on.
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallemex.android.lib.ZLog;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.ResourceUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.UploadPhotoVideoActivity;
import com.vallemex.tablet.adapter.view.LocalFileViewHolder;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.vo.UploadFileVO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class UploadImageVideoAdapter extends ArrayAdapter<UploadFileVO> {

	static String CNAME = UploadImageVideoAdapter.class.getSimpleName();

	private int cellWidth = 0;

	private Context ctx;

	private List<UploadFileVO> list;

	/**
	 * Maps list position to the last cell built for it; weak references let cells the grid has
	 * dropped be garbage-collected.
	 */
	private SparseArray<WeakReference<View>> viewArray;

	private LayoutInflater inflater;

	/**
	 * Overwritten on every getView call, so it only describes the most recently built cell.
	 */
	private LocalFileViewHolder vHolder;

	/**
	 * Static and bounded to 50 entries, so every adapter instance and its consumer thread share
	 * it; offerFirst on a full deque returns false and the request is not queued.
	 */
	public static LinkedBlockingDeque<Element> deque = new LinkedBlockingDeque<Element>(50);

	private UploadImageVideoAdapterThread consumer;

	/**
	 * For a selected cell, alpha is applied as 40/255f (about 0.16) to the checkbox and as 40 on
	 * the 0–255 scale of ImageView.setAlpha(int); origin 255 is fully opaque.
	 */
	private int alpha = 40;
	private int origin = 255;
	

	public UploadImageVideoAdapter(Context ctx, int txtViewId, List<UploadFileVO> files, int cellWidth) {
		super(ctx, txtViewId, files);
		this.ctx = ctx;
		this.list = files;
		this.cellWidth = cellWidth;
		viewArray = new SparseArray<WeakReference<View>>();
		consumer = new UploadImageVideoAdapterThread(ctx, deque, this);
		consumer.setPriority(Thread.NORM_PRIORITY - 1);
		consumer.start();
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public UploadImageVideoAdapterThread getConsumerThread() {
		return consumer;
	}

	/**
	 * The item's flag is set even when no cell is recorded for the position; the next getView then
	 * reads vo.selected.
	 */
	public void select(int position, View v) {
		getItem(position).selected = true;
		if (viewArray.get(position) != null) {
			((CheckBox) v.findViewById(R.id.fr_local_image_video_grid_item_checkbox)).setChecked(true);
			((CheckBox) v.findViewById(R.id.fr_local_image_video_grid_item_checkbox)).setAlpha(alpha / 255f);
			((ImageView) v.findViewById(R.id.fr_local_image_video_grid_item_imageview)).setAlpha(alpha);
			v.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
		}
	}

	public void unSelect(int position, View v) {
		getItem(position).selected = false;
		if (viewArray.get(position) != null) {
			((CheckBox) v.findViewById(R.id.fr_local_image_video_grid_item_checkbox)).setChecked(false);
			((CheckBox) v.findViewById(R.id.fr_local_image_video_grid_item_checkbox)).setAlpha(origin);
			((ImageView) v.findViewById(R.id.fr_local_image_video_grid_item_imageview)).setAlpha(origin);
			v.setBackgroundColor(0);
		}
	}

	public void unSelectAll() {
		// Flags on every item are cleared first, so cells rebuilt later come out unselected even
		// if they are not currently recorded.
		for (int i = 0; i < this.list.size(); i++) {
			((UploadFileVO) this.list.get(i)).selected = false;
		}
		for (int i = 0; i < this.viewArray.size(); i++) {
			// Cells whose weak reference has been cleared are skipped; a failure on one cell is
			// logged and the loop goes on.
			if ((viewArray.valueAt(i) != null) && (viewArray.valueAt(i).get() != null)) {
				try {
					((CheckBox) this.viewArray.valueAt(i).get().findViewById(R.id.fr_local_image_video_grid_item_checkbox)).setChecked(false);
					this.viewArray.valueAt(i).get().setBackgroundColor(0);
				} catch (Exception e) {
					ZLog.e(CNAME, e);
				}
			}
		}
	}

	public int getCount() {
		return this.list.size();
	}

	public UploadFileVO getItem(int position) {
		return (UploadFileVO) this.list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each recorded cell goes to ResourceUtil.recursiveRecycle; the first exception ends the loop
	 * and is logged.
	 */
	public void recycle() {
		try {
			for (int i = 0; i < this.viewArray.size(); i++) {
				ResourceUtil.recursiveRecycle(this.viewArray.valueAt(i).get());
			}
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	}

	public void recycleHalf() {
		try {
			// SparseArray keeps keys sorted, so this half holds the lowest positions. Example: 9
			// recorded cells give size 4, so indices 0 to 3 are recycled and removed, downward so
			// earlier removals do not shift indices still to be removed.
			int size = this.viewArray.size() / 2;
			for (int i = 0; i < size; i++) {
				ResourceUtil.recursiveRecycle(this.viewArray.valueAt(i).get());
			}
			for (int i = size - 1; i >= 0; i--) {
				this.viewArray.removeAt(i);
			}
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	}

	public SparseArray<WeakReference<View>> getViewArray() {
		return this.viewArray;
	}

	/**
	 * Example: 3725000 ms gives 3725 s, hh 1, remainder 125, mm 2, ss 5, so the result is
	 * "01:02:05" followed by two spaces.
	 */
	private String getPlayTime(long duration) throws Exception {
		int duration_s = (int) duration / 1000;
		int hh = duration_s / 3600;
		duration_s -= hh * 3600;
		int mm = duration_s / 60;
		duration_s -= mm * 60;
		int ss = duration_s;
		String strHH = String.valueOf(hh);
		String strMM = String.valueOf(mm);
		String strSS = String.valueOf(ss);
		if (strHH.length() == 1) {
			strHH = "".concat("0").concat(strHH);
		}
		if (strMM.length() == 1) {
			strMM = "".concat("0").concat(strMM);
		}
		if (strSS.length() == 1) {
			strSS = "".concat("0").concat(strSS);
		}

		return String.format("%s:%s:%s  ", new Object[] { strHH, strMM, strSS });
	}

	public View getView(int position, View cView, ViewGroup pView) {
		this.vHolder = LocalFileViewHolder.newInstance();
		try {
			// a new cell is always inflated; convert views are not reused
			cView = inflater.inflate(R.layout.fr_local_image_video_grid_item, pView, false);
			// One pixel smaller than cellWidth on each side; for cellWidth 200 the cell is 199 by
			// 199.
			cView.setLayoutParams(new AbsListView.LayoutParams(this.cellWidth - 1, this.cellWidth - 1));
			this.vHolder.imageView = (ImageView) cView.findViewById(R.id.fr_local_image_video_grid_item_imageview);
			this.vHolder.checkbox = (CheckBox) cView.findViewById(R.id.fr_local_image_video_grid_item_checkbox);
			this.vHolder.txtView = ((TextView) cView.findViewById(R.id.fr_local_image_video_grid_item_desc));
			this.vHolder.iconView = ((ImageView) cView.findViewById(R.id.fr_local_image_video_grid_item_video_icon));
			UploadFileVO vo = getItem(position);
			// Each visible state is reset here, since the branches below only switch features on.
			this.vHolder.imageView.setImageResource(R.drawable.edittext_t_bg);
			cView.setTag(this.vHolder);
			this.vHolder.checkbox.setChecked(false);
			this.vHolder.iconView.setVisibility(View.INVISIBLE);
			this.vHolder.txtView.setVisibility(View.INVISIBLE);
			this.vHolder.imageView.setAlpha(origin);
			this.vHolder.checkbox.setAlpha(origin);
			// type 2 is a video
			if (vo.type == 2) {
				this.vHolder.imageView.setVisibility(View.VISIBLE);
				this.vHolder.iconView.setVisibility(View.VISIBLE);
				this.vHolder.txtView.setVisibility(View.VISIBLE);
				this.vHolder.txtView.setText(getPlayTime(vo.duration));
			}

			// A cached bitmap wins over every other source; on this path only the checked state is
			// restored, not the selected background.
			if (CacheUtil.listCache().get(vo.mediaId) != null) {
				if (vo.selected) {
					this.vHolder.checkbox.setChecked(true);
				}
				this.vHolder.imageView.setImageBitmap(CacheUtil.listCache().get(vo.mediaId));
				this.vHolder.imageView.setVisibility(View.VISIBLE);
				cView.invalidate();
				return cView;
			}

			// While the activity's static isBusy flag is set, the cell stays a placeholder and
			// nothing is queued; finally still records it.
			if (UploadPhotoVideoActivity.isBusy) {
				return cView;
			}
			cView.setBackgroundColor(this.ctx.getResources().getColor(android.R.color.transparent));
			if (vo.selected) {
				cView.setBackgroundColor(this.ctx.getResources().getColor(R.color.fr_list_selected));
				this.vHolder.checkbox.setChecked(true);
				this.vHolder.checkbox.setVisibility(View.VISIBLE);
				this.vHolder.checkbox.setAlpha(alpha / 255f);
			}
			// Video thumbnails are read from MediaStore on the calling thread, halved in each
			// dimension by inSampleSize 2, and not cached; a null result leaves the placeholder.
			if (vo.type == 2) {
				this.vHolder.imageView.setVisibility(View.VISIBLE);
				this.vHolder.iconView.setVisibility(View.VISIBLE);
				this.vHolder.txtView.setVisibility(View.VISIBLE);
				this.vHolder.txtView.setAlpha(20);
				this.vHolder.txtView.setText(getPlayTime(vo.duration));
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(this.ctx.getContentResolver(), Long.parseLong(vo.mediaId), 1, options);
				if (bm == null) {
					return cView;
				}
				this.vHolder.imageView.setImageBitmap(bm);
				this.vHolder.imageView.setVisibility(View.VISIBLE);
				cView.invalidate();
				return cView;
			}

			if (CacheUtil.listCache().get(vo.mediaId) != null) {
				this.vHolder.imageView.setImageBitmap(CacheUtil.listCache().get(vo.mediaId));
				this.vHolder.imageView.setVisibility(View.VISIBLE);
				cView.invalidate();
				return cView;
			}
			
			// A thumbnail file saved earlier by the consumer thread or LoadImageTask is decoded
			// and cached, so later calls take the first cache branch.
			if (FileUtil.isGalleryThumbNailExist(vo.mediaId)) {
				String fullPath = FileUtil.getGalleryThumbNailAbsolutePath(vo.mediaId);
				Bitmap sr = BitmapFactory.decodeFile(fullPath);
				this.vHolder.imageView.setImageBitmap(sr);
				this.vHolder.imageView.setVisibility(View.VISIBLE);
				CacheUtil.listCache().put(vo.mediaId, sr);
				cView.invalidate();
				return cView;
			}

			// thumbnail is loaded later by the consumer thread
			deque.offerFirst(new Element(cView, this.vHolder.imageView, vo));
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError every recorded cell is recycled; other exceptions are ignored
			// and the cell is returned as built so far.
			recycle();
		} finally {
			// Also runs on each early return above, so every cell handed to the grid is recorded
			// under its position, replacing any older entry.
			this.viewArray.put(position, new WeakReference<View>(cView));
		}
		return cView;
	}

	/**
	 * Carries a queued cell, its image view and its item from getView to the consumer thread.
	 */
	public static class Element {
		public View v;
		public ImageView iv;
		public UploadFileVO vo;

		public Element(View v, ImageView iv, UploadFileVO vo) {
			this.v = v;
			this.iv = iv;
			this.vo = vo;
		}
	}

	/**
	 * Loads one image thumbnail off the UI thread, preferring a saved thumbnail file over
	 * MediaStore's mini thumbnail at half size.
	 */
	class LoadImageTask extends AsyncTask<String, Integer, Bitmap> {
		private ImageView iv;
		private UploadFileVO vo;

		private boolean isFiled = false;

		public LoadImageTask(ImageView iv, UploadFileVO vo) {
			this.iv = iv;
			this.vo = vo;
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			Bitmap bitmap = null;
			// With no target view nothing is loaded and onPostExecute gets null, which it ignores.
			if (iv != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				try {
					if (FileUtil.isGalleryThumbNailExist(vo.mediaId)) {
						isFiled = true;
						bitmap = BitmapFactory.decodeFile(FileUtil.getGalleryThumbNailAbsolutePath(vo.mediaId));
					} else {
						bitmap = MediaStore.Images.Thumbnails.getThumbnail(ctx.getContentResolver(), Long.parseLong(vo.mediaId), MediaStore.Images.Thumbnails.MINI_KIND, options);
					}
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					recycleHalf();
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; a MediaStore bitmap is cached, shown, then written as a
			// quality-90 JPEG through a 16 KB buffer to the thumbnail file, so the next load takes
			// the file branch.
			if (result != null) {
				try {
					if (isFiled) {
						iv.setImageBitmap(result);
						CacheUtil.listCache().put(vo.mediaId, result);
					} else {
						CacheUtil.listCache().put(vo.mediaId, result);
						iv.setImageBitmap(result);
						File f = FileUtil.getGalleryThumbNailFile(vo.mediaId);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f), 16384);
						result.compress(Bitmap.CompressFormat.JPEG, 90, bos);
						bos.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
