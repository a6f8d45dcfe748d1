package com.vallemex.tablet.listener;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;

/**
 * WebViewClient that dismisses the authorize dialog once a page finishes on the provider domain.
 */
public class OAuthWebClient extends WebViewClient {

	static String CNAME = OAuthWebClient.class.getSimpleName();

	private Dialog dialog = null;

	/**
	 * 생성자 Construction.
	 * 
	 * @param aDialog - Authorize를 수행하는 다이얼로그
	 */
	public OAuthWebClient(Dialog aDialog) {
		dialog = aDialog;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load every URL itself.
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		try {
			super.onPageStarted(view, url, favicon);
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		String domain = getServerDomain(url);
		// Authorize가 진행되는 동안 계속 호출되지만 끝난 후에도 호출되기 때문에 domain을 이용해서 체크
		if (domain.indexOf("provider.example") > 0 && dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * 현재 url에서 서버 domain을 파싱해서 리턴한다.
	 * 
	 * @param url
	 * @return String
	 */
	private String getServerDomain(String url) {
		String domain = "";
		if (url == null) {
			return domain;
		}
		try {
			String[] urls = url.split("//");
			if (urls != null && urls[1] != null) {
				domain = urls[1].split("/")[0];
			}
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
		return domain;
	}
}
