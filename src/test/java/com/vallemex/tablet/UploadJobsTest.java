/*
 * Drives the app's upload paths end to end under Robolectric and checks the server's folder
 * contents after each one. Each test builds real activities from the intents the previous screen
 * started, clicks rows, menu items and buttons, and then waits on a condition rather than
 * sleeping. The static helpers share state: `prefix` is set by clickMyStorage, and most later
 * server lookups read it, so a test must open My Storage (or the share sheet's cloud list) before
 * calling names(prefix) or download(prefix, ...). The nested Gallery provider serves the photos
 * and videos that tests put on external storage through Gallery.add.
 */
package com.vallemex.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.vallemex.tablet.actor.UploadFileActor;
import com.vallemex.tablet.db.UploadQueueDataSource;
import com.vallemex.tablet.db.UploadQueueRecord;
import com.vallemex.tablet.fr.grid.FolderGridFM;
import com.vallemex.tablet.fr.setting.GeneralFragment;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.FileService;
import com.vallemex.tablet.logic.FolderService;
import com.vallemex.tablet.task.LogoutTask;
import com.vallemex.tablet.vo.CloudVO;
import com.vallemex.tablet.vo.ServiceFolderVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Uploads and the upload queue, from the Cloud tab, the share sheet, the notification
 * and Settings, against the stand-in server; every upload is downloaded back to compare its bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    /** UploadFileActor's fixed notification id. */
    static final int NOTI = 1251777;

    /** The My Storage prefix of the user last signed up. */
    static String prefix;

    /**
     * Runs once for the whole class, before any test, so every test talks to the same servers.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    /**
     * Gallery's lists are static and outlive a test; clearing them keeps earlier rows out of later
     * queries and restarts Gallery.add's ids at 1.
     */
    @Before
    public void emptyGallery() {
        Gallery.images.clear();
        Gallery.videos.clear();
    }

    /** A photo and a video picked in the gallery grid land in the open cloud folder. */
    @Test
    public void uploadsPhotoAndVideoFromGallery() throws Exception {
        // Two distinct payloads let the two byte comparisons at the end tell photo and video
        // apart.
        final byte[] photo = "photo bytes".getBytes("UTF-8");
        final byte[] video = "video bytes".getBytes("UTF-8");
        Gallery.add(file("DCIM/Camera/IMG_0001.jpg", photo), false);
        Gallery.add(file("DCIM/Camera/VID_0002.mp4", video), true);
        // Opening My Storage signs up a new user, so the folder read at the end starts empty and
        // its expected size is exactly 2.
        final TabCloudActivity tab = openMyStorage();

        shadowOf(tab).clickMenuItem(R.id.menu_upload_photo_video);
        final UploadPhotoVideoActivity gallery = Robolectric.buildActivity(UploadPhotoVideoActivity.class,
                shadowOf(tab).getNextStartedActivity()).setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.activity_upload_photo_video_gridview);
        // Both Gallery rows must be laid out as grid children before they can be clicked by child
        // index.
        Host.waitUntil(() -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        gallery.findViewById(R.id.activity_upload_photo_video_select_btn).performClick();

        assertTrue(gallery.isFinishing());
        // The upload finishes after the gallery activity closes, so the check waits for both names
        // on the server.
        Host.waitUntil(() -> names(prefix).size() == 2);
        assertArrayEquals(photo, download(prefix, "IMG_0001.jpg"));
        assertArrayEquals(video, download(prefix, "VID_0002.mp4"));
    }

    /** A file in a storage subfolder goes into the cloud subfolder the user has open. */
    @Test
    public void uploadsFileFromStorageSubfolderIntoCloudSubfolder() throws Exception {
        final byte[] doc = "report bytes".getBytes("UTF-8");
        file("Download/report.pdf", doc);
        final FolderActivity docs = openFolder(openMyStorage(), "Docs");

        shadowOf(docs).clickMenuItem(R.id.menu_upload_file);
        final Intent start = shadowOf(docs).getNextStartedActivity();
        // These three extras record where the picker starts and which cloud path the upload goes
        // to, here the Docs subfolder under the user's prefix.
        assertEquals("Storage", start.getStringExtra("filePath"));
        assertEquals("/mnt", start.getStringExtra("fileFullPath"));
        assertEquals(prefix + "/Docs", start.getStringExtra("srcFullPath"));
        // Robolectric's external storage is not below the host's /mnt: open it as the device's
        // /mnt/sdcard would be opened from there.
        start.putExtra("fileFullPath", Environment.getExternalStorageDirectory().getPath());
        final UploadOtherFileActivity storage = Robolectric.buildActivity(UploadOtherFileActivity.class, start).setup().get();
        // click returns the storage activity's shadow, so getNextStartedActivity yields the intent
        // for the Download subfolder that the click opened.
        final UploadOtherFileActivity download = Robolectric.buildActivity(UploadOtherFileActivity.class,
                click(storage, "Download").getNextStartedActivity()).setup().get();
        assertEquals("Storage > Download", download.getActionBar().getTitle());
        click(download, "report.pdf");
        download.findViewById(R.id.activity_upload_other_files_select_btn).performClick();

        // Select closes the subfolder screen and also the screen it was opened from.
        assertTrue(storage.isFinishing() && download.isFinishing());
        // The Docs folder is listed on the server by id, not by the "/Docs" path the intent
        // carried, so the id is looked up under the root.
        final String docsId = folderId(prefix, "Docs");
        Host.waitUntil(() -> names(docsId).contains("report.pdf"));
        assertArrayEquals(doc, download(docsId, "report.pdf"));
    }

    /** Text shared while signed out is saved as a .txt in the chosen cloud after sign-in. */
    @Test
    public void savesSharedTextAfterSignIn() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final String email = Host.signUp();
        // Signs out so that the share below starts with no session and has to route through
        // sign-in.
        new LogoutTask(app, false, true).execute();
        Host.waitUntil(() -> !AuthService.isLogined(app));

        final ActivityController<ActionShareActivity> share = Robolectric.buildActivity(ActionShareActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared note")).setup();
        // Signed out, the share activity starts LoginActivity and marks the intent with isShare.
        final Intent toLogin = shadowOf(share.get()).getNextStartedActivity();
        assertTrue(toLogin.getBooleanExtra("isShare", false));
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_id_edittext)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_pw_edittext)).setText("password1");
        // The button handler is called directly, with no clicked view.
        login.loginUsingValleMex(null);
        Host.waitUntil(() -> login.isFinishing());
        // Pausing and resuming the share activity runs its onResume again now that a session
        // exists.
        share.pause().resume();

        // shareToMyStorage goes through clickMyStorage, which also sets `prefix` for the checks
        // below.
        shareToMyStorage(share.get());
        Host.waitUntil(() -> names(prefix).size() == 1);
        final String name = names(prefix).get(0);
        // Only the form of the name is checked, digits then ".txt", because the digits are not
        // fixed by the test.
        assertTrue(name, name.matches("\\d+\\.txt"));
        assertArrayEquals("shared note".getBytes("UTF-8"), download(prefix, name));
    }

    /** The share sheet turns a content:// item into its file and drops files private to this app. */
    @Test
    public void sharedContentUriIsUploadedAndAppPrivateFileDropped() throws Exception {
        final byte[] photo = "shared photo".getBytes("UTF-8");
        // As the first Gallery row, this photo gets id 1, the id the content Uri below appends.
        Gallery.add(file("Pictures/IMG_0003.jpg", photo), false);
        // The second shared item sits in this app's own files directory.
        final File secret = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "secret".getBytes("UTF-8"));
        Host.signUp();

        final Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(
                        Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), Uri.fromFile(secret))));
        shareToMyStorage(Robolectric.buildActivity(ActionShareActivity.class, send).setup().get());

        // The summary notification appears only once the upload finishes, so the wait is for a
        // non-null text.
        Host.waitUntil(() -> result() != null);
        assertEquals("1 file(s) uploaded successfully", result());
        // Only the gallery photo reaches the server: exactly one name, and the app-private file is
        // absent.
        assertEquals(Arrays.asList("IMG_0003.jpg"), names(prefix));
        assertArrayEquals(photo, download(prefix, "IMG_0003.jpg"));
    }

    /** The notification sums the upload up; a tap opens Upload status and clears it. */
    @Test
    public void notificationShowsResultAndOpensUploadStatus() throws Exception {
        file("Download/a.txt", "aaa".getBytes("UTF-8"));
        // Opens the storage picker on the Download folder with a.txt ticked, ready for Select.
        final UploadOtherFileActivity storage = pick(openMyStorage(), "a.txt");
        storage.findViewById(R.id.activity_upload_other_files_select_btn).performClick();

        Host.waitUntil(() -> result() != null);
        assertEquals("1 file(s) uploaded successfully", result());
        final Notification notification = notifications().getNotification(NOTI);
        assertEquals("Upload", shadowOf(notification).getContentTitle());
        // The notification's content intent is replayed as the status activity's start intent, as
        // a tap would deliver it.
        final UploadStatusActivity status = Robolectric.buildActivity(UploadStatusActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // Opening the status screen from the notification removes that notification.
        assertNull(notifications().getNotification(NOTI));
        final ListView list = (ListView) status.findViewById(android.R.id.list);
        // Two rows here: the " Completed" section label and the uploaded file, with no header
        // since nothing failed.
        Host.waitUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList(" Completed", "a.txt"), Host.visibleTexts(list).subList(0, 2));
        assertArrayEquals("aaa".getBytes("UTF-8"), download(prefix, "a.txt"));
    }

    /**
     * With Upload status open, uploads that fail (offline) show up live under Failed; Remove
     * drops one, Retry uploads the other, which then shows under Completed.
     */
    @Test
    public void managesFailedUploadsLiveWithRetryAndRemove() throws Exception {
        file("Download/a.txt", "aaa".getBytes("UTF-8"));
        file("Download/b.txt", "bbb".getBytes("UTF-8"));
        final TabCloudActivity tab = openMyStorage();
        final UploadOtherFileActivity storage = pick(tab, "a.txt", "b.txt");
        // Upload history is opened before the upload starts, so its list is already on screen and
        // must update live.
        final UploadStatusActivity status = uploadHistory();
        final ListView list = (ListView) status.findViewById(android.R.id.list);
        // Before any upload the list holds a single child.
        Host.waitUntil(() -> list.getChildCount() == 1);

        final ConnectivityManager cm = tab.getSystemService(ConnectivityManager.class);
        // With no active default network both uploads fail; the summary text reports the count, "2
        // upload failed".
        shadowOf(cm).setDefaultNetworkActive(false);
        storage.findViewById(R.id.activity_upload_other_files_select_btn).performClick();
        Host.waitUntil(() -> "2 upload failed".equals(result()));
        shadowOf(cm).setDefaultNetworkActive(true);
        // The list reloads after each upload, one load after another: the last one shows before Cancel.
        final CountDownLatch loaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in the order they were queued, so countDown
        // runs only after every list load queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        Host.waitUntil(() -> loaded.getCount() == 0);
        // Failed rows are listed b.txt first, then a.txt, and the empty Completed section still
        // shows its label.
        Host.waitUntil(() -> names(list).equals(Arrays.asList(" Failed", "b.txt", "a.txt", " Completed")));
        // The one header view is the failed-uploads banner; names(ListView) skips it.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("Some uploads failed. Tap Retry to upload them again.", Host.visibleTexts(list).get(0));
        // In a failed row the fourth and fifth visible texts are the Retry and Cancel buttons.
        assertEquals(Arrays.asList("Retry", "Cancel"), Host.visibleTexts(row(list, "b.txt")).subList(3, 5));

        row(list, "b.txt").findViewById(R.id.fr_upload_status_list_item_btn_layout_btn_cancel).performClick();
        Host.waitUntil(() -> !Host.visibleTexts(list).contains("b.txt"));
        // Cancel removes b.txt from the queue as well as from the screen, leaving a.txt as the
        // only failed record.
        assertEquals(1, queue().getFailedList(AuthService.userId).size());

        row(list, "a.txt").findViewById(R.id.fr_upload_status_list_item_btn_layout_btn_retry).performClick();
        Host.waitUntil(() -> names(prefix).contains("a.txt"));
        // The list is found again by id after the retry, and a.txt has moved to the Completed
        // section.
        Host.waitUntil(() -> names((ListView) status.findViewById(android.R.id.list)).equals(Arrays.asList(" Completed", "a.txt")));
        // The status fragment is the listener UploadFileActor reports upload progress to.
        assertSame(status.getFragmentManager().findFragmentById(R.id.activity_upload_status), UploadFileActor.getInitListener());
        assertEquals(Arrays.asList("a.txt"), names(prefix));
        assertArrayEquals("aaa".getBytes("UTF-8"), download(prefix, "a.txt"));
    }

    /**
     * The queue's states: the history from Settings lists the user's queued, failed and
     * all done uploads; the status view from the notification keeps only those done in the last hour.
     */
    @Test
    public void historyFromSettingsListsQueueStatesAndOlderUploads() throws Exception {
        final String email = Host.signUp();
        final long now = System.currentTimeMillis();
        // Status 1 is expected under Waiting, 2 under Failed and 3 under Completed; a completion
        // time of 0 marks one not yet done.
        record(email, "queued.txt", 1, now - 1000, 0);
        record(email, "failed.txt", 2, now - 2000, 0);
        // recent.txt completed 500000 ms earlier, about 8 minutes, inside the last hour; old.txt
        // completed 7200000 ms earlier, two hours, outside the 3600000 ms hour.
        record(email, "recent.txt", 3, now - 600000, now - 500000);
        record(email, "old.txt", 3, now - 7300000, now - 7200000);
        // A record for another user checks that each list filters by the signed-in user.
        record("other@example.com", "others.txt", 3, now - 600000, now - 500000);

        final ListView history = (ListView) uploadHistory().findViewById(android.R.id.list);
        // Eight children: the header view plus seven rows of labels and names, with others.txt
        // absent.
        Host.waitUntil(() -> history.getChildCount() == 8);
        assertEquals(Arrays.asList(" Waiting", "queued.txt", " Failed", "failed.txt", " Completed", "recent.txt", "old.txt"),
                names(history));

        // An intent carrying noti_id, the form a notification tap would deliver, selects the
        // recent-only view.
        final UploadStatusActivity recent = Robolectric.buildActivity(UploadStatusActivity.class,
                new Intent().putExtra("noti_id", NOTI)).setup().get();
        final ListView list = (ListView) recent.findViewById(android.R.id.list);
        // One child fewer than the history, because old.txt is dropped from this view.
        Host.waitUntil(() -> list.getChildCount() == 7);
        assertEquals(Arrays.asList(" Waiting", "queued.txt", " Failed", "failed.txt", " Completed", "recent.txt"), names(list));
    }

    /** A destination folder removed before the upload runs: the server refuses it and it is kept as failed. */
    @Test
    public void uploadIntoRemovedFolderIsKeptAsFailed() throws Exception {
        file("Download/a.txt", "aaa".getBytes("UTF-8"));
        final FolderActivity docs = openFolder(openMyStorage(), "Docs");
        final UploadOtherFileActivity storage = pick(docs, "a.txt");
        // The destination is deleted between picking the file and pressing Select, so the upload
        // is refused by the server.
        assertTrue(FileService.create().removeFiles(docs, new String[] { folderId(prefix, "Docs") }));
        storage.findViewById(R.id.activity_upload_other_files_select_btn).performClick();

        Host.waitUntil(() -> result() != null);
        assertEquals("1 upload failed", result());
        final List<UploadQueueRecord> failed = queue().getFailedList(AuthService.userId);
        assertEquals(1, failed.size());
        // The failed record keeps its destination path, so a retry would aim at the same folder.
        assertEquals(prefix + "/Docs", failed.get(0).dest);
        assertTrue(names(prefix).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs a new user up and opens My Storage in the Cloud tab's detail pane. */
    static TabCloudActivity openMyStorage() throws Exception {
        // Each call creates a fresh user, so `prefix` and the folder contents belong to that user
        // alone.
        Host.signUp();
        final TabCloudActivity tab = Robolectric.buildActivity(TabCloudActivity.class).setup().get();
        clickMyStorage((ListView) tab.findViewById(android.R.id.list));
        // The click loads the folder grid into the detail pane; the wait ends once a FolderGridFM
        // is there.
        Host.waitUntil(() -> tab.getFragmentManager().findFragmentById(R.id.activity_tab_cloud_detail_layout) instanceof FolderGridFM);
        return tab;
    }

    static void clickMyStorage(ListView clouds) throws Exception {
        // The cloud list fills after the activity is built, so the loop waits for a non-empty
        // adapter.
        Host.waitUntil(() -> clouds.getAdapter() != null && clouds.getAdapter().getCount() > 0);
        for (int i = 0; i < clouds.getAdapter().getCount(); i++) {
            final CloudVO vo = (CloudVO) clouds.getAdapter().getItem(i);
            if ("MyStorage".equals(vo.serviceName)) {
                // Remembers the prefix before clicking, for the server lookups the tests make
                // later.
                prefix = vo.prefix;
                // Adapter positions are used as child indexes, which requires the My Storage row
                // to be among the laid-out children.
                clouds.performItemClick(clouds.getChildAt(i), i, i);
                return;
            }
        }
        // Fails the test outright when the signed-in user has no My Storage entry.
        throw new AssertionError("no My Storage");
    }

    /** Creates the folder in My Storage and opens it from the root grid as the user would. */
    static FolderActivity openFolder(TabCloudActivity tab, String name) throws Exception {
        FolderService.create().create(tab, prefix, name);
        final FolderGridFM root = (FolderGridFM) tab.getFragmentManager().findFragmentById(R.id.activity_tab_cloud_detail_layout);
        // Reloads the root grid so that the folder just created on the server is shown.
        root.initialize();
        final GridView grid = (GridView) root.getView().findViewById(R.id.fr_folder_detail_gridview);
        // The new user's root holds only this folder, so one child means it is listed.
        Host.waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        final FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
        Host.waitUntil(() -> folder.getFragmentManager().findFragmentById(R.id.activity_folder_detail_layout) instanceof FolderGridFM);
        return folder;
    }

    /** Menu Upload > File from the folder screen, opened on the storage's Download folder, with the files ticked. */
    static UploadOtherFileActivity pick(Activity folder, String... names) {
        shadowOf(folder).clickMenuItem(R.id.menu_upload_file);
        final Intent start = shadowOf(folder).getNextStartedActivity();
        // Overrides the picker's start path with external storage's Download folder, where file()
        // writes the test files.
        start.putExtra("fileFullPath", new File(Environment.getExternalStorageDirectory(), "Download").getPath());
        final UploadOtherFileActivity storage = Robolectric.buildActivity(UploadOtherFileActivity.class, start).setup().get();
        for (String name : names) {
            // Each name is ticked by clicking its row in the same picker screen.
            click(storage, name);
        }
        return storage;
    }

    /** Clicks the row showing the text in an UploadOtherFileActivity; returns the activity's shadow. */
    static org.robolectric.shadows.ShadowActivity click(UploadOtherFileActivity activity, String text) {
        final ListView list = (ListView) activity.findViewById(R.id.activity_upload_other_files_listview);
        final View row = row(list, text);
        // The position passed on is the row's index among visible children, which matches the
        // adapter position only while the list is scrolled to the top.
        final int position = list.indexOfChild(row);
        list.performItemClick(row, position, position);
        return shadowOf(activity);
    }

    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when any of its visible texts equals the given text, not only its
            // first one.
            if (Host.visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // The failure message lists every visible text in the list so the missing row is easy to
        // spot.
        throw new AssertionError(text + " is not listed: " + Host.visibleTexts(list));
    }

    /** The first text of each row. */
    static List<String> names(ListView list) {
        final List<String> names = new ArrayList<String>();
        // Header views are skipped, so the banner shown over failed uploads never appears as a
        // name.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            names.add(Host.visibleTexts(list.getChildAt(i)).get(0));
        }
        return names;
    }

    /** Picks My Storage in the share sheet's cloud list and presses Select. */
    static void shareToMyStorage(ActionShareActivity share) throws Exception {
        clickMyStorage((ListView) share.findViewById(android.R.id.list));
        // The Select button is pressed only once the folder list fragment for My Storage is shown.
        Host.waitUntil(() -> share.getFragmentManager().findFragmentById(R.id.activity_dialog_upload_action_list)
                instanceof com.vallemex.tablet.fr.list.SelectFolderListFM);
        share.findViewById(R.id.activity_dialog_upload_action_select).performClick();
        assertTrue(share.isFinishing());
    }

    /** Settings > Upload history from the Cloud tab. */
    static UploadStatusActivity uploadHistory() throws Exception {
        final TabCloudActivity tab = Robolectric.buildActivity(TabCloudActivity.class).setup().get();
        shadowOf(tab).clickMenuItem(R.id.menu_settings);
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
        // Preference fragments attach after setup, so the first fragment is read only once one
        // exists.
        Host.waitUntil(() -> !settings.getFragmentManager().getFragments().isEmpty());
        final GeneralFragment general = (GeneralFragment) settings.getFragmentManager().getFragments().get(0);
        // Clicking the Upload history preference starts UploadStatusActivity with the history flag
        // set to true.
        general.findPreference(general.getString(R.string.key_upload_history)).performClick(general.getPreferenceScreen());
        final Intent intent = shadowOf(settings).getNextStartedActivity();
        // The history flag selects the full listing rather than the last-hour view opened from the
        // notification.
        assertTrue(intent.getBooleanExtra("history", false));
        return Robolectric.buildActivity(UploadStatusActivity.class, intent).setup().get();
    }

    static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /** The upload summary's text, or null while none is shown. */
    static String result() {
        final Notification n = notifications().getNotification(NOTI);
        // Null when no notification is posted or it carries no content text; either case reads as
        // no summary yet.
        final CharSequence text = n == null ? null : shadowOf(n).getContentText();
        return text == null ? null : text.toString();
    }

    static UploadQueueDataSource queue() {
        // A new data source per call, backed by the application context.
        return UploadQueueDataSource.newInstance(RuntimeEnvironment.getApplication());
    }

    static void record(String user, String name, int status, long inserted, long completed) throws Exception {
        final UploadQueueRecord r = UploadQueueRecord.newInstance();
        r.userName = user;
        r.fileName = name;
        // The path and destination are fixed, and size 3 matches the three-byte payloads used
        // elsewhere; only the name, owner, status and times vary.
        r.fileFullPath = "/sdcard/" + name;
        r.dest = "mystorage:u0/Docs";
        r.status = status;
        r.size = 3;
        r.insertTime = inserted;
        r.completeTime = completed;
        // Fails the test at once if the queue does not accept the record.
        assertTrue(queue().insert(r));
    }

    static File file(String path, byte[] data) throws Exception {
        final File f = new File(Environment.getExternalStorageDirectory(), path);
        // Creates missing parent folders such as DCIM/Camera before the bytes are written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    static List<ServiceFolderVO> items(String folderId) throws Exception {
        // Lists the folder's entries from the server through the app's own FolderService, with
        // "ALL" and the arguments 0 and 100.
        return FolderService.create().getFolderContent(RuntimeEnvironment.getApplication(), folderId, "ALL", 0, 100).items;
    }

    static List<String> names(String folderId) {
        final List<String> names = new ArrayList<String>();
        try {
            for (ServiceFolderVO vo : items(folderId)) {
                names.add(vo.name);
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped so this helper can be called without a throws clause,
            // as in the wait conditions above.
            throw new AssertionError(e);
        }
        return names;
    }

    static String folderId(String parentId, String name) throws Exception {
        for (ServiceFolderVO vo : items(parentId)) {
            // Returns the first entry with that exact name; a missing name fails the test.
            if (vo.name.equals(name)) return vo.id;
        }
        throw new AssertionError(name + " is not in " + parentId);
    }

    /** The bytes of the named file, downloaded back through the app's FileService. */
    static byte[] download(String folderId, String name) throws Exception {
        for (ServiceFolderVO vo : items(folderId)) {
            if (vo.name.equals(name)) {
                // try-with-resources closes the download stream even when copying fails.
                try (InputStream in = FileService.create().getFileStream(RuntimeEnvironment.getApplication(), vo.id)) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // transferTo copies the whole stream into memory, which suits the few-byte
                    // test files.
                    in.transferTo(out);
                    return out.toByteArray();
                }
            }
        }
        throw new AssertionError(name + " is not in " + folderId);
    }

    /** The gallery as MediaStore serves it under Robolectric's content resolver: images and videos. */
    public static class Gallery extends ContentProvider {
        static final List<Object[]> images = new ArrayList<Object[]>();
        static final List<Object[]> videos = new ArrayList<Object[]>();

        static void add(File f, boolean video) {
            // Registers a Gallery instance under MediaStore's authority on every call, so
            // MediaStore queries reach these lists.
            Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
            (video ? videos : images).add(new Object[] { images.size() + videos.size() + 1, f.getAbsolutePath(),
                    f.lastModified() / 1000, f.length(), 1000L });
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            final MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data", "date_added", "_size", "duration" });
            // Video queries are told apart by "video" in the Uri path; selection, arguments and
            // sort order are ignored and every stored row is returned.
            for (Object[] row : uri.getPath().contains("video") ? videos : images) {
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Accepts creation; the provider keeps its rows in the static lists.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
