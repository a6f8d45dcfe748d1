/*
 * Keeps every link inside the same WebView, logs failures when a page starts or a URL loads, and
 * marks the view with a loaded tag once a page finishes.
 */
package com.vallemex.common.wz;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;

public class DefaultWebViewClient extends WebViewClient {

    class MyJavaScriptInterface {

        public void showHTML(final String html) {
        }

    }

    static final String CNAME = DefaultWebViewClient.class.getSimpleName();

    Context c;

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        try {
            super.onPageStarted(view, url, favicon);
        } catch (Exception ex) {
            Logger.e(CNAME, ExceptionUtil.exception(ex));
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        // Loading the URL here and returning true keeps navigation in this view instead of handing
        // it to another app; a failed load is logged and still counts as handled.
        Logger.d(CNAME, "shouldOverrideUrlLoading.url=" + url);
        try {
            webView.loadUrl(url);
        } catch (Exception ex) {
            Logger.e(CNAME, ExceptionUtil.exception(ex));
        }
        return true;
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
        // The loaded tag is shared with the chrome client, which sets it at 95 percent progress.
        if (webView != null) {
            webView.setTag("loaded");
        }
    }

}
