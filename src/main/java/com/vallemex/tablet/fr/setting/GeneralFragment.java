/*
 * Settings screen built on PreferenceFragment. It loads a preference XML named by its "resource"
 * argument, then wires the account, passcode, storage-clearing and about entries to click
 * handlers. onCreate sets up the entries that change rarely. onResume rebuilds the
 * connected-services and passcode entries so they reflect changes made in the activities this
 * screen launches. The passcode is locked in onStop when the process leaves the foreground, and
 * onResume opens PasscodeCheckActivity while it is both locked and enabled. The summary helpers
 * store cacheSize and downloadSize, and the clear handlers read them to choose between an "empty"
 * toast and a confirmation dialog.
 */
package com.vallemex.tablet.fr.setting;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.vallemex.android.lib.ZLog;
import com.vallemex.android.lib.appstore.AmazonStoreApp;
import com.vallemex.android.lib.appstore.PlayStoreApp;
import com.vallemex.android.lib.appstore.StoreApp;
import com.vallemex.android.lib.appstore.TStoreApp;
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
import com.vallemex.tablet.LicenseActivity;
import com.vallemex.tablet.PasscodeChangeActivity;
import com.vallemex.tablet.PasscodeCheckActivity;
import com.vallemex.tablet.PasscodeCreateActivity;
import com.vallemex.tablet.PasscodeRemoveActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.SettingAccountActivity;
import com.vallemex.tablet.SettingActivity;
import com.vallemex.tablet.UploadStatusActivity;
import com.vallemex.tablet.actor.ClearingFileActor;
import com.vallemex.tablet.actor.WebDesktopOpenActor;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.SecurityService;
import com.vallemex.tablet.task.LogoutTask;
import com.vallemex.tablet.task.ViewConnectedServiceCountTask;
import com.vallemex.tablet.task.ViewStorageInfoTask;
import com.vallemex.tablet.util.FlurryWrapper;

import java.io.UnsupportedEncodingException;

/**
 * 환경설정의 일반탭에 해당하는 Fragment.
 */
public class GeneralFragment extends PreferenceFragment {

	/**
	 * Log tag passed to Logger calls in this class.
	 */
	static final String CNAME = GeneralFragment.class.getSimpleName();

	// 앱 버전 (initalizeVersion에서 갱신)
	static String v = "1.0.0";

	/**
	 * Each preference field is filled by findPreference in its setup method and stays null until
	 * that method runs.
	 */
	private CheckBoxPreference login = null;
	private Preference connections = null;
	private Preference accountType = null;
	private Preference storage = null;
	private CheckBoxPreference passcodeLock = null;

	private Preference viewUploadHistory = null;
	private Preference cacheClear = null;
	private Preference downloadClear = null;

	private Preference version = null;
	private Preference rate = null;
	private Preference apps = null;
	private Preference feedback = null;
	private Preference demo = null;
	private Preference license = null;

	/**
	 * Last sizes read by getCacheSizeSummary and getDownloadSizeSummary. A value of 0 makes the
	 * matching clear handler show an "empty" toast instead of a dialog. If a read throws, the
	 * field keeps its previous value, which starts at 0.
	 */
	long cacheSize = 0;
	long downloadSize = 0;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Resources res = getResources();
		// The "resource" argument must name an XML resource in this app's package. For example, a
		// value "foo" resolves to the id of res/xml/foo.xml. All findPreference calls below depend
		// on this load happening first.
		int rid = res.getIdentifier(getArguments().getString("resource"), "xml", getActivity().getPackageName());
		addPreferencesFromResource(rid);

