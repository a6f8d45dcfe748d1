/*
 * Mirrors page-load progress on a ProgressBar scaled 0 to 100, hides the bar once loading nears
 * completion, and tags the WebView as loaded.
 */
package com.vallemex.common.wz;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class DefaultChromeClient extends WebChromeClient {

    final static int MAX_VALUE = 100;
    static final String CNAME = DefaultChromeClient.class.getSimpleName();

    private ProgressBar bar;

    /**
     * The bar must not be null, since the constructor calls setMax on it.
     */
    public DefaultChromeClient(final ProgressBar bar) {
        this.bar = bar;
        this.bar.setMax(MAX_VALUE);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (bar != null) {
            bar.setProgress(newProgress);
            // At 95 or more the bar hides and the view gets the same loaded tag the web view
            // client sets when a page finishes.
            if (newProgress >= 95) {
                this.bar.setVisibility(View.GONE);
                view.setTag("loaded");
            } else {
                this.bar.setVisibility(View.VISIBLE);
            }
        }
    }

}
