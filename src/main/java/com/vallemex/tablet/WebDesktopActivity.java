/*
 * Shows a web page in a WebView and offers a menu of app screens. onCreate sets up the WebView
 * (JavaScript, zoom, DOM storage, file access and an app cache that is read before the network),
 * then starts GetWebUrlTask on Constants.EXECUTOR. The task asks WebAppService for the URL off the
 * main thread. Its onPostExecute hides the loading layout and then either loads that URL or shows
 * a network error toast. Every menu choice first requires a network connection, then opens
 * settings, accounts, the web desktop actor or a feedback intent.
 */
package com.vallemex.tablet;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.Constants;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.PackageUtil;
import com.vallemex.common.wz.IntentFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.actor.WebDesktopOpenActor;
import com.vallemex.tablet.logic.WebAppService;

public class WebDesktopActivity extends AbstractAuthActivity {
    
    /**
     * Static, so all instances share it; setInitialScale reads it as a percentage, where 100 means
     * the page is shown unscaled.
     */
    static int scaleValue = 100;
    /**
     * Static default zoom density given to setDefaultZoom in onCreate; changing it only affects
     * WebViews set up afterwards.
     */
    static WebSettings.ZoomDensity dencity = WebSettings.ZoomDensity.MEDIUM;
    static final String CallbackClassName = CallbackClient.class.getSimpleName();
    WebView webView;
    LinearLayout loadingLayout;
    int width = 0;
    int height = 0;
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate
    (
        Bundle savedInstanceState
    ) 
    {
        super.onCreate(savedInstanceState);
        
        super.setContentView(
            R.layout.activity_web_desktop
        );
        
        super.getActionBar().setDisplayHomeAsUpEnabled(
            true
        );
        
        ActivityManager.add(
            this
        );
        
        // Creates the CookieSyncManager singleton, which must exist before any code calls
        // CookieSyncManager.getInstance, so WebView cookies can be synced.
        CookieSyncManager.createInstance(
            this
        );
        
        // Both views must be looked up before the task starts, because its onPostExecute reads
        // these fields.
        webView =  
            (WebView)findViewById(
                R.id.activity_web_desktop);
        
        loadingLayout = 
            (LinearLayout)findViewById(
                R.id.activity_web_desktop_loading_layout);
        
        webView.setScrollBarStyle(
            WebView.SCROLLBARS_OUTSIDE_OVERLAY
        );
        webView.setScrollbarFadingEnabled(
            false
        );
        // Turning JavaScript on is what the SetJavaScriptEnabled lint suppression on onCreate
        // covers.
        webView.getSettings().setJavaScriptEnabled(
            true
        );
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
            true
        );
        webView.getSettings().setDefaultZoom(
            dencity
        );
        webView.getSettings().setBuiltInZoomControls(
            true
        );
        webView.getSettings().setSupportZoom(
            true
        );
        webView.getSettings().setPluginState(
            WebSettings.PluginState.ON
        );
        webView.getSettings().setDomStorageEnabled(
            true
        );
        
        webView.getSettings().setRenderPriority(
            WebSettings.RenderPriority.HIGH
        );
        webView.getSettings().setAllowFileAccess(
            true
        );
        webView.getSettings().setLightTouchEnabled(
            true
        );
        webView.getSettings().setSaveFormData(      
            true
        );
        webView.getSettings().setEnableSmoothTransition(
            true
        );

        // The cache size limit and cache path below only matter while the app cache is enabled
        // here.
        webView.getSettings().setAppCacheEnabled(
            true
        );
        webView.getSettings().setAppCacheMaxSize(
            1024 * 1024 * 128 // 128 MB
        );
        webView.getSettings().setAppCachePath(
            FileUtil.cacheDirectory()
        );
        // Uses cached resources whenever they exist, even expired ones, and goes to the network
        // only on a cache miss, so a page can be shown stale.
        webView.getSettings().setCacheMode(
            WebSettings.LOAD_CACHE_ELSE_NETWORK
        );
        
        webView.setInitialScale(
            scaleValue
        );
        // With a WebViewClient set, links open inside this WebView instead of handing off to a
        // browser.
        webView.setWebViewClient(
            new CallbackClient()
        );
        
