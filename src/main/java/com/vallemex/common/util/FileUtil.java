/*
 * Maps names to files under fixed folders on external storage: a download folder, a cache with
 * list, grid and gallery thumbnail subfolders, and a webdav folder. Each directory method creates
 * its folder on first use and returns the path, and each file lookup is built on one of them.
 * Cache, list-thumbnail and grid-thumbnail names are URL-encoded and, when long, shortened with a
 * name-based UUID, while download and gallery names are used as given. There are also helpers that
 * split or timestamp a file extension, and recursive size and removal walks over the cache and
 * download trees.
 */
package com.vallemex.common.util;

import android.os.Environment;

import java.io.File;
import java.util.UUID;

public class FileUtil {
	static String CNAME = FileUtil.class.getSimpleName();
	
	/**
	 * Read once when the class loads, so every path below stays fixed for the life of the process.
	 */
	static String SDCARD_DIR = Environment.getExternalStorageDirectory().toString();
	
	static String BASE_DIR =  "/Android/data/com.vallemex.tablet";
	
	/**
	 * Worked example: a 260-character encoded name is longer than this limit, so it becomes its
	 * first 150 characters plus a 36-character UUID, 186 in all.
	 */
	static int MAX_FILENAME_SIZE = 200;
	
	static int SUBSTR_FILENAME_SIZE = 150;
	
	/**
	 * Downloads live in their own folder at the storage root, outside BASE_DIR, so clearing the
	 * cache never touches them.
	 */
	static String DOWNLOAD_DIR = SDCARD_DIR + "/ValleMex/Downloads";
	static String DOWNLOAD_WIDISK_DIR = DOWNLOAD_DIR+"/widisk";
	
	/**
	 * The three thumbnail folders nest inside this one, so cacheDirectorySize and
	 * removeCacheDirectory cover thumbnails as well.
	 */
	static String CACHE_DIR = SDCARD_DIR + "/" + BASE_DIR + "/files";
	
	static String TEMP_DIR = SDCARD_DIR + "/" + BASE_DIR + "/temp";
	
	static String WEBDAV_DIR = SDCARD_DIR + "/" + BASE_DIR + "/webdav";
	
	static String THUMBNAIL_LIST_CACHE_DIR = CACHE_DIR + "/list";
	static String GALLERY_THUMBNAIL_CACHE_DIR = CACHE_DIR + "/gallery";
	static String THUMBNAIL_GRID_CACHE_DIR = CACHE_DIR + "/grid";
	
	/**
	 * Inserts "_" and the current milliseconds before the last extension, giving "report.pdf" ->
	 * "report_<millis>.pdf"; empty input returns "".
	 */
	public static String rename(String fileName){
		String result = "";
		
		if (StringUtil.isEmpty(fileName) ){
			result = "";
		} else {
			int dotIdx = fileName.lastIndexOf('.');
			
			// A dot at index 0 (".profile") or at the end ("a.") is not treated as an extension
			// separator.
			if ( dotIdx > 0 && dotIdx < (fileName.length()-1) ){
				result =  new StringBuilder()
							.append( fileName.substring(0, dotIdx) )
							.append( "_" )
							.append(   System.currentTimeMillis()   )
							.append( fileName.substring(dotIdx) )
							.toString();
			} else {
				// With no usable extension the stamp is appended at the end, so ".profile" ->
				// ".profile_<millis>".
				result = new StringBuilder()
								.append( fileName )
								.append( "_" )
								.append(  System.currentTimeMillis()  )
						.toString();
			}
		}
		
		return result;
	}
	
	/**
	 * Like rename, but drops the extension: "report.pdf" -> "report_<millis>".
	 */
	public static String name(String fileName){
		String result = "";
		
		if (StringUtil.isEmpty(fileName) ){
			result = "";
		} else {
			int dotIdx = fileName.lastIndexOf('.');
			
			if ( dotIdx > 0 && dotIdx < (fileName.length()-1) ){
				result =  new StringBuilder()
							.append( fileName.substring(0, dotIdx) )
							.append( "_" )
							.append(   System.currentTimeMillis()   )
							.toString();
			} else {
				// Names without a usable extension are returned unchanged and get no timestamp.
				result = fileName;
			}
		}
		
		return result;
	}
	
	/**
	 * Cuts everything from the last dot onward, so "dir/report.tar.gz" -> "dir/report.tar"; any
	 * directory part is kept.
	 */
	public static String getFileName(String filePath) {
		String result = "";
		if (StringUtil.isEmpty(filePath)) {
			result = "";
		}
		else {
			int dotIdx = filePath.lastIndexOf('.');

			if (dotIdx > 0 && dotIdx < (filePath.length() - 1))
				result = filePath.substring(0, dotIdx);
			else
				result = filePath;
		}
		return result;
	}
	
