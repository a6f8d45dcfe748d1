/*
 * Base activity that links each screen to app-wide concerns. It registers a shared screen on/off
 * receiver for its lifetime, locks the passcode in onStop once the app has left the foreground,
 * and shows PasscodeCheckActivity on the next onResume. It also builds an options menu with a
 * search view. Menu items other than home need a network connection, and the others open settings,
 * accounts, the web desktop or a feedback mail. Subclasses can override isAlwaysExpanded and ctx
 * to change the search layout and the context used.
 */
package com.vallemex.tablet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.Window;
import android.widget.SearchView;

import com.vallemex.common.receiver.ScreenReceiver;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.PackageUtil;
import com.vallemex.common.wz.IntentFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.actor.WebDesktopOpenActor;
import com.vallemex.tablet.listener.SearchListener;
import com.vallemex.tablet.logic.SecurityService;
import com.vallemex.tablet.util.FlurryWrapper;

import java.lang.reflect.Method;

public abstract class AbstractActivity extends Activity {

    /**
     * Process-wide flag shared by every activity, read and written through the static accessors
     * below.
     */
    public static boolean isForceUpdate = false;

    protected final String CNAME = getClass().getSimpleName();
    /**
     * One static filter serves all instances, and the instance initializer adds the screen-off
     * action before onCreate registers the receiver with it.
     */
    static IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    {
        filter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    /**
     * Set only when the default display reports a 180 degree rotation in onCreate.
     */
    boolean isLandscape = false;
    private Display display = null;

    protected MenuItem searchItem;
    protected SearchView searchView;

    /**
     * Calls Window.setUiOptions by reflection with a fixed int, and a missing method or a failed
     * call is only logged.
     */
    @SuppressLint("14")
    protected void onLoadSplitActionBar() {
        Window window = getWindow();
        try {
            @SuppressWarnings("rawtypes")
            Class[] parameterTypes = new Class[1];
            parameterTypes[0] = Integer.TYPE;
            Method setUiOptions = window.getClass().getMethod("setUiOptions",
                    parameterTypes);
            Object[] args = new Object[1];
            args[0] = Integer.valueOf(9);
            setUiOptions.invoke(window, args);
        } catch (Exception e) {
            Logger.e(CNAME, ExceptionUtil.exception(e));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Each activity registers the same singleton receiver and unregisters it in onDestroy.
        registerReceiver(ScreenReceiver.getInstance(), filter);

        super.onCreate(savedInstanceState);
        FlurryWrapper.onPageView();
        display = getWindowManager().getDefaultDisplay();
        if (display.getOrientation() == Surface.ROTATION_180) {
            isLandscape = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zero resource ids turn off the transition animation.
        overridePendingTransition(0, 0);
        if (searchView != null) {
            searchView.clearFocus();
        }
        // Both checks must pass; hookPause sets the lock in onStop, so coming back from another
        // app opens the passcode screen on top of this one.
        if (SecurityService.instance().isLockPasscode(ctx())
                && SecurityService.instance().isPasscodeEnable(ctx())) {
            startActivity(new Intent(ctx(), PasscodeCheckActivity.class));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        hookPause();

        // collapseActionView exists only from API 14, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && searchItem != null) {
            closeSearchView(searchItem);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver isn't
            // registered for this context, and here that case is logged instead of crashing.
            unregisterReceiver(ScreenReceiver.getInstance());
        } catch (Exception ex) {
            Logger.e(CNAME, ExceptionUtil.exception(ex));
        }
    }

    /**
     * Locks the passcode when this app's process is no longer in the foreground and a passcode is
     * enabled. If the process state can't be read, it returns without locking.
     */
    public void hookPause() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        try {
            // Fills in this process's importance, which the check below needs to tell foreground
            // from background.
            ActivityManager.getMyMemoryState(info);
        } catch (Exception ex) {
            Logger.e(CNAME, ExceptionUtil.exception(ex));
            return;
        }
        // lock the passcode when another app comes to the foreground
        if (info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && SecurityService.instance().isPasscodeEnable(ctx())) {
            SecurityService.instance().lockPasscode(ctx());
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void closeSearchView(MenuItem searchItem) {
        if (searchItem == null || searchView == null) {
            return;
        }
        String methodName = "collapseActionView";
        try {
            Method method = searchItem.getClass().getMethod(methodName);
            method.invoke(searchItem);
        } catch (Exception ex) {
            Logger.e(CNAME, ExceptionUtil.exception(ex));
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void setSearchView(final MenuItem searchItem) {
        SearchListener sListener = new SearchListener(ctx(), searchView);
        if (isAlwaysExpanded()) {
            searchView.setIconifiedByDefault(false);
        } else {
            String methodName = "setShowAsActionFlags";
            try {
                Method method = searchItem.getClass().getMethod(methodName,
                        int.class);
                // Shows the item in the bar when there is room and lets it collapse into its icon.
                method.invoke(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            } catch (Exception ex) {
                Logger.e(CNAME, ExceptionUtil.exception(ex));
            }
        }
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Without a search manager the hint and searchable info stay unset.
        if (null != searchManager) {
            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            searchView.setQueryHint(getString(R.string.hint_search));
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(sListener);
    }

    /**
     * Subclasses return true to keep the search view expanded instead of collapsible.
     */
    protected boolean isAlwaysExpanded() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getMenuInflater().inflate(R.menu.menu, menu);

        if (menu.findItem(R.id.menu_search) != null) {

            searchItem = menu.findItem(R.id.menu_search);
            searchView = (SearchView) searchItem.getActionView();
            SearchListener sListener = new SearchListener(ctx(), searchView);
            searchView.setOnQueryTextListener(sListener);
            searchView.setOnCloseListener(sListener);

            // for support actionbar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // On API 14 and up the menu is reported as handled here without calling super;
                // below that, or with no search item, super decides.
                setSearchView(menu.findItem(R.id.menu_search));
                return true;
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public static boolean isForceUpdate() {
        return isForceUpdate;
    }

    public static void setForceUpdate(boolean isForceUpdate) {
        AbstractActivity.isForceUpdate = isForceUpdate;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no network, every item except home, settings included, is refused with a toast and
        // false.
        if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
            ToastFactory.show(ctx(), getString(R.string.err_network));
            return false;
        }

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home acts as back.
            onBackPressed();
            return true;
        } else if (id == R.id.menu_settings) {
            Intent intent = new Intent(ctx(), SettingActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_accounts) {
            Intent intent = new Intent(ctx(), SettingAccountActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_webdesktop) {
            WebDesktopOpenActor.newInstance(ctx()).act();
            return true;
        } else if (id == R.id.menu_feedback) {
            // A null context or an empty version raises ValleMexException, and a missing mail app
            // makes startActivity throw; both are swallowed, and the item still counts as handled.
            try {
                Intent intent = IntentFactory.createFeedbackIntent(ctx(),
                        PackageUtil.version(ctx()));
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns this, and subclasses can override it to change the context every helper here uses.
     */
    protected Context ctx() {
        return this;
    }

}
