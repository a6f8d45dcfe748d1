/*
 * Tabbed base activity in which each action bar tab position opens a different activity. Selecting
 * another tab starts that activity, and the tab being left sends a delayed message that puts this
 * activity's own tab back in the bar. onCreateActionBar must run before the tabs work, because it
 * sets the tabIndex and bar that the listener reads. The class also offers a pop-up dialog with
 * clickable links, whose positive button stores a do-not-show preference.
 */
package com.vallemex.tablet;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.ActionBarFactory;
import com.vallemex.common.wz.ToastFactory;

public abstract class AbstractTabActivity extends AbstractAuthActivity {
    
    /**
     * Runs on the looper of the thread that creates it; after the delay it reselects index only if
     * the bar shows another tab, so repeated messages do nothing.
     */
    static class ActionBarChangeHandler extends Handler {
        
        ActionBar bar;
        int index;
        
        public ActionBarChangeHandler(final ActionBar bar, final int index) {
            this.bar = bar;
            this.index = index;
        }
        
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (this.index != this.bar.getSelectedNavigationIndex()) {
                this.bar.setSelectedNavigationItem(this.index);
            }
        }
    }
    
    class TabClient implements ActionBar.TabListener {
        
        @Override
        public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            int position = tab.getPosition();
            // Selecting the current tab, including when the bar is set back to it, starts nothing.
            if (tabIndex == position) {
                return;
            }
            start(position);
        }
        
        @Override
        public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            // DO NOTHING :)
        }
        
        @Override
        public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            // Example: on tab 0 the user taps tab 2. Tab 0 is unselected and schedules a restore
            // to 0, and tab 2 starts TabCollectionActivity. A second later this bar returns to tab
            // 0, which fires onTabSelected with position 0 and stops at the check above.
            new ActionBarChangeHandler(bar, tabIndex).sendMessageDelayed(
                    new Message(), 1000);
        }
        
    }
    
    public static boolean ALERT_DIALOG_POPUP = false;
    
    /**
     * Builds, without showing, a cancelable dialog whose message has clickable web links; the
     * close button only dismisses it.
     */
    public static AlertDialog create(final Context ctx) {
        TextView message = new TextView(ctx);
        final SpannableString s = new SpannableString(
                ctx.getText(R.string.pop_message));
        Linkify.addLinks(s, Linkify.WEB_URLS);
        message.setPadding(4, 4, 4, 4);
        message.setText(s);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.pop_title);
        builder.setCancelable(true);
        
        builder.setNegativeButton(ctx.getString(R.string.lbl_close),
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int id) {
                        DialogDismisser.dismiss(dialog);
                    }
                });
        builder.setPositiveButton(ctx.getString(R.string.pop_do_not_show),
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int id) {
                        // Stores the value 1 under do_not_show_value before dismissing.
                        PrefsUtil.add(ctx, "do_not_show_value", "1");
                        DialogDismisser.dismiss(dialog);
                    }
                });
        
        builder.setView(message);
        return builder.create();
    }
    
    private int tabIndex = 0;
    private ActionBar bar = null;
    
    public AbstractTabActivity() {
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * tabIndex is set before the factory selects index, so the resulting onTabSelected sees the
     * same position and starts nothing; existing tabs are removed first because the factory always
     * adds four more.
     */
    protected void onCreateActionBar(final int index) {
        tabIndex = index;
        getActionBar().removeAllTabs();
        bar = ActionBarFactory.get(this, new TabClient(), index);
    }
    
    protected void onCreateActionBar(final int index, final String title) {
        tabIndex = index;
        getActionBar().removeAllTabs();
        bar = ActionBarFactory.get(this, new TabClient(), index);
        // The title is set after the factory, which turns title display on.
        getActionBar().setTitle(title);
    }
    
    protected void start(final int position) {
        // Positions match the factory's tab order, and any other value starts nothing.
        if (position == 0) {
            this.startActivity(new Intent(ctx(), TabCloudActivity.class));
        } else if (position == 1) {
            this.startActivity(new Intent(ctx(), TabMetaFileActivity.class));
        } else if (position == 2) {
            this.startActivity(new Intent(ctx(),
                    TabCollectionActivity.class));
        } else if (position == 3) {
            this.startActivity(new Intent(ctx(), TabSharedActivity.class));
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
            ToastFactory.show(ctx(),
                    StrCacheMap.str(ctx(), R.string.err_network));
            return false;
        }
        
        int id = item.getItemId();
        // Home is consumed here without calling onBackPressed, unlike the base class.
        if (id == android.R.id.home) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
}