	/**
	 * Returns the text after the last dot in lower case, so "Photo.JPG" -> "jpg"; returns "" for
	 * empty input, a leading dot or a trailing dot.
	 */
	public static String getFileExtension(String fileName){
		String result = "";
		
		if (StringUtil.isEmpty(fileName) ){
			result = "";
		} else {
			int dotIdx = fileName.lastIndexOf('.');
			
			if ( dotIdx > 0 && dotIdx < (fileName.length()-1) ){
				result = fileName.substring(dotIdx+1).toLowerCase();
			} else {
				result = "";
			}
		}
		
		return result;
	}
	
	/**
	 * Expects an extension such as the result of getFileExtension, not a full name, and compares
	 * it case-insensitively.
	 */
	public static boolean isPdfFile(String fileExtension){
		if ( StringUtil.isEmpty(fileExtension) ){
			return false;
		} else{
			return fileExtension.toLowerCase().equals("pdf");
		}
	}
	
	/**
	 * The folder is created on demand and the path is returned whether or not mkdirs succeeded;
	 * every download lookup goes through here, so a lookup can create the folder.
	 */
	public static String downloadDirectory(){
		File downloadDir = new File(DOWNLOAD_DIR);
		
		if ( !downloadDir.exists() ) downloadDir.mkdirs();
		
		return DOWNLOAD_DIR;
	}
	
	/**
	 * Nested inside DOWNLOAD_DIR, so downloadDirectorySize and removeDownloadDirectory include it.
	 */
	public static String downloadWidiskDirectory(){
		File downloadDir = new File(DOWNLOAD_WIDISK_DIR);
		
		if ( !downloadDir.exists() ) downloadDir.mkdirs();
		
		return DOWNLOAD_WIDISK_DIR;
	}
	
	public static String cacheDirectory(){
		File cacheDir = new File(CACHE_DIR);
		
		if ( !cacheDir.exists() ) cacheDir.mkdirs();
		
		return CACHE_DIR;
	}
	

	/**
	 * Same folder and side effect as cacheDirectory, returned as a File instead of a String.
	 */
	public static File getCacheDirectory(){
		File cacheDir = new File(CACHE_DIR);
		
		if ( !cacheDir.exists() ) cacheDir.mkdirs();
		
		return cacheDir;
	}
	
	/**
	 * Sums the bytes of every file at any depth under the cache folder, thumbnails included; if
	 * the walk throws, the result is 0 rather than a partial sum.
	 */
	public static long cacheDirectorySize(){
		long size = 0;

		try{
			size = getFolderSize(new File(CACHE_DIR));
		} catch(Exception e){}
		
		return size;
	}

	public static String webfolderDirectory(){
		File downloadDir = new File(WEBDAV_DIR);
		
		if ( !downloadDir.exists() ) downloadDir.mkdirs();
		
		return WEBDAV_DIR;
	}

	/**
	 * Same as cacheDirectorySize, for the download tree and its widisk subfolder.
	 */
	public static long downloadDirectorySize(){
		long size = 0;

		try{
			size = getFolderSize(new File(DOWNLOAD_DIR));
		} catch(Exception e){}
		
		return size;
	}
	
	/**
	 * Anything that is not a regular file is treated as a folder and descended into; listFiles
	 * returns null for a path it cannot list, and the exception this raises is caught by the two
	 * public size methods.
	 */
	private static long getFolderSize(File dir) {
	    long size = 0;
	    for (File file : dir.listFiles()) {
	        if (file.isFile()) {
	            size += file.length();
	        }
	        else
	        	size += getFolderSize(file);
	    }
	    
	    return size;
	}
	
	public static String thumbNailListCacheDirectory(){
		File cacheDir = new File(THUMBNAIL_LIST_CACHE_DIR);
		
		if ( !cacheDir.exists() ) cacheDir.mkdirs();
		
		return THUMBNAIL_LIST_CACHE_DIR;
	}
	
	public static String thumbNailGridCacheDirectory(){
		File cacheDir = new File(THUMBNAIL_GRID_CACHE_DIR);
		
		if ( !cacheDir.exists() ) cacheDir.mkdirs();
		
		return THUMBNAIL_GRID_CACHE_DIR;
	}
	
	public static String thumbNailGalleryCacheDirectory(){
		File cacheDir = new File(GALLERY_THUMBNAIL_CACHE_DIR);
		
		if ( !cacheDir.exists() ) cacheDir.mkdirs();
		
		return GALLERY_THUMBNAIL_CACHE_DIR;
	}
	
