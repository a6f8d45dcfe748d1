/*
 * Opens a URL with the first app that handles ACTION_VIEW for it, and reports the event through
 * FlurryWrapper.
 */
package com.vallemex.tablet.actor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.util.FlurryWrapper;

public class UrlOpenActor extends AbstractActor {

    private Context ctx;
    private String url;
    
    public static UrlOpenActor newInstance(Context ctx, String url) {
        UrlOpenActor instance = new UrlOpenActor();
        instance.ctx = ctx;
        instance.url = url;
        
        return instance;
    }
    @Override
    protected void fetch() {
        // A null or empty URL does nothing. Start failures, such as no app handling the URI, are
        // swallowed.
        if(!StringUtil.isEmpty(url)) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ctx.startActivity(i);
            }
            catch(Exception e) {
                
            }
        }
    }

    @Override
    protected void postfetch() {
        // Reports under the file-open event name, the same event used for opening files.
        FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_file_open));
    }
}
