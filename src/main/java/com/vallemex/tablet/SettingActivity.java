/*
 * Shows the app's settings screen as a preference list, either as headers from pref_general_header
 * when that resource exists or as a single pane built from general_preference. In single-pane mode
 * onCreate wires the account, advanced (cache, downloads, upload history) and about items once.
 * onResume rewires the connected-services and passcode items each time, so changes made in the
 * activities they launch show on return. Storage and connection summaries are filled by tasks run
 * on Constants.EXECUTOR, and folder sizes are kept in fields that the click handlers read later.
 * Passcode locking spans the lifecycle: onPause locks when another package is in front, and
 * onResume opens the passcode check when the lock is set and a passcode is enabled.
 */
package com.vallemex.tablet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.vallemex.android.lib.ZLog;
import com.vallemex.android.lib.appstore.AmazonStoreApp;
import com.vallemex.android.lib.appstore.PlayStoreApp;
import com.vallemex.android.lib.appstore.TStoreApp;
import com.vallemex.common.ActivityManager;
import com.vallemex.common.Constants;
import com.vallemex.common.util.Base64Util;
import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.PackageUtil;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.IntentFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.actor.ClearingFileActor;
import com.vallemex.tablet.actor.WebDesktopOpenActor;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.SecurityService;
import com.vallemex.tablet.task.LogoutTask;
import com.vallemex.tablet.task.ViewConnectedServiceCountTask;
import com.vallemex.tablet.task.ViewStorageInfoTask;
import com.vallemex.tablet.util.FlurryWrapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends PreferenceActivity {

	/**
	 * Tag passed to Logger for every error and warning this class logs.
	 */
	static final String CNAME = SettingActivity.class.getSimpleName();
	/**
	 * Static, so every instance shares it; it holds the default until initalizeVersion replaces it
	 * with the installed versionName, and setAboutInfo and the about-feedback item read it.
	 */
	static String v = "1.0.0";

	private Preference accountType;
	private Preference connections;

	private CheckBoxPreference login;
	
	/**
	 * Read from the launching intent's "isAccount" extra; when true, leaving with Back also clears
	 * ActivityManager's lists.
	 */
	private boolean isAccount = false;
	private CheckBoxPreference passcodeLock = null;

	@Override
	public void onBuildHeaders(List<Header> target) {
		// The resource is looked up by name first, so a build without pref_general_header leaves
		// target empty instead of failing; any other exception is logged and target keeps whatever
		// was added before it.
		try {
			if (getResources().getIdentifier("pref_general_header", "xml", this.getPackageName()) > 0) {
				loadHeadersFromResource(R.xml.pref_general_header, target);
			}
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}

	}

	@Override
	@SuppressLint("NewApi")
	protected boolean isValidFragment(String fragmentName) {
		// Only fragment class names listed in the current headers are accepted, so a fragment
		// named in an incoming intent cannot be loaded unless a header declares it.
		if (fragmentName == null) {
			return false;
		}
		List<Header> headers = new ArrayList<Header>();
		// Headers are rebuilt on each check rather than cached, so the answer always matches what
		// onBuildHeaders would load right now.
		onBuildHeaders(headers);
		for (Header header : headers) {
			if (fragmentName.equals(header.fragment)) {
				return true;
			}
		}
		return false;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Registers this activity with the app-wide ActivityManager so onBackPressed can clear it
		// later with the rest.
		ActivityManager.add(this);

		if (null != getIntent().getExtras()) {
			isAccount = getIntent().getExtras().getBoolean("isAccount", false);
		}

		FlurryWrapper.onPageView();
		// The event name is a string resource read through StrCacheMap.
		FlurryWrapper.onEvent(StrCacheMap.str(this.ctx(), R.string.flurry_evt_setting));

		// Single-pane path: individual preferences exist only here, so every findPreference-based
		// setup below and in onResume runs only without headers.
		if (!hasHeaders()) {
			addPreferencesFromResource(R.xml.general_preference);

			// Must run before setAboutInfo, which puts v into the version summary.
			initalizeVersion();

			// account info
			setAccountInfo();

			// advanced info
			setAdvancedInfo();

			// about info
			setAboutInfo();

		} else {
			getActionBar().setTitle(R.string.lbl_settings);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.overridePendingTransition(0,0);
		
		if (!hasHeaders()) {
			
			// Rewired on every resume so the connected-service count is fetched again after
			// returning from SettingAccountActivity.
			setConnections();
			
			// Runs before the lock check so the checkbox already shows the current passcode state
			// when PasscodeCheckActivity covers the screen.
			setPasscodeInfo();
			
			// The lock flag is set by hookPause when the app went to the background; both
			// conditions are needed, so a lock left after the passcode was removed does not
			// prompt.
			if (SecurityService.instance().isLockPasscode(this.ctx())
					&& SecurityService.instance().isPasscodeEnable(this.ctx())) {
				startActivity(new Intent(this.ctx(), PasscodeCheckActivity.class));
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.overridePendingTransition(0,0);
		// Runs after super.onPause, so the foreground task is checked while this activity is being
		// paused.
		hookPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// When this screen was opened with isAccount, Back also empties both ActivityManager
		// lists, clearTemp first and then clear.
		if (isAccount) {
			ActivityManager.clearTemp();
			ActivityManager.clear();
		}
	}

	/**
	 * Locks the passcode when another package has come to the foreground.
	 */
	public void hookPause() {
		android.app.ActivityManager am = (android.app.ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

		String runningPackageName = "";
		try {
			// Only the single top task is requested; if the list is empty or the call throws, the
			// error is logged and nothing is locked.
			android.app.ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
			runningPackageName = foregroundTaskInfo.topActivity.getPackageName();
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
			return;
		}

		// Moving to another screen of this app keeps the same package name and does not lock; only
		// a different package in front locks, and only when a passcode is enabled.
		if (!getPackageName().equals(runningPackageName)) {
			if (SecurityService.instance().isPasscodeEnable(this.ctx())) {
				SecurityService.instance().lockPasscode(this.ctx());
			}
		}

		Logger.w(CNAME, getPackageName() + ", " + "running packageName -> " + runningPackageName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the setting_menu items that onOptionsItemSelected dispatches on.
		super.getMenuInflater().inflate(R.menu.setting_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// With no network, every item except Up only shows a toast and returns false.
		if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(this.ctx())) {
			ToastFactory.show(this.ctx(), getString(R.string.err_network));
		} else {
			int i = item.getItemId();

			if (i == android.R.id.home) {
				onBackPressed();
				result = true;
			}

			else if (i == R.id.menu_settings) {
				// Starts another SettingActivity on top of this one instead of returning true
				// without action.
				Intent intent = new Intent(this.ctx(), SettingActivity.class);
				startActivity(intent);
				result = true;
			}

			else if (i == R.id.menu_accounts) {
				Intent intent = new Intent(this.ctx(), SettingAccountActivity.class);
				startActivity(intent);
				result = true;
			}

			else if (i == R.id.menu_webdesktop) {
				// The web desktop is opened through WebDesktopOpenActor rather than an intent
				// built here.
				WebDesktopOpenActor.newInstance(this.ctx()).act();
				result = true;
			}

			else if (i == R.id.menu_feedback) {
				// A failure to build or start the feedback intent shows an error toast, and the item
				// still counts as handled.
				try {
				Intent intent = IntentFactory.createFeedbackIntent(this.ctx(), PackageUtil.version(this.ctx()));
				startActivity(intent);
				} catch (Exception e) {
					ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_etc));
				}
				result = true;
			}
		}

		return result;
	}

	/**
	 * Gives the anonymous listeners below the activity as a Context without writing
	 * SettingActivity.this.
	 */
	private Context ctx() {
		return this;
	}

	/**
	 * The activity's own package is looked up; on NameNotFoundException v keeps its earlier value,
	 * which is the default on first use.
	 */
	private void initalizeVersion() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			v = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	private Preference versionInfo;
	private Preference rateInfo;
	private Preference promotionInfo;
	private Preference feedbackInfo;
	private Preference watchDemoInfo;
	private Preference openSourceLicense;

	void setAccountInfo() {
		// The checkbox stands for the signed-in account and shows the user id from AuthService as
		// its title.
		login = (CheckBoxPreference) findPreference(getString(R.string.key_login_info));
		login.setChecked(true);
		login.setTitle(AuthService.userId);
		login.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A click on a CheckBoxPreference flips it; setting it back to checked keeps it
				// showing signed in, and only the OK button of the dialog below signs out.
				login.setChecked(true);
				
				AlertDialog.Builder builder = AlertDialogBuilderFactory.create(ctx(), "", ctx().getString(R.string.msg_logout), false);
				

				builder.setNegativeButton(StrCacheMap.str(SettingActivity.this.ctx(), R.string.lbl_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								DialogDismisser.dismiss(dialog);
							}
						});

				builder.setPositiveButton(StrCacheMap.str(SettingActivity.this.ctx(), R.string.lbl_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Logout runs as a LogoutTask with false as its second argument;
								// Cancel only dismisses the dialog.
								new LogoutTask(ctx(), false).execute("");
							}
						});
				
				AlertDialog dialog = builder.create();
				dialog.show();
				
				return true;
			}
		});

		accountType = findPreference(getString(R.string.key_account_type));
		try {
			// The stored account type is Base64-decoded for display; if decoding throws
			// UnsupportedEncodingException the summary is left as the XML sets it.
			accountType.setSummary(Base64Util.decode(PrefsUtil.get(this.ctx(), "vallemex_account_type")));
		} catch (UnsupportedEncodingException e) {
		}

		storage = (Preference) findPreference(getString(R.string.key_storage_info));
		// The storage summary is filled in by ViewStorageInfoTask on the shared executor, so it
		// can appear after the screen is shown.
		new ViewStorageInfoTask(this.ctx(), storage).executeOnExecutor(Constants.EXECUTOR, "");
	}

	/**
	 * Kept as a field so the preference handed to ViewStorageInfoTask stays reachable from the
	 * activity.
	 */
	private Preference storage;
	private void setConnections() {
		
		connections = (Preference) findPreference(getString(R.string.key_account_info));
		connections.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				try {
					// A failure to open the accounts screen shows a generic error toast; the click
					// still counts as handled.
					startActivity(new Intent(ctx(), SettingAccountActivity.class));
				} catch (Exception e) {
					ToastFactory.show(ctx(), getString(R.string.err_etc));
				}
				
				return true;
			}
		});
		
		new ViewConnectedServiceCountTask(this.ctx(), connections).executeOnExecutor(Constants.EXECUTOR, "");
	}
	
	private void setPasscodeInfo() {
		
		// Captured once per call; the click listener below reads this snapshot, and onResume calls
		// this method again, so the snapshot is renewed after returning from the passcode create,
		// change or remove screens.
		boolean isPasscode = SecurityService.instance().isPasscodeEnable(this.ctx());

		// passcode settings
		passcodeLock = (CheckBoxPreference) findPreference(getString(R.string.key_passcode_lock));
		if (isPasscode) {
			passcodeLock.setChecked(true);
			passcodeLock.setSummary("On");
		} else {
			passcodeLock.setChecked(false);
			passcodeLock.setSummary("Off");
		}

		passcodeLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// With a passcode set, the flip from the click is undone so the box stays checked
				// until PasscodeRemoveActivity removes it; without one, the box stays flipped
				// until the next onResume resets it from SecurityService.
				if (isPasscode) {
					passcodeLock.setChecked(true);
				}

				try {
					if (isPasscode) {
						String[] text = getResources().getStringArray(R.array.menu_passcode_exist_array);

						// first item changes the passcode, second removes it
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx());
						builder.setItems(text, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									startActivity(new Intent(ctx(), PasscodeChangeActivity.class));
								}
								if (which == 1) {
									startActivity(new Intent(ctx(), PasscodeRemoveActivity.class));
								}
								dialog.dismiss();
							}
						});
						builder.create().show();

					} else {
						// With no passcode, a click goes straight to creation with no menu.
						startActivity(new Intent(ctx(), PasscodeCreateActivity.class));
					}
				} catch (Exception e) {
					ToastFactory.show(ctx(), getString(R.string.err_etc));
				}

				return true;
			}
		});
	}

	private Preference cacheClear;
	private Preference downloadClear;
	private Preference viewUploadHistory;

	/**
	 * Set only as a side effect of getCacheSizeSummary and getDownloadSizeSummary; a zero makes
	 * the matching click show an empty toast instead of a confirm dialog.
	 */
	long cacheSize = 0;
	long downloadSize = 0;

	public void setAdvancedInfo() {
		
		cacheClear = (Preference) findPreference(getString(R.string.key_cache_clear));
		// Reading the summary also stores cacheSize, which the click handler below tests, so this
		// call must come before any click.
		cacheClear.setSummary(getCacheSizeSummary());
		cacheClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				if (cacheSize == 0) {
					ToastFactory.show(ctx(), getString(R.string.msg_cache_empty));
				} else {
					AlertDialog.Builder builder = AlertDialogBuilderFactory.create(ctx(), "", ctx().getString(R.string.msg_cache_clear), false);
					
					builder.setNegativeButton(StrCacheMap.str(ctx(), R.string.lbl_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					
					builder.setPositiveButton(StrCacheMap.str(ctx(), R.string.lbl_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// The cache directory is cleared by ClearingFileActor, which shows
							// ok_cache_clear and also receives this activity.
							ClearingFileActor.newInstance(ctx(), FileUtil.cacheDirectory(), R.string.ok_cache_clear, SettingActivity.this).act();
						}
					});
					
					AlertDialog dialog = builder.create();
					
					dialog.show();
				}
			
				return true;
			}
		});
		
		downloadClear = (Preference) findPreference(getString(R.string.key_download_clear));
		downloadClear.setSummary(getDownloadSizeSummary());
		downloadClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				if (downloadSize == 0) {
					ToastFactory.show(ctx(), getString(R.string.msg_dl_folder_empty));
				} else {
					AlertDialog.Builder builder = AlertDialogBuilderFactory.create(ctx(), "", ctx().getString(R.string.msg_dl_folder_clear), false);
					
					builder.setNegativeButton(StrCacheMap.str(ctx(), R.string.lbl_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					
					builder.setPositiveButton(StrCacheMap.str(ctx(), R.string.lbl_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Unlike the cache action, no activity is passed here; instead
							// setAdvancedInfo is called again so it reads both folder sizes and
							// summaries again and rebinds all three listeners.
							ClearingFileActor.newInstance(ctx(), FileUtil.downloadDirectory(), R.string.ok_download_folder_clear).act();
							setAdvancedInfo();
						}
					});
					
					AlertDialog dialog = builder.create();

					dialog.show();
				}
			
				return true;
			}
		});
		
		viewUploadHistory = (Preference) findPreference(getString(R.string.key_upload_history));
		viewUploadHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent intent = new Intent(SettingActivity.this, UploadStatusActivity.class);
				// The "history" extra set to true opens UploadStatusActivity on its history view,
				// not the live upload status.
				intent.putExtra("history", true);
				startActivity(intent);
				
				return true;
			}
		});
	}

	void setAboutInfo() {
		versionInfo = (Preference) findPreference(getString(R.string.key_version_info));
		// Shows v, which initalizeVersion has already filled in for this launch.
		versionInfo.setSummary(v);
		versionInfo.setEnabled(true);
		versionInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The preference's own context is passed to the store helper; any exception while
				// opening a store is logged with ZLog and the click still counts as handled.
				Context context = preference.getContext();
				try {
					if ("PLAY".equals("PLAY")) {
						PlayStoreApp.newInstance().openApp(context, "com.example.tablet");
					}

					else if ("TSTORE".equals("PLAY")) {
						TStoreApp.newInstance().openApp(context, "YOUR_TSTORE_APP_ID");
					}

					else if ("AMAZON".equals("PLAY")) {
						AmazonStoreApp.newInstance().openApp(context, "com.example.tablet");
					}

					else {
						String url = "https://play.google.com/store/apps/details?id=com.example.tablet";
						Uri uri = Uri.parse(url);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				} catch (Exception e) {
					ZLog.e("Error", e);
				}
				
				return true;
			}
		});

		rateInfo = (Preference) findPreference(getString(R.string.key_rate_info));
		rateInfo.setEnabled(true);
		rateInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Rating opens the same store page as the version item, with the same catch and
				// log handling.
				final Context context = preference.getContext();
				try {
					if ("PLAY".equals("PLAY")) {
						PlayStoreApp.newInstance().openApp(context, "com.example.tablet");
					}

					else if ("TSTORE".equals("PLAY")) {
						TStoreApp.newInstance().openApp(context, "YOUR_TSTORE_APP_ID");
					}

					else if ("AMAZON".equals("PLAY")) {
						AmazonStoreApp.newInstance().openApp(context, "com.example.tablet");
					}

					else {
						String url = "https://play.google.com/store/apps/details?id=com.example.tablet";
						Uri uri = Uri.parse(url);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				} catch (Exception e) {
					ZLog.e("Error", e);
				}
				return true;
			}
		});

		promotionInfo = (Preference) findPreference(getString(R.string.key_our_app));
		if (!"TSTORE".equals("PLAY")) {
			promotionInfo.setEnabled(true);
			promotionInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final Context context = preference.getContext();
					try {
						
						if ("PLAY".equals("PLAY")) {
							PlayStoreApp store = PlayStoreApp.newInstance();
							// Opens the publisher's list of apps rather than a single app page.
							store.openPublisherApps(context, "Example Publisher Inc");
						}
						else if ("AMAZON".equals("PLAY")) {
							AmazonStoreApp store = AmazonStoreApp.newInstance();
							store.openPublisherApps(context, "com.example.tablet");
						}

						else {
							String url = "https://play.google.com/store/apps/details?id=com.example.tablet";
							Uri uri = Uri.parse(url);
							startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}
					} catch (Exception e) {
						ZLog.e("Error", e);
					}
					return true;
				}
			});
		}

		feedbackInfo = (Preference) findPreference(getString(R.string.key_feedback_info));
		feedbackInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// Sends v with the feedback intent, while the menu feedback item uses
					// PackageUtil.version; on any failure an error toast is shown.
					startActivity(IntentFactory.createFeedbackIntent(ctx(), v));
				} catch (Exception e) {
					ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_etc));
				}

				return true;
			}
		});

		watchDemoInfo = (Preference) findPreference(getString(R.string.key_watch_demo_info));
		watchDemoInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The demo address comes from the demo_url string resource and is opened with
				// ACTION_VIEW.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.demo_url)));
				startActivity(i);

				return true;
			}
		});

		openSourceLicense = (Preference) findPreference(getString(R.string.key_open_source_license_info));
		openSourceLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Licenses are shown in this app's LicenseActivity, not in a browser.
				Intent intent = new Intent(SettingActivity.this, LicenseActivity.class);
				startActivity(intent);
				return true;
			}
		});
	}

	private String getCacheSizeSummary() {
		// "-" is returned when the size read or formatting throws; cacheSize then keeps its
		// previous value, which is 0 before the first successful read.
		String summary = "-";

		try {
			cacheSize = FileUtil.cacheDirectorySize();
			// The formatted size is put into the key_cache_clear_summary pattern via
			// String.format.
			summary = String.format(getString(R.string.key_cache_clear_summary), ConvertUtil.getFormattedFileSize(cacheSize));
		} catch (Exception e) {
			// do nothing
		}

		return summary;
	}

	private String getDownloadSizeSummary() {
		String summary = "-";

		try {
			downloadSize = FileUtil.downloadDirectorySize();
			// Uses the same key_cache_clear_summary pattern as the cache item, so both summaries
			// read alike apart from the size.
			summary = String.format(getString(R.string.key_cache_clear_summary), ConvertUtil.getFormattedFileSize(downloadSize));
		} catch (Exception e) {
			// do nothing
		}

		return summary;
	}
}
