/*
 * Classifies file extensions as document, image, audio or video through a lookup map filled once
 * at class load, with each category tagged by one value from types. Lookups lowercase the
 * extension and expect it without a dot, so JPG counts as an image but .jpg matches nothing.
 */
package com.vallemex.common.util;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class FileTypeChecker {

    static String[] docs = { "rtf", "doc", "docx", "key", "numbers", "pages", "pdf", "ppt", "pptx", "txt", "xls", "xlsx", "note", "htm", "html", "url", "gdoc", "gxls", "gppt" };

    static String[] images = { "bmp", "png", "jpg", "jpeg", "gif" };

    static String[] audios = { "mp3", "aac", "flac", "mid", "xmf", "ogg", "wav", "rtttl", "rtx", "ota", "imy" };

    static String[] videos = { "avi", "3gp", "mp4", "mov", "webm", "mkv", "mpg" };

    /**
     * Category codes in order: documents, images, audios, videos; isDocFile and the other checks
     * compare map values against these.
     */
    static int[] types = { 0, 1, 2, 3 };

    static Map<String, Integer> typeMap = new HashMap<String, Integer>();

    static {
        for (String ext : docs) {
            typeMap.put(ext, types[0]);
        }
        for (String ext : images) {
            typeMap.put(ext, types[1]);
        }
        for (String ext : audios) {
            typeMap.put(ext, types[2]);
        }
        for (String ext : videos) {
            typeMap.put(ext, types[3]);
        }
    }
    
    public static boolean isDocFile(String ext) {
    	if(StringUtil.isEmpty(ext)) {
    		return false;
    	}
        // Unknown extensions return false before the comparison; the Integer is unboxed, so values
        // are compared, not references.
        if(typeMap.get(ext.toLowerCase()) == null) {
            return false;
        }
        return (typeMap.get(ext.toLowerCase()) == types[0]);
    }
    
    public static boolean isImageFile(String ext) {
        if(StringUtil.isEmpty(ext)) {
    		return false;
    	}
    	if(typeMap.get(ext.toLowerCase()) == null) {
            return false;
        }
        return (typeMap.get(ext.toLowerCase()) == types[1]);
    }
    
    public static boolean isAudioFile(String ext) {
    	if(StringUtil.isEmpty(ext)) {
    		return false;
    	}
        if(typeMap.get(ext.toLowerCase()) == null) {
            return false;
        }
    	return (typeMap.get(ext.toLowerCase()) == types[2]);
    }
    
    public static boolean isVideoFile(String ext) {
        if(StringUtil.isEmpty(ext)) {
    		return false;
    	}
    	if(typeMap.get(ext.toLowerCase()) == null) {
            return false;
        }
        return (typeMap.get(ext.toLowerCase()) == types[3]);
    }

    public static boolean isUrlFile(String ext) {
        // Substring match, so any extension that contains url in any letter case counts.
        return (StringUtil.isEmpty(ext) == false && ext.toLowerCase().contains("url"));
    }
}
