/*
 * Drives the app's start, sign-in, sign-up, password-reset and account flows under Robolectric,
 * against servers Host starts once for the class. Each test builds its activities itself, follows
 * the intent the previous screen queued, and polls with Host.waitUntil for results that background
 * work delivers later. Assertions look at started intents, dialogs, toasts, AuthService fields,
 * preferences and AccountManager accounts. The helpers at the end set up a registered user, open
 * screens through IndexActivity, bind the account authenticator, and find buttons by their visible
 * label.
 */
package com.vallemex.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.util.WebClient;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.SecurityService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Start, sign-in, sign-up and the account, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Fetched anew before every test by app(), because Robolectric gives each test its own
     * application, preferences and activity queue.
     */
    private Application app;

    /**
     * Runs once for the class. serverCode calls Host.startServers again and uses its return value
     * as the base address of requests.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Host.startServers();
    }

    @Before
    public void app() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The session AuthService keeps in memory outlives a test's preferences: none before or after. */
    @Before
    @After
    public void signedOut() {
        AuthService.removeAuthInfo();
    }

    // ------------------------------------------------------------------ open the app

    @Test
    public void openTheAppPasscodeThenLastTab() throws Exception {
        // A signed-up session, a remembered last screen and the passcode "1234" together set up
        // the start path this test checks.
        signedUp();
        PrefsUtil.add(app, "vallemex_last_activity", TabSharedActivity.class.getCanonicalName());
        SecurityService.instance().setPasscode(app, "1234");
        final Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The wait ends once the head of the started queue is something other than the passcode
        // screen. The reads that follow then require the last tab to be started first and the
        // passcode screen after it, so the passcode screen ends up on top.
        Host.waitUntil(() -> shadowOf(index).peekNextStartedActivity() != null
                && !shadowOf(index).peekNextStartedActivity().getComponent().getClassName()
                        .equals(PasscodeCheckActivity.class.getName()));
        final Intent last = shadowOf(index).getNextStartedActivity();
        assertEquals(TabSharedActivity.class.getName(), last.getComponent().getClassName());
        final Intent passcode = shadowOf(index).getNextStartedActivity();
        assertEquals(PasscodeCheckActivity.class.getName(), passcode.getComponent().getClassName());
        // Masking with the flag isolates its bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, last.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final PasscodeCheckActivity check = Robolectric.buildActivity(PasscodeCheckActivity.class, passcode).setup().get();
        // The four buttons enter 1, 2, 3 and 4, matching the passcode set above. After the fourth
        // digit the screen must finish and the lock must be lifted.
        for (int id : new int[] { R.id.activity_passcode_btn_01, R.id.activity_passcode_btn_02,
                R.id.activity_passcode_btn_03, R.id.activity_passcode_btn_04 }) {
            check.findViewById(id).performClick();
        }
        assertTrue(check.isFinishing());
        assertFalse(SecurityService.instance().isLockPasscode(app));
    }

    @Test
    public void versionTheServerWarnsAboutCanBeUsedOrUpdated() throws Exception {
        // Pretends the installed app is version "0.9", a version the server warns about but still
        // accepts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        final Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("0.9"));
        final View login = index.findViewById(R.id.activity_index_login);
        // Sign-in stays disabled while the warning is open. The positive button opens the Play
        // listing, and the negative button on the same dialog re-enables sign-in.
        assertFalse(login.isEnabled());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.vallemex.tablet",
                shadowOf(index).getNextStartedActivity().getDataString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isEnabled());
    }

    @Test
    public void versionTheServerNoLongerSupportsBlocksTheApp() throws Exception {
        // "0.1" is a version the server no longer supports, so the dialog cannot be dismissed and
        // has no negative button.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.1";
        final Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(app.getString(R.string.lbl_abort), shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.vallemex.tablet",
                shadowOf(index).getNextStartedActivity().getDataString());
        // Even after the store page is opened, both sign-in and sign-up stay disabled, which
        // blocks this version.
        assertFalse(index.findViewById(R.id.activity_index_login).isEnabled());
        assertFalse(index.findViewById(R.id.activity_index_signup).isEnabled());
    }

    // ------------------------------------------------------------------ sign in

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        // The user exists on the server but nothing is stored locally. "password1" is the password
        // that signs this user in, as the success of this test requires.
        final String email = registeredButSignedOut();
        final LoginActivity login = startFromIndex(R.id.activity_index_login, LoginActivity.class);
        ((EditText) login.findViewById(R.id.activity_login_id_edittext)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_pw_edittext)).setText("password1");
        // The button is found by its label text, so a change to the label string breaks the
        // lookup.
        click(login, app.getString(R.string.activity_index_login_label));
        Host.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(TabCloudActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AuthService.isLogined(app));
        assertEquals(email, AuthService.userId);
        // A successful sign-in also creates exactly one account of the app's type in
        // AccountManager.
        assertEquals(1, accounts().length);
    }

    @Test
    public void wrongPasswordShowsTheServersReasonAndStays() throws Exception {
        final String email = registeredButSignedOut();
        final LoginActivity login = startFromIndex(R.id.activity_index_login, LoginActivity.class);
        ((EditText) login.findViewById(R.id.activity_login_id_edittext)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_pw_edittext)).setText("wrong-password");
        click(login, app.getString(R.string.activity_index_login_label));
        Host.waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The literal toast text is the reason shown for the rejected password, and no next screen
        // may be queued.
        assertEquals("The password is wrong", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(AuthService.isLogined(app));
    }

    @Test
    public void signInHelpAndTermsAreShown() throws Exception {
        final LoginActivity login = startFromIndex(R.id.activity_index_login, LoginActivity.class);
        // Tapping the help text opens a dialog whose message starts with "Signing in". The sign-up
        // screen's terms text must hold at least one URLSpan, that is, a link.
        login.findViewById(R.id.activity_login_textview).performClick();
        final AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(help).getMessage().toString().startsWith("Signing in"));

        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        final TextView terms = (TextView) signUp.findViewById(R.id.activity_signup_term_of_service_textview);
        assertTrue(((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class).length > 0);
    }

    @Test
    public void resetPasswordRequestReachesTheServer() throws Exception {
        final String email = registeredButSignedOut();
        final LoginActivity login = startFromIndex(R.id.activity_index_login, LoginActivity.class);
        // The reset link is INVISIBLE, yet performClick still runs its listener, because
        // performClick does not check visibility.
        final View link = login.findViewById(R.id.activity_login_password_resetview);
        assertEquals(View.INVISIBLE, link.getVisibility());
        link.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_password_reset_edittext)).setText("not-an-address");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.err_email_syntax), ShadowToast.getTextOfLatestToast());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        final EditText field = (EditText) dialog.findViewById(R.id.dialog_password_reset_edittext);
        assertEquals("not-an-address", field.getText().toString());
        field.setText(email);
        // Captures each android.os.AsyncTask runnable and runs it on its own real thread. This
        // lets the test block on the request's result instead of idling the paused executor.
        final List<Runnable> tasks = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.add(task);
            new Thread(task).start();
        });
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Exactly one request is submitted by the press. Its FutureTask result is the server's raw
        // reply, waited on for at most 20 seconds.
        assertEquals(1, tasks.size());
        final String reply = (String) ((FutureTask<?>) tasks.get(0)).get(20, TimeUnit.SECONDS);
        assertEquals("01.000", new JSONObject(reply).getString("code"));
    }

    // ------------------------------------------------------------------ sign up

    @Test
    public void createAnAccountThenSignedIn() throws Exception {
        // nanoTime makes the address unique on each run, so the server never refuses it as already
        // registered.
        final String email = "new" + System.nanoTime() + "@example.com";
        final SignUpActivity signUp = startFromIndex(R.id.activity_index_signup, SignUpActivity.class);
        fillSignUp(signUp, email, "password1", "password1");
        click(signUp, app.getString(R.string.activity_index_signup_label));
        Host.waitUntil(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertEquals(TabCloudActivity.class.getName(),
                shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        // A new sign-up shows ok_signup, starts with the FREEMIUM account type and creates exactly
        // one device account.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ok_signup)));
        assertEquals(email, AuthService.userId);
        assertEquals("FREEMIUM", AuthService.getAccountType(app));
        assertEquals(1, accounts().length);
    }

    @Test
    public void aPasswordEndingInASpaceSignsInRightAfterSignUp() throws Exception {
        // The password ends in a space in both fields. Reaching the cloud tab shows that it is
        // kept as typed through sign-up and the sign-in that follows.
        final String email = "space" + System.nanoTime() + "@example.com";
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        fillSignUp(signUp, email, "password1 ", "password1 ");
        click(signUp, app.getString(R.string.activity_index_signup_label));
        Host.waitUntil(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertEquals(TabCloudActivity.class.getName(),
                shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        assertEquals(email, AuthService.userId);
    }

    @Test
    public void signUpChecksTheInputAndRefusesARegisteredEmail() throws Exception {
        // Errors are checked in order: e-mail syntax, password length, confirmation, then
        // registration. The first three toasts are asserted at once because they appear before any
        // request is made; only the registered-email toast needs a wait.
        final String taken = registeredButSignedOut();
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        fillSignUp(signUp, "no-at-sign", "password1", "password1");
        signUp.onSignupClick(null);
        assertEquals(app.getString(R.string.err_email_syntax), ShadowToast.getTextOfLatestToast());
        // Prefixing "a" gives a valid address that is not registered, so only the password rule
        // can fail.
        fillSignUp(signUp, "a" + taken, "short", "short");
        signUp.onSignupClick(null);
        assertEquals(app.getString(R.string.err_signup_password), ShadowToast.getTextOfLatestToast());
        fillSignUp(signUp, "a" + taken, "password1", "password2");
        signUp.onSignupClick(null);
        assertEquals(app.getString(R.string.err_signup_password_confirm), ShadowToast.getTextOfLatestToast());
        fillSignUp(signUp, taken, "password1", "password1");
        signUp.onSignupClick(null);
        Host.waitUntil(() -> app.getString(R.string.err_signup_registered_email).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ the account

    @Test
    public void addTheAccountFromAndroidSettingsOnlyOnce() throws Exception {
        // addAccount, as called from Android's settings, must start the app's entry screen with
        // isAccount set to true.
        final String email = registeredButSignedOut();
        final IAccountAuthenticator authenticator = authenticator();
        authenticator.addAccount(response(), app.getString(R.string.app_package_name), null, null, null);
        final Intent start = shadowOf(app).getNextStartedActivity();
        assertTrue(start.getBooleanExtra("isAccount", false));
        // Signing in from that entry finishes the login screen instead of opening another one, and
        // the account takes the e-mail as its name.
        final LoginActivity login = startFromIndex(start, R.id.activity_index_login, LoginActivity.class);
        ((EditText) login.findViewById(R.id.activity_login_id_edittext)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_pw_edittext)).setText("password1");
        click(login, app.getString(R.string.activity_index_login_label));
        Host.waitUntil(() -> login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(email, accounts()[0].name);

        // A second addAccount is refused with msg_only_one_account, opens no screen and leaves the
        // single account in place.
        authenticator.addAccount(response(), app.getString(R.string.app_package_name), null, null, null);
        Host.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.msg_only_one_account), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, accounts().length);
    }

    @Test
    public void removingTheAccountInAndroidSettingsSignsOut() throws Exception {
        signedUp();
        final String sid = AuthService.sessionId;
        // Called for its permission grant and service creation, which the account removal below
        // needs; the returned binder is not used.
        authenticator();
        AccountManager.get(app).removeAccount(accounts()[0], null, null);
        Host.waitUntil(() -> !AuthService.isLogined(app));
        assertEquals("", PrefsUtil.get(app, "vallemex_username"));
        // The old session id must now get "02.004" from the server, the same code
        // signOutFromSettings expects.
        assertEquals("02.004", serverCode(sid));
    }

    @Test
    public void signOutFromSettings() throws Exception {
        final String email = signedUp();
        final String sid = AuthService.sessionId;
        final Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // With a stored session, the index screen forwards on its own. The forwarded intent is
        // used to build the cloud tab.
        Host.waitUntil(() -> shadowOf(index).peekNextStartedActivity() != null);
        final Activity cloud = Robolectric.buildActivity(TabCloudActivity.class,
                shadowOf(index).getNextStartedActivity()).setup().get();
        shadowOf(cloud).clickMenuItem(R.id.menu_settings);
        final Intent settings = shadowOf(cloud).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        // The first fragment of the settings screen holds the account preference, whose title is
        // the signed-in e-mail.
        final PreferenceFragment general = (PreferenceFragment) setting.getFragmentManager().getFragments().get(0);
        final Preference account = general.findPreference(app.getString(R.string.key_login_info));
        assertEquals(email, account.getTitle());
        final ListView list = (ListView) general.getView().findViewById(android.R.id.list);
        // Items are compared by identity to find the account row, which is then clicked at its own
        // position and id to open the sign-out confirmation.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == account) list.performItemClick(list.getChildAt(i), i, i);
        }
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> shadowOf(setting).peekNextStartedActivity() != null);
        assertEquals(IndexActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AuthService.isLogined(app));
        // Signing out empties the stored session id, removes the device account and ends the
        // session on the server.
        assertEquals("", PrefsUtil.get(app, "vallemex_session_id"));
        assertEquals(0, accounts().length);
        assertEquals("02.004", serverCode(sid));
    }

    @Test
    public void sessionTheServerNoLongerKnowsSendsBackToSignIn() throws Exception {
        signedUp();
        // Ends the session on the server. The test then requires the cloud tab to detect this by
        // itself, show msg_expired_authentication and return to the index screen.
        AuthService.newInstance().logout(app);
        final Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Host.waitUntil(() -> shadowOf(index).peekNextStartedActivity() != null);
        final Activity cloud = Robolectric.buildActivity(TabCloudActivity.class,
                shadowOf(index).getNextStartedActivity()).setup().get();
        Host.waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.msg_expired_authentication)));
        assertEquals(IndexActivity.class.getName(),
                shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AuthService.isLogined(app));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs a new user up, then leaves the app signed out as after a sign-out; returns the e-mail. */
    private String registeredButSignedOut() throws Exception {
        // Clears the local session and removes the device account, while the user stays registered
        // on the server.
        final String email = signedUp();
        AuthService.removeAuthInfo(app);
        ValleMexAuthenticator.removeAccount(app);
        return email;
    }

    /** Host.signUp, then forgets the screens and toasts it left behind. */
    private String signedUp() throws Exception {
        // Host.signUp leaves started screens and toasts behind. Draining them keeps later peeks
        // and latest-toast waits from seeing stale entries.
        final String email = Host.signUp();
        // Each getNextStartedActivity call removes one queued intent, so the empty loop runs until
        // the queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        ShadowToast.reset();
        return email;
    }

    /** Opens the app, waits for the version check and presses one of its buttons; returns the next screen. */
    private <T extends Activity> T startFromIndex(int button, Class<T> next) throws Exception {
        // A null start intent opens the index screen as a plain launch would.
        return startFromIndex(null, button, next);
    }

    private <T extends Activity> T startFromIndex(Intent start, int button, Class<T> next) throws Exception {
        final Activity index = Robolectric.buildActivity(IndexActivity.class, start).setup().get();
        // The buttons are enabled only after the version check, so the click waits for that check
        // to finish.
        Host.waitUntil(() -> index.findViewById(button).isEnabled());
        index.findViewById(button).performClick();
        final Intent intent = shadowOf(index).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    /** The authenticator as Android's account settings bind it from ValleMexAuthService. */
    private IAccountAuthenticator authenticator() {
        // Binding needs the ACCOUNT_MANAGER permission. The service's binder is wrapped through
        // Stub.asInterface so the test calls it the way the system does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        final ValleMexAuthService service = Robolectric.buildService(ValleMexAuthService.class).create().get();
        return IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    private static IAccountAuthenticatorResponse response() {
        // All callbacks are ignored, because the tests observe outcomes through started screens,
        // toasts and accounts instead.
        return new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        };
    }

    /** The code the stand-in server answers to a request made with the session id. */
    private String serverCode(String sid) throws Exception {
        // Reads only the code field of the JSON reply to a request sent with the given session id.
        return new JSONObject(WebClient.get(app, Host.startServers() + "/mobile/services?category=ALL", sid, 30000))
                .getString("code");
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as dismissal, toasts and
        // started screens, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private android.accounts.Account[] accounts() {
        // Accounts are looked up by type, which is the app_package_name string, so these are only
        // the app's own accounts.
        return AccountManager.get(app).getAccountsByType(app.getString(R.string.app_package_name));
    }

    private static void fillSignUp(SignUpActivity signUp, String email, String pw, String confirm) {
        ((EditText) signUp.findViewById(R.id.activity_signup_email_editbox)).setText(email);
        ((EditText) signUp.findViewById(R.id.activity_signup_password_editbox)).setText(pw);
        ((EditText) signUp.findViewById(R.id.activity_signup_password_confirm_editbox)).setText(confirm);
    }

    /** Clicks the visible view that shows the text. */
    private static void click(Activity activity, String text) {
        final View view = withText(activity.getWindow().getDecorView(), text);
        // The label is passed as the failure message, so a missing button names the text that was
        // not found.
        assertNotNull(text, view);
        view.performClick();
    }

    private static View withText(View view, String text) {
        // Searches depth-first in child order and returns the first match. A view that is not
        // VISIBLE is skipped with all of its children, and contentEquals compares styled text by
        // its characters.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