	/**
	 * Clears the cache tree, thumbnails included, through removeDirectory.
	 */
	public static void removeCacheDirectory(){
		removeDirectory(new File(CACHE_DIR));
	}
	
	public static void removeDownloadDirectory(){
		removeDirectory(new File(DOWNLOAD_DIR));
	}
	
	/**
	 * Deletes regular files at any depth; folders are walked but not deleted themselves, so the
	 * folder tree remains afterwards, and the result of each delete is ignored.
	 */
	public static void removeDirectory(File file){
		if(file.isDirectory()){
			String[] children = file.list();
		
			for (int i=0; i<children.length; i++) {
				removeDirectory(new File(file, children[i]));
			}
		}
		else{
			file.delete();
		}
	}
	

	
	/**
	 * An empty name gives false here, while the getters below throw ValleMexException for the same
	 * input; the declared exception comes from the encoding step and getBytes.
	 */
	public static boolean isCachedFileExist(String fileName) throws Exception{
		boolean result = false;
		
		if (! StringUtil.isEmpty(fileName)){
			String eFileName = ConvertUtil.encodeUrl(fileName);
			
			// Encoded names over 200 characters are cut to their first 150 followed by a UUID of
			// the whole name, so long names that share that prefix still map to different files.
			if(eFileName.length() > MAX_FILENAME_SIZE)
				eFileName = eFileName.substring(0, SUBSTR_FILENAME_SIZE) + UUID.nameUUIDFromBytes(eFileName.getBytes("UTF-8"));
			
			// cacheDirectory() creates the cache folder as a side effect, even for a lookup that
			// only tests existence.
			File f = new File(cacheDirectory(), eFileName );
			result = f.exists();
		}
		
		return result;
	}
	
	/**
	 * Uses the same encode-and-shorten mapping as isCachedFileExist and getCachedFile; if any one
	 * of them changes, files written under one name can no longer be found through the others.
	 */
	public static String getCachedFileAbsolutePath(String fileName) throws Exception{
		
		if (StringUtil.isEmpty(fileName))
			throw new ValleMexException("fileName is null");
		
		String eFileName = ConvertUtil.encodeUrl(fileName);
		
		if(eFileName.length() > MAX_FILENAME_SIZE)
			eFileName = eFileName.substring(0, SUBSTR_FILENAME_SIZE) + UUID.nameUUIDFromBytes(eFileName.getBytes("UTF-8"));
		
		File f = new File(cacheDirectory(), eFileName );
		
		return f.getAbsolutePath();
	}
	
	/**
	 * Returns the mapped File without checking that it exists, so callers can also use it as a
	 * write target.
	 */
	public static File getCachedFile(String fileName) throws Exception{
		
		if (StringUtil.isEmpty(fileName))
			throw new ValleMexException("fileName is null");
		
		String eFileName = ConvertUtil.encodeUrl(fileName);
		
		if(eFileName.length() > MAX_FILENAME_SIZE)
			eFileName = eFileName.substring(0, SUBSTR_FILENAME_SIZE) + UUID.nameUUIDFromBytes(eFileName.getBytes("UTF-8"));
		
		File f = new File(cacheDirectory(), eFileName );
		
		return f;
	}
	
	/**
	 * The name is used as given, with no encoding or shortening, and an empty name returns false.
	 */
	public static boolean isDownloadFileExist(String fileName){
		
		boolean result = false;
		
		if (! StringUtil.isEmpty(fileName)){
			File f = new File(downloadDirectory(), fileName );
			result = f.exists();
		}
		
		return result;
	}
	
	/**
	 * Throws for an empty name; otherwise resolves the name inside the download folder, creating
	 * that folder if needed.
	 */
	public static String getDownloadFileAbsolutePath(String fileName) throws Exception{
		if (StringUtil.isEmpty(fileName))
			throw new ValleMexException("fileName is null");
		
		File f = new File(downloadDirectory(), fileName );
		
		return f.getAbsolutePath();
	}
	
	public static File getDownloadFile(String fileName) throws Exception{
		if (StringUtil.isEmpty(fileName))
			throw new ValleMexException("fileName is null");
		
		File f = new File(downloadDirectory(), fileName );
		
		return f;
	}
	
	/**
	 * Applies the cache-style encode-and-shorten mapping, but inside the list thumbnail folder.
	 */
	public static String getListThumbnailAbsolutePath(String encodedFileName) throws Exception{
		
		if (StringUtil.isEmpty(encodedFileName))
			throw new ValleMexException("fileName is null");
		
		String eFileName = ConvertUtil.encodeUrl(encodedFileName);
		
		if(eFileName.length() > MAX_FILENAME_SIZE)
			eFileName = eFileName.substring(0, SUBSTR_FILENAME_SIZE) + UUID.nameUUIDFromBytes(eFileName.getBytes("UTF-8"));
		
		File f = new File(thumbNailListCacheDirectory(), eFileName );
		
		return f.getAbsolutePath();
	}
	
