/*
 * Loads a bitmap for a file id in the background, shows it in an ImageView and writes it once to a
 * JPEG cache file. The size field drives every branch: 0 loads the full image, and any other value
 * asks FileService for a bitmap bounded to size×size. onPostExecute puts non-zero sizes in the
 * view itself and leaves size 0 to save(), which shrinks, shows and stores the large image.
 * isLoading is set in onPreExecute and cleared when onPostExecute finishes, so callers can poll it
 * to avoid starting duplicate loads.
 */
package com.vallemex.tablet.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.vallemex.common.Constants;
import com.vallemex.common.util.AnimationLoader;
import com.vallemex.common.util.BitmapUtil;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.tablet.logic.FileService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class GetThumbnailCacheTask extends AsyncTask<String, Integer, Bitmap> {
  static final String CNAME = GetThumbnailCacheTask.class.getSimpleName();
  private Context c;
  private ImageView iv;
  private ProgressBar bar;
  /**
   * 0 means the full image; any other value is the requested square bound and also picks the cache
   * folder in save().
   */
  private int size = 0;
  private String id;
  private String fileName;
  private boolean isLoading = false;

  public GetThumbnailCacheTask(Context c, ImageView iv, String id, String fileName, int size) {
    this.c = c;
    this.iv = iv;
    this.id = id;
    this.fileName = fileName;
    this.size = size;
  }

  public GetThumbnailCacheTask(Context c, ImageView iv, String id, String fileName, int size, ProgressBar bar) {
    this.c = c;
    this.iv = iv;
    this.id = id;
    this.fileName = fileName;
    this.size = size;
    this.bar = bar;
  }

  public boolean isLoading() {
    return isLoading;
  }

 @Override
 public void onPreExecute() {
   isLoading = true; 
    if (bar != null)
      bar.setVisibility(ProgressBar.VISIBLE);
  }

  @Override
  protected Bitmap doInBackground(String... params) {
    try {
      // Both catches fall through to return null, which onPostExecute treats as "nothing to show";
      // the OutOfMemoryError branch only hints a collection first.
      return size == 0 ? FileService.create().getBitmap(c, id) : FileService.create().getBitmap(c, id, size, size);
    } catch (OutOfMemoryError e) {
      System.gc();
    } catch (Exception e) {
    }
    return null;
  }

  @Override
  protected void onPostExecute(Bitmap result) {
    if (bar != null)
      bar.setVisibility(ProgressBar.GONE);

    if (result != null) Logger.d(CNAME, "w=" + result.getWidth() + ", h=" + result.getHeight());
    // A null result only clears isLoading; the progress bar has already been hidden above and the
    // view and cache are left as they were.
    if (result == null) {
      isLoading = false;
      return;
    } else {
      // bitmap 만들기
      try {
        // 이미지 뷰에 set 하기. size 가 0 이면 큰 이미지 로딩.
        if (size != 0) {
          this.iv.setScaleType(ImageView.ScaleType.CENTER);
          this.iv.setImageBitmap(result);
          AnimationLoader.startLong(this.iv);
        }
        
        // 큰 이미지 로딩은 size 가 0 일 때 처리.
        save(result, this.fileName, size);
        // The tag is set only when save() returned without throwing.
        this.iv.setTag("loaded");
      } catch (OutOfMemoryError e) {
        System.gc();
      } catch (Exception e) {
        Logger.e(CNAME, ExceptionUtil.exception(e));
      } finally {
        // Runs on every path through the try, including caught errors, so isLoading never stays
        // true after a non-null result.
        isLoading = false;
      }

    }
  }

  /**
   * Branches run top-down: 0 goes to the cached file, 800 and up to the cached file at quality 95,
   * ICON_SIZE_GRID and up to the grid thumbnail, everything else to the list thumbnail. Each
   * branch writes only while the target file's length is 0 or less, so an existing non-empty cache
   * file is never overwritten.
   */
  private void save(Bitmap src, String fileName, int size) throws Exception, OutOfMemoryError {
    File file = null;
    Bitmap resizedBitmap = null;
    if (size == 0) {
      file = FileUtil.getCachedFile(fileName);
      // With size 0 the ImageView is set only inside this block, so when a non-empty cache file
      // already exists the view is not updated by this task.
      if (file.length() <= 0) {
        // 가로나 세로가 1200 보다 크면 줄여서 SAVE.
        Logger.w(CNAME, "src IMAGE.WIDTH=" + src.getWidth() + ", HEIGHT=" + src.getHeight() + "/////////////////");
        // For example 1600×900 exceeds 1200 and is resized, while 1200×1200 is not and is saved as
        // loaded.
        if (src.getWidth() > 1200 || src.getHeight() > 1200) {
          resizedBitmap = BitmapUtil.resize(src, 1200, true);
        }

        if (resizedBitmap != null)
          Logger.w(CNAME, "resized IMAGE.WIDTH=" + resizedBitmap.getWidth() + ", HEIGHT=" + resizedBitmap.getHeight() + "~~~~~~~~~~");

        if (resizedBitmap != null) {
          // The original is recycled once a resized copy exists, so only resizedBitmap may be used
          // after this point.
          src.recycle();
          this.iv.setImageBitmap(resizedBitmap);
          BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), 1024 * 16);
          // The full-size image is stored at quality 100; the other branches use 95.
          resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
          bos.close();
        } else {
          this.iv.setImageBitmap(src);
          BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), 1024 * 16);
          src.compress(Bitmap.CompressFormat.JPEG, 100, bos);
          bos.close();
        }
      }
    } else if (size >= 800) {
      file = FileUtil.getCachedFile(fileName);
      if (file.length() <= 0) {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), 1024 * 16);
        src.compress(Bitmap.CompressFormat.JPEG, 95, bos);
        bos.close();
      }
    } else if (size >= Constants.ICON_SIZE_GRID) {
      file = FileUtil.getGridThumbnail(fileName);
      if (file.length() <= 0) {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), 1024 * 16);
        src.compress(Bitmap.CompressFormat.JPEG, 95, bos);
        bos.close();
      }
    } else {
      file = FileUtil.getListThumbnail(fileName);
      if (file.length() <= 0) {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), 1024 * 16);
        src.compress(Bitmap.CompressFormat.JPEG, 95, bos);
        bos.close();
      }
    }
  }
}
