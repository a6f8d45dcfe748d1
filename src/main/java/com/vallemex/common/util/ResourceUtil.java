package com.vallemex.common.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.IOException;

public class ResourceUtil {

	/**
	 * The whole raw resource as UTF-8 text.
	 */
	public static String read(Context ctx, int rawId) throws IOException {
		return ConvertUtil.getString(ctx.getResources().openRawResource(rawId));
	}

	/**
	 * Unbinds the drawables of the view and of every view under it, and detaches the children of
	 * groups, so a destroyed screen no longer holds its bitmaps. Bitmaps are not recycled, since
	 * the thumbnail caches may still hold them. Adapter views keep their children. A null view is
	 * ignored.
	 */
	public static void recursiveRecycle(View root) {
		if (root == null) {
			return;
		}

		if (root.getBackground() != null) {
			root.getBackground().setCallback(null);
		}
		root.setBackgroundDrawable(null);

		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			if (!(root instanceof AdapterView)) {
				group.removeAllViews();
			}
		}

		if (root instanceof ImageView) {
			((ImageView) root).setImageDrawable(null);
		}
	}
}
