/*
 * Runs a settings screen that shows one checkbox per cloud service and lets the user connect or
 * disconnect each account. In single-screen mode, every onStart unchecks all boxes and hands
 * accountMap to GetServiceTask to fill in the current state. Ticking a box runs
 * ConnectServiceTask, which fetches a login URL and opens it in a WebView dialog; dismissing that
 * dialog starts a status check, except for "Flickr", which confirms through a button instead.
 * Unticking asks for confirmation, and a successful DisconnectServiceTask triggers a full remap.
 * The tasks and listeners share accountMap, dialog, webView, reqServiceName and pd, and
 * pause/resume drive a passcode lock.
 */
package com.vallemex.tablet;

import android.annotation.SuppressLint;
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
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vallemex.common.ActivityManager;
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
import com.vallemex.tablet.actor.WebDesktopOpenActor;
import com.vallemex.tablet.listener.OAuthWebClient;
import com.vallemex.tablet.listener.ServiceMappable;
import com.vallemex.tablet.logic.CloudService;
import com.vallemex.tablet.logic.SecurityService;
import com.vallemex.tablet.task.ConfirmConnectionTask;
import com.vallemex.tablet.task.GetConnectionStatusTask;
import com.vallemex.tablet.task.GetServiceTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.OAuthServiceVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class SettingAccountActivity extends PreferenceActivity implements ServiceMappable{
  
	static final String CNAME = SettingAccountActivity.class.getSimpleName();
	
	/**
	 * Keys are the service names passed to connect, disconnect and the tasks, and values are the
	 * matching checkboxes. Only initializeMap fills it, so in header mode it stays empty and
	 * disable and setServiceConnectionStatus do nothing.
	 */
	HashMap<String, CheckBoxPreference> accountMap = new HashMap<String, CheckBoxPreference>();
	
	/**
	 * Static, so the joined help text is built once and reused by later instances; an empty value
	 * means it has not been built yet.
	 */
	static String helpStr = "";
	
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
	 * The web login dialog currently open, replaced each time dialog(String) runs;
	 * onConfigurationChanged uses it to decide whether to rebuild.
	 */
	private Dialog dialog;
  
	/**
	 * Assigned only by the first service's click listener.
	 */
	private CheckBoxPreference prefer;
	/**
	 * Cancelled and cleared whenever the web dialog is cancelled or dismissed.
	 */
	private Timer timer;
	private WebView webView;
	/**
	 * Name of the service whose login is in progress. It is set when a ConnectServiceTask is built
	 * and cleared by mapping or by any connect failure; rotation rebuilds the dialog only while it
	 * is non-empty.
	 */
	private String reqServiceName;
	
	/**
	 * Progress dialog shared by both tasks. Each task overwrites it in onPreExecute, and onPause
	 * also dismisses it.
	 */
	private ProgressDialog pd;
	
	/**
	 * Read from the "isAccount" intent extra and false when there are no extras; when true,
	 * leaving by Back clears the ActivityManager stacks.
	 */
	private boolean isAccount = false;
	
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		// getIdentifier returns 0 when no resource by that name exists, so the header file is
		// loaded only if it is packaged; otherwise, or on any exception, target stays empty.
		try {
			if (getResources().getIdentifier("pref_account_header", "xml", getPackageName()) > 0) {
				loadHeadersFromResource(R.xml.pref_account_header, target);
			}
		} catch (Exception e) {

		}
	}
	
	@Override
	@SuppressLint("NewApi")
	protected boolean isValidFragment(String fragmentName) {
		// Rebuilds the header list and accepts a fragment only if some header names exactly that
		// class; null or an empty header list gives false.
		if (fragmentName == null) {
			return false;
		}
		List<Header> headers = new ArrayList<Header>();
		onBuildHeaders(headers);
		for (Header header : headers) {
			if (fragmentName.equals(header.fragment)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		ActivityManager.add(this);
		
		if (getIntent().getExtras() != null) {
			isAccount = getIntent().getExtras().getBoolean("isAccount", false);
		}
		
		FlurryWrapper.onPageView();
		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_setting_accounts));
		
		// In single-screen mode the order matters: findPreference needs the inflated XML, and
		// initializeComponent sets listeners on the fields that initializeMap assigns.
		if (hasHeaders()) {
			getActionBar().setTitle(R.string.lbl_settings);
		} else {
			addPreferencesFromResource(R.xml.account_preference);
			initializeHelp();
			initializeMap();
			initializeComponent();
		}
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Remaps each time the screen becomes visible, including after returning from the web
		// dialog's host or from another screen.
		if (!hasHeaders()) {
			mapping(); // mapping services
		}
	}

	@Override
	public void mapping() {
		// Clearing reqServiceName stops a later rotation from rebuilding a stale login dialog.
		// disable then unchecks every box before GetServiceTask, given accountMap, runs on the
		// shared executor.
		reqServiceName = null;
		disable();
		new GetServiceTask(ctx(), true, accountMap).executeOnExecutor(Constants.EXECUTOR, new String[]{""});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);
		// The passcode screen is started only in single-screen mode and only when a lock is both
		// pending and enabled; hookPause sets that lock.
		if (!hasHeaders() && SecurityService.instance().isLockPasscode(ctx()) && SecurityService.instance().isPasscodeEnable(ctx())) {
			Intent i = new Intent(ctx(), PasscodeCheckActivity.class);
			startActivity(i);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
		// hookPause runs before the progress dialog is dismissed, so the lock decision sees the
		// task that is on top as the screen leaves.
		hookPause();
		DialogDismisser.dismiss(pd);
	}

	@Override 
	public void onBackPressed() {
		// super finishes the activity first; the extra ActivityManager clearing applies only when
		// this screen was opened with isAccount.
		super.onBackPressed();
		if (isAccount) {
			ActivityManager.clearTemp();
			ActivityManager.clear();
		}
	}

	/**
	 * Reads the package of the top activity in the most recent task; if it differs from this app's
	 * package and the passcode is enabled, it sets the lock that onResume checks. Any failure
	 * while reading the task returns without locking.
	 */
	public void hookPause() {
		android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE); 
		android.app.ActivityManager.RunningTaskInfo runningtaskinfo ;
		String packageName = "";
		try {
			runningtaskinfo = am.getRunningTasks(1).get(0);
			packageName = runningtaskinfo.topActivity.getPackageName();
		} catch(Exception e) {
			return;
		}
		//set auto lock
		if (!getPackageName().equals(packageName) && SecurityService.instance().isPasscodeEnable(ctx())) {
			SecurityService.instance().lockPasscode(ctx());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getMenuInflater().inflate(R.menu.setting_accounts_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;
		// Every menu item except Up needs the network. Offline, the tap shows a toast and returns
		// false.
		if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
		} else {
			// Unknown ids fall through with b still false. The feedback branch returns true even
			// when building or starting the intent throws.
			int id = item.getItemId();
			if(id == android.R.id.home) {
				onBackPressed();
				b = true;
			} else if (id == R.id.menu_settings) {
				Intent i = new Intent(ctx(), SettingActivity.class);
				startActivity(i);
				b = true;
			} else if (id == R.id.menu_accounts) {
				Intent i = new Intent(ctx(), SettingAccountActivity.class);
				startActivity(i);
				b = true;
			} else if (id == R.id.menu_webdesktop) {
				WebDesktopOpenActor.newInstance(ctx()).act();
				b = true;
			} else if (id == R.id.menu_feedback) {
				try {
					Intent i = IntentFactory.createFeedbackIntent(ctx(), PackageUtil.version(ctx()));
					startActivity(i);
				} catch(Exception e) {}
				b = true;
			}
		}
		return b;
	}
	
	/**
	 * Gives the anonymous listeners and inner tasks the activity as their Context.
	 */
	public Context ctx() {
		return this;
	}
	
	private String getHelpString() {
		// Joins the array entries with no separator, e.g. ["Tap a box. ", "Untick to remove."]
		// gives "Tap a box. Untick to remove.". If the array is empty, helpStr stays "" and is
		// rebuilt on the next call.
		if (StringUtil.isEmpty(helpStr)) {
			String[] ms = getResources().getStringArray(R.array.message_accounts_help_array);
			if (ms != null) {
				for (int i = 0; i < ms.length; i++) {
					helpStr += ms[i];
				}
			}
		}
		return helpStr;
	}
	
	private void initializeHelp() {
		// Expects a "help" entry in account_preference; the dialog it opens has only a Close
		// button, which dismisses it.
		Preference helpPreference = (Preference)findPreference("help");
        helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
            public boolean onPreferenceClick(Preference preference) {
            	AlertDialog.Builder alert = AlertDialogBuilderFactory.create(
            			ctx(), 
            			getString(R.string.lbl_help), 
            			getHelpString(), false);
            	alert.setPositiveButton(
            		getString(R.string.lbl_close), 
            		(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}}));
            	alert.create().show();
            	return true;
            }
        });
	}
	
	private void initializeMap() {
		// The XML keys are lowercase, such as "boxnet" and "4shared", while the map keys use the
		// service names that connect and disconnect look up, such as "BoxNet". Every map key must
		// match the first argument used in initializeComponent, or the click is ignored.
		boxnet = (CheckBoxPreference)findPreference("boxnet");
        dropbox = (CheckBoxPreference)findPreference("dropbox");
        evernote = (CheckBoxPreference)findPreference("evernote");
        facebook = (CheckBoxPreference)findPreference("facebook");
        flickr = (CheckBoxPreference)findPreference("flickr");
        google = (CheckBoxPreference)findPreference("google");
        instagram = (CheckBoxPreference)findPreference("instagram");
        picasaweb = (CheckBoxPreference)findPreference("picasaweb");
        skydrive = (CheckBoxPreference)findPreference("skydrive");
        photobucket = (CheckBoxPreference)findPreference("photobucket");
        sugarsync = (CheckBoxPreference)findPreference("sugarsync");
        shared4 = (CheckBoxPreference)findPreference("4shared");
        yandex = (CheckBoxPreference)findPreference("yandex");
        clouddrive = (CheckBoxPreference)findPreference("clouddrive");
        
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
	
	private void initializeComponent() {
		// Each listener runs after the click has already toggled the box, so isChecked() true
		// means the user wants to connect and false means disconnect. The second argument is the
		// display name used in toasts and the confirmation message.
		boxnet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	// Only this listener records its checkbox in prefer.
            	prefer = (CheckBoxPreference) preference;
            	if ( prefer.isChecked()) {
            		connect("BoxNet", "Box");
            	} else {
            		disconnect("BoxNet", "Box");
            	}
            	return true;
            }
        });
		 
		dropbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	if ( ((CheckBoxPreference) preference).isChecked()) {
            		connect("Dropbox", "Dropbox");
            	} else {
            		disconnect("Dropbox", "Dropbox");
            	}
            	return true;
            }
        });
        
		evernote.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	if ( ((CheckBoxPreference) preference).isChecked()) {
            		connect("Evernote", "Evernote");
            	} else {
            		disconnect("Evernote", "Evernote");
            	}
            	return true;
            }
        });
       
		facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	if ( ((CheckBoxPreference) preference).isChecked()) {
            		connect("Facebook", "Facebook");
            	} else {
            		disconnect("Facebook", "Facebook");
            	}
            	return true;
            }
        });
        
		flickr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	if ( ((CheckBoxPreference) preference).isChecked()) {
            		connect("Flickr", "Flickr");
            	} else {
            		disconnect("Flickr", "Flickr");
            	}
            	return true;
            }
        });
        
		google.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	if ( ((CheckBoxPreference) preference).isChecked()) {
            		connect("Google", "Google Drive");
            	} else {
            		disconnect("Google", "Google Drive");
            	}
            	return true;
            }
        });
       
        instagram.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	if ( ((CheckBoxPreference) preference).isChecked()) {
            		connect("Instagram", "Instagram");
            	} else {
            		disconnect("Instagram", "Instagram");
            	}
            	return true;
            }
        });
        
        picasaweb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	if ( ((CheckBoxPreference) preference).isChecked()) {
            		connect("Picasaweb", "Picasa");
            	} else {
            		disconnect("Picasaweb", "Picasa");
            	}
            	return true;
            }
        });
      
        skydrive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	if ( ((CheckBoxPreference) preference).isChecked()) {
	            	connect("SkyDrive", "SkyDrive");
            	} else {
            		disconnect("SkyDrive", "SkyDrive");
            	}
            	return true;
            }
        });
        
        photobucket.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	if ( ((CheckBoxPreference) preference).isChecked()) {
            		connect("Photobucket", "Photobucket");
            	} else {
            		disconnect("Photobucket", "Photobucket");
            	}
            	return true;
            }
        });
        
        shared4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	if ( ((CheckBoxPreference) preference).isChecked()) {
            		connect("4shared", "4Shared");
        		} else {
        			disconnect("4shared", "4Shared");
        		}
            	return true;
            }
        });
        
        yandex.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	if ( ((CheckBoxPreference) preference).isChecked()) {
            		connect("Yandex", "Yandex");
        		} else {
        			disconnect("Yandex", "Yandex");
        		}
            	return true;
            }
        });
        
        sugarsync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	// No task runs here: after the toast, the click's toggle is reversed so the box
            	// keeps its previous state.
            	ToastFactory.show(ctx(), getString(R.string.err_sugarsync_not_connect));
            	CheckBoxPreference cbx = (CheckBoxPreference)preference;
            	cbx.setChecked(!cbx.isChecked());
            	return true;
            }
        });
        
        clouddrive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	if ( ((CheckBoxPreference) preference).isChecked()) {
            		connect("CloudDrive", "Cloud Drive");
        		} else {
        			disconnect("CloudDrive", "Cloud Drive");
        		}
            	return true;
            }
        });
	}
	
	private void connect(String serviceName, String displayName) {
		
		// Offline, only a toast is shown. A service name missing from accountMap is ignored.
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
		} else {
			if (accountMap.containsKey(serviceName)) {
				// The box is set back to unchecked until the login flow succeeds and a remap or
				// status check marks it connected.
				accountMap.get(serviceName).setChecked(false);
				new ConnectServiceTask(ctx(), serviceName, displayName).execute(new String[] { "" });
			}
		}
		
	}
	
	private void disconnect(String serviceName, String displayName) {
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
		} else {
			if (accountMap.containsKey(serviceName)) {
				// The box is re-checked until the user confirms and the server reports success.
				accountMap.get(serviceName).setChecked(true);
				showDisconnectDialog(serviceName, displayName, accountMap.get(serviceName));
			}
		}
	}
	
	/**
	 * OK starts the disconnect, and Cancel keeps the box checked. Closing the dialog another way
	 * leaves it checked too, since disconnect already re-checked it.
	 */
	private void showDisconnectDialog(final String serviceName, String displayName, final CheckBoxPreference checkPreference) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx());
		builder.setPositiveButton(getString(R.string.lbl_ok), 
			(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					new DisconnectServiceTask(ctx(), serviceName).execute(new String[] { "" });
			}})).setNegativeButton(getString(R.string.lbl_cancel), (new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					checkPreference.setChecked(true);
			}})).setMessage("Would you disconnect '" + displayName + "' from Cloudora?".toString()).show();
	}
	
	private void disable() {
		// Works on a copy of the map's values, and any exception just stops the loop silently.
		if (accountMap != null) {
			try {
				ArrayList<CheckBoxPreference> boxPrefs = new ArrayList<CheckBoxPreference>(accountMap.values());
				for (int i = 0; i < boxPrefs.size(); i++) {
					boxPrefs.get(i).setChecked(false);
				}	
			} catch (Exception e) {}
		}
	}
	
	private void setServiceConnectionStatus(String serviceName, boolean connected) {
		// Empty or unknown service names are ignored, so a status for a service not on this screen
		// changes nothing.
		if (!StringUtil.isEmpty(serviceName) && accountMap.containsKey(serviceName)) {
			accountMap.get(serviceName).setChecked(connected);
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait trigger a rebuild, and only while a login dialog is open for
        // a pending service. The WebView's current URL is saved first so the new dialog, sized for
        // the new display, resumes the login at the same page.
        int cValue = newConfig.orientation;
        if (cValue == Configuration.ORIENTATION_LANDSCAPE || 
        	cValue == Configuration.ORIENTATION_PORTRAIT) {
        	if (dialog != null && webView != null && !StringUtil.isEmpty(reqServiceName)) {
        		String url = webView.getUrl();
        		// The dismiss listener is removed first, because it would start a status check
        		// and cancel the timer in the middle of the login flow.
        		dialog.setOnDismissListener(null);
        		dialog.dismiss();
        		// dialog(String) also stores the new dialog in the field, and webview() looks up
        		// its WebView in that field, so it must run after this line and after show().
        		dialog = dialog(reqServiceName);
	        	dialog.show();
	        	webView = webview();
	        	webView.setWebViewClient(new OAuthWebClient(dialog));
	        	webView.loadUrl(url);
        	}
        }
    }
	
	/**
	 * w and h record the display size each time webview() calls display().
	 */
	int w = 0;
	int h = 0;
	int scaleValue = 100;
	
	/**
	 * Builds a dialog a little smaller than the screen, e.g. a 1280×800 display gives a 1250×740
	 * web area. The title bar and the confirm button appear only for "Flickr". The result is also
	 * stored in the dialog field.
	 */
	public Dialog dialog(final String serviceName) {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_web_viewer);

		LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.dialog_web_viewer_container_title);
		LinearLayout webLayout = (LinearLayout) dialog.findViewById(R.id.dialog_web_viewer_container_view);
		
		if (!"Flickr".equals(serviceName)) {
			titleLayout.setVisibility(View.GONE);
		}
		Display display = SettingAccountActivity.this.getWindowManager().getDefaultDisplay();
		webLayout.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()-30, display.getHeight()-60));
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling only stops the timer; the status check runs from the dismiss
				// listener.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				// For every service except "Flickr", closing the dialog asks the server for the
				// connection state. "Flickr" confirms through the button below instead.
				if (!"Flickr".equals(serviceName)) {
					new GetConnectionStatusTask(SettingAccountActivity.this, SettingAccountActivity.this, serviceName)
						.executeOnExecutor(Constants.EXECUTOR, new String[] { "" });
				}
			}
		});
		Button authenticate = (Button) dialog.findViewById(R.id.web_viewer_button);
		authenticate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The task receives whatever dialog the field holds at tap time, which after a
				// rotation is the rebuilt one.
				new ConfirmConnectionTask(SettingAccountActivity.this, SettingAccountActivity.this, serviceName, SettingAccountActivity.this.dialog) 
					.executeOnExecutor(Constants.EXECUTOR, new String[] { "" });
				// Disabling the button lets one tap start only one confirm task for this dialog.
				v.setEnabled(false);
			}
		});
		if (serviceName.equals("Flickr")) {
			authenticate.setVisibility(View.VISIBLE);
		} else {
			authenticate.setVisibility(View.GONE);
		}
		return dialog;
	}
	
	private void display() {
		// Updates w and h from the default display.
		Display d = getWindowManager().getDefaultDisplay();
		w = d.getWidth();
		h = d.getHeight();
		DisplayMetrics metrics = new DisplayMetrics();
		SettingAccountActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private WebView webview() {
		// Must run after dialog(String) because it finds the WebView inside the current dialog
		// field. It enables JavaScript, window opening, DOM storage and pinch zoom without
		// on-screen zoom buttons.
		display();
		this.webView = (WebView) dialog.findViewById(R.id.dialog_web_viewer_webview);
		
		webView.setKeepScreenOn(true);
		webView.setScrollContainer(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true); 
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		return webView;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private class ConnectServiceTask extends AsyncTask<String, Integer, OAuthServiceVO> {
		
		private Context ctx;
		private String serviceName;
		private String displayName;
		
		public ConnectServiceTask(Context c, String serviceName, String displayName) {
			this.ctx = c;
			reqServiceName = serviceName;
			this.serviceName = serviceName;
			this.displayName = displayName;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The factory result may be null, in which case no progress dialog is shown.
			pd = ProgressDialogFactory.create(ctx, "", getString(R.string.load_default), true);
			if (pd != null) pd.show();
		}
		
		@Override
		protected OAuthServiceVO doInBackground(String... params) {
			// Any exception is logged and null is returned, which onPostExecute treats as a failed
			// connect.
			OAuthServiceVO vo = null;
			try {
				vo = CloudService.create().getConnectionUrl(ctx, serviceName);
			} catch (Exception e) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
			return vo;
		}
		
		@Override
		protected void onPostExecute(OAuthServiceVO result) {
			Logger.d(CNAME, "result=" + result);
			DialogDismisser.dismiss(pd);
			try {
				// The codes "04.005" and "04.009" each show their own error string after the
				// display name; any other non-empty code opens the login dialog. A null result or
				// empty code shows the generic connect-fail toast. Every failure clears the
				// pending service and unchecks its box.
				if (result != null && !StringUtil.isEmpty(result.code)) {
					if (result.code.equals("04.005")) {
						reqServiceName = null;
						setServiceConnectionStatus(serviceName, false);
						ToastFactory.show(ctx, displayName + " " + getString(R.string.err_04_005));
					} else if (result.code.equals("04.009")) {
						reqServiceName = null;
						setServiceConnectionStatus(serviceName, false);
						ToastFactory.show(ctx, displayName + " " + getString(R.string.err_04_009));
					} else {
						// The force-update flag is set before the dialog opens, so it is raised
						// even if the user later abandons the login.
						AbstractActivity.setForceUpdate(true);
						// The order is fixed: create and show the dialog, bind the WebView from
						// it, attach the client that is given the dialog, and only then load
						// result.oAuthUrl.
						dialog = dialog(serviceName);
						dialog.show();
						webView = webview();
					    webView.setWebViewClient(new OAuthWebClient(dialog));
						webView.loadUrl(result.oAuthUrl);
					}
				} else {
					reqServiceName = null;
					setServiceConnectionStatus(serviceName, false);
					ToastFactory.show(ctx, displayName + " " + getString(R.string.msg_connect_fail));
				}
			} catch (Exception e) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
	}
	
	/**
	 * Asks the server to drop one service's connection once the user has confirmed it in
	 * showDisconnectDialog.
	 */
	private class DisconnectServiceTask extends AsyncTask<String, Integer, Boolean> {
		
		private Context ctx;
		private String serviceName;
		
		public DisconnectServiceTask(Context c, String serviceName) {
			this.ctx = c;
			this.serviceName = serviceName;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialogFactory.create(ctx, "", getString(R.string.load_default), true);
			if (pd != null) pd.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// An exception is logged and counts as a failed disconnect.
			Boolean disconnected;
			try {
				disconnected = CloudService.create().disconnect(ctx, serviceName);
			} catch (Exception e) { 
				Logger.e(CNAME, ExceptionUtil.exception(e));
				disconnected = Boolean.FALSE;
			}
			return disconnected;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			DialogDismisser.dismiss(pd);
			// On failure the box is re-checked and a toast names the service. On success the
			// force-update flag is set and onStart runs again, so mapping reloads every box from
			// the server.
			if (!result.booleanValue()) {
				setServiceConnectionStatus(serviceName, true);
				ToastFactory.show(ctx, serviceName + " " + ctx.getString(R.string.msg_disconnect_fail));
			} else {
				AbstractActivity.setForceUpdate(true);
				ToastFactory.show(ctx, serviceName + " " + ctx.getString(R.string.msg_disconnect_ok));
				onStart();
			}
		}
	}
}
