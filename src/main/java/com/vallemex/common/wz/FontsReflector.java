package com.vallemex.common.wz;

import android.content.Context;
import android.graphics.Typeface;

import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;

import java.lang.reflect.Field;

/**
 * Swaps the app-wide default typefaces for fonts from the assets.
 */
public class FontsReflector {

	static final String CNAME = FontsReflector.class.getSimpleName();

	/**
	 * Replaces the static Typeface field of that name (DEFAULT, DEFAULT_BOLD, MONOSPACE,
	 * SANS_SERIF or SERIF) with the asset font. A missing font or field is only logged and leaves
	 * the field as it was.
	 */
	public static void setDefaultFont(Context ctx, String staticTypefaceFieldName, String fontAssetName) {
		try {
			final Typeface font = Typeface.createFromAsset(ctx.getAssets(), fontAssetName);
			final Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			field.setAccessible(true);
			field.set(null, font);
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	}
}