		FlurryWrapper.onPageView();
		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_setting));
		
		// initalizeVersion must run before setAboutInfo, because setAboutInfo puts the static v
		// into the version summary.
		initalizeVersion();
		setAccountInfo();
		setAdvancedInfo();
		setAboutInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the connected-service count and the passcode state are re-read
		// after returning from SettingAccountActivity or a passcode screen.
		setConnections();
		setPasscodeInfo();
		// Passing 0 for both animations turns off the activity transition.
		getActivity().overridePendingTransition(0, 0);
		
		// 패스코드가 사용 중이고 잠겨 있으면 패스코드 확인 화면으로 이동
		if(SecurityService.instance().isLockPasscode(ctx())
				&&SecurityService.instance().isPasscodeEnable(ctx())) {
			// The check screen opens on top of this one whenever the lock flag set by hookPause is
			// still on at resume.
			Intent i = new Intent(ctx(), PasscodeCheckActivity.class);
			startActivity(i);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().overridePendingTransition(0, 0);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Done in onStop rather than onPause, so the process importance already shows whether
		// another app has taken the foreground.
		hookPause();
	}
	
	/**
	 * Locks the passcode when this app's process is no longer in the foreground and a passcode is
	 * enabled. If the process state can't be read, it returns without locking.
	 */
	public void hookPause(){
		// getMyMemoryState fills this object with the state of the calling process. If it throws,
		// the method returns without locking.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		try{
			ActivityManager.getMyMemoryState(info);
		}catch (Exception e) {
			return;
		}
		// 다른 앱으로 전환된 경우 패스코드 잠금
		if(info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				&& SecurityService.instance().isPasscodeEnable(ctx())){ 
			// Sets the lock flag that onResume checks, so coming back to the app asks for the
			// passcode.
			SecurityService.instance().lockPasscode(ctx()); 
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.setting_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false unless a known item is handled. An unknown id is returned as not consumed.
		boolean result = false;

		// Every menu item except Home needs network. Without it a toast is shown and false is
		// returned, so the item is not consumed.
		if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
		} else {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				// Home acts like the back key and is the only item allowed without network.
				getActivity().onBackPressed();
				result = true;
			} else if (id == R.id.menu_settings) {
				Intent i = new Intent(ctx(), SettingActivity.class);
				startActivity(i);
				result = true;
			} else if (id == R.id.menu_accounts) {
				Intent i = new Intent(ctx(), SettingAccountActivity.class);
				startActivity(i);
				result = true;
			} else if (id == R.id.menu_webdesktop) {
				WebDesktopOpenActor actr = WebDesktopOpenActor.newInstance(ctx());
				actr.act();
				result = true;
			} else if (id == R.id.menu_feedback) {
				try {
					// The version comes from PackageUtil here, while the feedback preference uses
					// the cached v. Any exception is swallowed and the item still counts as
					// consumed.
					Intent i = IntentFactory.createFeedbackIntent(ctx(), PackageUtil.version(ctx()));
					startActivity(i);
				} catch (Exception e) {
					// NOP
				}
				result = true;
			}

		}

		return result;
	}

	// ------------------------------
	// Private
	// ------------------------------

	private Context ctx() {
		// getActivity returns null while the fragment is not attached, so callbacks that run after
		// detach get a null context.
		return getActivity();
	}

	private void initalizeVersion() {
		try {
			// Flag 0 asks for the basic package info only, which includes versionName.
			PackageInfo info = this.getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			// v is static, so every instance shares it. On NameNotFoundException it keeps its last
			// value, initially "1.0.0".
			v = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// NOP
		}
	}

	void setAccountInfo() {
		// login
		login = (CheckBoxPreference) findPreference(getString(R.string.key_login_info));
		// The entry always shows as checked, and its title is the current user id.
		login.setChecked(true);
		login.setTitle(AuthService.userId);
		login.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A CheckBoxPreference toggles itself before the click listener runs. Re-checking
				// here undoes that toggle, so a click only opens the logout dialog.
				login.setChecked(true);
				AlertDialog.Builder builder = AlertDialogBuilderFactory.create(ctx(), "", ctx().getString(R.string.msg_logout), false);
				builder.setNegativeButton(StrCacheMap.str(ctx(), R.string.lbl_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int id) {
						DialogDismisser.dismiss(d);
					}
				});
				builder.setPositiveButton(StrCacheMap.str(ctx(), R.string.lbl_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int id) {
						// Logout starts only from the OK button. Cancel just dismisses the dialog.
						LogoutTask logoutTask = new LogoutTask(ctx(), false);
						logoutTask.execute("");
					}
				});
				builder.create().show();
				return true;
			}
		});

		// account type
		accountType = findPreference(getString(R.string.key_account_type));
		try {
			// The account type is stored Base64-encoded under "vallemex_account_type". On a decode
			// error it is only logged and the summary is left as it was.
			accountType.setSummary(Base64Util.decode(PrefsUtil.get(ctx(), "vallemex_account_type")));
		} catch (UnsupportedEncodingException exception) {
			Logger.d(CNAME, ExceptionUtil.exception(exception));
		}

		// storage
		storage = findPreference(getString(R.string.key_storage_info));
		// The task gets the storage preference itself and runs on the shared Constants.EXECUTOR,
		// not the default serial executor.
		ViewStorageInfoTask storageTask = new ViewStorageInfoTask(ctx(), storage);
		storageTask.executeOnExecutor(Constants.EXECUTOR, "");

	}

	private void setConnections() {
		// connected services
		connections = findPreference(getString(R.string.key_account_info));
		// The listener is registered again on every resume, replacing the previous one.
		connections.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// A failure to start the activity becomes an err_etc toast instead of an
					// exception.
					startActivity(new Intent(ctx(), SettingAccountActivity.class));
				} catch (Exception e) {
					ToastFactory.show(ctx(), getString(R.string.err_etc));
				}

				return true;
			}
		});
		// The count is fetched again on every resume, through the same shared executor as the
		// storage task.
		ViewConnectedServiceCountTask connectCountTask = new ViewConnectedServiceCountTask(ctx(), connections);
		connectCountTask.executeOnExecutor(Constants.EXECUTOR, "");
	}

	private void setPasscodeInfo() {
		// Captured once per resume. The click listener uses this snapshot, not a fresh query,
		// until the next onResume rebuilds the listener.
		final boolean isPasscode = SecurityService.instance().isPasscodeEnable(ctx());
		passcodeLock = (CheckBoxPreference) findPreference(getString(R.string.key_passcode_lock));
		if (isPasscode) {
			passcodeLock.setChecked(true);
			// The summary is the literal On or Off, not a string resource.
			passcodeLock.setSummary("On");
		} else {
			passcodeLock.setChecked(false);
			passcodeLock.setSummary("Off");
		}

		passcodeLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// When a passcode exists, the click's automatic toggle is undone. When none
				// exists, the box stays toggled until the next onResume resets it from
				// SecurityService.
				if (isPasscode) {
					passcodeLock.setChecked(true);
				}
				try {
					if(isPasscode){
						// Items map by position: index 0 opens PasscodeChangeActivity and index 1
						// opens PasscodeRemoveActivity. Any other index only dismisses the dialog,
						// so the array order must match.
						String[] items = getResources().getStringArray(R.array.menu_passcode_exist_array);
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx());
						builder.setItems(items, new DialogInterface.OnClickListener() {
						    @Override
							public void onClick(DialogInterface dialog, int which) {
						        // The 'which' argument contains the index position of the selected item
								if(which == 0){
									startActivity(new Intent(ctx(), PasscodeChangeActivity.class));
								}
								if(which == 1){
									startActivity(new Intent(ctx(), PasscodeRemoveActivity.class));
								}
								dialog.dismiss();
						    }
						});
						builder.create().show();
					}else{
						// With no passcode set, a click goes straight to creating one, with no
						// dialog.
						startActivity(new Intent(ctx(), PasscodeCreateActivity.class));
					}
				} catch (Exception e) {
					// Any failure while building the dialog or starting an activity is logged and
					// shown as an err_etc toast.
					Logger.e(CNAME, ExceptionUtil.exception(e));
					ToastFactory.show(ctx(), getString(R.string.err_etc));
				}
				return true;
			}
		});
	}

	// ------------------
	// Advanced
	// ------------------

	public void setAdvancedInfo() {
		// cache clear
		cacheClear = findPreference(getString(R.string.key_cache_clear));
		// Computing the summary also updates cacheSize, which the listener below reads when it is
		// clicked.
		cacheClear.setSummary(getCacheSizeSummary());
		cacheClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The decision uses the size stored when the summary was last built, not a fresh
				// read.
				if (cacheSize == 0) {
					ToastFactory.show(ctx(), getString(R.string.msg_cache_empty));
				} else {
					AlertDialog.Builder builder = AlertDialogBuilderFactory.create(ctx(), "", ctx().getString(R.string.msg_cache_clear), false);
					builder.setNegativeButton(StrCacheMap.str(ctx(), R.string.lbl_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int id) {
							DialogDismisser.dismiss(d);
						}
					});
					builder.setPositiveButton(StrCacheMap.str(ctx(), R.string.lbl_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int id) {
							DialogDismisser.dismiss(d);
							// The fragment itself is handed to the actor, which refreshes the sizes
							// once the delete is done.
							ClearingFileActor.newInstance(ctx(), FileUtil.cacheDirectory(), R.string.ok_cache_clear, GeneralFragment.this).act();
						}
					});
					builder.create().show();
				}
				return true;
			}
		});

		// download clear
		downloadClear = findPreference(getString(R.string.key_download_clear));
		// Updates downloadSize the same way getCacheSizeSummary updates cacheSize.
		downloadClear.setSummary(getDownloadSizeSummary());
		downloadClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// As with the cache, the check uses the stored downloadSize.
				if (downloadSize == 0) {
					ToastFactory.show(ctx(), getString(R.string.msg_dl_folder_empty));
				} else {
					AlertDialog.Builder builder = AlertDialogBuilderFactory.create(ctx(), "", ctx().getString(R.string.msg_dl_folder_clear), false);
					builder.setNegativeButton(StrCacheMap.str(ctx(), R.string.lbl_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int id) {
							DialogDismisser.dismiss(d);
						}
					});
					builder.setPositiveButton(StrCacheMap.str(ctx(), R.string.lbl_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int id) {
							DialogDismisser.dismiss(d);
							 ClearingFileActor.newInstance(ctx(), FileUtil.downloadDirectory(),
							 R.string.ok_download_folder_clear, GeneralFragment.this).act();
							 // Called as soon as act() returns. It re-reads both sizes and
							 // re-registers all three advanced listeners.
							 setAdvancedInfo();
						}
					});
					builder.create().show();
				}
				return true;
			}
		});

		// upload history
		viewUploadHistory = findPreference(getString(R.string.key_upload_history));
		viewUploadHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), UploadStatusActivity.class);
				// The "history" extra set to true is passed to UploadStatusActivity.
				intent.putExtra("history", true);
				startActivity(intent);
				return true;
			}
		});

	}

	// ------------------
	// About
	// ------------------
	void setAboutInfo() {
		// app version
		version = findPreference(getString(R.string.key_version_info));
		// Shows the version string cached in v by initalizeVersion.
		version.setSummary(v);
		version.setEnabled(true);
		version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Context ctx = preference.getContext();
				try {
					// Each condition compares two string constants, so the Play Store branch is
					// the one taken and the others are never reached.
					if("PLAY".equals("PLAY")){
						// Opens the store page for this app's package id. Errors are only logged
						// through ZLog.
						PlayStoreApp.newInstance().openApp(ctx, "com.vallemex.tablet");
					}else if("TSTORE".equals("PLAY")){
						TStoreApp.newInstance().openApp(ctx, "YOUR_TSTORE_PRODUCT_ID");
					}else if("AMAZON".equals("PLAY")){
						AmazonStoreApp.newInstance().openApp(ctx, "com.vallemex.tablet");
					}else{
						Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.vallemex.tablet");
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				} catch (Exception e) {
					ZLog.e("Error", e);
				}
				return true;
			}
		});

		// app rate
		rate = findPreference(getString(R.string.key_rate_info));
		// Uses the same store-opening logic as the version entry.
		rate.setEnabled(true);
		rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Context ctx = preference.getContext();
				try {
					if("PLAY".equals("PLAY")){
						PlayStoreApp.newInstance().openApp(ctx, "com.vallemex.tablet");
					}else if("TSTORE".equals("PLAY")){
						TStoreApp.newInstance().openApp(ctx, "YOUR_TSTORE_PRODUCT_ID");
					}else if("AMAZON".equals("PLAY")){
						AmazonStoreApp.newInstance().openApp(ctx, "com.vallemex.tablet");
					}else{
						Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.vallemex.tablet");
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				} catch (Exception e) {
					ZLog.e("Error", e);
				}
				return true;
			}
		});

		// our apps
		apps = findPreference(getString(R.string.key_our_app));
		// The condition compares constants, so this entry is always enabled and given a listener.
		if(!"TSTORE".equals("PLAY")){
			apps.setEnabled(true);
			apps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Context ctx = preference.getContext();
					try {
						if("PLAY".equals("PLAY")){
							// The cast is needed because openPublisherApps is called on the
							// concrete PlayStoreApp, not through the StoreApp type.
							StoreApp app = PlayStoreApp.newInstance();
							((PlayStoreApp)app).openPublisherApps(ctx, "Example Publisher");
						}else if("AMAZON".equals("PLAY")){
							StoreApp app = AmazonStoreApp.newInstance();
							((AmazonStoreApp)app).openPublisherApps(ctx, "com.vallemex.tablet");
						}else{
							Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.vallemex.tablet");
							startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}
					} catch (Exception e) {
						ZLog.e("Error", e);
					}
					return true;
				}
			});
		}

		// feedback
		feedback = findPreference(getString(R.string.key_feedback_info));
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// Uses the cached v. A failure to build or start the intent becomes an err_etc
					// toast.
					startActivity(IntentFactory.createFeedbackIntent(ctx(), v));
				} catch (Exception e) {
					ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_etc));
				}
				return true;
			}
		});

		// watch demo
		demo = findPreference(getString(R.string.key_watch_demo_info));
		demo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The demo address comes from the demo_url string resource and opens with
				// ACTION_VIEW.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.demo_url)));
				startActivity(i);
				return true;
			}
		});

		// open source license
		license = findPreference(getString(R.string.key_open_source_license_info));
		license.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens LicenseActivity inside the app, not a browser.
				Intent i = new Intent(getActivity(), LicenseActivity.class);
				startActivity(i);
				return true;
			}
		});
	}

	// ------------------
	// Private
	// ------------------

	private String getCacheSizeSummary() {
		// If reading or formatting throws, the summary is "-" and cacheSize keeps its previous
		// value. The error is not logged.
		String summary = "-";
		try {
			cacheSize = FileUtil.cacheDirectorySize();
			// The size is formatted by ConvertUtil and inserted into the key_cache_clear_summary
			// format string.
			summary = String.format(getString(R.string.key_cache_clear_summary), ConvertUtil.getFormattedFileSize(cacheSize));
		} catch (Exception e) {
			// NOP
		}
		return summary;
	}

	private String getDownloadSizeSummary() {
		// Same fallback of "-" as the cache summary, but here the exception is logged through
		// ZLog.
		String summary = "-";
		try {
			downloadSize = FileUtil.downloadDirectorySize();
			// Reuses the key_cache_clear_summary format, so both entries share one summary layout.
			summary = String.format(getString(R.string.key_cache_clear_summary), ConvertUtil.getFormattedFileSize(downloadSize));
		} catch (Exception e) {
			ZLog.e("error", e);
		}
		return summary;
	}

}
