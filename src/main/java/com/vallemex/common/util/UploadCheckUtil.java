/*
 * Answers three questions about a storage path (folder creation, file upload, image upload) with
 * the same test in each: after trimming and lower-casing, the path must start with one of five
 * fixed prefixes. An empty path gives false.
 */
package com.vallemex.common.util;

public class UploadCheckUtil {
	final static String CNAME = UploadCheckUtil.class.getSimpleName();
	
	public static boolean isCreateFolderEnable(String path){
		boolean flag = false;
		if(StringUtil.isEmpty(path)) return flag;
		try{
			String p = path.trim().toLowerCase();
			// indexOf(...) == 0 is a prefix test on the trimmed, lower-cased text. So " Dropbox/a"
			// passes, but "x/dropbox" does not.
			if(p.indexOf("mystorage") == 0 || p.indexOf("dropbox") == 0 ||
					p.indexOf("skydrive") == 0 || p.indexOf("boxnet") == 0 || p.indexOf("google") == 0) {
				flag = true;
			}
		}catch(Exception e){}
		
		return flag;
	}
	
	public static boolean isFileUploadEnable(String path){
		boolean flag = false;
		if(StringUtil.isEmpty(path)) return flag;
		try{
			String p = path.trim().toLowerCase();
			if(p.indexOf("mystorage") == 0 || p.indexOf("dropbox") == 0 ||
					p.indexOf("skydrive") == 0 || p.indexOf("boxnet") == 0 || p.indexOf("google") == 0) {
				flag = true;
			}
		}catch(Exception e){}
		
		return flag;
	}
	
	public static boolean isImageUploadEnable(String path){
		boolean flag = false;
		if(StringUtil.isEmpty(path)) return flag;
		try{
			String p = path.trim().toLowerCase();
			if(p.indexOf("mystorage") == 0 || p.indexOf("dropbox") == 0 ||
					p.indexOf("skydrive") == 0 || p.indexOf("boxnet") == 0 || p.indexOf("google") == 0) {
				flag = true;
			}
		}catch(Exception e){}
		
		return flag;
	}
}