	public static File getListThumbnail(String encodedFileName) throws Exception{
		
		if (StringUtil.isEmpty(encodedFileName))
			throw new ValleMexException("fileName is null");
		
		String eFileName = ConvertUtil.encodeUrl(encodedFileName);
		
		if(eFileName.length() > MAX_FILENAME_SIZE)
			eFileName = eFileName.substring(0, SUBSTR_FILENAME_SIZE) + UUID.nameUUIDFromBytes(eFileName.getBytes("UTF-8"));
		
		File f = new File(thumbNailListCacheDirectory(), eFileName );
		
		return f;
	}
	
	/**
	 * Throws on an empty name, unlike isCachedFileExist, which returns false.
	 */
	public static boolean isListThumbnailExist(String encodedFileName) throws Exception{
		if (StringUtil.isEmpty(encodedFileName))
			throw new ValleMexException("fileName is null");
		
		String eFileName = ConvertUtil.encodeUrl(encodedFileName);
		
		if(eFileName.length() > MAX_FILENAME_SIZE)
			eFileName = eFileName.substring(0, SUBSTR_FILENAME_SIZE) + UUID.nameUUIDFromBytes(eFileName.getBytes("UTF-8"));
		
		File f = new File(thumbNailListCacheDirectory(), eFileName );
		
		return f.exists();
	}
	
	/**
	 * Grid counterpart of the list thumbnail methods, with the same name mapping under the grid
	 * folder.
	 */
	public static String getGridThumbnailAbsolutePath(String encodedFileName) throws Exception{
		if (StringUtil.isEmpty(encodedFileName))
			throw new ValleMexException("fileName is null");
		
		String eFileName = ConvertUtil.encodeUrl(encodedFileName);
		
		if(eFileName.length() > MAX_FILENAME_SIZE)
			eFileName = eFileName.substring(0, SUBSTR_FILENAME_SIZE) + UUID.nameUUIDFromBytes(eFileName.getBytes("UTF-8"));
		
		File f = new File(thumbNailGridCacheDirectory(), eFileName );
		
		return f.getAbsolutePath();
	}
	
	public static File getGridThumbnail(String encodedFileName) throws Exception{
		if (StringUtil.isEmpty(encodedFileName))
			throw new ValleMexException("fileName is null");
		
		String eFileName = ConvertUtil.encodeUrl(encodedFileName);
		
		if(eFileName.length() > MAX_FILENAME_SIZE)
			eFileName = eFileName.substring(0, SUBSTR_FILENAME_SIZE) + UUID.nameUUIDFromBytes(eFileName.getBytes("UTF-8"));
		
		File f = new File(thumbNailGridCacheDirectory(), eFileName );
		
		return f;
	}
	
	public static boolean isGridThumbnailExist(String encodedFileName) throws Exception{
		if (StringUtil.isEmpty(encodedFileName))
			throw new ValleMexException("fileName is null");
		
		String eFileName = ConvertUtil.encodeUrl(encodedFileName);
		
		if(eFileName.length() > MAX_FILENAME_SIZE)
			eFileName = eFileName.substring(0, SUBSTR_FILENAME_SIZE) + UUID.nameUUIDFromBytes(eFileName.getBytes("UTF-8"));
		
		File f = new File(thumbNailGridCacheDirectory(), eFileName );
		
		return f.exists();
	}
	
	/**
	 * Gallery thumbnail names are used as given, without the encoding or length limit used for the
	 * other thumbnails.
	 */
	public static File getGalleryThumbNailFile(String fileName) throws Exception{
		if (StringUtil.isEmpty(fileName))
			throw new ValleMexException("fileName is null");
		
		File f = new File(thumbNailGalleryCacheDirectory(), fileName);
		
		return f;
		
	}
	
	public static boolean isGalleryThumbNailExist(String fileName) throws Exception{
		if (StringUtil.isEmpty(fileName))
			throw new ValleMexException("fileName is null");

		File f = new File(thumbNailGalleryCacheDirectory(), fileName);
		
		return f.exists();
	}
	
	public static String getGalleryThumbNailAbsolutePath(String fileName) throws Exception{
		if (StringUtil.isEmpty(fileName))
			throw new ValleMexException("fileName is null");

		File f = new File(thumbNailGalleryCacheDirectory(), fileName);
		
		return f.getAbsolutePath();
	}
}
