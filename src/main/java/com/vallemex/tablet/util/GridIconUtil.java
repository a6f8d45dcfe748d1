/*
 * Chooses a file-type drawable for a file extension. A static map, built once at class load, links
 * lowercase extensions without a leading dot to drawable ids. getIconId looks an extension up
 * case-insensitively and falls back to a generic icon.
 */
package com.vallemex.tablet.util;

import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.R;

import java.util.HashMap;

public class GridIconUtil {
	
	/**
	 * The mapping is many-to-one: several extensions share one drawable.
	 */
	static HashMap<String, Integer> gridIconMap = new HashMap<String, Integer>();
	
	static {
		// Text, PDF, word-processor and presentation formats; doc and docx share one icon, as do
		// ppt and pptx.
		gridIconMap.put("txt",		R.drawable.filetype_txt_128);
		gridIconMap.put("pdf",		R.drawable.filetype_pdf_128);
		gridIconMap.put("rtf",		R.drawable.filetype_rtf_128);
		gridIconMap.put("doc",		R.drawable.filetype_doc_128);
		gridIconMap.put("docx",		R.drawable.filetype_doc_128);
		gridIconMap.put("pages",		R.drawable.filetype_page_128);
		gridIconMap.put("ppt",		R.drawable.filetype_ppt_128);
		gridIconMap.put("pptx",		R.drawable.filetype_ppt_128);
		gridIconMap.put("key",		R.drawable.filetype_key_128);
		gridIconMap.put("xls",		R.drawable.filetype_xls_128);
		gridIconMap.put("xlsx",		R.drawable.filetype_xls_128);
		gridIconMap.put("numbers",	R.drawable.filetype_num_128);
		gridIconMap.put("htm",		R.drawable.filetype_html_128);
		gridIconMap.put("html",		R.drawable.filetype_html_128);
		gridIconMap.put("note",		R.drawable.filetype_note_128);
		// The keys url and link each get their own icon; url is also the target of the substring
		// fallback in getIconId.
		gridIconMap.put("url",	R.drawable.filetype_url_128);
		gridIconMap.put("link",	R.drawable.filetype_link_128);
		// The g-prefixed variants map to their own document, spreadsheet and presentation icons.
		gridIconMap.put("gdoc",		R.drawable.filetype_google_doc_128);
		gridIconMap.put("gdocx",		R.drawable.filetype_google_doc_128);
		gridIconMap.put("gxls",		R.drawable.filetype_google_xls_128);
		gridIconMap.put("gxlsx",		R.drawable.filetype_google_xls_128);
		gridIconMap.put("gppt",		R.drawable.filetype_google_ppt_128);
		gridIconMap.put("gpptx",		R.drawable.filetype_google_ppt_128);
		// Each of these three groups sends several extensions to one shared icon.
		gridIconMap.put("hwp",		R.drawable.filetype_hwp_128);
		gridIconMap.put("hwt",		R.drawable.filetype_hwp_128);
		gridIconMap.put("hml",		R.drawable.filetype_hwp_128);
		gridIconMap.put("cell",		R.drawable.filetype_hancell_128);
		gridIconMap.put("nxl",		R.drawable.filetype_hancell_128);
		gridIconMap.put("nxt",		R.drawable.filetype_hancell_128);
		gridIconMap.put("hcdt",		R.drawable.filetype_hancell_128);
		gridIconMap.put("show",		R.drawable.filetype_hanshow_128);
		gridIconMap.put("hpt",		R.drawable.filetype_hanshow_128);
		gridIconMap.put("hsdt",		R.drawable.filetype_hanshow_128);
		// Archive and package extensions, each with its own icon.
		gridIconMap.put("apk",		R.drawable.filetype_apk_128);
		gridIconMap.put("zip",		R.drawable.filetype_zip_128);
		gridIconMap.put("gz",		R.drawable.filetype_gz_128);
		gridIconMap.put("rar",		R.drawable.filetype_rar_128);
		// All image extensions share one image icon, all audio extensions share one audio icon,
		// and all video extensions share one video icon.
		gridIconMap.put("ai",		R.drawable.filetype_image_128);
		gridIconMap.put("gif",		R.drawable.filetype_image_128);
		gridIconMap.put("bmp",		R.drawable.filetype_image_128);
		gridIconMap.put("png",		R.drawable.filetype_image_128);
		gridIconMap.put("psd",		R.drawable.filetype_image_128);
		gridIconMap.put("jpg",		R.drawable.filetype_image_128);
		gridIconMap.put("jpeg",		R.drawable.filetype_image_128);
		gridIconMap.put("mp3",		R.drawable.filetype_audio_128);
		gridIconMap.put("mp3",		R.drawable.filetype_audio_128);
		gridIconMap.put("aac",		R.drawable.filetype_audio_128);
		gridIconMap.put("flac",		R.drawable.filetype_audio_128);
		gridIconMap.put("mid",		R.drawable.filetype_audio_128);
		gridIconMap.put("xmf",		R.drawable.filetype_audio_128);
		gridIconMap.put("ogg",		R.drawable.filetype_audio_128);
		gridIconMap.put("wav",		R.drawable.filetype_audio_128);
		gridIconMap.put("rtttl",		R.drawable.filetype_audio_128);
		gridIconMap.put("rtx",		R.drawable.filetype_audio_128);
		gridIconMap.put("ota",		R.drawable.filetype_audio_128);
		gridIconMap.put("imy",		R.drawable.filetype_audio_128);
		gridIconMap.put("avi",		R.drawable.filetype_video_128);
		gridIconMap.put("3gp",		R.drawable.filetype_video_128);
		gridIconMap.put("mov",		R.drawable.filetype_video_128);
		gridIconMap.put("mp4",		R.drawable.filetype_video_128);
		gridIconMap.put("webm",		R.drawable.filetype_video_128);
		gridIconMap.put("wmv",		R.drawable.filetype_video_128);
		gridIconMap.put("mpg",		R.drawable.filetype_video_128);
		gridIconMap.put("mkv",		R.drawable.filetype_video_128);
		gridIconMap.put("flv",		R.drawable.filetype_video_128);
	}
	
	/**
	 * A null or empty ext returns the generic etc icon.
	 */
	public static int getIconId(String ext) {
		
		int iconId = R.drawable.filetype_etc_128;
		
		if (!StringUtil.isEmpty(ext)) {
			
			// Lowercasing lets "PDF" and "Pdf" match the "pdf" key.
			String lowerExt = ext.toLowerCase();
			
			if (gridIconMap.containsKey(lowerExt)) {
				iconId = gridIconMap.get(lowerExt);
			} else {
				// An unknown extension that contains "url" anywhere, such as "weburl", gets the
				// url icon. Others, such as "exe" or ".pdf" with its dot, keep the etc icon.
				if(lowerExt.contains("url")) {
					iconId = gridIconMap.get("url");
				}
			}
		}
		
		return iconId;
	}
}
