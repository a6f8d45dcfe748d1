package com.vallemex.tablet.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.widget.ImageView;

import com.vallemex.android.lib.ZStackTracer;
import com.vallemex.common.util.BitmapUtil;
import com.vallemex.common.util.Logger;

/**
 * ImageView Utility <br>
 * 
 */
public class ImageViewBinder {

	static final String CNAME = ImageViewBinder.class.getSimpleName();

	/**
	 * Bind Image (scaled down to the requested size, rotated by EXIF orientation)
	 * 
	 * @param iv
	 *            ImageView Object
	 * @param fullPath
	 *            image file path (Required)
	 * @param size
	 *            requested size
	 */
	public static void bind(ImageView iv, String fullPath, int size) throws Exception {
		if (iv != null && !TextUtils.isEmpty(fullPath)) {

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight, so the sample size is chosen
			// before any pixel memory is allocated.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fullPath, opts);

			// Set scaled size
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = calculateInSampleSize(opts, size);
			opts.inPurgeable = true;

			Bitmap bm = null;

			try {
				bm = BitmapFactory.decodeFile(fullPath, opts);
				ExifInterface exif = new ExifInterface(fullPath);
				String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				// A missing orientation tag reads as 0, which exifToDegrees maps to no rotation.
				int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

				Logger.d(CNAME, "orientation : " + orientation);
				Logger.d(CNAME, "ROTATION : " + rotation);

				int rotationInDegrees = exifToDegrees(rotation);

				// Only the rotated branches recycle the decoded bitmap, and only after the rotated
				// one is bound. The unrotated branch keeps it alive in the view.
				if (rotationInDegrees == 90) {
					Bitmap rm = BitmapUtil.rotate(bm, 90);
					iv.setImageBitmap(rm);
					bm.recycle();
				} else if (rotationInDegrees == 180) {
					Bitmap rm = BitmapUtil.rotate(bm, 180);
					iv.setImageBitmap(rm);
					bm.recycle();
				} else if (rotationInDegrees == 270) {
					Bitmap rm = BitmapUtil.rotate(bm, 270);
					iv.setImageBitmap(rm);
					bm.recycle();
				} else {
					iv.setImageBitmap(bm);
				}

			} catch (OutOfMemoryError e) {
				// Out-of-memory is swallowed here, so the view keeps its previous image. Other
				// failures propagate to the caller.
				System.gc();
			}
		}
	}

	/**
	 * Bind Image (scaled down to the requested size, rotated by EXIF orientation)
	 * 
	 * @param iv
	 *            ImageView Object
	 * @param fullPath
	 *            image file path (Required)
	 * @param size
	 *            requested size
	 * @param reflection
	 *            not used
	 */
	public static void bind(ImageView iv, String fullPath, int size, boolean reflection) throws Exception {
		if (iv != null && !TextUtils.isEmpty(fullPath)) {

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fullPath, opts);

			// Set scaled size
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = calculateInSampleSize(opts, size);
			opts.inPurgeable = true;
			// RGB_565 halves the memory per pixel compared with ARGB_8888 and drops alpha.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;

			Bitmap bm = null;

			try {
				bm = BitmapFactory.decodeFile(fullPath, opts);

				ExifInterface exif = new ExifInterface(fullPath);
				String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

				// This variant applies only EXIF orientations 6 and 8. Orientation 3 is shown as
				// decoded, and 8 rotates by -90 rather than 270.
				if (!TextUtils.isEmpty(orientation) && "6".equals(orientation)) {
					iv.setImageBitmap(BitmapUtil.rotate(bm, 90));
				} else if (!TextUtils.isEmpty(orientation) && "8".equals(orientation)) {
					iv.setImageBitmap(BitmapUtil.rotate(bm, -90));
				} else {
					iv.setImageBitmap(bm);
				}

			} catch (OutOfMemoryError e) {
				System.gc();
			}
		}
	}

	/**
	 * Returns the decode subsampling factor: the larger of width/reqSize and height/reqSize, each
	 * rounded. Example: 1600x1200 at reqSize 400 gives ratios 4 and 3, so 4.
	 */
	static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
		// Raw height and width of image
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize = 1;

		if (width > reqSize || height > reqSize) {
			// Calculate ratios of height and width to requested height and width

			final int widthRatio = Math.round((float) width / (float) reqSize);
			final int heightRatio = Math.round((float) height / (float) reqSize);
			inSampleSize = heightRatio;

			// Choose the larger ratio as inSampleSize value
			if (widthRatio > heightRatio) {
				inSampleSize = widthRatio;
			}
		}

		// These floors raise the ratio but never lower it: a 4000x3000 image at reqSize 200 keeps
		// ratio 20, while a smaller ratio is raised to 4. The 3000 check runs second, so it wins
		// over the 2000 one.
		if (width > 2000 || height > 2000) {
			inSampleSize = Math.max(inSampleSize, 2);
		}

		if (width > 3000 || height > 3000) {
			inSampleSize = Math.max(inSampleSize, 4);
		}

		return inSampleSize;
	}

	/**
	 * Returns a new ARGB_8888 bitmap 1.5 times as tall: the original, a 1-pixel gap row, then the
	 * lower half mirrored vertically and faded. Example: 200x100 in gives 200x150 out. The input
	 * is not recycled.
	 */
	public static Bitmap reflection(Bitmap originalImage) {

		final int reflectionGap = 1;
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width, height / 2, matrix, false);
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 2), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);
		Paint defaultPaint = new Paint();
		canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

		Paint paint = new Paint();
		LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0,
				bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		// Set the Transfer mode to be porter duff and destination in
		paint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.DST_IN));
		// Draw a rectangle using the paint with our linear gradient
		canvas.drawRect(0, height, width,
				bitmapWithReflection.getHeight() + reflectionGap, paint);

		return bitmapWithReflection;
	}

	/**
	 * Mirrored orientations (2, 4, 5, 7) and unknown values all map to 0, so they are shown
	 * unrotated.
	 */
	private static int exifToDegrees(int exifOrientation) {
		if (exifOrientation == 6) {
			return 90;
		} else if (exifOrientation == 3) {
			return 180;
		} else if (exifOrientation == 8) {
			return 270;
		} else {
			return 0;
		}
	}

	/**
	 * release images (unbind images)
	 */
	public static void recycle(ImageView iv) {

		if (iv != null) {

			try {
				Drawable d = iv.getDrawable();

				if (d != null) {
					// Recycling leaves the drawable set on the view. The caller must replace or
					// clear it before the view draws again, since a recycled bitmap cannot be
					// drawn.
					if(d instanceof BitmapDrawable) {
				        Bitmap b = ((BitmapDrawable)d).getBitmap();
				        if(b != null) {
				        	b.recycle();
				        }
				    }
					
					d.setCallback(null);
				}
				
			} catch(Exception e) {
				Logger.e(CNAME, ZStackTracer.toString(e));
			}
		}
	}

}
