package com.vallemex.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.vallemex.common.util.WebClient;
import com.vallemex.tablet.fr.BlankFM;
import com.vallemex.tablet.fr.grid.FolderGridFM;
import com.vallemex.tablet.fr.grid.MetaFileGridFM;
import com.vallemex.tablet.fr.grid.SearchGridFM;
import com.vallemex.tablet.fr.viewer.FileViewerFM;
import com.vallemex.tablet.fr.viewer.PdfFileViewerFM;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.CloudService;
import com.vallemex.tablet.logic.FileService;
import com.vallemex.tablet.logic.FolderService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My Files by type, and search, against the stand-in server, on files the user uploaded. */
@RunWith(RobolectricTestRunner.class)
public class MyFilesSearchJobsTest {

    @Before
    public void freshProcess() {
        // The app's process-wide refresh flags start false in a new process.
        UpdateChecker.isUpdate = false;
        UpdateChecker.isGridUpdate = false;
    }

    /** The id of the root of the user's own storage (the first cloud of /mobile/services). */
    static String root() throws Exception {
        return CloudService.create().getServices(Robolectric.buildActivity(Activity.class).get(), "ALL", 30000).get(0).prefix;
    }

    /** Connects another cloud through the server's consent page, as the user allows it; returns its root's id. */
    static String connect(String service) throws Exception {
        final Activity ctx = Robolectric.buildActivity(Activity.class).get();
        final String open = WebClient.get(ctx, AuthService.appServerUrl + "/mobile/oauth/open?serviceName=" + service, AuthService.sessionId);
        WebClient.get(ctx, new org.json.JSONObject(open).getString("url"), AuthService.sessionId);
        for (com.vallemex.tablet.vo.CloudVO vo : CloudService.create().getServices(ctx, "ALL", 30000)) {
            if (vo.serviceName.equals(service)) return vo.prefix;
        }
        throw new AssertionError(service + " is not connected");
    }

    /**
     * Uploads each named file into the folder at the name-based path (the root's id, then folder
     * names), as the app's FileService.upload sends it; a name ending in .png gets a real picture.
     */
    static void upload(final String path, String... names) throws Exception {
        final Activity ctx = Robolectric.buildActivity(Activity.class).get();
        final File dir = Files.createTempDirectory("upload").toFile();
        final ExecutorService pool = Executors.newFixedThreadPool(4);
        final List<Future<Boolean>> done = new ArrayList<Future<Boolean>>();
        for (final String name : names) {
            final File f = new File(dir, name);
            if (name.endsWith(".png")) {
                final Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                b.eraseColor(0xff3080c0);
                try (FileOutputStream out = new FileOutputStream(f)) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } else {
                Files.write(f.toPath(), ("content of " + name).getBytes("UTF-8"));
            }
            done.add(pool.submit(() -> FileService.create().upload(ctx, path, name, f)));
        }
        for (Future<Boolean> d : done) assertTrue(d.get());
        pool.shutdown();
    }

