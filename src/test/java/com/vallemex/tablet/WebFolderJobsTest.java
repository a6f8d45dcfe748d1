package com.vallemex.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.tablet.vo.CloudVO;
import com.vallemex.tablet.vo.LocalFileVO;
import com.vallemex.tablet.vo.UploadFileVO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.webdav.lib.WebdavResource;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The web folder on the local WebDAV server, reached from the Cloud tab's WiDisk row;
 * the results are checked in the server's folder on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class WebFolderJobsTest {

    static File dav;

    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
        dav = Host.startWebFolder();
    }

    /**
     * Slide 2.1 keys a listing's entries by the last segment of their URL, which it makes "" for
     * every folder (their hrefs end in "/"), so a listing shows one folder at most: each test
     * starts from an empty web folder.
     */
    @Before
    public void emptyWebFolder() throws Exception {
        try (Stream<Path> all = Files.walk(dav.toPath())) {
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dav.toPath())).forEach(p -> p.toFile().delete());
        }
    }

    /** WiDisk row → a subfolder → a file → Open downloads it into the widisk folder and views it. */
    @Test
    public void browsesAWebFolderAndOpensAFileInIt() throws Exception {
        new File(dav, "docs").mkdir();
        Files.write(new File(dav, "docs/notes.txt").toPath(), "web folder notes".getBytes("UTF-8"));
        final Activity docs = open(openWiDisk(), "docs", WebFolderActivity.class);
        final Activity viewer = open(docs, "notes.txt", WebFolderFileViewerActivity.class);
        shadowOf(viewer).clickMenuItem(R.id.menu_open);
        Host.waitUntil(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        final Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        final File local = new File(view.getData().getPath());
        assertEquals(new File(FileUtil.downloadWidiskDirectory(), "notes.txt"), local);
        assertEquals("web folder notes", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
    }

    /** The menu's Create folder makes the folder on the server and lists it. */
    @Test
    public void createsAFolderInAWebFolder() throws Exception {
        final Activity root = openWiDisk();
        final String name = "Photos 2024";
        createFolder(root, name);
        final ListView list = (ListView) root.findViewById(android.R.id.list);
        Host.waitUntil(() -> row(list, name) >= 0);
        assertTrue(new File(dav, name).isDirectory());
        assertEquals(root.getString(R.string.msg_folder_created, name), ShadowToast.getTextOfLatestToast());
    }

    /** Create folder refuses a one-letter name, and an existing folder's name, with a message. */
    @Test
    public void createFolderRefusesAShortOrTakenName() throws Exception {
        new File(dav, "docs").mkdir();
        final Activity root = openWiDisk();
        createFolder(root, "x");
        assertEquals(root.getString(R.string.err_not_two_keyword), ShadowToast.getTextOfLatestToast());
        createFolder(root, "docs");
        Host.waitUntil(() -> root.getString(R.string.err_create_folder, "docs").equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new String[] { "docs" }, dav.list());
    }

    /** A photo and a video of the gallery (MediaStore), checked and uploaded by PUT. */
    @Test
    public void uploadsPhotosAndVideosToAWebFolder() throws Exception {
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        final File photo = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "beach.jpg", "image/jpeg");
        final File video = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "waves.mp4", "video/mp4");
        final Activity root = openWiDisk();
        shadowOf(root).clearNextStartedActivities();
        shadowOf(root).clickMenuItem(R.id.menu_upload_photo_video);
        final Activity gallery = Robolectric.buildActivity(WebFolderUploadPhotoVideoActivity.class,
                next(root, WebFolderUploadPhotoVideoActivity.class)).setup().get();
        final AbsListView grid = (AbsListView) gallery.findViewById(R.id.activity_upload_photo_video_gridview);
        // Robolectric's media store answers both tables with all rows: the photo's cell is type 1,
        // the video's type 2.
        for (int type = 1; type <= 2; type++) {
            final String path = (type == 1 ? photo : video).getPath();
            final int kind = type;
            final int at = position(grid, item -> ((UploadFileVO) item).type == kind && path.equals(((UploadFileVO) item).fileFullPath));
            grid.performItemClick(grid.getChildAt(at - grid.getFirstVisiblePosition()), at, at);
        }
        gallery.findViewById(R.id.activity_upload_photo_video_select_btn).performClick();
        Host.waitUntil(() -> "Uploading completed!".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(dav, photo.getName()).toPath()));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(dav, video.getName()).toPath()));
    }

    /** A file of the tablet's storage, checked and uploaded by PUT. */
    @Test
    public void uploadsAFileToAWebFolder() throws Exception {
        final String name = "report.pdf";
        final File storage = Environment.getExternalStorageDirectory();
        Files.write(new File(storage, name).toPath(), "%PDF-1.4 report".getBytes("UTF-8"));
        final Activity root = openWiDisk();
        shadowOf(root).clearNextStartedActivities();
        shadowOf(root).clickMenuItem(R.id.menu_upload_file);
        final Intent intent = next(root, WebFolderUploadOtherFileActivity.class);
        assertEquals("/mnt", intent.getStringExtra("fileFullPath"));
        // On the JVM, /mnt is the host's: the test goes on in the storage the device has under it.
        intent.putExtra("fileFullPath", storage.getPath());
        final Activity picker = Robolectric.buildActivity(WebFolderUploadOtherFileActivity.class, intent).setup().get();
        final ListView list = (ListView) picker.findViewById(R.id.activity_upload_other_files_listview);
        final int at = position(list, item -> name.equals(((LocalFileVO) item).fileName));
        list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), at, at);
        picker.findViewById(R.id.activity_upload_other_files_select_btn).performClick();
        Host.waitUntil(() -> "Uploading completed!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(new File(dav, name).toPath()), "UTF-8"));
    }

    /** Off the WiDisk network the Cloud tab has no WiDisk row, and "New Connection" once, last. */
    @Test
    public void offTheWiDiskNetworkTheCloudTabHasNoWiDiskRow() throws Exception {
        final String network = System.getProperty("vallemex.widiskNetwork");
        System.setProperty("vallemex.widiskNetwork", "no such network");
        try {
            Host.signUp();
            final Activity tab = Robolectric.buildActivity(TabCloudActivity.class).setup().get();
            final ListView clouds = (ListView) tab.findViewById(android.R.id.list);
            Host.waitUntil(() -> position(clouds, cloud("New Connection")) >= 0);
            assertEquals(clouds.getAdapter().getCount() - 1, position(clouds, cloud("New Connection")));
            assertEquals(-1, position(clouds, cloud("WiDisk")));
        } finally {
            System.setProperty("vallemex.widiskNetwork", network);
        }
    }

    /** Signs a new user up and opens the Cloud tab's WiDisk row, listed just before the one "New Connection". */
    static Activity openWiDisk() throws Exception {
        Host.signUp();
        final Activity tab = Robolectric.buildActivity(TabCloudActivity.class).setup().get();
        final ListView clouds = (ListView) tab.findViewById(android.R.id.list);
        Host.waitUntil(() -> position(clouds, cloud("WiDisk")) >= 0);
        final int widisk = position(clouds, cloud("WiDisk"));
        assertEquals(clouds.getAdapter().getCount() - 2, widisk);
        assertEquals(widisk + 1, position(clouds, cloud("New Connection")));
        shadowOf(tab).clearNextStartedActivities();
        clouds.performItemClick(null, widisk, widisk);
        final Intent intent = next(tab, WebFolderActivity.class);
        assertEquals(System.getProperty("vallemex.widiskUrl"), intent.getStringExtra("listUrl"));
        return Robolectric.buildActivity(WebFolderActivity.class, intent).setup().get();
    }

    /** Waits until the web folder lists the entry, clicks it and starts the screen it opens. */
    static Activity open(Activity folder, String name, Class<? extends Activity> screen) throws Exception {
        final ListView list = (ListView) folder.findViewById(android.R.id.list);
        Host.waitUntil(() -> row(list, name) >= 0);
        shadowOf(folder).clearNextStartedActivities();
        list.performItemClick(null, row(list, name), 0);
        return Robolectric.buildActivity(screen, next(folder, screen)).setup().get();
    }

    /** The menu's Create folder, with the name typed and OK pressed. */
    static void createFolder(Activity folder, String name) {
        shadowOf(folder).clickMenuItem(R.id.menu_create_folder);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_folder_edittext)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(Activity from, Class<? extends Activity> screen) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Predicate<Object> cloud(String name) {
        return vo -> name.equals(((CloudVO) vo).displayName);
    }

    static int row(ListView list, String name) {
        return position(list, res -> name.equals(((WebdavResource) res).getDisplayName()));
    }

    /** The position of the first adapter item that matches, or -1. */
    static int position(AbsListView list, Predicate<Object> match) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            if (item != null && match.test(item)) return i;
        }
        return -1;
    }

    /** Adds a gallery item through MediaStore, with some bytes, and returns its file (DATA). */
    static File media(Uri table, String name, String mime) throws Exception {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor row = resolver.query(resolver.insert(table, values),
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            row.moveToFirst();
            final File file = new File(row.getString(0));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (name + " bytes").getBytes("UTF-8"));
            return file;
        }
    }
}
