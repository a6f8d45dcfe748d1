/*
 * Drives the tablet's Settings screen, the passcode screens and the about links under Robolectric,
 * against servers started once for the class, and most tests first sign up a fresh user. Screens
 * are reached the way a user reaches them: a menu or preference click records a started Intent,
 * and openSettings or next rebuilds the target activity from that Intent after checking its class.
 * Preferences are looked up in GeneralFragment by the string behind each key resource. Each click
 * idles the main looper so dialogs and started screens exist before the assertions run. Passcode
 * state lives in the SecurityService singleton, so each passcode test sets the state it needs
 * before driving the keypad.
 */
package com.vallemex.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.widget.TextView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.tablet.fr.setting.GeneralFragment;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.CloudService;
import com.vallemex.tablet.logic.SecurityService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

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

/**
 * Settings, passcode and about. On this tablet SettingActivity runs in header
 * mode (pref_general_header), so its page is GeneralFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Keypad button ids indexed by digit, so KEYS[d] is the button for digit d; type relies on
     * this order, e.g. '7' picks KEYS[7], activity_passcode_btn_07.
     */
    private static final int[] KEYS = { R.id.activity_passcode_btn_00, R.id.activity_passcode_btn_01,
            R.id.activity_passcode_btn_02, R.id.activity_passcode_btn_03, R.id.activity_passcode_btn_04,
            R.id.activity_passcode_btn_05, R.id.activity_passcode_btn_06, R.id.activity_passcode_btn_07,
            R.id.activity_passcode_btn_08, R.id.activity_passcode_btn_09 };

    /**
     * Runs once before any test in the class; signing up, fetching the consent page and opening
     * the web desktop all need these servers running.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    // ------------------------------------------------------------------ account and storage

    @Test
    public void seesUserAccountTypeAndConnectedServices() throws Exception {
        // signUp returns the new account's email, which the login preference must show as its
        // title.
        final String email = signUp();
        final Context app = RuntimeEnvironment.getApplication();
        // The user connects Dropbox: the app opens the consent page, which the user visits.
        get(CloudService.create().getConnectionUrl(app, "Dropbox").oAuthUrl);
        final ActivityController<SettingActivity> settings = openSettings();
        final GeneralFragment general = general(settings.get());
        // The expected strings are compared with equals, so the title and summaries must be held
        // as Strings with exactly this text, not other CharSequence types.
        assertEquals(email, pref(general, R.string.key_login_info).getTitle());
        assertEquals("FREEMIUM", pref(general, R.string.key_account_type).getSummary());
        // The count is cached between screens: coming back to Settings shows the fresh one.
        Host.waitUntil(() -> {
            // Each pass pauses and resumes Settings so it reloads its summaries; String.valueOf
            // turns a null summary into "null" instead of throwing, so the wait simply keeps going
            // until the text reads "2 connected".
            settings.pause().resume();
            return "2 connected".equals(String.valueOf(pref(general, R.string.key_account_info).getSummary()));
        });
    }

    @Test
    public void seesStorageAndBandwidthUsage() throws Exception {
        signUp();
        final GeneralFragment general = general(openSettings().get());
        // The storage summary is still null straight after setup, so the test waits for it before
        // comparing the text.
        Host.waitUntil(() -> pref(general, R.string.key_storage_info).getSummary() != null);
        // A new account has used nothing, so both lines read 0% against its limits of 10.0 GB
        // bandwidth and 5.0 GB disk.
        assertEquals("bandwidth : 0% used of 10.0 GB\ndisk size : 0% used of 5.0 GB",
                pref(general, R.string.key_storage_info).getSummary());
    }

    // ------------------------------------------------------------------ passcode

    @Test
    public void setsChangesAndRemovesThePasscode() throws Exception {
        signUp();
        final ActivityController<SettingActivity> settings = openSettings();
        final GeneralFragment general = general(settings.get());
        final Context app = RuntimeEnvironment.getApplication();

        // With no passcode set, clicking the lock preference starts PasscodeCreateActivity
        // directly; once one is set, the same click shows a dialog with change and remove items
        // instead.
        click(general, R.string.key_passcode_lock);
        final Activity create = next(settings.get(), PasscodeCreateActivity.class);
        // A four-digit entry completes the first step, after which the title asks for the passcode
        // again.
        type(create, "1234");
        assertEquals("Enter the new passcode again", create.getActionBar().getTitle());
        type(create, "1234");
        // A matching second entry saves the passcode and finishes the screen.
        assertTrue(create.isFinishing());
        assertEquals("1234", SecurityService.instance().getPasscode(app));
        // Pausing and resuming makes Settings refresh its summaries, so the lock now reads On.
        settings.pause().resume();
        assertEquals("On", pref(general, R.string.key_passcode_lock).getSummary());

        click(general, R.string.key_passcode_lock);
        // Item 0 of the dialog opens the change screen; item 1, used further down, opens the
        // remove screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final Activity change = next(settings.get(), PasscodeChangeActivity.class);
        // Change takes three entries in order: the current passcode, the new one, then the new one
        // again.
        type(change, "1234");
        type(change, "5678");
        type(change, "5678");
        assertTrue(change.isFinishing());
        assertEquals("5678", SecurityService.instance().getPasscode(app));
        settings.pause().resume();

        click(general, R.string.key_passcode_lock);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        final Activity remove = next(settings.get(), PasscodeRemoveActivity.class);
        // Remove takes the current passcode once, then reports with a toast and the summary goes
        // back to Off.
        type(remove, "5678");
        assertTrue(remove.isFinishing());
        assertEquals("The passcode is turned off.", ShadowToast.getTextOfLatestToast());
        settings.pause().resume();
        assertEquals("Off", pref(general, R.string.key_passcode_lock).getSummary());
    }

    @Test
    public void passcodeEntriesThatDoNotMatchAreRefused() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // No sign-up here: the passcode screens are built straight from their classes, without
        // going through Settings.
        final Activity create = Robolectric.buildActivity(PasscodeCreateActivity.class).setup().get();
        type(create, "1234");
        // A second entry that differs from the first is refused with a toast, the screen goes back
        // to its first step and nothing is saved.
        type(create, "4321");
        assertEquals("Wrong passcode. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter a new passcode", create.getActionBar().getTitle());
        assertFalse(SecurityService.instance().isPasscodeEnable(app));

        SecurityService.instance().setPasscode(app, "1234");
        final Activity change = Robolectric.buildActivity(PasscodeChangeActivity.class).setup().get();
        // A wrong current passcode (9999) means the two entries of 5678 after it neither finish
        // the screen nor replace 1234.
        type(change, "9999");
        type(change, "5678");
        type(change, "5678");
        assertFalse(change.isFinishing());
        assertEquals("1234", SecurityService.instance().getPasscode(app));

        final Activity remove = Robolectric.buildActivity(PasscodeRemoveActivity.class).setup().get();
        // Reset first, so the toast checked below must come from the remove screen and not from
        // the create screen above.
        ShadowToast.reset();
        type(remove, "4321");
        assertEquals("Wrong passcode. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(remove.isFinishing());
        assertTrue(SecurityService.instance().isPasscodeEnable(app));
    }

    @Test
    public void unlocksWithThePasscodeAfterScreenOffAndLeavingTheApp() throws Exception {
        signUp();
        final Context app = RuntimeEnvironment.getApplication();
        SecurityService.instance().setPasscode(app, "2580");
        // With a passcode set but not locked, opening the cloud tab must not start the check
        // screen.
        final ActivityController<TabCloudActivity> cloud = Robolectric.buildActivity(TabCloudActivity.class).setup();
        assertNull(shadowOf(cloud.get()).getNextStartedActivity());

        // Screen-off arrives as a broadcast; idling the main looper delivers it before the next
        // resume, which then starts PasscodeCheckActivity.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        cloud.pause().resume();
        final Activity check = next(cloud.get(), PasscodeCheckActivity.class);
        // Back must not get past the check: the screen stays open until the right digits are
        // typed.
        check.onBackPressed();
        assertFalse(check.isFinishing());
        type(check, "2580");
        assertTrue(check.isFinishing());
        // A correct entry finishes the check and clears the lock flag.
        assertFalse(SecurityService.instance().isLockPasscode(app));

        // Another app comes to the front, so this app's process leaves the foreground.
        final ActivityManager.RunningAppProcessInfo behind = new ActivityManager.RunningAppProcessInfo();
        behind.pid = android.os.Process.myPid();
        behind.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Robolectric's ActivityManager now reports only this process, with cached importance, so
        // the app looks backgrounded when the cloud tab stops.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(behind));
        cloud.pause().stop();
        // Stopping while in the background sets the lock flag, and restarting the tab then starts
        // the check screen again.
        assertTrue(SecurityService.instance().isLockPasscode(app));
        cloud.restart().resume();
        next(cloud.get(), PasscodeCheckActivity.class);
    }

    @Test
    public void eighthWrongPasscodeSignsOut() throws Exception {
        final String email = signUp();
        final Context app = RuntimeEnvironment.getApplication();
        SecurityService.instance().setPasscode(app, "2580");
        // lockPasscode puts the app in the locked state, so the check screen demands the passcode.
        SecurityService.instance().lockPasscode(app);
        final Activity check = Robolectric.buildActivity(PasscodeCheckActivity.class).setup().get();
        // Seven wrong entries only show the retry toast and keep the user signed in; the eighth,
        // below, signs out.
        for (int i = 0; i < 7; i++) {
            type(check, "1111");
        }
        assertEquals("Wrong passcode. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(AuthService.isLogined(app));
        type(check, "1111");
        // The sign-out does not finish the screen during the click itself, so the test waits for
        // it before checking the account.
        Host.waitUntil(() -> check.isFinishing());
        assertFalse(AuthService.isLogined(app));
        assertFalse(SecurityService.instance().isPasscodeEnable(app));
        // After sign-out the passcode is off and the next screen started is IndexActivity.
        assertEquals(IndexActivity.class.getName(),
                shadowOf(check).getNextStartedActivity().getComponent().getClassName());

        // The user signs in again and sets a passcode: one wrong entry is refused, and no sign-out starts.
        Host.signIn(email);
        Host.waitUntil(() -> AuthService.isLogined(app));
        final Activity create = Robolectric.buildActivity(PasscodeCreateActivity.class).setup().get();
        // Creating the passcode again takes the same two matching entries.
        type(create, "2580");
        type(create, "2580");
        SecurityService.instance().lockPasscode(app);
        final Activity again = Robolectric.buildActivity(PasscodeCheckActivity.class).setup().get();
        type(again, "1111");
        // One wrong entry after signing in again must not sign out or show a dialog, so the
        // earlier eight do not count toward this session.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(again.isFinishing());
        assertTrue(SecurityService.instance().isPasscodeEnable(app));
    }

    // ------------------------------------------------------------------ cache and downloads

    @Test
    public void clearsTheCache() throws Exception {
        signUp();
        // Emptying the cache folder first makes a.jpg its only content, so the size shown is
        // exactly the bytes written.
        FileUtil.removeDirectory(new File(FileUtil.cacheDirectory()));
        write(new File(FileUtil.cacheDirectory(), "a.jpg"), 1536);
        final GeneralFragment general = general(openSettings().get());
        // 1536 bytes divided by 1024 gives 1.5, shown as 1.5 KB.
        assertEquals("Using 1.5 KB", pref(general, R.string.key_cache_clear).getSummary());
        click(general, R.string.key_cache_clear);
        // Only the dialog's positive button clears; the toast is awaited because the clear
        // completes after the click returns.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> "The cache was cleared.".equals(ShadowToast.getTextOfLatestToast()));
        // A zero size reads 0 Bytes once the folder is cleared.
        assertEquals("Using 0 Bytes", pref(general, R.string.key_cache_clear).getSummary());
        assertFalse(new File(FileUtil.cacheDirectory(), "a.jpg").exists());
    }

    @Test
    public void emptiesTheDownloadsFolder() throws Exception {
        signUp();
        FileUtil.removeDirectory(new File(FileUtil.downloadDirectory()));
        // 3 * 1024 * 1024 = 3145728 bytes; the 200 one-byte files below add 200 bytes, which still
        // rounds to 3.0 MB.
        write(new File(FileUtil.downloadDirectory(), "b.pdf"), 3 * 1024 * 1024);
        // Many files, so the delete outlasts the screen's first refresh: the size shown must be the one after it.
        for (int i = 0; i < 200; i++) write(new File(FileUtil.downloadDirectory(), "c" + i), 1);
        final GeneralFragment general = general(openSettings().get());
        assertEquals("Using 3.0 MB", pref(general, R.string.key_download_clear).getSummary());
        click(general, R.string.key_download_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> "The download folder was cleared.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Using 0 Bytes", pref(general, R.string.key_download_clear).getSummary());
        assertFalse(new File(FileUtil.downloadDirectory(), "b.pdf").exists());
    }

    @Test
    public void emptyCacheAndDownloadsAreNotCleared() throws Exception {
        signUp();
        FileUtil.removeDirectory(new File(FileUtil.cacheDirectory()));
        FileUtil.removeDirectory(new File(FileUtil.downloadDirectory()));
        final GeneralFragment general = general(openSettings().get());
        // Reset so a null latest dialog proves that neither click below opened a confirmation.
        ShadowAlertDialog.reset();
        // An empty folder gets no confirmation and no clear; the click only shows a toast.
        click(general, R.string.key_cache_clear);
        assertEquals("The cache is empty.", ShadowToast.getTextOfLatestToast());
        click(general, R.string.key_download_clear);
        assertEquals("The download folder is empty.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void upLeavesSettingsWithoutANetwork() throws Exception {
        signUp();
        final SettingActivity settings = openSettings().get();
        // Marking the default network inactive checks that Up still finishes Settings while
        // offline.
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        // clickMenuItem returns true only when the home item was handled.
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }

    // ------------------------------------------------------------------ about

    @Test
    public void seesTheVersionAndOpensItsStorePage() throws Exception {
        signUp();
        final SettingActivity settings = openSettings().get();
        final GeneralFragment general = general(settings);
        // The version summary must read 1.0, and each about link is read from the ACTION_VIEW
        // Intent the click starts.
        assertEquals("1.0", pref(general, R.string.key_version_info).getSummary());
        click(general, R.string.key_version_info);
        assertEquals("market://details?id=com.vallemex.tablet", view(settings));
    }

    @Test
    public void ratesTheApp() throws Exception {
        signUp();
        final SettingActivity settings = openSettings().get();
        click(general(settings), R.string.key_rate_info);
        assertEquals("market://details?id=com.vallemex.tablet", view(settings));
    }

    @Test
    public void seesThePublishersOtherApps() throws Exception {
        signUp();
        final SettingActivity settings = openSettings().get();
        click(general(settings), R.string.key_our_app);
        assertEquals("market://search?q=pub:Example%20Publisher", view(settings));
    }

    @Test
    public void sendsFeedbackByMail() throws Exception {
        signUp();
        final SettingActivity settings = openSettings().get();
        click(general(settings), R.string.key_feedback_info);
        final Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        // The subject must end with the version in brackets, and the body must name the SDK level
        // the test runs at.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(" 1.0]"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android SDK: 35"));
    }

    @Test
    public void watchesTheDemo() throws Exception {
        signUp();
        final SettingActivity settings = openSettings().get();
        click(general(settings), R.string.key_watch_demo_info);
        assertEquals("https://www.example.com/vallemex/demo", view(settings));
    }

    @Test
    public void readsTheOpenSourceLicences() throws Exception {
        signUp();
        final SettingActivity settings = openSettings().get();
        click(general(settings), R.string.key_open_source_license_info);
        final Activity license = next(settings, LicenseActivity.class);
        final String text = ((TextView) license.findViewById(R.id.activity_license_text)).getText().toString();
        assertTrue(text.startsWith("This app uses the following open-source software."));
        assertTrue(text.contains("Apache License, Version 2.0"));
    }

    @Test
    public void opensTheWebDesktop() throws Exception {
        final String email = signUp();
        final Activity cloud = Robolectric.buildActivity(TabCloudActivity.class).setup().get();
        // The link may be started after the click returns, so the test waits with peek, which
        // leaves the Intent unread for view to take.
        assertTrue(shadowOf(cloud).clickMenuItem(R.id.menu_webdesktop));
        Host.waitUntil(() -> shadowOf(cloud).peekNextStartedActivity() != null);
        final String url = view(cloud);
        // The link must sit under the local server's web path, whose base address
        // Host.startServers returns; fetching it must give a page naming the account.
        assertTrue(url, url.startsWith(Host.startServers() + "/web/"));
        assertTrue(get(url).contains("Web desktop of " + email));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs a new user up (Host.signUp) and forgets the screens started so far. */
    private static String signUp() throws Exception {
        final String email = Host.signUp();
        // Clearing the application's record of started activities means later reads of started
        // Intents return only what the test's own screens start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return email;
    }

    /** Opens Settings from the cloud tab's menu, as a signed-in user does. */
    private static ActivityController<SettingActivity> openSettings() {
        final Activity cloud = Robolectric.buildActivity(TabCloudActivity.class).setup().get();
        // The menu item only records an Intent; Settings is built from that same Intent so it gets
        // any extras it carries.
        assertTrue(shadowOf(cloud).clickMenuItem(R.id.menu_settings));
        final Intent intent = shadowOf(cloud).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        final ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        // hasHeaders confirms the header layout that general relies on to find GeneralFragment.
        assertTrue(settings.get().hasHeaders());
        return settings;
    }

    /**
     * Scans the fragments attached to Settings and returns the first GeneralFragment, failing with
     * AssertionError when none is attached.
     */
    private static GeneralFragment general(SettingActivity settings) {
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            if (f instanceof GeneralFragment) return (GeneralFragment) f;
        }
        throw new AssertionError("no GeneralFragment");
    }

    private static Preference pref(GeneralFragment general, int key) {
        // Keys are string resources, so the id is turned into its text before the lookup; an
        // unknown key gives null and the caller's next call fails.
        return general.findPreference(general.getString(key));
    }

    private static void click(GeneralFragment general, int key) {
        // performClick needs the preference screen to run the click handling; idling then runs
        // what the click posted, such as a dialog or a started activity.
        pref(general, key).performClick(general.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity next(Activity from, Class<? extends Activity> cls) {
        // Each call consumes the oldest started Intent not yet read, so calls must follow the
        // order in which screens were started.
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The address of the next ACTION_VIEW the activity started. */
    private static String view(Activity from) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** Presses the passcode keypad's digits. */
    private static void type(Activity passcode, String digits) {
        // Each digit char minus '0' indexes KEYS, e.g. "25" presses KEYS[2] then KEYS[5]; a
        // non-digit char falls outside 0 to 9 and throws ArrayIndexOutOfBoundsException.
        for (char c : digits.toCharArray()) {
            passcode.findViewById(KEYS[c - '0']).performClick();
        }
    }

    /**
     * Writes size zero bytes; only the length matters to the size summaries.
     */
    private static void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private static String get(String url) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The status is asserted before reading, so a missing page fails on its code rather than
        // on the IOException getInputStream throws for error codes; the body is decoded as UTF-8.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
