package com.vallemex.tablet.util;

import android.content.Context;

import com.vallemex.common.util.StrCacheMap;
import com.vallemex.tablet.R;

public class ContextItemUtil {
	
	/** 컨텍스트 메뉴 생성 위해 사용되는 유틸 메소드 */
	public static String[] getContextItems(Context c, boolean isFolder) {
		// Folders offer only share; files offer open, share and download. Array order is menu
		// order, so positions differ between the two.
		return isFolder ? getFolderContextItems(c) : getFileContextItems(c);
	}

	/** 폴더 컨텍스트 메뉴 생성 */
	private static String[] getFolderContextItems(Context c) {
		return new String[] {
				StrCacheMap.str(c, R.string.lbl_share)
				};
	}
	
	/** 파일 컨텍스트 메뉴 생성 */
	private static String[] getFileContextItems(Context c) {
		return new String[] {
				StrCacheMap.str(c, R.string.lbl_open),
				StrCacheMap.str(c, R.string.lbl_share),
				StrCacheMap.str(c, R.string.lbl_download)
				};
	}
}
