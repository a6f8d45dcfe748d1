/*
 * Covers the Shared tab's link list and viewer, and the downloads area of My Files, under
 * Robolectric against servers started once for the class. Shares are made through the app's own
 * upload, folder and share services before the tab opens, while downloaded files are written
 * straight into the download folder, which @Before empties together with the static refresh flags
 * of the downloads grid and list. Tabs are reached by selecting a navigation item on the cloud tab
 * and rebuilding the started activity from its Intent, and panes are found by their fragment
 * container id. Lists and grids fill after setup, so most checks first wait through Host.waitUntil
 * for the expected item count.
 */
package com.vallemex.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.tablet.fr.grid.DownloadFileGridFM;
import com.vallemex.tablet.fr.grid.IndexGridFM;
import com.vallemex.tablet.fr.list.DownloadFileListFM;
import com.vallemex.tablet.fr.viewer.DownloadFileViewerFM;
import com.vallemex.tablet.fr.viewer.SharedViewerFM;
import com.vallemex.tablet.logic.CloudService;
import com.vallemex.tablet.logic.FileService;
import com.vallemex.tablet.logic.FolderService;
import com.vallemex.tablet.logic.ShareService;
import com.vallemex.tablet.vo.LocalFileVO;
import com.vallemex.tablet.vo.ServiceFolderVO;
import com.vallemex.tablet.vo.SharedVO;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The user's shared links on the Shared tab (see, open, send again, stop sharing), and
 * the downloaded files on the tablet under My Files (browse, open, send, rename, delete).
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDownloadJobsTest {

    /**
     * The app's download folder, emptied before each test; downloaded writes under it and the
     * assertions list it.
     */
    private File downloads;

    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    /** The download folder and the static refresh flags outlive a test in the JVM: each test starts clean. */
    @Before
    public void emptyDownloads() throws Exception {
        downloads = new File(FileUtil.downloadDirectory());
        deleteContents(downloads);
        // Both flags are static, and tests below set them by deleting, so each test resets them
        // before any screen reads them.
        DownloadFileGridFM.setUpdate(false);
        DownloadFileListFM.isUpdate = false;
    }

    // ------------------------------------------------------------------ shared links

    @Test
    public void seesSharedLinksWithViewsAndExpiry() throws Exception {
        // Two files are shared and the links come back in that order, so urls.get(1) is
        // beach.png's link.
        final List<String> urls = signUpAndShare("report.txt", "beach.png");
        // One visit counts one view, for beach.png only.
        visit(urls.get(1));
        final TabSharedActivity tab = sharedTab(2);
        // The list shows beach.png first, each row as name, link and view count.
        assertEquals(Arrays.asList("beach.png", urls.get(1), "Viewed 1 times", "report.txt", urls.get(0), "Viewed 0 times"),
                Host.visibleTexts(pane(tab, R.id.activity_tab_shared_list).getView()));

        final SharedViewerFM viewer = tapShare(tab, 0);
        final SharedVO shown = (SharedVO) list(tab).getAdapter().getItem(0);
        // The viewer shows name, link, view count and the expiry, formatted MM/dd/yyyy from
        // expDate in milliseconds, which must lie in the future.
        assertEquals(Arrays.asList("beach.png", urls.get(1), "1", new SimpleDateFormat("MM/dd/yyyy").format(new Date(shown.expDate))),
                Host.visibleTexts(viewer.getView()));
        assertTrue(shown.expDate > System.currentTimeMillis());
    }

    @Test
    public void opensASharedLinkInTheBrowser() throws Exception {
        final List<String> urls = signUpAndShare("report.txt");
        final TabSharedActivity tab = sharedTab(1);
        tapShare(tab, 0);
        // The open item starts ACTION_VIEW with the link itself as its data.
        shadowOf(tab).clickMenuItem(R.id.menu_share_open);
        final Intent view = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(urls.get(0)), view.getData());
    }

    @Test
    public void sendsASharedLinkAgain() throws Exception {
        final List<String> urls = signUpAndShare("report.txt");
        final TabSharedActivity tab = sharedTab(1);
        tapShare(tab, 0);
        shadowOf(tab).clickMenuItem(R.id.menu_share_reshare);
        // Send-again wraps a text/plain ACTION_SEND in a chooser, so the send Intent is read from
        // the chooser's EXTRA_INTENT; the link is the text and the file name the title.
        final Intent chooser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(urls.get(0), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("report.txt", send.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void stopsSharing() throws Exception {
        final List<String> urls = signUpAndShare("report.txt", "beach.png");
        final TabSharedActivity tab = sharedTab(2);
        tapShare(tab, 1);
        shadowOf(tab).clickMenuItem(R.id.menu_share_unshare);
        // Removing asks first; only the positive button removes the link.
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove this shared link? People with the link can no longer open it.",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> "The shared link was removed.".equals(ShadowToast.getTextOfLatestToast()));
        // Once the list has reloaded to one row, that row must be beach.png, the detail pane must
        // fall back to IndexGridFM and the server must list only beach.png's link.
        Host.waitUntil(() -> list(tab).getAdapter().getCount() == 1);
        assertEquals("beach.png", ((SharedVO) list(tab).getAdapter().getItem(0)).fileName);
        assertTrue(pane(tab, R.id.activity_tab_shared_layout) instanceof IndexGridFM);
        assertEquals(Arrays.asList(urls.get(1)), serverUrls());
    }

    /** A link already removed elsewhere (another device) cannot be removed again: the row stays and the user is told. */
    @Test
    public void unshareOfALinkGoneFromTheServerIsReported() throws Exception {
        signUpAndShare("report.txt");
        final TabSharedActivity tab = sharedTab(1);
        tapShare(tab, 0);
        final SharedVO share = (SharedVO) list(tab).getAdapter().getItem(0);
        // Removes the share on the server directly before the app's own remove runs, so the app's
        // request finds nothing to remove.
        assertTrue(ShareService.create().remove(app(), share.shareId));
        shadowOf(tab).clickMenuItem(R.id.menu_share_unshare);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> "Could not remove the shared link.".equals(ShadowToast.getTextOfLatestToast()));
        // The failure leaves both the row and the viewer in place.
        assertEquals(1, list(tab).getAdapter().getCount());
        assertTrue(pane(tab, R.id.activity_tab_shared_layout) instanceof SharedViewerFM);
    }

    // ------------------------------------------------------------------ downloaded files

    @Test
    public void browsesDownloadsSubfoldersAndPreviews() throws Exception {
        Host.signUp();
        downloaded("report.txt", "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        downloaded("beach.png", png());
        // A path with a folder makes downloaded create widisk as a subfolder of the download
        // folder.
        downloaded("widisk/notes.txt", "day one".getBytes(StandardCharsets.UTF_8));
        final TabMetaFileActivity files = downloadsRow();
        final GridView grid = downloadGrid(files, 3);
        // Grid order is not asserted, so names are sorted before comparing.
        assertEquals(Arrays.asList("beach.png", "report.txt", "widisk"), sorted(names(grid)));

        // A folder (web-folder files are saved in one) opens its screen: the list of Downloads
        // beside the folder's own grid.
        grid.performItemClick(null, at(grid, "widisk"), 0);
        // Tapping a folder starts DownloadFileActivity; its path label starts with a space and
        // shows only Downloads at this level.
        final DownloadFileActivity widisk = next(files, DownloadFileActivity.class);
        assertEquals(" Downloads", ((android.widget.TextView) widisk.findViewById(R.id.activity_download_path)).getText().toString());
        final GridView inWidisk = downloadGrid(widisk, 1);
        assertEquals(Arrays.asList("notes.txt"), names(inWidisk));

        // A file in the subfolder's grid opens the subfolder's screen with the file's viewer.
        inWidisk.performItemClick(null, 0, 0);
        final DownloadFileActivity notes = next(widisk, DownloadFileActivity.class);
        // Inside the subfolder the path adds " > widisk" and the detail pane holds
        // DownloadFileViewerFM for the tapped file.
        assertEquals(" Downloads > widisk", ((android.widget.TextView) notes.findViewById(R.id.activity_download_path)).getText().toString());
        assertTrue(pane(notes, R.id.activity_download_grid) instanceof DownloadFileViewerFM);
        assertEquals("notes.txt", text(notes, R.id.fr_download_file_viewer_file_name));

        // A photo in the list shows its preview in the pane.
        final ListView rows = list(widisk, R.id.activity_download_list);
        tapRow(rows, at(rows, "beach.png"));
        Host.waitUntil(() -> pane(widisk, R.id.activity_download_grid) instanceof DownloadFileViewerFM);
        final ImageView photo = (ImageView) widisk.findViewById(R.id.fr_download_file_viewer_icon);
        // The preview is checked through the icon's tag, which must read loaded.
        assertEquals("loaded", photo.getTag());
        assertEquals("beach.png", text(widisk, R.id.fr_download_file_viewer_file_name));
    }

    @Test
    public void opensADownloadedFileInAnotherApp() throws Exception {
        Host.signUp();
        final File report = downloaded("report.txt", "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        final TabMetaFileActivity files = downloadsRow();
        final DownloadFileActivity viewer = open(files, downloadGrid(files, 1), "report.txt");
        // Tapping the viewer's icon starts ACTION_VIEW with the file's Uri and text/plain as the
        // type for a .txt file.
        viewer.findViewById(R.id.fr_download_file_viewer_icon).performClick();
        final Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(report), view.getData());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void sendsDownloadedFilesToAnotherApp() throws Exception {
        Host.signUp();
        final File report = downloaded("report.txt", "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        final File beach = downloaded("beach.png", png());
        final TabMetaFileActivity files = downloadsRow();
        final GridView grid = downloadGrid(files, 2);
        // The long press starts the fragment's action mode with report.txt selected; a click while
        // the mode is open adds beach.png, giving the "2 Selected" title.
        final ActionMode mode = longPress(pane(files, R.id.activity_tab_file_layout), grid, at(grid, "report.txt"));
        grid.performItemClick(null, at(grid, "beach.png"), 0);
        assertEquals("2 Selected", mode.getTitle().toString());
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_share, 0));
        // The share item starts a chooser; the send Intent is its EXTRA_INTENT.
        final Intent send = (Intent) shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Two files go as ACTION_SEND_MULTIPLE with report.txt's Uri before beach.png's.
        assertEquals(Arrays.asList(Uri.fromFile(report), Uri.fromFile(beach)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // One file goes as itself, with its type.
        grid.performItemClick(null, at(grid, "beach.png"), 0);
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_share, 0));
        final Intent one = (Intent) shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("text/plain", one.getType());
        assertEquals(Uri.fromFile(report), one.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void renamesADownloadedFile() throws Exception {
        Host.signUp();
        downloaded("report.txt", "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        downloaded("beach.png", png());
        // The controller is kept so My Files can be paused and resumed later, which makes its grid
        // reload.
        final ActivityController<TabMetaFileActivity> filesCtl = downloadsRowCtl();
        final TabMetaFileActivity files = filesCtl.get();
        final DownloadFileActivity viewer = open(files, downloadGrid(files, 2), "report.txt");
        shadowOf(viewer).clickMenuItem(R.id.menu_rename);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The rename field starts with the name without its extension, and the extension is kept:
        // entering summary gives summary.txt.
        assertEquals("report", ((EditText) dialog.findViewById(R.id.dialog_item_rename_newName)).getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_item_rename_newName)).setText("summary");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> "'report.txt' was renamed to 'summary.txt'.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("quarterly numbers", new String(Files.readAllBytes(new File(downloads, "summary.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(downloads, "report.txt").exists());
        assertEquals("summary.txt", text(viewer, R.id.fr_download_file_viewer_file_name));
        final ListView rows = list(viewer, R.id.activity_download_list);
        // The list row for the new name is built through its adapter to check the text it shows.
        assertTrue(Host.visibleTexts(rows.getAdapter().getView(at(rows, "summary.txt"), null, rows)).contains("summary.txt"));

        // Back on My Files, the downloads grid shows the new name.
        filesCtl.pause().resume();
        final GridView grid = downloadGrid(files, 2);
        Host.waitUntil(() -> names(grid).contains("summary.txt"));
        assertEquals(Arrays.asList("beach.png", "summary.txt"), sorted(names(grid)));

        // The same viewer deletes the renamed file.
        deleteFromViewer(viewer);
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("beach.png"), Arrays.asList(downloads.list()));
    }

    /** Rename refuses a name that is taken by a file or a folder, and one shorter than 2 characters; nothing changes. */
    @Test
    public void renameRefusesATakenNameAndAShortOne() throws Exception {
        Host.signUp();
        downloaded("report.txt", "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        downloaded("notes.txt", "day one".getBytes(StandardCharsets.UTF_8));
        downloaded("widisk/a.txt", "a".getBytes(StandardCharsets.UTF_8));
        downloaded("old/b.txt", "b".getBytes(StandardCharsets.UTF_8));
        final TabMetaFileActivity files = downloadsRow();
        final GridView grid = downloadGrid(files, 4);
        final Fragment fm = pane(files, R.id.activity_tab_file_layout);
        // renameInGrid returns the toast text; each case is refused: notes becomes notes.txt,
        // which exists, n has one character, and old is taken by a folder.
        assertEquals("A file named 'notes.txt' already exists.", renameInGrid(fm, grid, "report.txt", "notes"));
        assertEquals("Please enter at least 2 characters.", renameInGrid(fm, grid, "report.txt", "n"));
        assertEquals("A folder named 'old' already exists.", renameInGrid(fm, grid, "widisk", "old"));
        // Nothing on disk changed and report.txt still holds its content.
        assertEquals(Arrays.asList("notes.txt", "old", "report.txt", "widisk"), sorted(Arrays.asList(downloads.list())));
        assertEquals("quarterly numbers", new String(Files.readAllBytes(new File(downloads, "report.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void deletesDownloadedFiles() throws Exception {
        Host.signUp();
        downloaded("report.txt", "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        downloaded("beach.png", png());
        downloaded("widisk/notes.txt", "day one".getBytes(StandardCharsets.UTF_8));
        final TabMetaFileActivity files = downloadsRow();
        final GridView grid = downloadGrid(files, 3);
        final ActionMode mode = longPress(pane(files, R.id.activity_tab_file_layout), grid, at(grid, "report.txt"));
        // report.txt is selected by the long press and the widisk folder by the click, so the
        // delete removes the folder together with its file.
        grid.performItemClick(null, at(grid, "widisk"), 0);
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_delete, 0));
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the selected downloaded files?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the delete work the confirm posted before the toast and the folder are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("beach.png"), Arrays.asList(downloads.list()));
        assertEquals(Arrays.asList("beach.png"), names(downloadGrid(files, 1)));
        // A delete from the grid flags the downloads list for reload, not the grid.
        assertTrue(DownloadFileListFM.isUpdate);
    }

    /**
     * Delete from the viewer beside the list closes that screen and flags the downloads grid (not the
     * list, as the grid's own delete does), which reloads when My Files is back in front.
     */
    @Test
    public void deleteFromTheViewerClosesItAndTheGridReloadsOnReturn() throws Exception {
        Host.signUp();
        downloaded("report.txt", "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        downloaded("beach.png", png());
        final ActivityController<TabMetaFileActivity> filesCtl = downloadsRowCtl();
        final TabMetaFileActivity files = filesCtl.get();
        final DownloadFileActivity viewer = open(files, downloadGrid(files, 2), "beach.png");
        deleteFromViewer(viewer);
        // A viewer delete finishes that screen and sets only the grid flag.
        assertTrue(viewer.isFinishing());
        assertTrue(DownloadFileGridFM.isUpdate());
        assertFalse(DownloadFileListFM.isUpdate);
        assertFalse(new File(downloads, "beach.png").exists());
        // Resuming My Files reloads the grid to the one remaining file and clears the grid flag.
        filesCtl.pause().resume();
        assertEquals(Arrays.asList("report.txt"), names(downloadGrid(files, 1)));
        assertFalse(DownloadFileGridFM.isUpdate());
    }

    // ------------------------------------------------------------------ helpers

    /** Deletes the viewer's file through its menu and confirms. */
    static void deleteFromViewer(Activity viewer) {
        shadowOf(viewer).clickMenuItem(R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the confirm lets posted work, such as the toast and finishing the screen,
        // run before the caller checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Signs a new user up, uploads the named files into My Storage through the app's upload call
     * and shares each through the app's ShareService, as the Share action does; returns the links
     * in the order made.
     */
    static List<String> signUpAndShare(String... names) throws Exception {
        Host.signUp();
        // The prefix of the first service from getServices("ALL", 30000) is the root every file is
        // uploaded into.
        final String root = CloudService.create().getServices(app(), "ALL", 30000).get(0).prefix;
        final List<String> urls = new ArrayList<String>();
        for (String name : names) {
            // The temp file's name only has to be unique; the upload is stored under name, which
            // the folder scan below looks for.
            final File f = File.createTempFile("upload", name);
            // A .png name gets real PNG bytes so a preview can decode it; any other name gets a
            // short text.
            Files.write(f.toPath(), name.endsWith(".png") ? png() : ("content of " + name).getBytes(StandardCharsets.UTF_8));
            assertTrue(FileService.create().upload(app(), root, name, f));
            String id = null;
            // The id is found by scanning up to 1000 items of the root; with duplicate names the
            // last match wins, and with no match id stays null.
            for (ServiceFolderVO vo : FolderService.create().getFolderContent(app(), root, "ALL", 0, 1000).items) {
                if (vo.name.equals(name)) id = vo.id;
            }
            // Links are appended in the order of names, which callers index into.
            urls.add(ShareService.create().create(app(), id).url);
        }
        return urls;
    }

    static byte[] png() {
        // A 60 by 40 bitmap filled with one colour, compressed to PNG bytes.
        final android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3080c0);
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** What a visitor's browser does with a link: one view. */
    static void visit(String url) throws Exception {
        // The body is read through to its end, as a browser would, before the stream closes.
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
    }

    static List<String> serverUrls() throws Exception {
        final List<String> urls = new ArrayList<String>();
        // Reads the links the server still holds through ShareService, not through the UI.
        for (SharedVO vo : ShareService.create().getSharedList(app())) urls.add(vo.url);
        return urls;
    }

    /** The Shared tab, chosen from the Cloud tab where the app starts, once its list shows the given number of links. */
    static TabSharedActivity sharedTab(int links) throws Exception {
        final Activity cloud = Robolectric.buildActivity(TabCloudActivity.class).setup().get();
        // Navigation item 3 is the Shared tab; selecting it records an Intent for
        // TabSharedActivity, which next rebuilds.
        cloud.getActionBar().setSelectedNavigationItem(3);
        final TabSharedActivity tab = next(cloud, TabSharedActivity.class);
        // The tab is returned only once its list has an adapter with exactly links rows.
        Host.waitUntil(() -> list(tab).getAdapter() != null && list(tab).getAdapter().getCount() == links);
        return tab;
    }

    static ListView list(TabSharedActivity tab) {
        // The link list is the ListFragment in the activity_tab_shared_list container.
        return ((ListFragment) pane(tab, R.id.activity_tab_shared_list)).getListView();
    }

    /** Taps a link in the list; the two-pane layout shows it in the viewer beside the list. */
    static SharedViewerFM tapShare(TabSharedActivity tab, int position) throws Exception {
        tapRow(list(tab), position);
        // The pane swap happens after the tap, so both the fragment and its view must exist before
        // the viewer is returned.
        Host.waitUntil(() -> pane(tab, R.id.activity_tab_shared_layout) instanceof SharedViewerFM
                && pane(tab, R.id.activity_tab_shared_layout).getView() != null);
        return (SharedViewerFM) pane(tab, R.id.activity_tab_shared_layout);
    }

    /** Leaves a file in the download folder as the app's DownloadTask does: a plain file under its name. */
    File downloaded(String path, byte[] data) throws Exception {
        final File f = new File(downloads, path);
        // mkdirs creates any folder in the path, e.g. widisk for widisk/notes.txt; the write then
        // replaces any existing file.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    static void deleteContents(File dir) {
        // dir must exist, as listFiles returns null for a missing path; children are deleted first
        // because File.delete refuses a directory that still has entries.
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) deleteContents(f);
            f.delete();
        }
    }

    /** The My Files tab, chosen from the Cloud tab, with its "Downloads" row tapped. */
    static TabMetaFileActivity downloadsRow() throws Exception {
        return downloadsRowCtl().get();
    }

    static ActivityController<TabMetaFileActivity> downloadsRowCtl() throws Exception {
        final Activity cloud = Robolectric.buildActivity(TabCloudActivity.class).setup().get();
        // Navigation item 1 is My Files.
        cloud.getActionBar().setSelectedNavigationItem(1);
        final Intent next = shadowOf(cloud).getNextStartedActivity();
        assertEquals(TabMetaFileActivity.class.getName(), next.getComponent().getClassName());
        final ActivityController<TabMetaFileActivity> ctl = Robolectric.buildActivity(TabMetaFileActivity.class, next).setup();
        final TabMetaFileActivity files = ctl.get();
        Host.waitUntil(() -> ((ListFragment) pane(files, R.id.activity_tab_file_list)).getListAdapter() != null);
        final ListView rows = list(files, R.id.activity_tab_file_list);
        // Row 5 of the My Files list must read Downloads, so the test fails here, before tapping
        // the wrong row, if the rows move.
        assertEquals("Downloads", Host.visibleTexts(rows.getAdapter().getView(5, null, rows)).get(0));
        tapRow(rows, 5);
        return ctl;
    }

    /** The grid of downloaded files in the screen's detail pane, once it shows the given number of items. */
    static GridView downloadGrid(Activity a, int items) throws Exception {
        // DownloadFileActivity holds its grid in activity_download_grid; any other screen, such as
        // My Files, in activity_tab_file_layout.
        final int pane = a instanceof DownloadFileActivity ? R.id.activity_download_grid : R.id.activity_tab_file_layout;
        // Waits for the grid fragment, its view and an adapter with exactly items entries, so
        // callers get a loaded grid.
        Host.waitUntil(() -> pane(a, pane) instanceof DownloadFileGridFM && pane(a, pane).getView() != null
                && grid(a, pane).getAdapter() != null && grid(a, pane).getAdapter().getCount() == items);
        return grid(a, pane);
    }

    static GridView grid(Activity a, int pane) {
        return (GridView) pane(a, pane).getView().findViewById(R.id.fr_download_file_gridview);
    }

    static List<String> names(android.widget.AdapterView<?> view) {
        final List<String> names = new ArrayList<String>();
        // Items are cast to LocalFileVO, so only download grids and lists can be read this way.
        for (int i = 0; i < view.getAdapter().getCount(); i++) names.add(((LocalFileVO) view.getAdapter().getItem(i)).fileName);
        return names;
    }

    static int at(android.widget.AdapterView<?> view, String name) {
        // Returns -1 when the name is not among the items.
        return names(view).indexOf(name);
    }

    static List<String> sorted(List<String> names) {
        // Sorts in place and returns the same list.
        Collections.sort(names);
        return names;
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    static Fragment pane(Activity a, int id) {
        return a.getFragmentManager().findFragmentById(id);
    }

    static ListView list(Activity a, int id) {
        return ((ListFragment) pane(a, id)).getListView();
    }

    static void tapRow(ListView list, int position) {
        // Only laid-out rows are children, indexed from the first visible position; for an
        // off-screen row the adapter builds a view so the click still has one.
        final android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position, position);
        // Idling runs the fragment swaps and activity starts that the click posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Builds the activity that the screen started last, after checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Reads and consumes the next started Intent of from, failing if it targets another class.
        final Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Taps the named cell of a downloads grid and builds the screen it starts (the list beside the file's viewer). */
    static DownloadFileActivity open(Activity from, GridView grid, String name) throws Exception {
        // The cell click starts DownloadFileActivity; the wait lets its viewer pane replace the
        // grid pane.
        grid.performItemClick(null, at(grid, name), 0);
        final DownloadFileActivity screen = next(from, DownloadFileActivity.class);
        Host.waitUntil(() -> pane(screen, R.id.activity_download_grid) instanceof DownloadFileViewerFM);
        return screen;
    }

    /** Renames the named cell of the grid from its action mode; returns the toast, after closing the dialog and the mode. */
    static String renameInGrid(Fragment fm, GridView grid, String name, String newName) throws Exception {
        final ActionMode mode = longPress(fm, grid, at(grid, name));
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_rename, 0));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_item_rename_newName)).setText(newName);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The dialog and the action mode are closed so the next rename starts from a fresh long
        // press; the toast is read last.
        dialog.dismiss();
        mode.finish();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Long-presses a grid cell and returns the action mode that the fragment started. */
    static ActionMode longPress(Fragment fm, GridView grid, int position) throws Exception {
        // The listener is called directly with the cell's child view, which is null for a cell not
        // laid out.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        // getDeclaredField looks only at fm's own class, so the action mode must be a field named
        // actionMode declared there, read through reflection.
        final Field f = fm.getClass().getDeclaredField("actionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(fm);
    }
}
