/*
 * Shows the user's cloud-storage accounts as checkboxes and connects or disconnects each one.
 * onStart calls mapping(), which unchecks every box and hands accountMap to GetServiceTask to
 * reload the states. A click on a box runs connect() or disconnect(). connect() fetches an OAuth
 * URL in the background and opens it in a WebView dialog. disconnect() asks for confirmation, then
 * runs the removal task and reloads the boxes. The two tasks, the dialog code and the
 * configuration handler share the fields pd, dialog, webView, reqServiceName and timer, so a
 * dialog rebuilt after rotation uses the same state as the one it replaces.
 */
package com.vallemex.tablet.fr.setting;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.PackageUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.IntentFactory;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.AbstractActivity;
import com.vallemex.tablet.PasscodeCheckActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.SettingAccountActivity;
import com.vallemex.tablet.SettingActivity;
import com.vallemex.tablet.actor.WebDesktopOpenActor;
import com.vallemex.tablet.listener.OAuthWebClient;
import com.vallemex.tablet.listener.ServiceMappable;
import com.vallemex.tablet.logic.CloudService;
import com.vallemex.tablet.logic.SecurityService;
import com.vallemex.tablet.task.ConfirmConnectionTask;
import com.vallemex.tablet.task.GetConnectionStatusTask;
import com.vallemex.tablet.task.GetServiceTask;
import com.vallemex.tablet.vo.OAuthServiceVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

/**
 * mapping() implements ServiceMappable, and this fragment is passed as an argument to
 * GetConnectionStatusTask and ConfirmConnectionTask.
 */
public class AccountFragment extends PreferenceFragment implements ServiceMappable {
  static final String CNAME = AccountFragment.class.getSimpleName();

  /* Help */
  static String helpStr = "";

  /**
   * Only the BoxNet click listener assigns this field.
   */
  private CheckBoxPreference prefer;

  private CheckBoxPreference boxnet;
  private CheckBoxPreference dropbox;
  private CheckBoxPreference evernote;
  private CheckBoxPreference facebook;
  private CheckBoxPreference flickr;
  private CheckBoxPreference google;
  private CheckBoxPreference instagram;
  private CheckBoxPreference picasaweb;
  private CheckBoxPreference skydrive;
  private CheckBoxPreference photobucket;
  private CheckBoxPreference sugarsync;
  private CheckBoxPreference shared4;
  private CheckBoxPreference yandex;
  private CheckBoxPreference clouddrive;

  /**
   * Keys are the service names passed to connect, disconnect, the tasks and
   * setServiceConnectionStatus. They differ from the preference keys: the "boxnet" preference is
   * stored under "BoxNet".
   */
  HashMap<String, CheckBoxPreference> accountMap = new HashMap<String, CheckBoxPreference>();

  /**
   * Screen width and height in pixels, refreshed by display() each time webview() runs.
   */
  int w = 0;
  int h = 0;
  int scaleValue = 100;

  /**
   * One progress dialog field shared by both tasks. A newer task overwrites it, and onPause
   * dismisses whatever it holds.
   */
  private ProgressDialog pd;

  /**
   * Cancelled and cleared by the OAuth dialog's cancel and dismiss listeners.
   */
  private Timer timer;
  private Dialog dialog;
  /**
   * Set by the ConnectServiceTask constructor and cleared by mapping() and by the dialog's dismiss
   * listener. While it is non-empty, onConfigurationChanged rebuilds the OAuth dialog.
   */
  private String reqServiceName;

  private WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The preferences must be inflated before initializeHelp and initializeMap call
    // findPreference. initializeComponent must come after initializeMap, because it dereferences
    // the fields that initializeMap fills.
    super.addPreferencesFromResource(R.xml.account_preference);

    this.initializeHelp();

    this.initializeMap();

