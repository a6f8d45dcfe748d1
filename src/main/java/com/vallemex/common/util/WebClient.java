/*
 * Thin HTTP helpers over Apache HttpClient. Each method validates its arguments, builds a client
 * and request through WebClientFactory, executes the request once and returns the response. The
 * get and post variants decode the entity as a UTF-8 string, while getStream returns the raw
 * entity stream for the caller to read and close. Where a method tests timeout == 0, zero selects
 * the factory's default client instead of a zero timeout. Argument checks fail with IOException
 * before any network call.
 */
package com.vallemex.common.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class WebClient {
	final static String CNAME = WebClient.class.getSimpleName();
	
	public static WebClient create(){
		return new WebClient();
	}
	
	/**
	 * The response status is not inspected, so whatever body the server sends comes back as the
	 * string.
	 */
	public static String get(Context c, String url, String sid) throws Exception{
		if(StringUtil.isEmpty(url) || StringUtil.isEmpty(sid)) 
			throw new IOException("url or sid is null");
		HttpClient client = WebClientFactory.createHttpClient(c);
		HttpGet get = WebClientFactory.createHttpGet(url, sid);
		
		HttpResponse res = client.execute(get);
		HttpEntity entity = res.getEntity();
		String content = EntityUtils.toString(entity, "UTF-8");
		return content;
	}
	
	public static String get(Context c, String url, String sid, int timeout) throws Exception{
		if(StringUtil.isEmpty(url) || StringUtil.isEmpty(sid)) 
			throw new IOException("url or sid is null");
		// Unlike the other timeout overloads, timeout goes straight to the factory with no special
		// case for 0.
		HttpClient client = WebClientFactory.createHttpClient(c, timeout);
		HttpGet get = WebClientFactory.createHttpGet(url, sid);
		
		HttpResponse res = client.execute(get);
		HttpEntity entity = res.getEntity();
		String content = EntityUtils.toString(entity, "UTF-8");
		return content;
	}
	
	public InputStream getStream(Context c, String url, String sid) throws IOException{
		InputStream is = null;
		// Uses a fixed 300000 ms timeout. Every exception from the four-argument overload is
		// swallowed, including its empty-argument IOException, so callers get null instead of an
		// error.
		try{
			is = getStream(c, url, sid, 300000);
		}catch(Exception e){}
		
		return is;
	}
	
	public InputStream getStream(Context c, String url, String sid, int timeout) throws Exception{
		if(c == null || StringUtil.isEmpty(url) || StringUtil.isEmpty(sid)) 
			throw new IOException("url or sid is null");
		// A timeout of 0 means the factory default. Any other value, e.g. 600000, is forwarded
		// unchanged.
		HttpClient client = (timeout==0)?WebClientFactory.createHttpClient(c):WebClientFactory.createHttpClient(c, timeout);
		HttpGet get = WebClientFactory.createHttpGet(url, sid);
		
		HttpResponse res = client.execute(get);
		HttpEntity entity = res.getEntity();
		// The stream is neither buffered nor closed here; reading and closing it is the caller's
		// job.
		InputStream is = entity.getContent();
		return is;
	}
	
	public static String post(Context c, String url, String sid) throws Exception{
		if(StringUtil.isEmpty(url) || StringUtil.isEmpty(sid)) 
			throw new IOException("url or sid is null");
		HttpClient client = WebClientFactory.createHttpClient(c);
		HttpPost post = WebClientFactory.createHttpPost(url, sid);
		
		HttpResponse res = client.execute(post);
		HttpEntity entity = res.getEntity();
		String content = EntityUtils.toString(entity, "UTF-8");
		return content;
	}
	
	public static String post(Context c, String url, String sid, int timeout) throws Exception{
		if(StringUtil.isEmpty(url) || StringUtil.isEmpty(sid)) 
			throw new IOException("url or sid is null");
		HttpClient client = (timeout==0)?WebClientFactory.createHttpClient(c):WebClientFactory.createHttpClient(c, timeout);
		HttpPost post = WebClientFactory.createHttpPost(url, sid);
		
		HttpResponse res = client.execute(post);
		HttpEntity entity = res.getEntity();
		String content = EntityUtils.toString(entity, "UTF-8");
		return content;
	}
	
	public static String post(Context c, String url, String sid, ArrayList<NameValuePair> params) throws Exception{
		// Delegates with timeout 0, i.e. the factory's default client.
		return post(c, url, sid, params, 0);
	}
	
	public static String post(Context c, String url, ArrayList<NameValuePair> params, int timeout) throws Exception{
		// Sends form parameters without a session id. An empty params list is rejected even when
		// the url is valid.
		if(StringUtil.isEmpty(url) || params == null || params.size() == 0) 
			throw new IOException("url or params is null");
		HttpClient client = (timeout==0)?WebClientFactory.createHttpClient(c):WebClientFactory.createHttpClient(c, timeout);
		HttpPost post = WebClientFactory.createHttpPost(url, params);
		
		HttpResponse res = client.execute(post);
		HttpEntity entity = res.getEntity();
		String content = EntityUtils.toString(entity, "UTF-8");
		return content;
	}
	
	public static String post(Context c, String url, String sid, ArrayList<NameValuePair> params, int timeout) throws Exception{
		// sid is not checked here, unlike the sid-only posts, so an empty sid reaches
		// createHttpPost as is.
		if(StringUtil.isEmpty(url) || params == null || params.size() == 0) 
			throw new IOException("url or params is null");
		HttpClient client = (timeout==0)?WebClientFactory.createHttpClient(c):WebClientFactory.createHttpClient(c, timeout);
		HttpPost post = WebClientFactory.createHttpPost(url, sid, params);
		
		HttpResponse res = client.execute(post);
		HttpEntity entity = res.getEntity();
		String content = EntityUtils.toString(entity, "UTF-8");
		return content;
	}
}
