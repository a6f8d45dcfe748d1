/*
 * Opens an HTTPS connection with the given method, a session id header and a form-encoded content
 * type, and returns it already connected.
 */
package com.vallemex.common.util;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpsUrlConnectionFactory {
	
	/**
	 * The cast to HttpsURLConnection fails for a URL whose scheme is not https.
	 */
	public static HttpsURLConnection create(String method, String url, String sid, int timeout ) throws IOException{
		URL u = new URL(url);
		
		HttpsURLConnection conn= (HttpsURLConnection) u.openConnection();
		
		conn.setRequestMethod(method);
		conn.setRequestProperty("x-vallemex-mapi-sid", sid);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// A timeout of 0 means a five-minute read timeout (5*60*1000 = 300000 ms); any other value
		// is used as milliseconds.
		conn.setReadTimeout( (timeout==0) ? 5*60*1000 : timeout);
		conn.setConnectTimeout(20*1000);
		// Once connected, request headers can no longer be changed, so callers only write the body
		// or read the response.
		conn.connect();
		
		return conn;
	}
}