    /** Builds the activity that the screen started last, after checking its class. */
    static <T extends Activity> T next(android.content.Context from, Class<T> cls) {
        final Intent next = from instanceof Activity ? shadowOf((Activity) from).getNextStartedActivity()
                : shadowOf((android.app.Application) from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The My Files tab, opened from the cloud tab where sign-up led, as the user selects it. */
    static TabMetaFileActivity myFiles() {
        final Activity cloud = next(RuntimeEnvironment.getApplication(), TabCloudActivity.class);
        cloud.getActionBar().setSelectedNavigationItem(1);
        return next(cloud, TabMetaFileActivity.class);
    }

    static Fragment pane(Activity a, int id) {
        return a.getFragmentManager().findFragmentById(id);
    }

    static ListView list(Activity a, int id) {
        return ((ListFragment) pane(a, id)).getListView();
    }

    /** The list's rows once its adapter is set (the rows' texts as the screen shows them). */
    static List<String> rows(Activity a, int id) throws Exception {
        Host.waitUntil(() -> pane(a, id) != null && ((ListFragment) pane(a, id)).getListAdapter() != null);
        return Host.visibleTexts(pane(a, id).getView());
    }

    /** The grid of a grid fragment in the pane, once its adapter is set. */
    static GridView grid(Activity a, int pane, Class<? extends Fragment> cls) throws Exception {
        Host.waitUntil(() -> cls.isInstance(pane(a, pane)) && pane(a, pane).getView() != null
                && gridIn(pane(a, pane).getView()).getAdapter() != null);
        return gridIn(pane(a, pane).getView());
    }

    static GridView gridIn(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                final GridView g = gridIn(((android.view.ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    static List<String> names(android.widget.Adapter adapter) {
        final List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            final Object item = adapter.getItem(i);
            if (item instanceof com.vallemex.tablet.vo.SearchVO) names.add(((com.vallemex.tablet.vo.SearchVO) item).name);
            if (item instanceof com.vallemex.tablet.vo.CollectionVO) names.add(((com.vallemex.tablet.vo.CollectionVO) item).drawerName);
            if (item instanceof com.vallemex.tablet.vo.CollectionContentVO) names.add(((com.vallemex.tablet.vo.CollectionContentVO) item).fileVO.name);
        }
        return names;
    }

    static List<String> sorted(List<String> names) {
        java.util.Collections.sort(names);
        return names;
    }

    /** The position of the named item in the list or grid. */
    static int at(android.widget.AdapterView<?> view, String name) {
        return names(view.getAdapter()).indexOf(name);
    }

    /** Taps a row of the list as the user does. */
    static void tap(ListView list, int position) {
        final View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position, position);
    }

    /** Long-presses a row or cell, then picks the item of the action mode that the fragment started. */
    static void longPressAndPick(Fragment fm, android.widget.AdapterView<?> view, int position, int itemId) throws Exception {
        view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(position - view.getFirstVisiblePosition()), position, position);
        final Field f = fm.getClass().getDeclaredField("actionMode");
        f.setAccessible(true);
        assertTrue(((ActionMode) f.get(fm)).getMenu().performIdentifierAction(itemId, 0));
    }

    /** Types into the search field of the screen's action bar and submits, as the user does. */
    static void search(AbstractActivity screen, String phrase) throws Exception {
        Host.waitUntil(() -> screen.searchView != null);
        screen.searchView.setQuery(phrase, true);
    }

    @Test
    public void browsesMyFilesByTypeAndActsOnThem() throws Exception {
        Host.signUp();
        upload(root(), "report.pdf", "beach.png", "clip.mp4");
        upload(connect("Dropbox"), "song.mp3");
        final TabMetaFileActivity files = myFiles();
        assertEquals(Arrays.asList("Recent files", "Documents", "Photos", "Music", "Movies", "Downloads"),
                rows(files, R.id.activity_tab_file_list));

        tap(list(files, R.id.activity_tab_file_list), 2);
        GridView grid = grid(files, R.id.activity_tab_file_layout, MetaFileGridFM.class);
        assertEquals(Arrays.asList("beach.png"), names(grid.getAdapter()));

        // Recent files holds the files of both clouds.
        tap(list(files, R.id.activity_tab_file_list), 0);
        grid = grid(files, R.id.activity_tab_file_layout, MetaFileGridFM.class);
        assertEquals(Arrays.asList("beach.png", "clip.mp4", "report.pdf", "song.mp3"), sorted(names(grid.getAdapter())));
        assertEquals("Dropbox", ((com.vallemex.tablet.vo.SearchVO) grid.getAdapter().getItem(at(grid, "song.mp3"))).source);

        // The photo opens in the list with the viewer beside it; a tap in the list changes the viewer.
        grid.performItemClick(null, at(grid, "beach.png"), 0);
        final TabMetaFileDetailActivity detail = next(files, TabMetaFileDetailActivity.class);
        assertTrue(pane(detail, R.id.activity_tab_file_detail_layout) instanceof FileViewerFM);
        tap(list(detail, R.id.activity_tab_file_detail_list), at(list(detail, R.id.activity_tab_file_detail_list), "report.pdf"));
        Host.waitUntil(() -> pane(detail, R.id.activity_tab_file_detail_layout) instanceof PdfFileViewerFM);

        // Rename from the grid's action mode: the grid and the server's lists follow.
        longPressAndPick(pane(files, R.id.activity_tab_file_layout), grid, at(grid, "report.pdf"), R.id.menu_rename);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_item_rename_newName)).setText("summary");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final GridView g = grid;
        Host.waitUntil(() -> names(g.getAdapter()).contains("summary.pdf"));
        tap(list(files, R.id.activity_tab_file_list), 1);
        grid = grid(files, R.id.activity_tab_file_layout, MetaFileGridFM.class);
        assertEquals(Arrays.asList("summary.pdf"), names(grid.getAdapter()));
    }

    @Test
    public void aCategoryWithoutFilesShowsTheBlankPane() throws Exception {
        Host.signUp();
        upload(root(), "beach.png");
        final TabMetaFileActivity files = myFiles();
        rows(files, R.id.activity_tab_file_list);
        tap(list(files, R.id.activity_tab_file_list), 3);
        Host.waitUntil(() -> pane(files, R.id.activity_tab_file_layout) instanceof BlankFM);
    }

    /** A search the server fails shows the error: the list beside the viewer keeps its rows, a category is not shown as empty. */
    @Test
    public void aFailedLoadShowsTheErrorInsteadOfAnEmptyList() throws Exception {
        Host.signUp();
        upload(root(), "beach.png", "report.pdf");
        final TabMetaFileActivity files = myFiles();
        rows(files, R.id.activity_tab_file_list);
        tap(list(files, R.id.activity_tab_file_list), 2);
        grid(files, R.id.activity_tab_file_layout, MetaFileGridFM.class).performItemClick(null, 0, 0);
        final TabMetaFileDetailActivity detail = next(files, TabMetaFileDetailActivity.class);
        final ListView list = list(detail, R.id.activity_tab_file_detail_list);
        final String server = AuthService.appServerUrl;
        AuthService.appServerUrl = server + "/unavailable";
        try {
            assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_refresh));
            Host.waitUntil(() -> files.getString(R.string.err_etc).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(Arrays.asList("beach.png"), names(list.getAdapter()));

            ShadowToast.reset();
            tap(list(files, R.id.activity_tab_file_list), 1);
            Host.waitUntil(() -> files.getString(R.string.err_etc).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(pane(files, R.id.activity_tab_file_layout) instanceof BlankFM);
        } finally {
            AuthService.appServerUrl = server;
        }
    }

    @Test
    public void myFilesPagesThroughMoreThanOnePage() throws Exception {
        Host.signUp();
        final String[] names = new String[257];
        for (int i = 0; i < names.length; i++) names[i] = String.format("f%03d.txt", i);
        upload(root(), names);
        final TabMetaFileActivity files = myFiles();
        rows(files, R.id.activity_tab_file_list);
        tap(list(files, R.id.activity_tab_file_list), 0);
        final GridView grid = grid(files, R.id.activity_tab_file_layout, MetaFileGridFM.class);
        assertEquals(256, grid.getAdapter().getCount());

        // The list beside the viewer goes on from the grid's first page when scrolled to its end.
        grid.performItemClick(null, 0, 0);
        final TabMetaFileDetailActivity detail = next(files, TabMetaFileDetailActivity.class);
        final ListView list = list(detail, R.id.activity_tab_file_detail_list);
        assertEquals(1, list.getFooterViewsCount());
        list.setSelection(list.getCount() - 1);
        Host.waitUntil(() -> list.getFooterViewsCount() == 0);
        assertEquals(257, ((ListFragment) pane(detail, R.id.activity_tab_file_detail_list)).getListAdapter().getCount());

        // So does the grid.
        grid.setSelection(255);
        Host.waitUntil(() -> grid.getAdapter().getCount() == 257);
    }

    /**
     * A user with a folder Beetles holding beetle.pdf, and beach.png and notes.txt in the root of
     * the own storage, and bear.mp3 in Dropbox.
     */
    static void searchableFiles() throws Exception {
        Host.signUp();
        final String root = root();
        FolderService.create().create(Robolectric.buildActivity(Activity.class).get(), root, "Beetles");
        upload(root + "/Beetles", "beetle.pdf");
        upload(root, "beach.png", "notes.txt");
        upload(connect("Dropbox"), "bear.mp3");
    }

    @Test
    public void searchesAllCloudsFromTheSearchField() throws Exception {
        searchableFiles();
        final TabMetaFileActivity files = myFiles();
        search(files, "be");
        final SearchActivity result = next(files, SearchActivity.class);
        assertEquals(Arrays.asList("Folders and files (4)", "All files (3)", "Documents (1)", "Photos (1)", "Music (1)", "Videos (0)"),
                rows(result, R.id.activity_search_list));
    }

    @Test
    public void theSearchFieldNeedsTwoCharacters() throws Exception {
        Host.signUp();
        final TabMetaFileActivity files = myFiles();
        search(files, "b");
        Host.waitUntil(() -> files.getString(R.string.err_not_two_keyword).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(files).getNextStartedActivity());
    }

    @Test
    public void opensASearchCategoryAndActsOnTheResults() throws Exception {
        searchableFiles();
        final TabMetaFileActivity files = myFiles();
        search(files, "be");
        final SearchActivity result = next(files, SearchActivity.class);
        rows(result, R.id.activity_search_list);
        tap(list(result, R.id.activity_search_list), 0);
        GridView grid = grid(result, R.id.activity_search_layout, SearchGridFM.class);
        assertEquals("Beetles", names(grid.getAdapter()).get(0));
        assertEquals(Arrays.asList("Beetles", "beach.png", "bear.mp3", "beetle.pdf"), sorted(names(grid.getAdapter())));

        // The folder opens its list beside the results; a file in the results opens its viewer.
        grid.performItemClick(null, 0, 0);
        final SearchDetailActivity detail = next(result, SearchDetailActivity.class);
        final GridView folder = grid(detail, R.id.activity_search_detail_layout, FolderGridFM.class);
        Host.waitUntil(() -> folder.getAdapter().getCount() == 1);
        final ListView list = list(detail, R.id.activity_search_detail_list);
        tap(list, at(list, "beach.png"));
        Host.waitUntil(() -> pane(detail, R.id.activity_search_detail_layout) instanceof FileViewerFM);

        // Share a result from the grid's action mode: the link goes to the chooser.
        grid = grid(result, R.id.activity_search_layout, SearchGridFM.class);
        longPressAndPick(pane(result, R.id.activity_search_layout), grid, at(grid, "bear.mp3"), R.id.menu_share);
        Host.waitUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
        final Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(AuthService.appServerUrl));

        // A category with no results does not open.
        tap(list(result, R.id.activity_search_list), 5);
        Host.waitUntil(() -> result.getString(R.string.msg_search_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pane(result, R.id.activity_search_layout) instanceof SearchGridFM);
    }

    @Test
    public void aSessionEndedOnTheServerSendsTheSearchBackToTheStart() throws Exception {
        Host.signUp();
        final TabMetaFileActivity files = myFiles();
        WebClient.post(files, AuthService.appServerUrl + "/mobile/logout", AuthService.sessionId);
        search(files, "be");
        final SearchActivity result = next(files, SearchActivity.class);
        Host.waitUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
        assertEquals(IndexActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertEquals(result.getString(R.string.msg_expired_authentication), ShadowToast.getTextOfLatestToast());
    }
}