        // The single empty string argument is ignored; doInBackground takes no input from params.
        new GetWebUrlTask().executeOnExecutor(
            Constants.EXECUTOR,
            new String[] { 
                "" 
            }
        );
    }
    
    @Override
    public boolean onCreateOptionsMenu
    (
        Menu menu
    ) 
    {
        super.getMenuInflater().inflate(
            R.menu.web_desktop_menu, 
            menu
        );
        
        // Returning true makes the inflated menu visible.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected
    (
        MenuItem item
    ) 
    {
        // Stays false for ids not matched below, so those selections go on to other handlers.
        boolean handled = false;
        
        // This check runs before any item is handled, Up included, so with no network every choice
        // only shows a toast and returns false.
        if ( ! NetworkUtil.isAvailable(
            ctx())
        )
        {
            ToastFactory.show(
                ctx(), 
                getString(
                    R.string.err_network
                )
            );
            return handled;
        }
        
        int id = item.getItemId();
        
        if(id == android.R.id.home) 
        {
            // Up behaves exactly like the back key.
            onBackPressed();
            
            handled = true;
        }
        else if (id == R.id.menu_settings) 
        {
            Intent i = new Intent(
                ctx(), 
                SettingActivity.class
            );
            
            startActivity(
                i
            );
            
            handled = true;
        }
        else if (id == R.id.menu_accounts) 
        {
            Intent i = new Intent(
                ctx(), 
                SettingAccountActivity.class
            );
            
            startActivity(
                i
            );
            
            handled = true;
        } 
        else if (id == R.id.menu_webdesktop) 
        {
            WebDesktopOpenActor.newInstance(ctx()).act();
            handled = true;
        } 
        else if (id == R.id.menu_feedback) 
        {
            Intent i = null;
            
            // Any failure to build or start the feedback intent, such as no app accepting it, is
            // swallowed and the item still counts as handled.
            try 
            {
                i = IntentFactory.createFeedbackIntent(
                    ctx(), 
                    PackageUtil.version(
                        ctx()));
                
                startActivity(
                    i);
            } 
            catch (Exception e) 
            {
                // Do nothing
            }
            
            handled = true;
        }
        
        return handled;
    }
    
    @Override
    protected void onSaveInstanceState
    (
        Bundle outState
    ) 
    {
        // Only delegates and saves no extra state, so after recreation onCreate fetches the URL
        // again.
        super.onSaveInstanceState(
            outState);
    }
    
    @Override
    protected void onRestoreInstanceState
    (
        Bundle savedInstanceState
    ) 
    {
        super.onRestoreInstanceState(
            savedInstanceState);
    }
    
    /**
     * AsyncTask
     */
    class GetWebUrlTask extends AsyncTask<
    String, Integer, String> 
    {
        /**
         * Runs on the executor thread; any exception, or a null from the service, yields null,
         * which onPostExecute treats as a network error.
         */
        @Override
        protected String doInBackground(
        String... params
        ) 
        {
            String data = null;
            
            try 
            {
                data = WebAppService.create(
                    ).getWebDesktopUrl(
            			ctx(),
            			""
                );
            } 
            catch (Exception e) 
            {
            }
            
            return data;
        }
        
        @Override
        protected void onPostExecute(
        String params
        ) 
        {
            // The loading layout is hidden in both outcomes, success and failure.
            if ( loadingLayout != null ) 
            {
                loadingLayout.setVisibility(
                    View.GONE);
            }
            
            // A null URL means the fetch failed, so the WebView keeps whatever it already had.
            if ( params == null ) 
            {
                ToastFactory.show(
                    ctx(), 
                    getString(
                        R.string.err_network
                    )
                );
            }
            else if ( webView != null ) 
            {
                webView.loadUrl(
                    params);
            }
        }
    }
    
    /**
     * Static, so it holds no reference to the activity; both overrides are empty and add nothing
     * to the default WebViewClient behaviour.
     */
    static class CallbackClient extends WebViewClient 
    {
        
        @Override
        public void onPageStarted(
            WebView view, 
            String url, 
            Bitmap favicon
        )
        {
        }

        @Override
        public void onPageFinished(
            WebView view, 
            String url
        )
        {
        }
    }
    
}
