/*
 * Shares a file's link through the system share sheet: newInstance stores the context, file name
 * and URL, fetch sends them as a plain-text ACTION_SEND, and postfetch reports the reshare event.
 */
package com.vallemex.tablet.actor;

import android.content.Context;
import android.content.Intent;

import com.vallemex.common.util.StrCacheMap;
import com.vallemex.tablet.R;
import com.vallemex.tablet.util.FlurryWrapper;

public class SharedReshareActor extends AbstractActor {
    
    private Context ctx;
    private String url;
    private String fileName;
    
    /**
     * The context must be able to start activities, because fetch launches the chooser from it.
     */
    public static SharedReshareActor newInstance(Context ctx, String fileName, String url) {
        SharedReshareActor instance = new SharedReshareActor();
        instance.ctx = ctx;
        instance.fileName = fileName;
        instance.url = url;
        return instance;
    }
    
    @Override
    protected void fetch() {
        try {
            // Any failure, such as a missing handler, is swallowed, so fetch never throws.
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            
            // The file name goes in as the title and the URL as the shared text.
            share.putExtra(android.content.Intent.EXTRA_TITLE, fileName);
            share.putExtra(android.content.Intent.EXTRA_TEXT, url);
            
            ctx.startActivity(Intent.createChooser(share, StrCacheMap.str(ctx, R.string.lbl_action_share_context_title)));  
        }
        catch(Exception e) {
            
        }
    }

    @Override
    protected void postfetch() {
        // Reports the reshare event, named by a string resource, through FlurryWrapper.
        FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_shared_reshare));
    }
}
