/*
 * Exercises the tablet app's file actions end to end under Robolectric. Each test signs up a new
 * user, opens the Cloud tab and uploads files to My Storage through FileService. It then opens
 * them from the storage grid into a FolderActivity, or selects them in the grid's action mode, and
 * checks dialogs, toasts, notifications, started intents, loaded pages and files written to the
 * download directory. The helpers share state through the cloud and myStorage fields, so
 * signUpToCloudTab must run before upload, myStorageGrid, open, actionMode or str. Static builders
 * make images, PDFs and EXIF-tagged JPEGs to upload, and PrintRecorder replaces PrintManager in
 * the printing tests.
 */
package com.vallemex.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.WebClient;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.CollectionService;
import com.vallemex.tablet.logic.FileService;
import com.vallemex.tablet.vo.CloudVO;
import com.vallemex.tablet.vo.CollectionContentVO;
import com.vallemex.tablet.vo.CollectionVO;
import com.vallemex.tablet.vo.ServiceFolderVO;
import com.vallemex.tablet.vo.SignupVO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * On files the user uploaded: download, view a photo or a PDF, open in another app,
 * follow a link file, read an Evernote note or a Google doc, print, share, and add to a collection.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    /**
     * The Cloud tab activity built by openCloudTab; JUnit makes a new instance for each test, so
     * no test sees another's activity.
     */
    private Activity cloud;
    /**
     * First entry of the cloud list, asserted to be My Storage; its prefix is where upload puts
     * files.
     */
    private CloudVO myStorage;

    /**
     * Runs once for the class, before any test, so every test shares whatever Host.startServers
     * brings up.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    @Test
    public void downloadsAFileAndItsNotificationIsReadOnTap() throws Exception {
        signUpToCloudTab();
        upload("report.txt", "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        final Activity folder = open(myStorageGrid(1), "report.txt");
        // A download from the viewer menu first asks for confirmation; the dialog quotes the
        // target path with a space after the opening quote and another after the closing one.
        shadowOf(folder).clickMenuItem(R.id.menu_download);
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        final File saved = new File(FileUtil.downloadDirectory(), "report.txt");
        assertEquals("Save to ' " + saved.getPath() + "' ", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final NotificationManager nm = (NotificationManager) folder.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download counts as done only when exactly one notification carries the completion
        // text; the saved bytes are compared after that.
        Host.waitUntil(() -> nm.getActiveNotifications().length == 1 && "report.txt download complete!".equals(
                String.valueOf(nm.getActiveNotifications()[0].getNotification().extras.get(Notification.EXTRA_TEXT))));
        assertEquals("quarterly numbers", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // The notification's content intent is replayed into NotificationReadActivity, which must
        // finish at once and leave no notification active.
        final Intent tap = shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        final Activity read = Robolectric.buildActivity(NotificationReadActivity.class, tap).setup().get();
        assertTrue(read.isFinishing());
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void viewsAPhotoWithZoom() throws Exception {
        signUpToCloudTab();
        upload("beach.png", image(240, 120, "png"));
        final Activity folder = open(myStorageGrid(1), "beach.png");
        final ImageView photo = (ImageView) folder.findViewById(R.id.fr_file_viewer_imageview);
        // The viewer tags the image view "loaded" once the bitmap is set; reading the drawable
        // before that would race the load.
        Host.waitUntil(() -> "loaded".equals(photo.getTag()));
        final Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The 240 by 120 upload must come back at full size, not scaled down.
        assertEquals(240, shown.getWidth());
        assertEquals(120, shown.getHeight());
        // PhotoViewAttacher has taken the view over for zooming.
        assertEquals(ImageView.ScaleType.MATRIX, photo.getScaleType());
        assertEquals(View.INVISIBLE, folder.findViewById(R.id.fr_file_viewer_center_layout).getVisibility());
    }

    @Test
    public void viewsAPdfWithItsPageIndicator() throws Exception {
        signUpToCloudTab();
        upload("slides.pdf", pdf(3));
        final Activity folder = open(myStorageGrid(1), "slides.pdf");
        final TextView pages = (TextView) folder.findViewById(R.id.fr_file_viewer_pdf_page_info);
        // The page indicator only becomes visible once the PDF is open; for three pages it reads "
        // 1 / 3 ", spaces included.
        Host.waitUntil(() -> pages.getVisibility() == View.VISIBLE);
        assertEquals(" 1 / 3 ", pages.getText().toString());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.fr_file_viewer_pdf_pdfview).getVisibility());
    }

    @Test
    public void seesAFilesDetailsAndOpensItInAnotherApp() throws Exception {
        signUpToCloudTab();
        upload("notes.txt", "call the bank".getBytes(StandardCharsets.UTF_8));
        final Activity folder = open(myStorageGrid(1), "notes.txt");
        final TextView name = (TextView) folder.findViewById(R.id.fr_file_viewer_file_name);
        final TextView info = (TextView) folder.findViewById(R.id.fr_file_viewer_file_info);
        assertEquals("notes.txt", name.getText().toString());
        // "call the bank" is 13 bytes, so the size must read 13 Bytes; the date is only checked
        // for its two-two-four digit shape, since it depends on when the test runs.
        assertTrue(info.getText().toString(), info.getText().toString().matches("Modified \\d\\d/\\d\\d/\\d{4} - 13 Bytes"));

        // Tapping the preview hands the file to another app with ACTION_VIEW; the intent's data
        // points at a local copy whose bytes are read back.
        folder.findViewById(R.id.fr_file_viewer_imageview).performClick();
        final Intent view = waitForStarted(folder);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("call the bank", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void opensOtherTypesOnlyWhenAnAppTakesThem() throws Exception {
        signUpToCloudTab();
        upload("data.xyz", new byte[] { 1, 2, 3 });
        upload("tune.ogg", new byte[] { 4, 5, 6, 7 });
        final GridView grid = myStorageGrid(2);
        // No app handles the .xyz type, so the tap only shows the unsupported-file toast.
        open(grid, "data.xyz").findViewById(R.id.fr_file_viewer_imageview).performClick();
        assertEquals(str(R.string.msg_not_support_file), ShadowToast.getTextOfLatestToast());

        final Activity folder = open(grid, "tune.ogg");
        // Toasts are cleared before each tap so the next check sees only the toast that tap makes.
        ShadowToast.reset();
        folder.findViewById(R.id.fr_file_viewer_imageview).performClick();
        assertEquals(str(R.string.msg_not_support_file), ShadowToast.getTextOfLatestToast());
        // Registering a viewer for audio/ogg makes the same tap resolve to an activity, so the app
        // now starts it and shows no toast.
        installViewer("audio/ogg");
        ShadowToast.reset();
        folder.findViewById(R.id.fr_file_viewer_imageview).performClick();
        final Intent view = waitForStarted(folder);
        assertEquals("audio/ogg", view.getType());
        // The local copy must hold all four uploaded bytes.
        assertEquals(4, new File(view.getData().getPath()).length());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followsAWebLinkSavedAsAUrlFile() throws Exception {
        signUpToCloudTab();
        // An Internet shortcut file: the app must read the URL= line and open that address, query
        // string included.
        upload("site.url", "[InternetShortcut]\r\nURL=https://example.org/docs?page=2\r\n".getBytes(StandardCharsets.UTF_8));
        final Activity folder = open(myStorageGrid(1), "site.url");
        shadowOf(folder).clickMenuItem(R.id.menu_open);
        final Intent browse = waitForStarted(folder);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse("https://example.org/docs?page=2"), browse.getData());
    }

    @Test
    public void aLinkFileWithoutAnAddressGetsTheUnsupportedMessage() throws Exception {
        signUpToCloudTab();
        // There is no URL line in the content, so Open falls back to the unsupported-file toast
        // and starts nothing.
        upload("empty.link", "no address here".getBytes(StandardCharsets.UTF_8));
        final Activity folder = open(myStorageGrid(1), "empty.link");
        shadowOf(folder).clickMenuItem(R.id.menu_open);
        Host.waitUntil(() -> str(R.string.msg_not_support_file).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(folder).getNextStartedActivity());
    }

    @Test
    public void readsAnEvernoteNoteAndOpensIt() throws Exception {
        signUpToCloudTab();
        upload("meeting.note", "<en-note>Agenda: budget</en-note>".getBytes(StandardCharsets.UTF_8));
        final Activity folder = open(myStorageGrid(1), "meeting.note");
        final WebView web = (WebView) folder.findViewById(R.id.fr_detail_web_viewer_webview);
        // The note is shown in a web view; the loaded address is then fetched without a session to
        // prove the page holds the note text.
        Host.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        final String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, get(url).contains("Agenda: budget"));
        shadowOf(folder).clickMenuItem(R.id.menu_open);
        // Open hands the same address to another app.
        assertEquals(Uri.parse(url), shadowOf(folder).getNextStartedActivity().getData());
    }

    @Test
    public void opensANoteFromTheGridActionModeInTheWebViewer() throws Exception {
        signUpToCloudTab();
        upload("trip.note", "<en-note>Pack the tent</en-note>".getBytes(StandardCharsets.UTF_8));
        final GridView grid = myStorageGrid(1);
        // Opening from the action mode starts WebViewerActivity, not the FolderActivity a grid tap
        // starts.
        actionMode(grid, "trip.note").getMenu().performIdentifierAction(R.id.menu_open, 0);
        final Intent next = waitForStarted(cloud);
        assertEquals(WebViewerActivity.class.getName(), next.getComponent().getClassName());
        final Activity viewer = Robolectric.buildActivity(WebViewerActivity.class, next).setup().get();
        final WebView web = (WebView) viewer.findViewById(R.id.fr_detail_web_viewer_webview);
        Host.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The path label is the file name after one leading space.
        assertEquals(" trip.note", ((TextView) viewer.findViewById(R.id.activity_detail_web_viewer_path)).getText().toString());
        assertTrue(get(shadowOf(web).getLastLoadedUrl()).contains("Pack the tent"));
    }

    @Test
    public void readsAGoogleDocInTheWebViewerOnAFreemiumAccount() throws Exception {
        signUpToCloudTab();
        upload("plan.gdoc", "Roadmap for spring".getBytes(StandardCharsets.UTF_8));
        final Activity folder = open(myStorageGrid(1), "plan.gdoc");
        final WebView web = (WebView) folder.findViewById(R.id.fr_detail_web_viewer_webview);
        Host.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        final String url = shadowOf(web).getLastLoadedUrl();
        // A free account sees the document through an address ending in /present/view, and Open
        // passes that address with the suffix removed.
        assertTrue(url, url.endsWith("/present/view"));
        assertTrue(get(url).contains("Roadmap for spring"));
        shadowOf(folder).clickMenuItem(R.id.menu_open);
        assertEquals(url.replace("/present/view", ""), shadowOf(folder).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPremiumAccountGetsTheGoogleDocAsADownloadedDocument() throws Exception {
        // nanoTime keeps the address unique so no run meets an existing account; signup must
        // answer with 01.000 in its response.
        final String email = "premium" + System.nanoTime() + "@example.com";
        assertTrue(AuthService.newInstance().signup(RuntimeEnvironment.getApplication(),
                SignupVO.create(email, "password1", "", "", "PREMIUM")).contains("01.000"));
        // The sign-in screen starts the Cloud tab, which is then built as after a sign-up.
        openCloudTab(waitForStarted(Host.signIn(email)));
        upload("budget.gxls", "a,b,c".getBytes(StandardCharsets.UTF_8));
        final Activity folder = open(myStorageGrid(1), "budget.gxls");
        assertNotNull(folder.findViewById(R.id.fr_file_viewer_imageview));
        folder.findViewById(R.id.fr_file_viewer_imageview).performClick();
        final Intent view = waitForStarted(folder);
        // A premium account gets the .gxls as an Excel file: the started intent uses the Excel
        // MIME type, its path ends in .xls, and the bytes are the uploaded ones unchanged.
        assertEquals("application/vnd.ms-excel", view.getType());
        assertTrue(view.getData().getPath().endsWith(".xls"));
        assertEquals("a,b,c", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void printsAPhotoThroughThePrintFramework() throws Exception {
        signUpToCloudTab();
        upload("poster.jpg", image(160, 90, "jpg"));
        final Activity folder = open(myStorageGrid(1), "poster.jpg");
        final ImageView photo = (ImageView) folder.findViewById(R.id.fr_file_viewer_imageview);
        // Printing needs the bitmap, so the test waits for the loaded tag first.
        Host.waitUntil(() -> "loaded".equals(photo.getTag()));
        shadowOf(folder).clickMenuItem(R.id.menu_print);
        // PrintRecorder caught the job, named after the file.
        assertEquals("poster.jpg", PrintRecorder.jobName);
        assertNotNull(PrintRecorder.adapter);
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void printsAPdfAsItIsAndAWebDocumentThroughItsWebView() throws Exception {
        signUpToCloudTab();
        final byte[] pdf = pdf(2);
        upload("invoice.pdf", pdf);
        upload("minutes.note", "<en-note>Minutes</en-note>".getBytes(StandardCharsets.UTF_8));
        final GridView grid = myStorageGrid(2);
        final Activity pdfFolder = open(grid, "invoice.pdf");
        final View pdfView = pdfFolder.findViewById(R.id.fr_file_viewer_pdf_pdfview);
        // The PDF view also carries the loaded tag once the document is open.
        Host.waitUntil(() -> "loaded".equals(pdfView.getTag()));
        shadowOf(pdfFolder).clickMenuItem(R.id.menu_print);
        assertEquals("invoice.pdf", PrintRecorder.jobName);
        final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // The adapter is driven as the print framework would drive it: layout with no previous
        // attributes, then a write of all pages; the document info must keep the file name.
        PrintRecorder.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                        info[0] = i;
                    }
                }, null);
        assertEquals("invoice.pdf", info[0].getName());
        final File out = File.createTempFile("printed", ".pdf");
        final PageRange[][] written = new PageRange[1][];
        // The adapter closes the descriptor's file itself.
        PrintRecorder.adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES },
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE), new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = pages;
                    }
                });
        // Writing all pages must report all pages back and copy the PDF byte for byte.
        assertEquals(PageRange.ALL_PAGES, written[0][0]);
        assertTrue(java.util.Arrays.equals(pdf, Files.readAllBytes(out.toPath())));

        final Activity noteFolder = open(grid, "minutes.note");
        final WebView web = (WebView) noteFolder.findViewById(R.id.fr_detail_web_viewer_webview);
        Host.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        shadowOf(noteFolder).clickMenuItem(R.id.menu_print);
        // The note page has not finished loading yet, so Print only shows the preparing toast.
        assertEquals(str(R.string.msg_print_preparing), ShadowToast.getTextOfLatestToast());
        // The page finishes loading (the host has no web engine to tell it).
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // After the page-finished callback, the same menu item prints the web view under the
        // note's name.
        shadowOf(noteFolder).clickMenuItem(R.id.menu_print);
        assertEquals("minutes.note", PrintRecorder.jobName);
    }

    @Test
    public void sharesOneFileAsAQuickLink() throws Exception {
        signUpToCloudTab();
        upload("menu.txt", "soup of the day".getBytes(StandardCharsets.UTF_8));
        final Activity folder = open(myStorageGrid(1), "menu.txt");
        shadowOf(folder).clickMenuItem(R.id.menu_share);
        // Sharing one file starts a chooser around an ACTION_SEND whose text is the link, and that
        // link must serve the raw file without a session.
        final String url = sharedUrl(waitForStarted(folder));
        assertEquals("soup of the day", get(url));
    }

    @Test
    public void aFailedShareShowsTheServersReason() throws Exception {
        signUpToCloudTab();
        upload("gone.txt", "x".getBytes(StandardCharsets.UTF_8));
        final GridView grid = myStorageGrid(1);
        final String id = ((ServiceFolderVO) grid.getAdapter().getItem(0)).id;
        // Deleting the file on the server first makes the share fail; the toast must show the
        // server's message naming the missing id.
        assertTrue(FileService.create().removeFiles(cloud, new String[] { id }));
        actionMode(grid, "gone.txt").getMenu().performIdentifierAction(R.id.menu_share, 0);
        Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No such file: " + id, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesSeveralFilesUnderOneNamedLink() throws Exception {
        signUpToCloudTab();
        upload("day1.txt", "beach".getBytes(StandardCharsets.UTF_8));
        upload("day2.txt", "hills".getBytes(StandardCharsets.UTF_8));
        final GridView grid = myStorageGrid(2);
        // With two files selected, Share asks for a name for the link.
        actionMode(grid, "day1.txt", "day2.txt").getMenu().performIdentifierAction(R.id.menu_share, 0);
        final AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.dialog_multi_share_edittext)).setText("Trip diary");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String page = get(sharedUrl(waitForStarted(cloud)));
        // The shared page lists both files under the given name as its heading.
        assertTrue(page, page.contains("<h1>Trip diary</h1>") && page.contains("day1.txt") && page.contains("day2.txt"));
    }

    @Test
    public void aShareNameOfOneLetterIsRefused() throws Exception {
        signUpToCloudTab();
        upload("a.txt", "a".getBytes(StandardCharsets.UTF_8));
        upload("b.txt", "b".getBytes(StandardCharsets.UTF_8));
        final GridView grid = myStorageGrid(2);
        actionMode(grid, "a.txt", "b.txt").getMenu().performIdentifierAction(R.id.menu_share, 0);
        final AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.dialog_multi_share_edittext)).setText(" x ");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click queued before the toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(str(R.string.err_not_two_keyword), ShadowToast.getTextOfLatestToast());
        // No chooser may start after a refused name.
        assertEquals(null, shadowOf(cloud).getNextStartedActivity());
    }

    @Test
    public void addsAFileToAnExistingCollection() throws Exception {
        signUpToCloudTab();
        // A collection made through the service before the upload, expected as the picker's first
        // entry.
        final CollectionVO holiday = CollectionService.instance(cloud).create(cloud, "Holiday");
        upload("view.png", image(40, 30, "png"));
        final Activity folder = open(myStorageGrid(1), "view.png");
        shadowOf(folder).clickMenuItem(R.id.menu_collection_add);
        final AlertDialog picker = collectionPicker();
        assertEquals("Holiday", shadowOf(picker).getItems()[0].toString());
        shadowOf(picker).clickOnItem(0);
        // The copy finishes in the background and is known by its success toast; then the
        // collection's first item must be the file.
        Host.waitUntil(() -> str(R.string.msg_collection_copy_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("view.png", CollectionService.instance(cloud).getCollectionContent(cloud, holiday.id, 0, 10)
                .lists.get(0).fileVO.name);
    }

    @Test
    public void addsFilesToACollectionTypedNewAndHidesPictureCollections() throws Exception {
        signUpToCloudTab();
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", "Camera roll"));
        params.add(new BasicNameValuePair("category", "PICTURE"));
        // A PICTURE collection is made straight through the server API, which reports 01.000 on
        // success.
        assertTrue(WebClient.post(cloud, AuthService.appServerUrl + "/mobile/drawers/create", AuthService.sessionId,
                params, 30000).contains("01.000"));
        upload("r1.txt", "1".getBytes(StandardCharsets.UTF_8));
        upload("r2.txt", "2".getBytes(StandardCharsets.UTF_8));
        final GridView grid = myStorageGrid(2);
        actionMode(grid, "r1.txt", "r2.txt").getMenu().performIdentifierAction(R.id.menu_collection_add, 0);
        final AlertDialog picker = collectionPicker();
        // The picker lists nothing, so the PICTURE collection is hidden from it.
        assertEquals(0, shadowOf(picker).getItems().length);
        final EditText name = (EditText) picker.findViewById(R.id.dialog_edittext_editText);
        // A one-letter name submitted with Enter is refused; a longer name then creates the
        // collection and copies both files into it.
        name.setText("R");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(str(R.string.err_not_two_keyword), ShadowToast.getTextOfLatestToast());
        name.setText("Receipts");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.waitUntil(() -> str(R.string.msg_collection_copy_success).equals(ShadowToast.getTextOfLatestToast()));
        CollectionVO receipts = null;
        for (CollectionVO c : CollectionService.instance(cloud).getCollections(cloud)) {
            if ("Receipts".equals(c.drawerName)) receipts = c;
        }
        // The new collection is found by name among all collections, and both selected files must
        // be in it.
        assertEquals(2, CollectionService.instance(cloud).getCollectionContent(cloud, receipts.id, 0, 10).totalCount);
    }

    @Test
    public void downloadCleansTheNameAndKeepsAnEarlierDownload() throws Exception {
        signUpToCloudTab();
        // The colon becomes an underscore and the .gdoc type is saved as .doc, so "Q1:Q2
        // plan.gdoc" lands as "Q1_Q2 plan.doc".
        upload("Q1:Q2 plan.gdoc", "targets".getBytes(StandardCharsets.UTF_8));
        final ActionMode mode = actionMode(myStorageGrid(1), "Q1:Q2 plan.gdoc");
        mode.getMenu().performIdentifierAction(R.id.menu_download, 0);
        final File first = new File(FileUtil.downloadDirectory(), "Q1_Q2 plan.doc");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save to ' " + first.getPath() + "' ", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 7 is the length of "targets", so the wait ends when the whole file is written.
        Host.waitUntil(() -> first.length() == 7);

        // A second download finds the first one: the dialog starts with the file-exists message
        // and proposes "Q1_Q2 plan_" plus a suffix ending in .doc that is not known in advance, so
        // only the prefix and ending are checked.
        mode.getMenu().performIdentifierAction(R.id.menu_download, 0);
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        final String message = shadowOf(confirm).getMessage().toString();
        final String prefix = str(R.string.msg_download_file_exist) + "Save to '" + FileUtil.downloadDirectory() + "/Q1_Q2 plan_";
        assertTrue(message, message.startsWith(prefix) && message.endsWith(".doc' "));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The proposed path lies between the first quote and the closing quote and space, which
        // the substring drops; for a message ending in "plan_2.doc' " the last two characters are
        // cut.
        final File second = new File(message.substring(message.indexOf("'") + 1, message.length() - 2));
        Host.waitUntil(() -> second.length() == 7);
        // The earlier download must be left untouched.
        assertEquals("targets", new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aPhotoOpenedElsewhereFirstIsTurnedByItsExifOrientation() throws Exception {
        signUpToCloudTab();
        // A 60 by 20 JPEG gets an orientation tag of 6; the viewer is expected to show it 20 wide
        // and 60 high.
        upload("portrait.jpg", withExifOrientation(image(60, 20, "jpg"), 6));
        final GridView grid = myStorageGrid(1);
        final ActionMode mode = actionMode(grid, "portrait.jpg");
        // Opening the file elsewhere first starts an image/jpeg view intent.
        mode.getMenu().performIdentifierAction(R.id.menu_open, 0);
        assertEquals("image/jpeg", waitForStarted(cloud).getType());
        // Ending the action mode makes the next grid tap open the file instead of changing the
        // selection.
        mode.finish();
        final Activity folder = open(grid, "portrait.jpg");
        final ImageView photo = (ImageView) folder.findViewById(R.id.fr_file_viewer_imageview);
        // The tag is read without waiting, so the image must already be loaded once open has idled
        // the looper.
        assertEquals("loaded", photo.getTag());
        final Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(60, shown.getHeight());
    }

    @Test
    public void aPdfTooShortToBeOneClosesTheViewerWithAMessage() throws Exception {
        signUpToCloudTab();
        // The content is only a header and an end marker, so the viewer must finish itself and
        // show the generic error toast.
        upload("stub.pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        final Activity folder = open(myStorageGrid(1), "stub.pdf");
        Host.waitUntil(folder::isFinishing);
        assertEquals(str(R.string.err_etc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCollectionWebViewerKeepsTheSizeItsListGivesAsAnInt() throws Exception {
        signUpToCloudTab();
        final byte[] note = "<en-note>Ideas for the garden</en-note>".getBytes(StandardCharsets.UTF_8);
        upload("ideas.note", note);
        final String id = ((ServiceFolderVO) myStorageGrid(1).getAdapter().getItem(0)).id;
        final CollectionVO notes = CollectionService.instance(cloud).create(cloud, "Notes");
        assertTrue(CollectionService.instance(cloud).addFiles(cloud, String.valueOf(notes.id), new String[] { id }));
        final CollectionContentVO vo = CollectionService.instance(cloud).getCollectionContent(cloud, notes.id, 0, 10).lists.get(0);
        // The extras CollectionListDetailFM puts for a note in its single-pane layout.
        final Intent i = new Intent(cloud, CollectionWebViewerActivity.class);
        i.putExtra("collectionId", notes.id);
        i.putExtra("collectionFileId", vo.id);
        i.putExtra("filePath", " Notes > " + vo.fileVO.name);
        i.putExtra("fileId", vo.fileVO.id);
        i.putExtra("fileName", vo.fileVO.name);
        i.putExtra("modified", vo.fileVO.modifiedGmt);
        // The size is passed as the collection list gives it; the download uses it as its progress
        // maximum.
        i.putExtra("size", vo.fileVO.size);
        final Activity viewer = Robolectric.buildActivity(CollectionWebViewerActivity.class, i).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.menu_download);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the download's start, so its notification exists before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final NotificationManager nm = (NotificationManager) viewer.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's custom view is inflated to read its progress bar, whose maximum must
        // equal the note's 39 bytes.
        final View progress = nm.getActiveNotifications()[0].getNotification().contentView.apply(viewer, null);
        assertEquals(note.length, ((ProgressBar) progress.findViewById(R.id.notification_download_progressbar)).getMax());
        Host.waitUntil(() -> new File(FileUtil.downloadDirectory(), "ideas.note").length() == note.length);
    }

    // ------------------------------------------------------------------ helpers

    /** Signs a new user up, opens the Cloud tab as the sign-up does and waits for its clouds. */
    private void signUpToCloudTab() throws Exception {
        // Host.signUp leaves the Cloud tab intent as the application's next started activity,
        // which openCloudTab builds.
        Host.signUp();
        openCloudTab(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Toasts from the sign-up are cleared so each test's toast checks see only its own.
        ShadowToast.reset();
    }

    private void openCloudTab(Intent intent) throws Exception {
        // Fails at once if anything other than the Cloud tab was started.
        assertEquals(TabCloudActivity.class.getName(), intent.getComponent().getClassName());
        cloud = Robolectric.buildActivity(TabCloudActivity.class, intent).setup().get();
        final ListView clouds = (ListView) cloud.findViewById(android.R.id.list);
        // The cloud list fills after setup, so the test waits for a first entry, which must be My
        // Storage.
        Host.waitUntil(() -> clouds.getAdapter() != null && clouds.getAdapter().getCount() > 0);
        myStorage = (CloudVO) clouds.getAdapter().getItem(0);
        assertEquals("My Storage", myStorage.displayName);
    }

    /** Puts a file into My Storage through the app's own upload call. */
    private void upload(String name, byte[] data) throws Exception {
        // The content goes through a temporary file because the upload call takes a File; cloud
        // and myStorage must already be set.
        final File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), data);
        assertTrue(FileService.create().upload(cloud, myStorage.prefix, name, file));
    }

    /** Taps My Storage in the cloud list and waits until its grid shows the given number of items. */
    private GridView myStorageGrid(int items) throws Exception {
        // Each call taps My Storage again, so the grid reloads and shows files uploaded since the
        // last tap.
        shadowOf((ListView) cloud.findViewById(android.R.id.list)).performItemClick(0);
        Host.waitUntil(() -> {
            // The grid is looked up inside the condition because it may not exist yet right after
            // the tap.
            final GridView grid = (GridView) cloud.findViewById(R.id.fr_folder_detail_gridview);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == items;
        });
        return (GridView) cloud.findViewById(R.id.fr_folder_detail_gridview);
    }

    /** Taps the named item of the grid and starts the FolderActivity it asks for. */
    private Activity open(GridView grid, String name) {
        // The tap goes through the grid's own listener; Robolectric only records the started
        // intent, so the FolderActivity is built by hand.
        final int position = position(grid, name);
        grid.performItemClick(null, position, position);
        final Intent next = shadowOf(cloud).getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), next.getComponent().getClassName());
        final Activity folder = Robolectric.buildActivity(FolderActivity.class, next).setup().get();
        // Idling the main looper runs the work queued during setup, so the viewer's first load has
        // started when open returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return folder;
    }

    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((ServiceFolderVO) grid.getAdapter().getItem(i)).name)) return i;
        }
        // A missing name fails the test with that name instead of using a wrong position.
        throw new AssertionError("no " + name + " in the grid");
    }

    /** Long-presses the first named grid item, taps the others, and returns the action mode. */
    private ActionMode actionMode(GridView grid, String... names) throws Exception {
        // The first item is long-pressed through its listener to enter action mode; the later taps
        // add items to the selection.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(grid, names[0]), 0);
        for (int i = 1; i < names.length; i++) grid.performItemClick(null, position(grid, names[i]), 0);
        final Fragment fm = cloud.getFragmentManager().findFragmentById(R.id.activity_tab_cloud_detail_layout);
        // The mode is read by reflection from the field actionMode of the fragment in the detail
        // pane; renaming that field breaks every action-mode test.
        final java.lang.reflect.Field mode = fm.getClass().getDeclaredField("actionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(fm);
    }

    /** Waits for the list of collections that "Add to collection" shows once they are loaded. */
    private static AlertDialog collectionPicker() throws Exception {
        Host.waitUntil(() -> {
            final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog, so it is skipped: the picker is the first other
            // dialog showing once the collections load.
            return d != null && !(d instanceof android.app.ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The URL a share puts into the chooser it starts. */
    private static String sharedUrl(Intent chooser) {
        // A share starts a chooser that wraps an ACTION_SEND intent, and that intent's text extra
        // holds the link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Stands in for the device's print service: keeps the last job the app hands to PrintManager. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Static because Robolectric creates the shadow itself; the Resetter clears both fields
         * between tests.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Records the job instead of printing it, and returns null as no PrintJob exists.
            jobName = name;
            adapter = documentAdapter;
            return null;
        }

        @Resetter
        public static void reset() {
            jobName = null;
            adapter = null;
        }
    }

    private static Intent waitForStarted(Activity activity) throws Exception {
        // Peeking lets the wait leave the intent in place; taking it afterwards means the next
        // wait sees a newer one.
        Host.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Installs an app that views the given MIME type. */
    private void installViewer(String type) throws Exception {
        final android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.View");
        final android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        // startActivity delivers implicit intents only to filters with the default category, so
        // without it the view intent would not resolve to this viewer.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(cloud.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(cloud.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private String str(int id) {
        // Needs cloud, which openCloudTab sets.
        return cloud.getString(id);
    }

    /** A page as a browser gets it: no session, only the address. */
    static String get(String url) throws Exception {
        // No cookie or session header is sent, so the address alone must give access.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The JPEG with an EXIF block whose orientation tag has the given value, as a camera writes it. */
    static byte[] withExifOrientation(byte[] jpeg, int orientation) {
        final byte[] tiff = { 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0,
                0, 0, 0, 0, 0, 0 };
        // The six bytes of "Exif\0\0" come first, then the 28-byte tiff block, so exif is 34 bytes
        // long.
        final byte[] exif = new byte[6 + tiff.length];
        System.arraycopy("Exif\0\0".getBytes(StandardCharsets.ISO_8859_1), 0, exif, 0, 6);
        System.arraycopy(tiff, 0, exif, 6, tiff.length);
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The first two bytes of the JPEG are copied, then the new 0xFF 0xE1 segment, then the
        // rest, so the EXIF block directly follows the start marker.
        out.write(jpeg, 0, 2);
        out.write(0xFF);
        out.write(0xE1);
        // The segment length counts its own two bytes plus the payload: 34 + 2 = 36, written high
        // byte first (0), then low byte (36).
        out.write((exif.length + 2) >> 8);
        out.write((exif.length + 2) & 0xFF);
        out.write(exif, 0, exif.length);
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }

    /** A plain image of the given size, made by javax.imageio. */
    static byte[] image(int width, int height, String format) throws Exception {
        final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            // The left half of the columns gets one colour and the right half another; for width
            // 240 that is columns 0 to 119 and 120 to 239.
            for (int y = 0; y < height; y++) img.setRGB(x, y, x < width / 2 ? 0x2060c0 : 0xe0a020);
        }
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // ImageIO encodes into the requested format; jpg output is lossy but keeps the width and
        // height.
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** A small valid PDF with the given number of pages. */
    static byte[] pdf(int pages) {
        final StringBuilder kids = new StringBuilder(), objects = new StringBuilder();
        // Object 1 is the catalog and object 2 the page tree, so pages are numbered from 3; for 2
        // pages the kids read "3 0 R 4 0 R " and objects 3 and 4 are written.
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objects.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >> endobj\n");
        }
        // Every character is ASCII, so ISO-8859-1 turns each into exactly one byte.
        return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [" + kids
                + "] /Count " + pages + " >> endobj\n" + objects + "trailer << /Root 1 0 R >>\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1);
    }
}
