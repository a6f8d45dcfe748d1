/*
 * Robolectric tests that drive the tablet app's Collections tab the way a user would, and usually
 * check the server's record of the result as well. Each test signs up through Host and builds its
 * data with FolderService and CollectionService. It then reaches the tab from the cloud tab and
 * acts on the collection list, the collection grid or the detail activity. View lookups and taps
 * come from helpers in MyFilesSearchJobsTest. Host.waitUntil polls for results that only appear
 * after background work, and the refresh flags are cleared before every test.
 */
package com.vallemex.tablet;

import static com.vallemex.tablet.MyFilesSearchJobsTest.at;
import static com.vallemex.tablet.MyFilesSearchJobsTest.grid;
import static com.vallemex.tablet.MyFilesSearchJobsTest.gridIn;
import static com.vallemex.tablet.MyFilesSearchJobsTest.list;
import static com.vallemex.tablet.MyFilesSearchJobsTest.longPressAndPick;
import static com.vallemex.tablet.MyFilesSearchJobsTest.names;
import static com.vallemex.tablet.MyFilesSearchJobsTest.next;
import static com.vallemex.tablet.MyFilesSearchJobsTest.pane;
import static com.vallemex.tablet.MyFilesSearchJobsTest.root;
import static com.vallemex.tablet.MyFilesSearchJobsTest.rows;
import static com.vallemex.tablet.MyFilesSearchJobsTest.sorted;
import static com.vallemex.tablet.MyFilesSearchJobsTest.tap;
import static com.vallemex.tablet.MyFilesSearchJobsTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.vallemex.common.util.WebClient;
import com.vallemex.tablet.fr.grid.CollectionGridFM;
import com.vallemex.tablet.fr.grid.FolderGridFM;
import com.vallemex.tablet.fr.viewer.CollectionFileViewerFM;
import com.vallemex.tablet.fr.viewer.CollectionPdfFileViewerFM;
import com.vallemex.tablet.fr.viewer.CollectionWebViewerFM;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.CollectionService;
import com.vallemex.tablet.logic.FolderService;
import com.vallemex.tablet.vo.CollectionContentVO;
import com.vallemex.tablet.vo.CollectionVO;
import com.vallemex.tablet.vo.ServiceFolderVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Collections, against the stand-in server, on collections and files the user made. */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {

    /**
     * Runs before every test, so a flag set during one test cannot change what the next test's
     * screens do when they start.
     */
    @Before
    public void freshProcess() {
        // The app's process-wide refresh flags start false in a new process.
        UpdateChecker.isUpdate = false;
        UpdateChecker.isGridUpdate = false;
    }

    /**
     * get() returns the activity without driving its lifecycle, so it serves only as a Context for
     * service calls; each call builds a fresh one.
     */
    static Activity ctx() {
        return Robolectric.buildActivity(Activity.class).get();
    }

    /** The names of the files and folders in the root of the user's own storage. */
    static List<String> rootNames() throws Exception {
        final List<String> names = new ArrayList<String>();
        // Uses the same "ALL", 0 and 256 arguments as the other helpers here; names come back in
        // server order, unsorted.
        for (ServiceFolderVO vo : FolderService.create().getFolderContent(ctx(), root(), "ALL", 0, 256).items) names.add(vo.name);
        return names;
    }

    /** The user's collections as the server lists them. */
    static List<String> collections() throws Exception {
        final List<String> names = new ArrayList<String>();
        // Order is the server's; callers compare the result only with empty or one-name lists, so
        // order never matters to them.
        for (CollectionVO vo : CollectionService.instance(ctx()).getCollections(ctx())) names.add(vo.drawerName);
        return names;
    }

    /** The names of the entries of the named collection as the server lists them, sorted. */
    static List<String> contents(String collection) throws Exception {
        final List<String> names = new ArrayList<String>();
        // Every collection with a matching name adds its entries, so two collections sharing a
        // name would be merged into one list.
        for (CollectionVO vo : CollectionService.instance(ctx()).getCollections(ctx())) {
            if (!vo.drawerName.equals(collection)) continue;
            // The collection's numeric id selects the entries, and each entry's fileVO carries the
            // file name.
            for (CollectionContentVO c : CollectionService.instance(ctx()).getCollectionContent(ctx(), vo.id, 0, 256).lists) {
                names.add(c.fileVO.name);
            }
        }
        // Sorting lets tests compare with fixed lists whatever order the server uses.
        return sorted(names);
    }

    /** Makes a collection of the named root items, the way the app creates one and adds files to it. */
    static void collection(String name, String... items) throws Exception {
        // The returned value supplies the id that addFiles needs below.
        final CollectionVO vo = CollectionService.instance(ctx()).create(ctx(), name);
        // With no items, addFiles is never called and the collection stays empty, which the
        // blank-picture test relies on.
        if (items.length == 0) return;
        final List<String> ids = new ArrayList<String>();
        // Items are matched by name against the root listing, so a name not in the root is skipped
        // silently.
        for (ServiceFolderVO f : FolderService.create().getFolderContent(ctx(), root(), "ALL", 0, 256).items) {
            if (Arrays.asList(items).contains(f.name)) ids.add(f.id);
        }
        // addFiles takes the collection id as a string and the matched file ids as an array; a
        // false result fails the test at setup.
        assertTrue(CollectionService.instance(ctx()).addFiles(ctx(), String.valueOf(vo.id), ids.toArray(new String[0])));
    }

    /** A user with a folder Docs, photo.png, plan.pdf and memo.note, all in the collection Trip. */
    static void trip() throws Exception {
        // Sign-up must come first so the service calls below have a session, and the folder and
        // uploads must exist before collection() looks them up by name.
        Host.signUp();
        FolderService.create().create(ctx(), root(), "Docs");
        upload(root(), "photo.png", "plan.pdf", "memo.note");
        collection("Trip", "Docs", "photo.png", "plan.pdf", "memo.note");
    }

    /** The Collections tab, opened from the cloud tab where sign-up led, as the user selects it. */
    static TabCollectionActivity collectionsTab() throws Exception {
        // Selecting navigation item 2 on the cloud tab is what starts the Collections tab fetched
        // on the next line.
        final Activity cloud = next(RuntimeEnvironment.getApplication(), TabCloudActivity.class);
        cloud.getActionBar().setSelectedNavigationItem(2);
        final TabCollectionActivity tab = next(cloud, TabCollectionActivity.class);
        rows(tab, R.id.activity_tab_collection_list);
        return tab;
    }

    static ListView collectionList(Activity tab) {
        return list(tab, R.id.activity_tab_collection_list);
    }

    /** Opens the named collection in the grid beside the list. */
    static GridView open(TabCollectionActivity tab, String name) throws Exception {
        // at() turns the name into a list position; the tap loads the collection into the layout
        // pane, where grid() expects a CollectionGridFM.
        tap(collectionList(tab), at(collectionList(tab), name));
        return grid(tab, R.id.activity_tab_collection_layout, CollectionGridFM.class);
    }

    static AlertDialog dialog() {
        // Returns the most recently shown dialog, so every call must directly follow the action
        // that opened the wanted dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void browsesACollectionAndOpensItsItems() throws Exception {
        trip();
        final TabCollectionActivity tab = collectionsTab();
        final GridView grid = open(tab, "Trip");
        // Sorted because only the set of entries is checked, not the grid's order.
        assertEquals(Arrays.asList("Docs", "memo.note", "photo.png", "plan.pdf"), sorted(names(grid.getAdapter())));

        // Only the position matters here; the clicked view is null and the id is 0.
        grid.performItemClick(null, at(grid, "photo.png"), 0);
        final TabCollectionDetailActivity detail = next(tab, TabCollectionDetailActivity.class);
        // Checked at once, with no wait, for the item the detail activity was opened with.
        assertTrue(pane(detail, R.id.activity_tab_collection_detail_layout) instanceof CollectionFileViewerFM);
        final ListView list = list(detail, R.id.activity_tab_collection_detail_list);
        tap(list, at(list, "plan.pdf"));
        // Switching to another item replaces the pane after background work, so the test polls
        // instead of asserting directly.
        Host.waitUntil(() -> pane(detail, R.id.activity_tab_collection_detail_layout) instanceof CollectionPdfFileViewerFM);
        tap(list, at(list, "memo.note"));
        Host.waitUntil(() -> pane(detail, R.id.activity_tab_collection_detail_layout) instanceof CollectionWebViewerFM);
        final WebView web = (WebView) pane(detail, R.id.activity_tab_collection_detail_layout).getView()
                .findViewById(R.id.fr_detail_web_viewer_webview);
        Host.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // A note is shown as a public note page on the app server inside the web viewer.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(AuthService.appServerUrl + "/public/note/"));
        tap(list, at(list, "Docs"));
        // A folder in the list opens a folder grid in the same pane instead of a file viewer.
        Host.waitUntil(() -> pane(detail, R.id.activity_tab_collection_detail_layout) instanceof FolderGridFM);
    }

    @Test
    public void createsACollection() throws Exception {
        Host.signUp();
        final TabCollectionActivity tab = collectionsTab();
        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(tab).clickMenuItem(R.id.menu_collection_create));
        ((EditText) dialog().findViewById(R.id.dialog_collection_create_editText)).setText("Holiday");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the list shows the new name, then confirms the server holds exactly that one
        // collection.
        Host.waitUntil(() -> names(collectionList(tab).getAdapter()).contains("Holiday"));
        assertEquals(Arrays.asList("Holiday"), collections());
    }

    @Test
    public void aCollectionNameNeedsTwoCharacters() throws Exception {
        Host.signUp();
        final TabCollectionActivity tab = collectionsTab();
        assertTrue(shadowOf(tab).clickMenuItem(R.id.menu_collection_create));
        ((EditText) dialog().findViewById(R.id.dialog_collection_create_editText)).setText("H");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-character name is refused with a toast, and the server still lists no collections.
        Host.waitUntil(() -> tab.getString(R.string.err_not_two_keyword).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new ArrayList<String>(), collections());
    }

    @Test
    public void renamesACollection() throws Exception {
        trip();
        final TabCollectionActivity tab = collectionsTab();
        // Row 0 is Trip, the only collection; the long press opens the list pane's context menu
        // and picks rename.
        longPressAndPick(pane(tab, R.id.activity_tab_collection_list), collectionList(tab), 0, R.id.menu_collection_rename);
        ((EditText) dialog().findViewById(R.id.dialog_item_rename_newName)).setText("Journey");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> Host.visibleTexts(collectionList(tab)).contains("Journey"));
        assertEquals(Arrays.asList("Journey"), collections());
    }

    @Test
    public void deletesACollectionAndKeepsItsFiles() throws Exception {
        trip();
        final TabCollectionActivity tab = collectionsTab();
        longPressAndPick(pane(tab, R.id.activity_tab_collection_list), collectionList(tab), 0, R.id.menu_collection_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The adapter count includes footer views, so a count equal to the footer count means no
        // collection rows remain.
        Host.waitUntil(() -> collectionList(tab).getAdapter().getCount() == collectionList(tab).getFooterViewsCount());
        assertEquals(new ArrayList<String>(), collections());
        // Deleting the collection leaves every file and the folder in the root.
        assertEquals(Arrays.asList("Docs", "memo.note", "photo.png", "plan.pdf"), sorted(rootNames()));
    }

    @Test
    public void sharesACollectionAsALink() throws Exception {
        trip();
        final TabCollectionActivity tab = collectionsTab();
        longPressAndPick(pane(tab, R.id.activity_tab_collection_list), collectionList(tab), 0, R.id.menu_collection_share);
        // Sharing starts a chooser; the link travels as EXTRA_TEXT of the Intent wrapped in
        // EXTRA_INTENT.
        Host.waitUntil(() -> shadowOf(tab).peekNextStartedActivity() != null);
        final Intent chooser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final String url = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(url.startsWith(AuthService.appServerUrl));
        // The link's page lists the collection's items.
        final String page = WebClient.get(tab, url, AuthService.sessionId);
        assertTrue(page.contains("photo.png") && page.contains("plan.pdf"));
    }

    @Test
    public void removesItemsFromACollectionAndKeepsTheFiles() throws Exception {
        trip();
        final TabCollectionActivity tab = collectionsTab();
        final GridView grid = open(tab, "Trip");
        // The long press goes through the layout pane's context menu on the memo.note cell.
        longPressAndPick(pane(tab, R.id.activity_tab_collection_layout), grid, at(grid, "memo.note"), R.id.menu_collection_item_remove);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The grid is found again from the pane's current view, since the refresh may replace the
        // one fetched earlier.
        Host.waitUntil(() -> !names(gridIn(pane(tab, R.id.activity_tab_collection_layout).getView()).getAdapter()).contains("memo.note"));
        assertEquals(Arrays.asList("Docs", "photo.png", "plan.pdf"),
                sorted(names(grid(tab, R.id.activity_tab_collection_layout, CollectionGridFM.class).getAdapter())));
        // Removing an item from the collection leaves the file itself in the root.
        assertEquals(Arrays.asList("Docs", "memo.note", "photo.png", "plan.pdf"), sorted(rootNames()));
    }

    /** The PDF viewer opened from the grid, then the file viewer opened from the list, each remove their own item. */
    @Test
    public void theViewersRemoveTheirOwnItem() throws Exception {
        trip();
        final TabCollectionActivity tab = collectionsTab();
        final GridView grid = open(tab, "Trip");
        // A PDF opened from the grid goes straight to the PDF viewer.
        grid.performItemClick(null, at(grid, "plan.pdf"), 0);
        final TabCollectionDetailActivity pdf = next(tab, TabCollectionDetailActivity.class);
        Host.waitUntil(() -> pane(pdf, R.id.activity_tab_collection_detail_layout) instanceof CollectionPdfFileViewerFM);
        assertTrue(shadowOf(pdf).clickMenuItem(R.id.menu_collection_item_remove));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the removal finishes the detail activity, and the server no longer lists
        // plan.pdf in Trip.
        Host.waitUntil(() -> pdf.isFinishing());
        assertEquals(Arrays.asList("Docs", "memo.note", "photo.png"), contents("Trip"));
        assertTrue(rootNames().contains("plan.pdf"));

        // This detail opens on memo.note, but the list tap switches the viewer to photo.png, so
        // the removal must hit photo.png; memo.note staying in Trip proves the viewer removes what
        // it shows.
        grid.performItemClick(null, at(grid, "memo.note"), 0);
        final TabCollectionDetailActivity detail = next(tab, TabCollectionDetailActivity.class);
        final ListView list = list(detail, R.id.activity_tab_collection_detail_list);
        tap(list, at(list, "photo.png"));
        Host.waitUntil(() -> pane(detail, R.id.activity_tab_collection_detail_layout) instanceof CollectionFileViewerFM);
        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_collection_item_remove));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> detail.isFinishing());
        assertEquals(Arrays.asList("Docs", "memo.note"), contents("Trip"));
    }

    @Test
    public void anEmptyCollectionShowsTheBlankPicture() throws Exception {
        Host.signUp();
        // Made through the service with no items, so the collection exists on the server but holds
        // nothing.
        collection("Empty");
        final TabCollectionActivity tab = collectionsTab();
        // Position 0 is Empty, the user's only collection.
        tap(collectionList(tab), 0);
        // The pane must be the collection grid and its blank container must be visible, both at
        // once.
        Host.waitUntil(() -> pane(tab, R.id.activity_tab_collection_layout) instanceof CollectionGridFM
                && pane(tab, R.id.activity_tab_collection_layout).getView()
                        .findViewById(R.id.fr_collection_detail_grid_blank_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSessionEndedOnTheServerSendsTheCollectionsBackToTheStart() throws Exception {
        trip();
        // Logging out directly on the server ends the session the app still holds in
        // AuthService.sessionId.
        WebClient.post(ctx(), AuthService.appServerUrl + "/mobile/logout", AuthService.sessionId);
        final Activity cloud = next(RuntimeEnvironment.getApplication(), TabCloudActivity.class);
        cloud.getActionBar().setSelectedNavigationItem(2);
        final TabCollectionActivity tab = next(cloud, TabCollectionActivity.class);
        // Loading the tab with the ended session starts IndexActivity and shows the
        // expired-authentication toast.
        Host.waitUntil(() -> shadowOf(tab).peekNextStartedActivity() != null);
        assertEquals(IndexActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        assertEquals(tab.getString(R.string.msg_expired_authentication), ShadowToast.getTextOfLatestToast());
    }
}
