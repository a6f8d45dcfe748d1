/*
 * Background consumer for UploadImageVideoAdapter: it takes queued cells from the front of the
 * shared deque and loads each image's MediaStore thumbnail at half size. It caches the bitmap,
 * shows it on the UI thread and saves it as a thumbnail file for later getView calls, looping
 * until setStop(true).
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.tablet.util.CacheUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class UploadImageVideoAdapterThread extends Thread {
	static final String CNAME = UploadImageVideoAdapterThread.class.getSimpleName();

	private boolean isStop = false;

	private Context ctx;

	private LinkedBlockingDeque<UploadImageVideoAdapter.Element> deque;

	private UploadImageVideoAdapter adapter;

	public UploadImageVideoAdapterThread(Context ctx, LinkedBlockingDeque<UploadImageVideoAdapter.Element> e, UploadImageVideoAdapter adapter) {
		this.ctx = ctx;
		this.deque = e;
		this.adapter = adapter;
	}

	public void run() {
		while (!this.isStop) {
			UploadImageVideoAdapter.Element e = null;
			try {
				// pollFirst takes the most recently queued cell first; the 10-second timeout lets
				// the loop recheck isStop while the deque stays empty.
				e = (UploadImageVideoAdapter.Element) this.deque.pollFirst(10L, TimeUnit.SECONDS);
				if (e != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(this.ctx.getContentResolver(), Long.parseLong(e.vo.mediaId), 1, options);
					CacheUtil.listCache().put(e.vo.mediaId, bm);
					// Views may be touched only on the UI thread, so the cell is updated there.
					final ImageView iv = e.iv;
					final Bitmap thumb = bm;
					iv.post(new Runnable() {
						public void run() {
							iv.setImageBitmap(thumb);
							iv.setVisibility(View.VISIBLE);
						}
					});
					File f = FileUtil.getGalleryThumbNailFile(e.vo.mediaId);
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f), 16384);
					bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					bos.close();
				}
			} catch (OutOfMemoryError e1) {
				// Running out of memory frees half of the adapter's recorded cells; other
				// exceptions drop the element.
				if (this.adapter != null) {
					this.adapter.recycleHalf();
				}
			} catch (Exception e1) {
			} finally {
				// Runs after every element, failed or not, asking the cell to redraw after 100 ms.
				if ((e != null) && (e.v != null)) {
					e.v.postInvalidateDelayed(100L);
				}
			}
		}
	}

	public boolean isStop() {
		return this.isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
}
