/*
 * Releases an ImageView's current bitmap so its memory can be freed.
 */
package com.vallemex.common.util;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewUtil {

	/**
	 * After this call the recycled bitmap cannot be drawn again, so the view needs a new drawable
	 * before it is shown; a view with no drawable is left untouched.
	 */
	public static void recycle(ImageView iv){
		Drawable d = iv.getDrawable(); 
		if (d instanceof BitmapDrawable) { 
			((BitmapDrawable) d).getBitmap().recycle(); 
		} 
		if (d != null) {
			d.setCallback(null);
		}
	}
}
