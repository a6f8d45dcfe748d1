/*
 * Launch screen that checks the app version before it lets the user in. onCreate sizes thumbnails
 * from the screen density, locks the passcode and starts with the login and signup buttons
 * disabled. Each onResume runs GetVersionTask. On "OK", a logged-in user gets a device account if
 * none exists yet, a Flurry session is started and the last-used activity is reopened; a
 * logged-out user gets the buttons enabled. "ABORT" keeps the buttons disabled and offers only a
 * store update. "WARNING" offers either the update or carrying on.
 */
package com.vallemex.tablet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.Constants;
import com.vallemex.common.PlayMarket;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.SecurityService;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.VersionInfoVO;

public class IndexActivity extends AbstractActivity {

	private ProgressBar loadingBar;
	private Button mLoginBtn;
	private Button mSignupBtn;
	/**
	 * Read from the launching intent and forwarded unchanged to the login and signup screens.
	 */
	private boolean isAccount = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_index);
		// Registered as a temporary activity. onBackPressed clears both the temporary list and the
		// main list.
		ActivityManager.addTemp(this);

		initalizeThumbnailSize();
		
		if (getIntent().getExtras() != null ) {
			isAccount = getIntent().getExtras().getBoolean("isAccount",false); 
		}
		
		SecurityService.instance().lockPasscode(ctx());
		
		init();
		
	}

	private void init() {
		
		mLoginBtn = (Button)findViewById(R.id.activity_index_login);
		mSignupBtn = (Button)findViewById(R.id.activity_index_signup);
		loadingBar = (ProgressBar) findViewById(R.id.activity_index_loading_bar);
		
		loadAppName();
		 
		// Ends a Flurry session still marked as loaded on the application. The flag is set again
		// when a logged-in user passes the version check.
		if (((TabletApplication)this.getApplicationContext()).isFlurryLoad()) {
			FlurryWrapper.onEndSession(this.getApplicationContext());
		}

		// The buttons stay disabled until the version check says the user may log in or sign up.
		display(false);
	}

	/**
	 * 모바일 tablet 는 고해상도의 이미지를 쓰기위해 ICON_SIZE_LIST를 크게 잡아준다.
	 */
	private void initalizeThumbnailSize() {
		final float density = getResources().getDisplayMetrics().density;
		// The sizes are scaled by the full density before the cast to int. At density 1.5
		// the sizes are 180 and 240; at 2.0 they are 240 and 320.
		Constants.ICON_SIZE_LIST = (int) (density * 120);
		Constants.ICON_SIZE_GRID = (int) (density * 160);
	}

	void loadAppName() {
		try {
			final TextView tv = (TextView) findViewById(R.id.activity_index_api_name);
			// Saves the text of a label in the layout to preferences under a fixed key, so other
			// code can read the app name there.
			PrefsUtil.add(ctx(), "vallemex_app_name_api", tv.getText().toString());
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	}
	
	void display(final boolean isView) {
		// The null checks allow display to be called before init has looked up the buttons.
		if (mLoginBtn != null) mLoginBtn.setEnabled(isView);
		if (mSignupBtn != null) mSignupBtn.setEnabled(isView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so coming back to this screen repeats the
		// version check and the navigation that follows.
		new GetVersionTask().executeOnExecutor(Constants.EXECUTOR, "");
	}

	@Override
    public void onBackPressed() { 
	     super.onBackPressed();
		 // Also clears the activity lists, so closing the launch screen tears down the activities
		 // registered there.
		 ActivityManager.clear();
		 ActivityManager.clearTemp();
		 this.finish();
    } 
	
	public class GetVersionTask extends AsyncTask<String, Integer, VersionInfoVO> {
		@Override
		protected VersionInfoVO doInBackground(String... params) {
			VersionInfoVO versionInfo;
			try {
				final String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				// Any failure, in the package lookup or in the server call, is replaced by
				// VersionInfoVO.newInstance() instead of escaping the task.
				versionInfo = AuthService.newInstance().getVersionInfo(ctx(), "ANTABLETCLOUDNAVIGATOR", version);
			} catch (Exception e) {
				versionInfo = VersionInfoVO.newInstance();
			}
			return versionInfo;
		}

		@Override
		protected void onPostExecute(final VersionInfoVO result) {
			if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
			
			// The constant is on the left, so a null action matches no branch instead of throwing.
			if ("OK".equals(result.action)) {
				if (AuthService.isLogined(ctx())) {
					
					try{
				    	final String zpcAccountType = getString (R.string.app_package_name);
				    	final AccountManager accountManager = AccountManager.get(ctx());
						final Account[] accounts = accountManager.getAccountsByType(zpcAccountType);
						
						if (accounts != null) {
							
							// A device account is added only when none of the app's account type
							// exist. An existing account is left as it is.
							if (accounts.length == 0) {

								ValleMexAuthenticator.addAccount(ctx(), AuthService.userId);
							}
						}
					}catch(Exception e){
						Logger.e(CNAME, ExceptionUtil.exception(e));
					}
					
					FlurryWrapper.onStartSession(getApplicationContext(), StrCacheMap.str(ctx(),
							R.string.flurry_code));
					((TabletApplication)getApplicationContext()).setFlurryLoad(true);
					
					// The class name of the last screen used. If it is empty, the main tab screen
					// opens. If it names a class that cannot be loaded, the catch falls back to
					// the same tab screen.
					final String lastClsName = PrefsUtil.get(ctx(), "vallemex_last_activity");
					Logger.w(CNAME, "lastClass = " + lastClsName);
					if (StringUtil.isEmpty(lastClsName)) {
						final Intent i = new Intent(ctx(), TabCloudActivity.class);
						startActivity(i);
					} else {
						try {
							final Intent i = new Intent(ctx(), Class.forName(lastClsName));
							// CLEAR_TOP lets an existing instance of that activity be reused
							// instead of stacking a new copy.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							IndexActivity.this.startActivity(i);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						} catch (ClassNotFoundException e) {
							Logger.e(CNAME, ExceptionUtil.exception(e));
							IndexActivity.this.startActivity(new Intent(ctx(), TabCloudActivity.class));
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
					}
				}else{
					display(true);
				}
			}
			// ABORT keeps the buttons disabled. The only action offered is opening the store page
			// in a browser.
			if ("ABORT".equals(result.action)) {
				display(false);
				try {
					final AlertDialog.Builder builder = AlertDialogBuilderFactory.create(
							ctx(), getString(R.string.lbl_abort), //강제종료
							result.message, false);
					builder.setPositiveButton(StrCacheMap.str(ctx(), R.string.lbl_update),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.vallemex.tablet"));  
									startActivity(intent);
									DialogDismisser.dismiss(dialog);
								}
							});
					builder.create().show();
				} catch (Exception e) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			} else if ("WARNING".equals(result.action)) {
				final AlertDialog.Builder builder = AlertDialogBuilderFactory.create(ctx(),
						getString(R.string.lbl_notification), result.message, false);
				builder.setNegativeButton(StrCacheMap.str(ctx(), R.string.lbl_cancel),
						new DialogInterface.OnClickListener() {
							// Cancel re-enables the buttons and, for a logged-in user, goes
							// straight to the tab screen. Unlike the OK branch, it does not
							// restore the last activity and does not set the Flurry-loaded flag.
							public void onClick(DialogInterface dialog, int which) {
								DialogDismisser.dismiss(dialog);
								display(true);
								if (AuthService.isLogined(ctx())) {
									try{
								    	final String zpcAccountType = getString (R.string.app_package_name);
								    	final AccountManager accountManager = AccountManager.get(ctx());
										final Account[] accounts = accountManager.getAccountsByType(zpcAccountType);
										
										if (accounts != null) {
											
											if (accounts.length == 0) {
												ValleMexAuthenticator.addAccount(ctx(), AuthService.userId);
											}
										}
									}catch(Exception e){
										Logger.e(CNAME, ExceptionUtil.exception(e));
									}
									FlurryWrapper.onStartSession(getApplicationContext(), getString(
											R.string.flurry_code));
									final Intent i = new Intent(ctx(), TabCloudActivity.class);
									startActivity(i);
								}
							}
						});
				builder.setPositiveButton(IndexActivity.this.getString(R.string.lbl_update),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final Uri uri = Uri.parse("market://details?id=com.vallemex.tablet");
								final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								// The market URI is used only when PlayMarket reports an app that
								// can handle it. Otherwise the web store URL is opened. The dialog
								// is dismissed only in the web branch.
								if ("PLAY".equals("PLAY") 
										&& PlayMarket.isAvaialable(IndexActivity.this, intent)) {
									startActivity(intent);
								} else {
									intent.setData(Uri
											.parse("https://play.google.com/store/apps/details?id=com.vallemex.tablet"));
									startActivity(intent);
									DialogDismisser.dismiss(dialog);
								}
							}
						});
				builder.create().show();
			}
		}
	}
	
	@Override
	public Context ctx() {
		return this;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int currentOrientation = newConfig.orientation;
	}
	
	public class CheckLoginTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// Starts the tab screen from the background thread when the user is already logged in;
			// the task has no result.
			if (AuthService.isLogined(ctx())) {
				Intent i = new Intent(ctx(), TabCloudActivity.class);
				startActivity(i);
			}
			return null;
		}
		
	}
	
	public void onLoginClick(View v) {
		Intent i = new Intent(this, LoginActivity.class);
		// Forwards the isAccount flag to the login screen.
		i.putExtra("isAccount",isAccount);
		startActivity(i);
	}
	
	public void onSignupClick(View v) {
		Intent i = new Intent(this, SignUpActivity.class);
		// Forwards the isAccount flag to the signup screen.
		i.putExtra("isAccount",isAccount);
		startActivity(i);
	}
}