    this.initializeComponent();

  }

  @Override
  public void onStart() {
    super.onStart();

    // Runs on every start, so the boxes reload after returning from the passcode screen, the other
    // settings screens or a successful disconnect.
    this.mapping();
  }

  @Override
  public void mapping() {
    reqServiceName = null;
    // Clears every box before the reload, so no state from before the reload stays visible while
    // the task runs.
    disable();
    // GetServiceTask runs on the shared Constants.EXECUTOR and receives the same map that
    // disable() just cleared.
    new GetServiceTask(ctx(), true, accountMap).executeOnExecutor(Constants.EXECUTOR, new String[]{""});
  }

  @Override
  public void onResume() {
    super.onResume();

    getActivity().overridePendingTransition(0, 0);

    // The passcode screen opens only when the passcode is both enabled and currently locked.
    // hookPause sets that lock when the app leaves the foreground.
    if (SecurityService.instance().isLockPasscode(ctx()) && SecurityService.instance().isPasscodeEnable(ctx())) {
      Intent intent = new Intent(ctx(), PasscodeCheckActivity.class);
      startActivity(intent);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    getActivity().overridePendingTransition(0, 0);

    // Dismisses a connect or disconnect progress dialog, so it does not stay attached to a window
    // that is going away.
    DialogDismisser.dismiss(pd);
  }

  @Override
  public void onStop() {
    super.onStop();

    this.hookPause();
  }

  /**
   * Locks the passcode when this app's process is no longer in the foreground, so returning to the
   * app asks for the passcode in onResume. If the process state cannot be read, nothing is locked.
   */
  public void hookPause() {
    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();

    try {
      ActivityManager.getMyMemoryState(info);
    } catch (Exception e) {
      return;
    }

    // If another screen of this app covers the fragment, the process is still foreground and
    // nothing is locked. Pressing home lowers the importance, so the passcode is locked.
    if (info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
      if (SecurityService.instance().isPasscodeEnable(ctx())) {
        SecurityService.instance().lockPasscode(ctx());
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.setting_accounts_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The network check covers every item except home. Without a connection nothing else is handled
    // and false is returned.
    if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(this.ctx())) {
      ToastFactory.show(ctx(), getString(R.string.err_network));
      return false;
    }

    // Items this fragment does not recognise leave handled false, so the host activity may still
    // act on them.
    boolean handled = false;
    int itemId = item.getItemId();

    if (itemId == android.R.id.home) {
      getActivity().onBackPressed();
      handled = true;
    }
    /* Setting */
    else if (itemId == R.id.menu_settings) {
      Intent i = new Intent(ctx(), SettingActivity.class);
      startActivity(i);
      handled = true;
    }
    /* Accounts */
    else if (itemId == R.id.menu_accounts) {
      Intent i = new Intent(ctx(), SettingAccountActivity.class);
      startActivity(i);
      handled = true;
    }
    /* Desktop */
    else if (itemId == R.id.menu_webdesktop) {
      WebDesktopOpenActor.newInstance(this.ctx()).act();

      handled = true;
    }
    /* Feedback */
    else if (itemId == R.id.menu_feedback) {
      // A failure in the feedback branch is only logged. The item still counts as handled.
      try {
        String version = PackageUtil.version(this.ctx());

        Intent i = IntentFactory.createFeedbackIntent(this.ctx(), version);
        this.startActivity(i);
      } catch (Exception ef) {
        Logger.e(CNAME, ExceptionUtil.exception(ef));
      }
      handled = true;
    }

    return handled;
  }

  /**
   * Every helper here reads its context from the hosting activity. getActivity() returns null
   * while the fragment is not attached.
   */
  public Context ctx() {
    return this.getActivity();
  }

  /**
   * Joins the array entries with no separator, so ["A", "B"] gives "AB". Because the result is
   * cached in a static field, later calls return the first text built.
   */
  private String getHelpString() {
    if (StringUtil.isEmpty(helpStr)) {
      String[] messages = this.getResources().getStringArray(R.array.message_accounts_help_array);

      if (messages != null) {
        for (int i = 0; i < messages.length; i++) {
          helpStr += messages[i];
        }
      }
    }

    return helpStr;
  }

  private void initializeHelp() {
    // The "help" preference comes from account_preference. A click builds a fresh dialog each time
    // from the cached help text.
    Preference help = (Preference) findPreference("help");

    help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder bld = AlertDialogBuilderFactory.create(ctx(), getString(R.string.lbl_help),
            getHelpString(), false);
        bld.setPositiveButton(getString(R.string.lbl_close), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        });

        // create alert dialog
        AlertDialog alertDialog = bld.create();

        alertDialog.show();
        return true;
      }
    });

  }

  /**
   * Each lookup casts the preference with the given key. If a key is absent from the XML the field
   * stays null, and the listener setup in initializeComponent throws.
   */
  private void initializeMap() {
    boxnet = (CheckBoxPreference) this.findPreference("boxnet");
    dropbox = (CheckBoxPreference) this.findPreference("dropbox");
    evernote = (CheckBoxPreference) this.findPreference("evernote");
    facebook = (CheckBoxPreference) this.findPreference("facebook");
    flickr = (CheckBoxPreference) this.findPreference("flickr");
    google = (CheckBoxPreference) this.findPreference("google");
    instagram = (CheckBoxPreference) this.findPreference("instagram");
    picasaweb = (CheckBoxPreference) this.findPreference("picasaweb");
    skydrive = (CheckBoxPreference) this.findPreference("skydrive");
    photobucket = (CheckBoxPreference) this.findPreference("photobucket");
    sugarsync = (CheckBoxPreference) this.findPreference("sugarsync");
    shared4 = (CheckBoxPreference) this.findPreference("4shared");
    yandex = (CheckBoxPreference) this.findPreference("yandex");
    clouddrive = (CheckBoxPreference) this.findPreference("clouddrive");

    accountMap.put("BoxNet", boxnet);
    accountMap.put("Dropbox", dropbox);
    accountMap.put("Evernote", evernote);
    accountMap.put("Facebook", facebook);
    accountMap.put("Flickr", flickr);
    accountMap.put("Google", google);
    accountMap.put("Instagram", instagram);
    accountMap.put("Picasaweb", picasaweb);
    accountMap.put("SkyDrive", skydrive);
    accountMap.put("Photobucket", photobucket);
    accountMap.put("SugarSync", sugarsync);
    accountMap.put("4shared", shared4);
    accountMap.put("Yandex", yandex);
    accountMap.put("CloudDrive", clouddrive);
  }

  /**
   * Each listener runs after the checkbox has already toggled, so isChecked() reports the user's
   * wish: checked means connect, unchecked means disconnect. Returning true marks the click as
   * consumed.
   */
  private void initializeComponent() {
    /* BoxNet */
    boxnet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        prefer = (CheckBoxPreference) preference;

        if (prefer.isChecked()) {
          // The second argument is only used in messages. For example, "SkyDrive" is shown to the
          // user as "OneDrive".
          connect("BoxNet", "Box");
        }
        else {
          disconnect("BoxNet", "Box");
        }
        return true;
      }
    });
    /* Dropbox */
    dropbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {

        if (((CheckBoxPreference) preference).isChecked()) {
          connect("Dropbox", "Dropbox");
        }
        else {
          disconnect("Dropbox", "Dropbox");
        }
        return true;
      }
    });
    /* Evernote */
    evernote.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {

        if (((CheckBoxPreference) preference).isChecked()) {
          connect("Evernote", "Evernote");
        }
        else {
          disconnect("Evernote", "Evernote");
        }
        return true;
      }
    });
    /* Facebook */
    facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        if (((CheckBoxPreference) preference).isChecked()) {
          connect("Facebook", "Facebook");
        }
        else {
          disconnect("Facebook", "Facebook");
        }
        return true;
      }
    });
    /* Flickr */
    flickr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        if (((CheckBoxPreference) preference).isChecked()) {
          connect("Flickr", "Flickr");
        }
        else {
          disconnect("Flickr", "Flickr");
        }
        return true;
      }
    });
    /* Google */
    google.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        if (((CheckBoxPreference) preference).isChecked()) {
          connect("Google", "Google Drive");
        }
        else {
          disconnect("Google", "Google Drive");
        }
        return true;
      }
    });
    /* Instagram */
    instagram.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        if (((CheckBoxPreference) preference).isChecked()) {
          connect("Instagram", "Instagram");
        }
        else {
          disconnect("Instagram", "Instagram");
        }
        return true;
      }
    });
    /* Picasaweb */
    picasaweb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        if (((CheckBoxPreference) preference).isChecked()) {
          connect("Picasaweb", "Picasa");
        }
        else {
          disconnect("Picasaweb", "Picasa");
        }
        return true;
      }
    });
    /* SkyDrive */
    skydrive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        if (((CheckBoxPreference) preference).isChecked()) {
          connect("SkyDrive", "OneDrive");
        }
        else {
          disconnect("SkyDrive", "OneDrive");
        }
        return true;
      }
    });
    /* Photobucket */
    photobucket.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        if (((CheckBoxPreference) preference).isChecked()) {
          connect("Photobucket", "Photobucket");
        }
        else {
          disconnect("Photobucket", "Photobucket");
        }
        return true;
      }
    });
    /* 4shared */
    shared4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        if (((CheckBoxPreference) preference).isChecked()) {
          connect("4shared", "4Shared");
        }
        else {
          disconnect("4shared", "4Shared");
        }
        return true;
      }
    });
    /* Yandex */
    yandex.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        if (((CheckBoxPreference) preference).isChecked()) {
          connect("Yandex", "Yandex");
        }
        else {
          disconnect("Yandex", "Yandex");
        }
        return true;
      }
    });
    /* SugarSync */
    sugarsync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        // SugarSync cannot be connected from here. The click's toggle is undone: an unchecked box
        // that the click checked is set back to unchecked, and a message is shown.
        ToastFactory.show(ctx(), getString(R.string.err_sugarsync_not_connect));
        CheckBoxPreference cbx = (CheckBoxPreference) preference;
        cbx.setChecked(!cbx.isChecked());
        return true;
      }
    });
    /* CloudDrive */
    clouddrive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        if (((CheckBoxPreference) preference).isChecked()) {
          connect("CloudDrive", "Cloud Drive");
        }
        else {
          disconnect("CloudDrive", "Cloud Drive");
        }
        return true;
      }
    });
  }

  /**
   * Without a network the click's toggle is left as it is, and only a message is shown. An unknown
   * service name does nothing.
   */
  private void connect(String serviceName, String displayName) {
    if (!NetworkUtil.isAvailable(this.ctx())) {
      ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
      return;
    }

    if (accountMap.containsKey(serviceName)) {
      // Unchecks the box right away, so it shows "not connected" until a later reload checks it
      // again. ConnectServiceTask uses execute(), the default serial executor, not
      // Constants.EXECUTOR.
      accountMap.get(serviceName).setChecked(false);
      new ConnectServiceTask(this.ctx(), serviceName, displayName).execute(new String[]{""});
    }
  }

  private void disconnect(String serviceName, String displayName) {
    if (!NetworkUtil.isAvailable(this.ctx())) {
      ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
      return;
    }

    if (accountMap.containsKey(serviceName)) {
      // Re-checks the box, so it still shows "connected" while the confirmation dialog is open or
      // if the user cancels.
      accountMap.get(serviceName).setChecked(true);
      showDisconnectDialog(serviceName, displayName, accountMap.get(serviceName));
    }
  }

  private void showDisconnectDialog(final String serviceName, String displayName,
      final CheckBoxPreference checkPreference) {
    new AlertDialog.Builder(this.ctx()).setPositiveButton(getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Only the OK button starts the removal. The box stays checked until the task reports its
        // result.
        new DisconnectServiceTask(ctx(), serviceName).execute(new String[]{""});
      }
    }).setNegativeButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        checkPreference.setChecked(true);
      }
    }).setMessage("Would you disconnect '" + displayName + "' from ValleMex?").show();
  }

  /**
   * Copies the map values into a list and unchecks each one. An exception, such as from a null
   * entry, ends the loop and is ignored, so the later boxes keep their state.
   */
  private void disable() {
    if (accountMap != null) {
      try {
        ArrayList<CheckBoxPreference> accounts = new ArrayList<CheckBoxPreference>(accountMap.values());
        for (int i = 0; i < accounts.size(); i++) {
          accounts.get(i).setChecked(false);
        }
      } catch (Exception e) {

      }
    }
  }

  /**
   * Runs CloudService.disconnect in the background. Any exception there is logged and reported as
   * false, which takes the failure branch.
   */
  private class DisconnectServiceTask extends AsyncTask<String, Integer, Boolean> {

    private Context ctx;
    private String serviceName;

    public DisconnectServiceTask(Context ctx, String serviceName) {
      this.ctx = ctx;
      this.serviceName = serviceName;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      pd = ProgressDialogFactory.create(ctx, "", getString(R.string.load_default), true);
      if (pd != null) {
        pd.show();
      }
    }

    @Override
    protected Boolean doInBackground(String... params) {
      try {
        return CloudService.create().disconnect(ctx, serviceName);
      } catch (Exception e) {
        Logger.e(CNAME, ExceptionUtil.exception(e));
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean result) {
      DialogDismisser.dismiss(pd);

      if (!result) {
        /* 연결 해제 실패 */
        setServiceConnectionStatus(serviceName, true);
        ToastFactory.show(ctx, serviceName + " " + ctx.getString(R.string.msg_disconnect_fail));
      }
      else {
        // Marks AbstractActivity for a forced update before the state is reloaded.
        AbstractActivity.setForceUpdate(true);

        /* 연결 해제 성공 */
        ToastFactory.show(ctx, serviceName + " " + ctx.getString(R.string.msg_disconnect_ok));
        // Calling onStart() directly runs mapping() again, which reloads every box from the
        // service state.
        onStart();
      }
    }
  }

  /**
   * Fetches the OAuth data for one service and, on success, opens the WebView dialog on its
   * oAuthUrl.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private class ConnectServiceTask extends AsyncTask<String, Integer, OAuthServiceVO> {

    private Context ctx;
    private String serviceName;
    private String displayName;

    public ConnectServiceTask(Context c, String serviceName, String displayName) {
      this.ctx = c;
      // Assigned as soon as the task is created on the UI thread, so a rotation during the fetch
      // already has the name needed to rebuild the dialog.
      reqServiceName = serviceName;
      this.serviceName = serviceName;
      this.displayName = displayName;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      pd = ProgressDialogFactory.create(ctx, "", getString(R.string.load_default), true);
      if (pd != null) {
        pd.show();
      }
    }

    @Override
    protected OAuthServiceVO doInBackground(String... params) {
      try {
        return CloudService.create().getConnectionUrl(ctx, serviceName);
      } catch (Exception e) {
        // A failure is logged and ends as a null result, which onPostExecute reports as a connect
        // failure.
        Logger.e(CNAME, ExceptionUtil.exception(e));
      }
      return null;
    }

    @Override
    protected void onPostExecute(OAuthServiceVO result) {
      Logger.d(CNAME, "result=" + result);

      DialogDismisser.dismiss(pd);

      try {
        // A null result or an empty code shows the connect-failure message. The codes "04.005" and
        // "04.009" get their own messages. Every other non-empty code opens the OAuth page. All
        // branches except the last leave the box unchecked.
        if (result != null && (!StringUtil.isEmpty(result.code))) {
          if (result.code.equals("04.005")) {
            setServiceConnectionStatus(serviceName, false);
            ToastFactory.show(ctx, displayName + " " + getString(R.string.err_04_005));
          }
          else if (result.code.equals("04.009")) {
            setServiceConnectionStatus(serviceName, false);
            ToastFactory.show(ctx, displayName + " " + getString(R.string.err_04_009));
          }
          else {
            AbstractActivity.setForceUpdate(true);

            // dialog() also stores the new dialog in the field. That assignment is needed before
            // webview(), which looks the WebView up inside that field.
            dialog = dialog(serviceName);
            dialog.show();
            webView = webview();
            webView.setWebViewClient(new OAuthWebClient(dialog));
            // Loads the oAuthUrl returned by the server, using the settings that webview()
            // applied.
            webView.loadUrl(result.oAuthUrl);
          }
        }
        else {
          setServiceConnectionStatus(serviceName, false);
          ToastFactory.show(ctx, displayName + " " + getString(R.string.msg_connect_fail));
        }
      } catch (Exception e) {
        // Any exception while showing the dialog or loading the page is logged, and the box stays
        // unchecked.
        Logger.e(CNAME, ExceptionUtil.exception(e));
      }
    }
  }

  /**
   * Empty names and names missing from accountMap are ignored, so a task cannot fail on an
   * unexpected name.
   */
  private void setServiceConnectionStatus(String serviceName, boolean checked) {
    if (!StringUtil.isEmpty(serviceName)) {
      if (accountMap.containsKey(serviceName)) {
        accountMap.get(serviceName).setChecked(checked);
      }
    }
  }

  /**
   * Android calls this only when the host activity declares that it handles configuration changes.
   * The dialog is rebuilt so its size, taken from the display when dialog() runs, matches the new
   * orientation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    int cValue = newConfig.orientation;

    if (cValue == Configuration.ORIENTATION_LANDSCAPE || cValue == Configuration.ORIENTATION_PORTRAIT) {
      if (dialog != null && webView != null) {
        if (!StringUtil.isEmpty(reqServiceName)) {
          // The current URL is read before the dismissal, so the new WebView resumes on the page
          // the user had reached instead of starting again from oAuthUrl.
          String url = webView.getUrl();

          // The dismiss listener is removed before dismiss(), so no GetConnectionStatusTask starts
          // for the dialog being replaced.
          dialog.setOnDismissListener(null);
          dialog.dismiss();

          dialog = dialog(reqServiceName);
          dialog.show();
          webView = webview();
          webView.setWebViewClient(new OAuthWebClient(dialog));
          webView.loadUrl(url);
        }
      }
    }
  }

  /**
   * The layout's title row and authenticate button are shown only for "Flickr". For every other
   * service they are hidden, and GetConnectionStatusTask runs when the dialog closes.
   */
  public Dialog dialog(final String serviceName) {
    dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_web_viewer);

    LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.dialog_web_viewer_container_title);
    LinearLayout webLayout = (LinearLayout) dialog.findViewById(R.id.dialog_web_viewer_container_view);

    if (!"Flickr".equals(serviceName)) {
      titleLayout.setVisibility(View.GONE);
    }

    Display display = getActivity().getWindowManager().getDefaultDisplay();

    // The web area is the display size less 30 pixels of width and 60 of height. A 1280x800
    // display gives 1250x740.
    webLayout.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth() - 30, display.getHeight() - 60));

    // Cancelling a Dialog also dismisses it, so a cancel runs this listener and then the dismiss
    // listener.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (timer != null) {
          timer.cancel();
          timer = null;
        }
      }
    });

    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Clearing the name stops a later rotation from rebuilding a dialog the user already
        // closed.
        reqServiceName = null;
        if (timer != null) {
          timer.cancel();
          timer = null;
        }

        // For Flickr the dismiss listener checks nothing, because its status is confirmed through
        // the authenticate button.
        if (!"Flickr".equals(serviceName)) {
          new GetConnectionStatusTask(getActivity(), AccountFragment.this, serviceName).executeOnExecutor(
              Constants.EXECUTOR, new String[] {""});
        }
      }
    });

    Button authenticate = (Button) dialog.findViewById(R.id.web_viewer_button);
    authenticate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // ConfirmConnectionTask receives the dialog, the fragment and the service name.
        new ConfirmConnectionTask(getActivity(), AccountFragment.this, serviceName, dialog).executeOnExecutor(
            Constants.EXECUTOR, new String[] {""});
        // Disabling the button after the first tap stops a second confirmation task for the same
        // dialog.
        v.setEnabled(false);
      }
    });

    if (serviceName.equals("Flickr")) {
      authenticate.setVisibility(View.VISIBLE);
    }
    else {
      authenticate.setVisibility(View.GONE);
    }

    return dialog;
  }

  /**
   * Updates w and h from the default display on every call.
   */
  private void display() {
    Display display = getActivity().getWindowManager().getDefaultDisplay();

    w = display.getWidth();
    h = display.getHeight();

    DisplayMetrics metrics = new DisplayMetrics();
    this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
  }

  /**
   * Works on the WebView inside the current dialog field, so dialog() must have run first. The
   * returned view is also stored in webView.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private WebView webview() {
    this.display();

    webView = (WebView) dialog.findViewById(R.id.dialog_web_viewer_webview);

    webView.setKeepScreenOn(true);
    webView.setScrollContainer(true);
    // Turns on JavaScript, automatic window opening and DOM storage for the pages loaded from the
    // OAuth URL.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    // Built-in zoom stays on while the on-screen zoom buttons are hidden, so users zoom by
    // pinching only.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setLoadsImagesAutomatically(true);
    webView.getSettings().setLoadWithOverviewMode(true);

    return webView;
  }
}
