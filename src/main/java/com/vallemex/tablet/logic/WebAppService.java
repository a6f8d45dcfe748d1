/*
 * Looks up a launch URL for a named feature from the app server for a logged-in user. A response
 * code of "01.000" returns the server's URL, and any other code returns a fixed fallback URL.
 */
package com.vallemex.tablet.logic;

import android.content.Context;

import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.WebClient;
import com.vallemex.common.util.ValleMexException;

import org.json.JSONObject;

import java.net.URLEncoder;

public class WebAppService extends AbstractService {

	private WebAppService() {

	}

	public static WebAppService create() {
		
		return new WebAppService();
	}
	
	public String getWebDesktopUrl( Context ctx, String name ) throws Exception {
		
		// Checked before any request, so a logged-out caller gets ValleMexException and no network
		// call is made.
		if( ! AuthService.isLogined( ctx ) ) {
			
			throw new ValleMexException( ctx, AuthService.ERROR_AUTH_INFO );
		}
		
		rUrl  = super.attachUrl( "/mobile/featureLaunch/getURL?name=" + URLEncoder.encode( name, "UTF-8" ) );
		result = WebClient.get( ctx, rUrl, sessionId, 30000 );
		JSONObject obj = JsonUtil.jsonObject( result );
		
		if( "01.000".equals( obj.getString( "code" ) ) ) {
			
			return obj.getString( "URL" );
			
		} else {
			
			return "http://www.webdesktop-home.example";
		}
	}
}
