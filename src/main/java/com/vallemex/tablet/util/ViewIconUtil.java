/*
 * Maps a file extension to the drawable id of a type icon. A static table is filled once when the
 * class loads and keys lowercase, dot-free extensions to icons; many keys share one icon, such as
 * doc and docx. getIconId lowercases its argument and looks it up. It returns filetype_etc_256
 * when the argument is empty according to StringUtil.isEmpty or has no entry, so ".pdf" with its
 * dot gets that fallback.
 */
package com.vallemex.tablet.util;

import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.R;

import java.util.HashMap;
import java.util.Locale;

public class ViewIconUtil {
	
	/**
	 * Keys must already be lowercase, because getIconId lowercases only the caller's argument; an
	 * entry added as "PDF" could never match.
	 */
	static HashMap<String, Integer> viewIconMap = new HashMap<String, Integer>();
	
	static {
		
		viewIconMap.put( "txt", R.drawable.filetype_txt_256 );
		viewIconMap.put( "pdf", R.drawable.filetype_pdf_256 );
		viewIconMap.put( "rtf", R.drawable.filetype_rtf_256 );
		
		viewIconMap.put( "doc", R.drawable.filetype_doc_256 );
		viewIconMap.put( "docx", R.drawable.filetype_doc_256 );
		viewIconMap.put( "hwp", R.drawable.filetype_hwp_256);
		viewIconMap.put( "pages", R.drawable.filetype_page_256 );
		
		viewIconMap.put( "ppt", R.drawable.filetype_ppt_256 );
		viewIconMap.put( "pptx", R.drawable.filetype_ppt_256 );
		viewIconMap.put( "key", R.drawable.filetype_key_256 );
		
		viewIconMap.put( "xls", R.drawable.filetype_xls_256 );
		viewIconMap.put( "xlsx", R.drawable.filetype_xls_256 );
		viewIconMap.put( "numbers", R.drawable.filetype_num_256 );
		
		viewIconMap.put( "htm", R.drawable.filetype_html_256 );
		viewIconMap.put( "html", R.drawable.filetype_html_256 );
		
		// The g-prefixed keys map to the filetype_google drawables, while the plain doc, xls and
		// ppt keys keep their own icons.
		viewIconMap.put( "note", R.drawable.filetype_note_256 );
		viewIconMap.put("url", R.drawable.filetype_url_256);
		viewIconMap.put("link", R.drawable.filetype_link_256);
		viewIconMap.put("gdoc", R.drawable.filetype_google_doc_256);
		viewIconMap.put("gdocx", R.drawable.filetype_google_doc_256);
		viewIconMap.put("gxls", R.drawable.filetype_google_xls_256);
		viewIconMap.put("gxlsx", R.drawable.filetype_google_xls_256);
		viewIconMap.put("gppt", R.drawable.filetype_google_ppt_256);
		viewIconMap.put("gpptx", R.drawable.filetype_google_ppt_256);
		
		// put replaces any earlier value for the same key, so when a key appears twice the later
		// line wins; hwp is entered again here with the same drawable, so its mapping stays the
		// same.
		viewIconMap.put("hwp", R.drawable.filetype_hwp_256);
		viewIconMap.put("hwt", R.drawable.filetype_hwp_256);
		viewIconMap.put("hml", R.drawable.filetype_hwp_256);
		viewIconMap.put("cell", R.drawable.filetype_hancell_256);
		viewIconMap.put("nxl", R.drawable.filetype_hancell_256);
		viewIconMap.put("nxt", R.drawable.filetype_hancell_256);
		viewIconMap.put("hcdt", R.drawable.filetype_hancell_256);
		viewIconMap.put("show", R.drawable.filetype_hanshow_256);
		viewIconMap.put("hpt", R.drawable.filetype_hanshow_256);
		viewIconMap.put("hsdt", R.drawable.filetype_hanshow_256);
		
		viewIconMap.put( "apk", R.drawable.filetype_apk_256 );
		viewIconMap.put( "zip", R.drawable.filetype_zip_256 );
		viewIconMap.put( "gz", R.drawable.filetype_gz_256 );
		viewIconMap.put( "rar", R.drawable.filetype_rar_256 );
		
		// Each extension in the image, audio and video groups below shares one icon for its whole
		// group.
		viewIconMap.put("ai", R.drawable.filetype_image_256);
        viewIconMap.put("gif", R.drawable.filetype_image_256);
        viewIconMap.put("bmp", R.drawable.filetype_image_256);
        viewIconMap.put("png", R.drawable.filetype_image_256);
        viewIconMap.put("psd", R.drawable.filetype_image_256);
        viewIconMap.put("jpg", R.drawable.filetype_image_256);
        viewIconMap.put("jpeg", R.drawable.filetype_image_256);
        
        viewIconMap.put("mp3", R.drawable.filetype_audio_256);
        viewIconMap.put("aac", R.drawable.filetype_audio_256);
        viewIconMap.put("flac", R.drawable.filetype_audio_256);
        viewIconMap.put("mid", R.drawable.filetype_audio_256);
        viewIconMap.put("xmf", R.drawable.filetype_audio_256);
        viewIconMap.put("ogg", R.drawable.filetype_audio_256);
        viewIconMap.put("wav", R.drawable.filetype_audio_256);
        viewIconMap.put("rtttl", R.drawable.filetype_audio_256);
        viewIconMap.put("rtx", R.drawable.filetype_audio_256);
        viewIconMap.put("ota", R.drawable.filetype_audio_256);
        viewIconMap.put("imy", R.drawable.filetype_audio_256);
        
        viewIconMap.put("avi", R.drawable.filetype_video_256);
        viewIconMap.put("3gp", R.drawable.filetype_video_256);
        
        viewIconMap.put("wmv", R.drawable.filetype_video_256);
        viewIconMap.put("mov", R.drawable.filetype_video_256);
        viewIconMap.put("mp4", R.drawable.filetype_video_256);
        viewIconMap.put("webm", R.drawable.filetype_video_256);
        viewIconMap.put("mpg", R.drawable.filetype_video_256);
        viewIconMap.put("mkv", R.drawable.filetype_video_256);
        viewIconMap.put("flv", R.drawable.filetype_video_256);
        
		
	}
	
	
	
	public static int getIconId( String extension ) {
		
		// Default for empty input or an unknown extension, so callers get an icon id in every
		// case.
		int iconId = R.drawable.filetype_etc_256;
		
		if ( !StringUtil.isEmpty( extension ) ) {
			
			// Lowercasing lets "PDF" or "Pdf" match the "pdf" key. It follows the device locale,
			// so in a Turkish locale "GIF" becomes "gıf" with a dotless i and finds no entry.
			String key = extension.toLowerCase( Locale.getDefault() );
			
			// containsKey guards the lookup, so a missing key never reaches the unboxing of a null
			// Integer into int.
			if ( viewIconMap.containsKey( key ) )
				iconId = viewIconMap.get( key );
			
		}
		
		return iconId;		
	}
	

}
