/*
 * Maps file extensions to list-icon drawable IDs and to four coarse categories: documents, images,
 * music and video. A static initializer fills resourceMap with icons, then fills typeMap with a
 * category code from the four extension arrays, so both tables are complete before any method
 * runs. getIconId reads resourceMap, while the is*File checks read typeMap after lowercasing. The
 * two tables cover different sets: "psd" gets the image icon, yet isImageFile("psd") is false.
 */
package com.vallemex.tablet.util;

import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.R;

import java.util.HashMap;
import java.util.Map;

public class ListIconUtil {

	/**
	 * Each extension here is stored in typeMap with code types[0] and so passes isDocFile; "gdoc"
	 * is included, but "link" is not.
	 */
	static String[] docs = { "rtf", "doc", "docx", "docm", "key", "numbers", "pages", "pdf", "ppt", "pptx", "pptm",
			"ppsx", "txt", "xls", "xlsx", "xlsm", "note", "htm", "html", "url", "gdoc", "gxls", "gppt" };

	static String[] images = { "bmp", "png", "jpg", "jpeg", "gif" };
	static String[] musics = { "mp3", "aac", "flac", "mid", "xmf", "ogg", "wav", "rtttl", "rtx", "ota", "imy" };
	static String[] videos = { "avi", "3gp", "mp4", "mov", "webm", "mkv", "mpg" };

	/**
	 * Category codes by array position: 0 documents, 1 images, 2 music, 3 video. The is*File
	 * checks compare a typeMap value against one element, so the four codes must stay distinct.
	 */
	static int[] types = { 0, 1, 2, 3 };

	/**
	 * Lowercase extension to category code. An extension listed in two arrays would keep the code
	 * from whichever loop runs later.
	 */
	static Map<String, Integer> typeMap = new HashMap<String, Integer>();

	/**
	 * Extension to drawable ID, read by getIconId. Several extensions share one drawable, and this
	 * table holds keys such as "zip", "apk" and "wmv" that have no category in typeMap.
	 */
	static Map<String, Integer> resourceMap = new HashMap<String, Integer>();
	static {

		resourceMap.put("txt", R.drawable.filetype_txt_56);
		resourceMap.put("rtf", R.drawable.filetype_rtf_56);

		resourceMap.put("pdf", R.drawable.filetype_pdf_56);

		resourceMap.put("doc", R.drawable.filetype_doc_56);
		resourceMap.put("docx", R.drawable.filetype_doc_56);
		resourceMap.put("docm", R.drawable.filetype_doc_56);

		resourceMap.put("ppt", R.drawable.filetype_ppt_56);
		resourceMap.put("pptx", R.drawable.filetype_ppt_56);
		resourceMap.put("pptm", R.drawable.filetype_ppt_56);
		resourceMap.put("ppsx", R.drawable.filetype_ppt_56);

		resourceMap.put("xls", R.drawable.filetype_xls_56);
		resourceMap.put("xlsx", R.drawable.filetype_xls_56);
		resourceMap.put("xlsm", R.drawable.filetype_xls_56);

		resourceMap.put("key", R.drawable.filetype_key_56);
		resourceMap.put("numbers", R.drawable.filetype_num_56);
		resourceMap.put("pages", R.drawable.filetype_page_56);

		resourceMap.put("htm", R.drawable.filetype_html_56);
		resourceMap.put("html", R.drawable.filetype_html_56);
		
		resourceMap.put("note", R.drawable.filetype_note_56);
		
		resourceMap.put("url", R.drawable.filetype_url_56);
		resourceMap.put("link", R.drawable.filetype_link_56);
		
		resourceMap.put("gdoc", R.drawable.filetype_google_doc_56);
		resourceMap.put("gdocx", R.drawable.filetype_google_doc_56);
		
		resourceMap.put("gxls", R.drawable.filetype_google_xls_56);
		resourceMap.put("gxlsx", R.drawable.filetype_google_xls_56);
		
		resourceMap.put("gppt", R.drawable.filetype_google_ppt_56);
		resourceMap.put("gpptx", R.drawable.filetype_google_ppt_56);
		
		
		resourceMap.put("hwp", R.drawable.filetype_hwp_56);
		resourceMap.put("hwt", R.drawable.filetype_hwp_56);
		resourceMap.put("hml", R.drawable.filetype_hwp_56);
		
		resourceMap.put("cell", R.drawable.filetype_hancell_56);
		resourceMap.put("nxl", R.drawable.filetype_hancell_56);
		resourceMap.put("nxt", R.drawable.filetype_hancell_56);
		resourceMap.put("hcdt", R.drawable.filetype_hancell_56);
		
		resourceMap.put("show", R.drawable.filetype_hanshow_56);
		resourceMap.put("hpt", R.drawable.filetype_hanshow_56);
		resourceMap.put("hsdt", R.drawable.filetype_hanshow_56);

		resourceMap.put("ai", R.drawable.filetype_image_56);
		resourceMap.put("bmp", R.drawable.filetype_image_56);
		resourceMap.put("psd", R.drawable.filetype_image_56);

		resourceMap.put("png", R.drawable.filetype_image_56);
		resourceMap.put("jpg", R.drawable.filetype_image_56);
		resourceMap.put("jpeg", R.drawable.filetype_image_56);
		resourceMap.put("gif", R.drawable.filetype_image_56);

		// audio
		resourceMap.put("mp3", R.drawable.filetype_audio_56);
		resourceMap.put("aac", R.drawable.filetype_audio_56);
		resourceMap.put("flac", R.drawable.filetype_audio_56);
		resourceMap.put("mid", R.drawable.filetype_audio_56);
		resourceMap.put("xmf", R.drawable.filetype_audio_56);
		resourceMap.put("ogg", R.drawable.filetype_audio_56);
		resourceMap.put("wav", R.drawable.filetype_audio_56);
		resourceMap.put("rtttl", R.drawable.filetype_audio_56);
		resourceMap.put("rtx", R.drawable.filetype_audio_56);
		resourceMap.put("ota", R.drawable.filetype_audio_56);
		resourceMap.put("imy", R.drawable.filetype_audio_56);

		// video
		resourceMap.put("avi", R.drawable.filetype_video_56);
		resourceMap.put("3gp", R.drawable.filetype_video_56);
		resourceMap.put("mov", R.drawable.filetype_video_56);
		resourceMap.put("mp4", R.drawable.filetype_video_56);
		resourceMap.put("webm", R.drawable.filetype_video_56);
		resourceMap.put("wmv", R.drawable.filetype_video_56);
		resourceMap.put("mpg", R.drawable.filetype_video_56);
		resourceMap.put("mkv", R.drawable.filetype_video_56);
		resourceMap.put("flv", R.drawable.filetype_video_56);

		// archives
		resourceMap.put("zip", R.drawable.filetype_zip_56);
		resourceMap.put("gz", R.drawable.filetype_gz_56);
		resourceMap.put("rar", R.drawable.filetype_rar_56);

		resourceMap.put("apk", R.drawable.filetype_apk_56);
		
		// The loop order (docs, images, musics, videos) decides the code if one extension appears
		// in more than one array.
		for (String ext : docs) {
			typeMap.put(ext, types[0]);
		}

		for (String ext : images) {
			typeMap.put(ext, types[1]);
		}

		for (String ext : musics) {
			typeMap.put(ext, types[2]);
		}

		for (String ext : videos) {
			typeMap.put(ext, types[3]);
		}
	}

