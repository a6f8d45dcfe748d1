/*
 * Drives the app's Cloud tab, account settings, copy screen and share target under Robolectric
 * against the servers Host starts once for the class, and checks what the screens show against
 * what the server's own services report. The static helpers come in two kinds. Some call the app's
 * service classes directly (consent, root, upload, items, names, id) to seed or verify server
 * state. Others act on views as a user would (tap, longPress, ok, nameFolder). Each test first
 * calls Host.signUp, then seeds data, opens screens and polls with Host.waitUntil until background
 * tasks settle, because loading runs off the main thread.
 */
package com.vallemex.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.tablet.db.cache.ServerListDataSource;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.CloudService;
import com.vallemex.tablet.logic.FileService;
import com.vallemex.tablet.logic.FolderService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.ServiceNameMapper;
import com.vallemex.tablet.vo.CloudVO;
import com.vallemex.tablet.vo.ServiceFolderVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Cloud tab, browsing a cloud, connecting and disconnecting clouds, and creating,
 * renaming, deleting and copying files, from the app's screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /**
     * Runs once before any test in the class; every service call and screen below needs the
     * servers running.
     */
    @BeforeClass
    public static void servers() throws Exception {
        // The returned description is ignored here.
        Host.startServers();
    }

    /** The app's reload flags are static; earlier tests in this JVM may have left them raised. */
    @Before
    public void clearReloadFlags() {
        // Tabs read these static flags when they resume, so a flag left raised by another test
        // would make a freshly built tab take the reload path;
        // blankCloudListTakesTheServersListOnAForcedRefresh raises the force flag on purpose.
        AbstractActivity.setForceUpdate(false);
        UpdateChecker.isUpdate = false;
        UpdateChecker.isGridUpdate = false;
    }

    // ------------------------------------------------------------------ helpers

    static Application app() {
        // The Robolectric application of the current test, used as the Context for every service
        // call and string lookup.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Formats the resource with args, so assertions compare against exactly the text the app
     * builds from the same resource.
     */
    static String str(int id, Object... args) {
        return app().getString(id, args);
    }

    /**
     * Only the latest toast is kept, so a wait on toast text fails if another toast replaces the
     * expected one before the check.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Asks the server to connect a service and does what the browser does with its consent page. */
    static void consent(String service) throws Exception {
        // The consent page's body is discarded; only the server's handling of the request matters,
        // and it leaves the service connected for the signed-in user.
        read(CloudService.create().getConnectionUrl(app(), service).oAuthUrl);
    }

    static String read(String url) throws Exception {
        // try-with-resources closes the stream; readAllBytes reads to end of stream and the bytes
        // are decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The id of the root folder of a connected service, as the server lists it. */
    static String root(String serviceName) throws Exception {
        // Returns the prefix of the first listed service whose serviceName matches; the tests use
        // that prefix as the service's root folder id.
        for (CloudVO vo : CloudService.create().getServices(app(), "ALL", 30000)) {
            if (vo.serviceName.equals(serviceName)) return vo.prefix;
        }
        // Not in the list, so the test fails, naming the service.
        throw new AssertionError(serviceName + " is not connected");
    }

    /** Uploads a file through the app's FileService; servicePath is "<root id>[/folder...]". */
    static void upload(String servicePath, String name, byte[] data) throws Exception {
        // The display name becomes the temp file's suffix, e.g. "upload123sun.png", so the local
        // file keeps the extension; the server receives name separately.
        final File f = File.createTempFile("upload", name);
        Files.write(f.toPath(), data);
        // A false result fails the test here rather than at a later, less obvious assertion.
        assertTrue(FileService.create().upload(app(), servicePath, name, f));
    }

    static byte[] png() {
        // The 40-pixel width is the marker later waits look for to tell that a cell shows this
        // image rather than a default icon.
        final Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the bytes.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static List<ServiceFolderVO> items(String folderId) throws Exception {
        // One request for the folder's content; callers treat its items as the server's current
        // state.
        return FolderService.create().getFolderContent(app(), folderId, "ALL", 0, 10000).items;
    }

    /** The names in a folder, as the server lists them. */
    static List<String> names(String folderId) throws Exception {
        final List<String> names = new ArrayList<String>();
        // Names come back in the server's listing order, which assertions compare against.
        for (ServiceFolderVO vo : items(folderId)) names.add(vo.name);
        return names;
    }

    static String id(String folderId, String name) throws Exception {
        // The first item with that name wins; with duplicate names the later ids are never
        // returned.
        for (ServiceFolderVO vo : items(folderId)) if (vo.name.equals(name)) return vo.id;
        throw new AssertionError(name + " not in " + folderId);
    }

    static List<String> gridNames(GridView grid) {
        final List<String> names = new ArrayList<String>();
        // The adapter null check sits in the loop condition, so a grid with no adapter yet gives
        // an empty list instead of throwing.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            names.add(((ServiceFolderVO) grid.getAdapter().getItem(i)).name);
        }
        return names;
    }

    static int position(AdapterView<?> view, String name) {
        // Matches folder items by name and cloud rows by displayName, so one helper serves grids,
        // cloud lists and the copy and share lists; items of any other type are skipped.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            final Object item = view.getAdapter().getItem(i);
            if (item instanceof ServiceFolderVO && ((ServiceFolderVO) item).name.equals(name)) return i;
            if (item instanceof CloudVO && ((CloudVO) item).displayName.equals(name)) return i;
        }
        throw new AssertionError("no " + name);
    }

    /** Taps the row or cell showing name. */
    static void tap(AdapterView<?> view, String name) {
        final int i = position(view, name);
        // getChildAt indexes only the visible children, so the adapter position is shifted by the
        // first visible position; a row scrolled out of view gives a null child.
        view.performItemClick(view.getChildAt(i - view.getFirstVisiblePosition()), i, i);
    }

    /** The Cloud tab as the app opens it after sign-in, once its list holds the rows from the server. */
    static TabCloudActivity cloudTab() throws Exception {
        // setup() takes the activity through create, start and resume, as Android does when the
        // tab opens.
        final TabCloudActivity tab = Robolectric.buildActivity(TabCloudActivity.class).setup().get();
        final ListView list = cloudList(tab);
        // Waiting for "New Connection" as the last row, not for any row, ensures the list has been
        // filled completely rather than merely started.
        Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && "New Connection".equals(((CloudVO) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).displayName));
        return tab;
    }

    static ListView cloudList(TabCloudActivity tab) {
        // The list fragment's container is found first, then the standard list view inside it.
        return (ListView) tab.findViewById(R.id.activity_tab_cloud_list).findViewById(android.R.id.list);
    }

    static List<String> cloudNames(ListView list) {
        final List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((CloudVO) list.getAdapter().getItem(i)).displayName);
        return names;
    }

    /** Taps a cloud on the Cloud tab; returns the grid of the detail pane once the first page is shown. */
    static GridView openCloud(TabCloudActivity tab, String displayName) throws Exception {
        tap(cloudList(tab), displayName);
        return loadedGrid(tab);
    }

    static GridView loadedGrid(android.app.Activity activity) throws Exception {
        // The grid can exist before its first page arrives, so the wait also needs the detail
        // fragment's isLoading field to be false.
        Host.waitUntil(() -> {
            final GridView g = (GridView) activity.findViewById(R.id.fr_folder_detail_gridview);
            return g != null && !isLoading(detail(activity));
        });
        return (GridView) activity.findViewById(R.id.fr_folder_detail_gridview);
    }

    static Fragment detail(android.app.Activity activity) {
        // The Cloud tab hosts the detail fragment in its own pane; every other activity is looked
        // up under the folder-detail pane, which FolderActivity uses.
        final int pane = activity instanceof TabCloudActivity ? R.id.activity_tab_cloud_detail_layout : R.id.activity_folder_detail_layout;
        return activity.getFragmentManager().findFragmentById(pane);
    }

    static Object field(Object o, String name) throws Exception {
        // Starts at the runtime class and walks up, because the field may be declared in a
        // superclass of the fragment.
        Class<?> c = o.getClass();
        while (true) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                // Past Object with no match, the last NoSuchFieldException is rethrown.
                if (c == null) throw e;
            }
        }
    }

    static boolean isLoading(Object fragment) {
        try {
            // Reads the fragment's private flag; any reflection failure becomes an AssertionError
            // so callers inside wait lambdas need no throws clause.
            return (Boolean) field(fragment, "isLoading");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Long-presses a cell, as the user starts the action mode, and returns the mode. */
    static ActionMode longPress(android.app.Activity activity, GridView grid, String name) throws Exception {
        final int i = position(grid, name);
        // Calls the long-click listener directly, without a touch; the fragment stores the mode it
        // starts in its actionMode field, which is read back.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
        return (ActionMode) field(detail(activity), "actionMode");
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean progressShowing() {
        // Only the latest dialog is checked, so an older progress dialog still showing behind
        // another dialog goes unnoticed.
        final Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ProgressDialog && d.isShowing();
    }

    /** Types into the folder-name dialog FolderCreateActor shows, and presses OK. */
    static void nameFolder(String name) {
        // Takes the latest alert as the name dialog, so call it right after the action that opens
        // it.
        final AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.dialog_folder_edittext)).setText(name);
        ok(dialog);
    }

    // ------------------------------------------------------------------ 12: the Cloud tab

    /** The Cloud tab lists MyStorage first, 4shared last among the clouds, then "New Connection". */
    @Test
    public void cloudTabListsConnectedClouds() throws Exception {
        // Services are connected in the order 4shared, Dropbox, BoxNet, yet the expected order
        // below differs, so the tab orders the list itself.
        Host.signUp();
        consent("4shared");
        consent("Dropbox");
        consent("BoxNet");
        final List<String> names = cloudNames(cloudList(cloudTab()));
        // Display names differ from service names: BoxNet shows as "Box", 4shared as "4Shared".
        assertEquals(Arrays.asList("My Storage", "Box", "Dropbox", "4Shared"), names.subList(0, 4));
        assertEquals("New Connection", names.get(names.size() - 1));
    }

    /** The cache: the list the server gave is kept per user and shown when the server can't be reached. */
    @Test
    public void cloudListComesFromTheCacheWhenOffline() throws Exception {
        Host.signUp();
        consent("Dropbox");
        cloudTab();
        // The cache row is keyed by the user id plus "_cloud"; its value is the server's list as
        // JSON text.
        final String cached = ServerListDataSource.newInstance(app()).get(AuthService.getUserId(app()) + "_cloud").value;
        assertTrue(cached, cached.contains("\"serviceName\":\"Dropbox\""));
        // Box is connected later: only the server's list has it.
        consent("BoxNet");
        // With the default network inactive NetworkUtil reports no network, and the next assertion
        // fails early if the shadow setting does not reach it.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        assertFalse(NetworkUtil.isAvailable(app()));
        final TabCloudActivity tab = Robolectric.buildActivity(TabCloudActivity.class).setup().get();
        final ListView list = cloudList(tab);
        // The cached list is shown, then the server's list is asked for; both tasks end.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) HighAsyncTask.THREAD_POOL_EXECUTOR;
        Host.waitUntil(() -> list.getAdapter() != null && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Box is absent and there is no "New Connection" row: the tab shows the cached list even
        // though the server now lists Box.
        assertEquals(Arrays.asList("My Storage", "Dropbox"), cloudNames(list));
    }

    /** Offline with nothing cached the list is blank, once however often; the next forced refresh makes its rows usable. */
    @Test
    public void blankCloudListTakesTheServersListOnAForcedRefresh() throws Exception {
        Host.signUp();
        final ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Offline before the tab is created, and the new user has nothing cached.
        shadowOf(cm).setDefaultNetworkActive(false);
        final ActivityController<TabCloudActivity> tab = Robolectric.buildActivity(TabCloudActivity.class).setup();
        final ListView list = cloudList(tab.get());
        // A single footer marks the blank list.
        Host.waitUntil(() -> list.getFooterViewsCount() == 1);
        // Kept so the wait below can tell when the forced reload has set a new adapter.
        final ListAdapter blank = list.getAdapter();
        AbstractActivity.setForceUpdate(true);
        // Pause and resume with the force flag raised run the tab's reload; still offline, the new
        // adapter is blank again with its one footer and the list disabled.
        tab.pause().resume();
        Host.waitUntil(() -> list.getAdapter() != blank);
        assertEquals(1, list.getFooterViewsCount());
        assertFalse(list.isEnabled());

        // Back online, a second forced reload reaches the server.
        shadowOf(cm).setDefaultNetworkActive(true);
        AbstractActivity.setForceUpdate(true);
        tab.pause().resume();
        final ListFragment fm = (ListFragment) tab.get().getFragmentManager().findFragmentById(R.id.activity_tab_cloud_list);
        // The fragment's own adapter is polled because the list view's adapter may wrap it with
        // the footer.
        Host.waitUntil(() -> fm.getListAdapter().getCount() > 0
                && "New Connection".equals(((CloudVO) fm.getListAdapter().getItem(fm.getListAdapter().getCount() - 1)).displayName));
        // Rows are usable again: the list is enabled and the footer removed.
        assertTrue(list.isEnabled());
        assertEquals(0, list.getFooterViewsCount());
    }

    // ------------------------------------------------------------------ 13: browsing

    /** A cloud opens as a grid with thumbnails in the detail pane; a folder opens FolderActivity. */
    @Test
    public void browseCloudFoldersAndFiles() throws Exception {
        Host.signUp();
        final String my = root("MyStorage");
        FolderService.create().create(app(), my, "Photos");
        upload(my, "sun.png", png());
        upload(my, "notes.txt", "hello".getBytes());
        upload(my + "/Photos", "beach.png", png());
        final TabCloudActivity tab = cloudTab();
        final GridView grid = openCloud(tab, "My Storage");
        // The expected order puts the folder before the two files.
        assertEquals(Arrays.asList("Photos", "notes.txt", "sun.png"), gridNames(grid));
        final String sun = id(my, "sun.png");
        // Child 2 is sun.png, by the order just asserted.
        final ImageView icon = (ImageView) grid.getChildAt(2).findViewById(R.id.fr_folder_detail_grid_item_imageview);
        // Width 40 appears only once the bitmap made by png() has been drawn as the cell's
        // thumbnail.
        Host.waitUntil(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 40);
        // The thumbnail is also stored on disk under the item id plus ".jpg".
        assertTrue(thumbnailOnDisk(sun));

        tap(grid, "Photos");
        // Tapping a folder in the tab's grid starts FolderActivity instead of browsing in place;
        // its intent is replayed to build it.
        final Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), next.getComponent().getClassName());
        final FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, next).setup().get();
        final ListView list = (ListView) folder.findViewById(R.id.activity_folder_list).findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // The new activity's detail pane lists the folder's content, only the uploaded image.
        assertEquals(Arrays.asList("beach.png"), gridNames(loadedGrid(folder)));
    }

    static boolean thumbnailOnDisk(String id) {
        try {
            // Checked exceptions become an AssertionError so the helper can be used in plain
            // assertions.
            return FileUtil.isGridThumbnailExist(id + ".jpg");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** In photo clouds (Picasa) folders show a thumbnail of an image inside them. */
    @Test
    public void photoCloudFoldersShowThumbnails() throws Exception {
        Host.signUp();
        consent("Picasaweb");
        // The service is listed as "Picasaweb" but shown as "Picasa".
        final String picasa = root("Picasaweb");
        FolderService.create().create(app(), picasa, "Album");
        upload(picasa + "/Album", "cat.png", png());
        final GridView grid = openCloud(cloudTab(), "Picasa");
        final String album = id(picasa, "Album");
        // The grid cache gets an entry for the album's id once a thumbnail for the folder has been
        // fetched; cell 0 is the album.
        Host.waitUntil(() -> CacheUtil.gridCache().get(album) != null);
        final ImageView icon = (ImageView) grid.getChildAt(0).findViewById(R.id.fr_folder_detail_grid_item_imageview);
        Host.waitUntil(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 40);
    }

    /** The grid loads 256 items, the next page when scrolled to the end, and reloads on refresh. */
    @Test
    public void gridPagesPast256AndRefreshes() throws Exception {
        Host.signUp();
        final String my = root("MyStorage");
        upload(my, "a.txt", "a".getBytes());
        // One file, then eight doublings: 1, 2, 4 up to 256 items, so z.txt makes 257 and lies
        // beyond the first page.
        for (int i = 0; i < 8; i++) {    // each copy of everything into the same folder doubles it
            final List<String> ids = new ArrayList<String>();
            for (ServiceFolderVO vo : items(my)) ids.add(vo.id);
            assertTrue(FileService.create().copyFiles(app(), my, ids.toArray(new String[0])));
        }
        upload(my, "z.txt", "z".getBytes());
        final TabCloudActivity tab = cloudTab();
        final GridView grid = openCloud(tab, "My Storage");
        // The first page holds 256 items.
        assertEquals(256, grid.getAdapter().getCount());
        // Selecting the last loaded position counts as scrolling to the end and triggers the next
        // page.
        grid.setSelection(255);
        Host.waitUntil(() -> grid.getAdapter().getCount() == 257);
        // z.txt is the 257th item, index 256, on the second page.
        assertEquals("z.txt", gridNames(grid).get(256));

        // z.txt removed and 0.txt added keep the total at 257; the refresh must start again from
        // the first page.
        FileService.create().removeFiles(app(), new String[] { id(my, "z.txt") });
        upload(my, "0.txt", "0".getBytes());
        assertTrue(shadowOf(tab).clickMenuItem(R.id.menu_refresh));
        // 0.txt at index 0 shows the grid was refilled from the server, and the count of 256 shows
        // only the first page was loaded.
        Host.waitUntil(() -> !isLoading(detail(tab)) && "0.txt".equals(((ServiceFolderVO) grid.getAdapter().getItem(0)).name));
        assertEquals(256, grid.getAdapter().getCount());
    }

    // ------------------------------------------------------------------ 14, 15: connections

    /** The account list of a SettingAccountActivity (AccountFragment in the header layout), once mapped. */
    static PreferenceFragment accounts(Intent intent) throws Exception {
        final SettingAccountActivity act = Robolectric.buildActivity(SettingAccountActivity.class, intent).setup().get();
        // AccountFragment is the only fragment in the header layout, so it is at index 0.
        final PreferenceFragment fm = (PreferenceFragment) act.getFragmentManager().getFragments().get(0);
        // The progress dialog is shown while accounts are mapped to rows; its end means ticks
        // reflect the server.
        Host.waitUntil(() -> !progressShowing());
        return fm;
    }

    static PreferenceFragment accounts() throws Exception {
        return accounts(new Intent(app(), SettingAccountActivity.class));
    }

    /** Taps a service's row. */
    static void tick(PreferenceFragment fm, String key) {
        final ListView list = (ListView) fm.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The preference list handles clicks by position, so no child view is needed; only
                // the first matching row is clicked.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    static boolean ticked(PreferenceFragment fm, String key) {
        // Assumes the key names a checkbox preference; other types throw ClassCastException.
        return ((CheckBoxPreference) fm.findPreference(key)).isChecked();
    }

    /** The OAuth dialog's WebView, once it has been asked to load the provider's page. */
    static WebView oauthWebView() throws Exception {
        Host.waitUntil(() -> {
            final Dialog d = ShadowDialog.getLatestDialog();
            // The dialog may show before its WebView has been asked to load anything, so the wait
            // needs both.
            return d != null && d.isShowing() && d.findViewById(R.id.dialog_web_viewer_webview) != null
                    && shadowOf((WebView) d.findViewById(R.id.dialog_web_viewer_webview)).getLastLoadedUrl() != null;
        });
        return (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_web_viewer_webview);
    }

    /** What the WebView does with the provider's page: loads it and follows its refresh; returns the page. */
    static String browse(WebView web) throws Exception {
        final String url = shadowOf(web).getLastLoadedUrl();
        final String page = read(url);
        // Looks for a refresh target written as url=... up to the closing double quote.
        final Matcher refresh = Pattern.compile("url=([^\"]+)\"").matcher(page);
        // The WebViewClient is told the page finished at the refresh target when there is one,
        // else at the page's own URL; the app reacts to that URL as it would to a real page load.
        shadowOf(web).getWebViewClient().onPageFinished(web, refresh.find() ? refresh.group(1) : url);
        return page;
    }

    /**
     * "New Connection" opens the accounts; ticking Dropbox shows the provider's consent page in
     * the dialog; once done Dropbox is ticked, and back on the Cloud tab the list holds it.
     */
    @Test
    public void connectCloudThroughOAuthDialog() throws Exception {
        Host.signUp();
        final ActivityController<TabCloudActivity> tab = Robolectric.buildActivity(TabCloudActivity.class).setup();
        Host.waitUntil(() -> cloudList(tab.get()).getAdapter() != null && cloudNames(cloudList(tab.get())).contains("New Connection"));
        tap(cloudList(tab.get()), "New Connection");
        final PreferenceFragment fm = accounts(shadowOf(tab.get()).getNextStartedActivity());
        // The Cloud tab goes to the background while the accounts screen is in front, as Android
        // would do.
        tab.pause().stop();
        tick(fm, "dropbox");
        final WebView web = oauthWebView();
        // The provider's page is loaded with JavaScript enabled.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        browse(web);
        Host.waitUntil(() -> ticked(fm, "dropbox") && !progressShowing());
        // The root id of the new connection starts with "dropbox:".
        assertTrue(root("Dropbox").startsWith("dropbox:"));
        // Returning to the tab reloads its list; Dropbox appears at index 1, right after My
        // Storage.
        tab.restart().start().resume();
        Host.waitUntil(() -> cloudNames(cloudList(tab.get())).indexOf("Dropbox") == 1);
    }

    /** Flickr is finished with the dialog's confirm button. */
    @Test
    public void connectFlickrWithConfirmButton() throws Exception {
        Host.signUp();
        final PreferenceFragment fm = accounts();
        tick(fm, "flickr");
        final WebView web = oauthWebView();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Unlike Dropbox, the page here asks to authenticate and leaves the dialog open after
        // loading.
        assertTrue(browse(web).contains("Authenticate"));
        assertTrue(dialog.isShowing());
        final View confirm = dialog.findViewById(R.id.web_viewer_button);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        // The confirm button completes the connection and closes the dialog.
        Host.waitUntil(() -> ticked(fm, "flickr") && !dialog.isShowing());
        assertTrue(root("Flickr").startsWith("flickr:"));
    }

    /** SugarSync only shows a message; a cloud the server already has connected is refused (04.005). */
    @Test
    public void connectRefusals() throws Exception {
        Host.signUp();
        final PreferenceFragment fm = accounts();
        tick(fm, "sugarsync");
        // The SugarSync message is shown at once, without a server round trip, so no wait is
        // needed.
        assertEquals(str(R.string.err_sugarsync_not_connect), toast());
        assertFalse(ticked(fm, "sugarsync"));
        // The screen was built before this connection, so the Box row is still unticked when
        // tapped.
        consent("BoxNet");
        tick(fm, "boxnet");
        // The server's refusal is shown with the display name "Box" before the error text.
        Host.waitUntil(() -> ("Box " + str(R.string.err_04_005)).equals(toast()));
        assertFalse(ticked(fm, "boxnet"));
    }

    /** Unticking a connected cloud and confirming disconnects it; a refused disconnect leaves it ticked. */
    @Test
    public void disconnectCloud() throws Exception {
        Host.signUp();
        consent("Dropbox");
        consent("BoxNet");
        final PreferenceFragment fm = accounts();
        assertTrue(ticked(fm, "dropbox") && ticked(fm, "boxnet"));
        // The screen still shows BoxNet ticked, so the app's own disconnect of it is refused.
        assertTrue(CloudService.create().disconnect(app(), "BoxNet"));    // meanwhile, elsewhere
        tick(fm, "boxnet");
        ok(latestAlert());
        // The failure toast starts with the service name "BoxNet", not the display name, and the
        // row stays ticked.
        Host.waitUntil(() -> ("BoxNet " + str(R.string.msg_disconnect_fail)).equals(toast()) && !progressShowing());
        assertTrue(ticked(fm, "boxnet"));
        tick(fm, "dropbox");
        ok(latestAlert());
        Host.waitUntil(() -> ("Dropbox " + str(R.string.msg_disconnect_ok)).equals(toast()) && !progressShowing());
        assertFalse(ticked(fm, "dropbox"));
        // Only one service remains connected on the server.
        assertEquals(1, CloudService.create().getServices(app(), "ALL", 30000).size());
    }

    // ------------------------------------------------------------------ 16-19: managing files

    /** The grid menu creates a folder; a one-letter name is refused. */
    @Test
    public void createFolderFromGridMenu() throws Exception {
        Host.signUp();
        final String my = root("MyStorage");
        final TabCloudActivity tab = cloudTab();
        final GridView grid = openCloud(tab, "My Storage");
        assertTrue(shadowOf(tab).clickMenuItem(R.id.menu_create_folder_grid));
        // A one-letter name is refused before anything is sent.
        nameFolder("a");
        assertEquals(str(R.string.err_not_two_keyword), toast());
        assertTrue(shadowOf(tab).clickMenuItem(R.id.menu_create_folder_grid));
        nameFolder("Reports");
        Host.waitUntil(() -> str(R.string.msg_folder_created, "Reports").equals(toast()));
        // The grid is reloaded after the create; the server confirms a single folder whose dir
        // flag is set.
        final GridView reloaded = loadedGrid(tab);
        assertEquals(Arrays.asList("Reports"), gridNames(reloaded));
        assertEquals(Arrays.asList("Reports"), names(my));
        assertTrue(items(my).get(0).dir);
    }

    /** What the rules on creating and renaming say for the ids of the clouds the server lists. */
    @Test
    public void serviceNameMapperRules() throws Exception {
        Host.signUp();
        consent("Google");
        consent("Facebook");
        final String google = root("Google"), facebook = root("Facebook"), my = root("MyStorage");
        // The rules depend on the service and on whether the id names a root: Google's root
        // refuses folder creation while a child id like google + ":7" allows it, Facebook's root
        // refuses it, and an id without a colon is refused.
        assertTrue(ServiceNameMapper.canCreateFolder(app(), my));
        assertFalse(ServiceNameMapper.canCreateFolder(app(), google));
        assertTrue(ServiceNameMapper.canCreateFolder(app(), google + ":7"));
        assertFalse(ServiceNameMapper.canCreateFolder(app(), facebook));
        assertFalse(ServiceNameMapper.canCreateFolder(app(), "nocolon"));
        // Renaming follows a different rule: Google's root refuses, its child allows, and
        // Facebook's root allows.
        assertFalse(ServiceNameMapper.canRename(app(), google));
        assertTrue(ServiceNameMapper.canRename(app(), google + ":7"));
        assertTrue(ServiceNameMapper.canRename(app(), facebook));
    }

    /** Display names follow the server's list a minute after they were last read, however often a list asks for them. */
    @Test
    public void displayNamesReloadAMinuteAfterTheLastLoad() throws Exception {
        Host.signUp();
        final String my = root("MyStorage");
        // A load time of zero makes the first call load names from the server.
        ReflectionHelpers.setStaticField(ServiceNameMapper.class, "displayCallTime", 0L);
        assertEquals("My Storage", ServiceNameMapper.getDisplayName(app(), my));
        consent("BoxNet");
        final String box = root("BoxNet");
        // Forty seconds after the load the call is answered without reloading and does not reset
        // the load time, so after the next 40 seconds, 80 in all, the lookup reloads and finds
        // Box.
        loadedSecondsEarlier(40);
        ServiceNameMapper.getDisplayName(app(), my); // a list redraws 40 s after the load
        loadedSecondsEarlier(40);
        assertEquals("Box", ServiceNameMapper.getDisplayName(app(), box));
    }

    /** Moves the mapper's last load that many seconds back, as if that much time had passed. */
    static void loadedSecondsEarlier(int seconds) {
        // The shift uses long arithmetic, seconds * 1000L, so large values cannot overflow int.
        final long last = ReflectionHelpers.getStaticField(ServiceNameMapper.class, "displayCallTime");
        ReflectionHelpers.setStaticField(ServiceNameMapper.class, "displayCallTime", last - seconds * 1000L);
    }

    /** Rename from the action mode keeps the extension; characters that are not allowed are not taken. */
    @Test
    public void renameKeepsExtension() throws Exception {
        Host.signUp();
        final String my = root("MyStorage");
        upload(my, "notes.txt", "hello".getBytes());
        final TabCloudActivity tab = cloudTab();
        final GridView grid = openCloud(tab, "My Storage");
        longPress(tab, grid, "notes.txt").getMenu().performIdentifierAction(R.id.menu_rename, 0);
        final AlertDialog dialog = latestAlert();
        final EditText edit = (EditText) dialog.findViewById(R.id.dialog_item_rename_newName);
        // The dialog shows the name without its extension, which the app adds back on rename.
        assertEquals("notes", edit.getText().toString());
        edit.setText("summary");
        // "/" is a disallowed character, so the input filter drops the appended text and the field
        // stays "summary".
        edit.append("/2");
        assertEquals("summary", edit.getText().toString());
        ok(dialog);
        // The toast reports old and new names, with ".txt" added back to the typed name.
        Host.waitUntil(() -> str(R.string.msg_file_rename_ok, "notes.txt", "summary.txt").equals(toast()));
        assertEquals(Arrays.asList("summary.txt"), gridNames(grid));
        assertEquals(Arrays.asList("summary.txt"), names(my));
    }

    /** The rename checks: under two characters, and an extension the file-name rules refuse, are not sent. */
    @Test
    public void renameRefusesBadNames() throws Exception {
        Host.signUp();
        final String my = root("MyStorage");
        // The extension "x*y" holds a character the file-name rules refuse.
        upload(my, "odd.x*y", "o".getBytes());
        final TabCloudActivity tab = cloudTab();
        final GridView grid = openCloud(tab, "My Storage");
        final ActionMode mode = longPress(tab, grid, "odd.x*y");
        mode.getMenu().performIdentifierAction(R.id.menu_rename, 0);
        ((EditText) latestAlert().findViewById(R.id.dialog_item_rename_newName)).setText("a");
        // "a" is under two characters and is refused first.
        ok(latestAlert());
        assertEquals(str(R.string.err_not_two_keyword), toast());
        mode.getMenu().performIdentifierAction(R.id.menu_rename, 0);
        ((EditText) latestAlert().findViewById(R.id.dialog_item_rename_newName)).setText("even");
        // "even" is long enough, but the kept extension "x*y" is refused, so again nothing is sent
        // and the server keeps the old name.
        ok(latestAlert());
        assertEquals(str(R.string.err_not_permit_filename), toast());
        assertEquals(Arrays.asList("odd.x*y"), names(my));
    }

    /** Delete from the action mode, confirmed; the grid reloads after the pause. */
    @Test
    public void deleteFiles() throws Exception {
        Host.signUp();
        final String my = root("MyStorage");
        FolderService.create().create(app(), my, "Old");
        upload(my, "a.txt", "a".getBytes());
        upload(my, "b.txt", "b".getBytes());
        final TabCloudActivity tab = cloudTab();
        final GridView grid = openCloud(tab, "My Storage");
        // The long-press starts the mode with Old selected; the tap then adds a.txt, so a folder
        // and a file are deleted together.
        final ActionMode mode = longPress(tab, grid, "Old");
        tap(grid, "a.txt");
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        ok(latestAlert());
        Host.waitUntil(() -> {
            // The grid reloads after a delay, so each poll advances the main looper 100 ms to let
            // delayed work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return str(R.string.msg_file_delete_ok).equals(toast());
        });
        // Server and grid both keep only b.txt.
        assertEquals(Arrays.asList("b.txt"), names(my));
        assertEquals(Arrays.asList("b.txt"), gridNames(loadedGrid(tab)));
    }

    /** Copy to a new folder of another cloud through DialogCopyActivity. */
    @Test
    public void copyToAnotherCloud() throws Exception {
        Host.signUp();
        consent("Dropbox");
        final String my = root("MyStorage"), dropbox = root("Dropbox");
        upload(my, "sun.png", png());
        final TabCloudActivity tab = cloudTab();
        final GridView grid = openCloud(tab, "My Storage");
        longPress(tab, grid, "sun.png").getMenu().performIdentifierAction(R.id.menu_copy, 0);
        final Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(DialogCopyActivity.class.getName(), next.getComponent().getClassName());
        final DialogCopyActivity copy = Robolectric.buildActivity(DialogCopyActivity.class, next).setup().get();
        final ListView clouds = (ListView) copy.findViewById(android.R.id.list);
        Host.waitUntil(() -> clouds.getAdapter() != null);
        // The copy screen lists the user's clouds by display name, with no "New Connection" row.
        assertEquals(Arrays.asList("My Storage", "Dropbox"), cloudNames(clouds));
        tap(clouds, "Dropbox");
        // A footer appears once the cloud's folder listing is shown, the point at which the create
        // button can be used.
        Host.waitUntil(() -> ((ListView) copy.findViewById(android.R.id.list)).getFooterViewsCount() > 0);
        copy.findViewById(R.id.activity_dialog_copy_here_create_btn).performClick();
        nameFolder("Backup");
        // The new folder is listed once the adapter holds more rows than footers.
        Host.waitUntil(() -> {
            final ListView l = (ListView) copy.findViewById(android.R.id.list);
            return l.getAdapter() != null && l.getAdapter().getCount() > l.getFooterViewsCount();
        });
        tap((ListView) copy.findViewById(android.R.id.list), "Backup");
        // Selecting here copies the chosen file into the tapped Backup folder.
        copy.findViewById(R.id.activity_dialog_copy_here_select).performClick();
        Host.waitUntil(() -> str(R.string.ok_file_copy).equals(toast()));
        // The copy lands in Dropbox/Backup, and the original stays in My Storage.
        assertEquals(Arrays.asList("sun.png"), names(id(dropbox, "Backup")));
        assertEquals(Arrays.asList("sun.png"), names(my));
    }

    /** The "+" of the share target creates a folder in the chosen cloud. */
    @Test
    public void createFolderInShareTarget() throws Exception {
        Host.signUp();
        final String my = root("MyStorage");
        // A plain-text share intent opens the share target as another app would.
        final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        final ActionShareActivity share = Robolectric.buildActivity(ActionShareActivity.class, send).setup().get();
        Host.waitUntil(() -> ((ListView) share.findViewById(android.R.id.list)).getAdapter() != null);
        tap((ListView) share.findViewById(android.R.id.list), "My Storage");
        // As on the copy screen, the footer marks the folder listing with its create button.
        Host.waitUntil(() -> ((ListView) share.findViewById(android.R.id.list)).getFooterViewsCount() > 0);
        share.findViewById(R.id.activity_dialog_upload_action_create_btn).performClick();
        nameFolder("Inbox");
        Host.waitUntil(() -> str(R.string.msg_folder_created, "Inbox").equals(toast()));
        // The folder is created in the cloud chosen in the list, here the user's My Storage root.
        assertEquals(Arrays.asList("Inbox"), names(my));
    }
}
