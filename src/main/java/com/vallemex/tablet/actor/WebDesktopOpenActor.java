/*
 * Opens the web desktop in a viewer. fetch starts a GetWebUrlTask on the high-priority executor,
 * which asks WebAppService for the URL off the UI thread and opens a non-empty result with
 * ACTION_VIEW. The static running flag makes fetch and postfetch do nothing while a lookup is in
 * progress.
 */
package com.vallemex.tablet.actor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vallemex.common.Constants;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.logic.WebAppService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;

public class WebDesktopOpenActor extends AbstractActor {
    
    private Context ctx;
    /**
     * Shared across all instances. It is set to true in doInBackground and back to false in
     * onPostExecute.
     */
    public static boolean running = false;
    
    public static WebDesktopOpenActor newInstance(Context ctx) {
        WebDesktopOpenActor instance = new WebDesktopOpenActor();
        instance.ctx = ctx;
        
        return instance;
    }

    @Override
    protected void fetch() {
        // A request made while a lookup is running is dropped, not queued.
        if(!running) {
            new GetWebUrlTask().executeOnExecutor(Constants.HIGH_EXECUTOR, new String[] { "" });
        }
    }
    
    @Override
    protected void postfetch() {
        // The event is reported only when running is false, which skips calls made while a lookup
        // is running.
        if(!running) {
            FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_webdesktop));
        }
    }
    
    class GetWebUrlTask extends HighAsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // The flag is raised on the worker thread, so a second fetch made before this line
            // runs can still start another task.
            running = true;
            String s = null;
            try {
                if(ctx != null) {
                    // The result stays null if the context is null or the service throws, and
                    // onPostExecute then opens nothing.
                    s = WebAppService.create().getWebDesktopUrl(ctx, "");   
                }
            } catch (Exception e) {}
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared before the result is checked, so a failed lookup does not block the next
            // request.
            running = false;
            if(!StringUtil.isEmpty(result)) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
                    ctx.startActivity(i);
                }
                catch(Exception e) {

                }
            }
        }
    }
}