	/**
	 * Exact-key lookup with no lowercasing: "PDF" is not a key and falls back to filetype_etc_56,
	 * and a null ext also gets that fallback because no null key is stored.
	 */
	public static int getIconId(String ext) {
		return resourceMap.containsKey(ext) ? resourceMap.get(ext) : R.drawable.filetype_etc_56;
	}

	public static boolean isDocFile(String ext) {

		if (StringUtil.isEmpty(ext)) {
			return false;
		}

		// The stored Integer is unboxed to compare with types[0], and an unknown extension yields
		// null and so false. For example, "DOCX" lowercases to "docx", code 0, true; "zip" has no
		// entry, false.
		return typeMap.get(ext.toLowerCase()) == null ? false : (typeMap.get(ext.toLowerCase()) == types[0] ? true
				: false);
	}

	public static boolean isImageFile(String ext) {
		if (StringUtil.isEmpty(ext)) {
			return false;
		}

		// Same test with code 1: "JPG" gives true, while "psd" and "ai" give false because only
		// resourceMap lists them.
		return typeMap.get(ext.toLowerCase()) == null ? false : (typeMap.get(ext.toLowerCase()) == types[1] ? true
				: false);
	}

	public static boolean isMusicFile(String ext) {
		if (StringUtil.isEmpty(ext)) {
			return false;
		}

		return typeMap.get(ext.toLowerCase()) == null ? false : (typeMap.get(ext.toLowerCase()) == types[2] ? true
				: false);
	}

	public static boolean isVideoFile(String ext) {
		if (StringUtil.isEmpty(ext)) {
			return false;
		}
		
		// Same test with code 3: "wmv" and "flv" have video icons but no typeMap entry, so they
		// give false.
		return typeMap.get(ext.toLowerCase()) == null ? false : (typeMap.get(ext.toLowerCase()) == types[3] ? true
				: false);
	}
	
	public static boolean isUrlFile(String ext) {
		if (StringUtil.isEmpty(ext)) {
			return false;
		}
		
		// A substring test, not a table lookup: "url" and any extension containing those three
		// letters, such as "urlx", give true.
		return ext.toLowerCase().contains("url") ? true : false;
	}

}
