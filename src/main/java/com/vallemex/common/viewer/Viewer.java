/*
 * Base for viewers, supplying URL joining against the app server address.
 */
package com.vallemex.common.viewer;

import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.logic.AuthService;

public abstract class Viewer{
	public String attachUrl(String url){
		return attachUrl(AuthService.appServerUrl, url);
	}
	
	public String attachUrl(String url0, String url1){
		String res = "";
		
		if(StringUtil.isEmpty(url0) || StringUtil.isEmpty(url1)) return res;
		url0 = url0.lastIndexOf("/") == (url0.length()-1) ? url0.substring(0, url0.length()-1) : url0;
		
		res = url0.trim() + url1.trim();
		return res;
	}
}
