package com.vallemex.tablet.listener;

/**
 * WebViewerFM implements this to keep the URL for its open item.
 */
public interface SetUrlListener {

	/**
	 * setUrl.
	 * 
	 * @param url
	 * @return void
	 */
	public void setUrl(String url);
}
