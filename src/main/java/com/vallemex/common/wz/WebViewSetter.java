/*
 * Applies one fixed WebView setup: screen kept on, JavaScript and DOM storage on, pinch zoom
 * without on-screen controls, pages fitted to the screen width, and no cache; a null view is
 * ignored.
 */
package com.vallemex.common.wz;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewSetter {

    @SuppressLint("SetJavaScriptEnabled")
    public static void set(final WebView webView) {
        if (webView == null) {
            return;
        }
        webView.setKeepScreenOn(true);
        webView.setScrollContainer(true);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setDisplayZoomControls(false);
        setting.setBuiltInZoomControls(true);
        
        setting.setSupportZoom(true);
        
        setting.setDomStorageEnabled(true);
        setting.setLoadsImagesAutomatically(true);
        setting.setLoadWithOverviewMode(true);
        setting.setUseWideViewPort(true);
        
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        // LOAD_NO_CACHE fetches every resource from the network, so pages can't load offline.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

}
