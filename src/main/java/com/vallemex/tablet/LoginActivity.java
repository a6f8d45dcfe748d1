/*
 * Signs the user in either with the typed id and password or with a Facebook access token. Each
 * path checks the network, then runs an AsyncTask that shows the shared progress dialog, calls
 * AuthService off the UI thread and parses the JSON reply back on the UI thread. Only a reply
 * whose code is 01.000 is accepted: its session data is stored in preferences, handed to
 * AuthService and the account registered, and the isAccount and isShare extras then choose where
 * the screen goes.
 */
package com.vallemex.tablet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.vallemex.android.lib.ZLog;
import com.vallemex.common.ActivityManager;
import com.vallemex.common.Constants;
import com.vallemex.common.util.Base64Util;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.util.ResourceUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.actor.PasswordResetActor;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.LoginVO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

@SuppressLint("ParserError")
public class LoginActivity extends AbstractActivity {

	EditText idEditText;
	EditText pwEditText;

	RelativeLayout layout;
	/**
	 * Shared by both login tasks: each onPreExecute replaces it and each onPostExecute dismisses
	 * it.
	 */
	ProgressDialog pd;

	private Facebook fb = null;

	/**
	 * Read from the intent extras. After a successful login isAccount is checked before isShare,
	 * so it wins when both are true; with neither set, TabCloudActivity is started.
	 */
	boolean isAccount = false;
	boolean isShare = false;

	/**
	 * HTML text for the dialog opened by the text link; stays empty if the raw resource can't be
	 * read.
	 */
	String linkStr = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.addTemp(this);
		setContentView(R.layout.activity_login);

		if (getIntent().getExtras() != null) {
			isAccount = getIntent().getExtras().getBoolean("isAccount", false);
			isShare = getIntent().getExtras().getBoolean("isShare", false);
		}

		idEditText = (EditText) findViewById(R.id.activity_login_id_edittext);
		pwEditText = (EditText) findViewById(R.id.activity_login_pw_edittext);
		pwEditText.setOnEditorActionListener(new ClickDoneKeyboardListener());

		this.layout = (RelativeLayout) findViewById(R.id.activity_login_layout);

		Logger.d(CNAME, "landscape=" + isLandscape + ", isAccount = " + isAccount + ", isShare = " + isShare);

		// fb is assigned before the resource read, so an IOException from the read still leaves fb
		// set, while linkStr keeps its empty initial value.
		try {
			fb = new Facebook(Constants.facebookAppID());
			linkStr = ResourceUtil.read(LoginActivity.this, R.raw.login_link);
		} catch (IOException e) {}

		makePasswordResetLink();
		makeTextLoginLink();

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Finishing whenever the screen stops being visible keeps the login screen off the back
		// stack, for example once TabCloudActivity has been started over it.
		finish();
	}
	
	@Override
	protected Context ctx() {
		return this;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void makePasswordResetLink() {
		TextView clickView = (TextView) findViewById(R.id.activity_login_password_resetview);
		clickView.setPaintFlags(clickView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// The link starts invisible, and an invisible view receives no clicks, so
		// PasswordResetActor only runs once the view is made visible.
		clickView.setVisibility(View.INVISIBLE);
		clickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PasswordResetActor.newInstance(LoginActivity.this).act();
			}
		});
	}
	
	private void makeTextLoginLink() {
		TextView clickView = (TextView) findViewById(R.id.activity_login_textview);
		clickView.setPaintFlags(clickView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		clickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = AlertDialogBuilderFactory.create(ctx());
				// linkStr is parsed as HTML each time the dialog opens.
				builder.setMessage(Html.fromHtml(linkStr));
				builder.setPositiveButton(getString(R.string.lbl_close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				});
				builder.create();
				builder.show();
			}
		});
	}

	public void loginUsingFacebook(View v) {
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
		} else {
			// FORCE_DIALOG_AUTH forces the SDK's dialog-based authorization. Only onComplete with
			// a non-null bundle continues to LoginFacebookTask; error, Facebook error and cancel
			// do nothing, so the user stays on this screen with no message.
			fb.authorize(this, Constants.FACEBOOK_AUTH_ARRAY, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
						@Override
						public void onComplete(Bundle values) {
							if (values != null) {
								new LoginFacebookTask(fb.getAccessToken()).execute(new String[] { "" });
							}
						}

						@Override
						public void onError(DialogError error) {}

						@Override
						public void onFacebookError(FacebookError fberror) {}

						@Override
						public void onCancel() {}
					});
		}

	}

	public void loginUsingValleMex(View view) {
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
		} else {
			try {
				// Any exception while reading the fields or building the LoginVO is reported with
				// the same blank-field toast as an empty id or password.
				LoginVO vo = LoginVO.create(idEditText.getText().toString(),pwEditText.getText().toString());
				if (StringUtil.isAnyEmpty(vo.id, vo.pw)) {
					ToastFactory.show(ctx(), getString(R.string.err_login_blank_field));
				} else {
					new LoginTask(vo).execute();
				}
			} catch (Exception e) {
				ToastFactory.show(ctx(), getString(R.string.err_login_blank_field));
			}
		}
	}

	class ClickDoneKeyboardListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean consumed = false;
			// Only the Done action triggers a login and is consumed; other actions return false so
			// the editor handles them as usual. loginUsingValleMex repeats the network check
			// before building the LoginVO.
			if (actionId == EditorInfo.IME_ACTION_DONE ) {
				if (!NetworkUtil.isAvailable(ctx())) {
					ToastFactory.show(ctx(), getString(R.string.err_network));
				} else {
					loginUsingValleMex(v);
				}		
				consumed = true;				
			}
			
	        return consumed;
		}
		
	}
	
	/**
	 * Writes the four values Base64-encoded under fixed keys. The && chain stops at the first
	 * failed write and returns false, leaving earlier keys already written; an encoding exception
	 * propagates to the caller's catch.
	 */
	private boolean save(String userid, String sessionId, String serverUrl, String accountType) throws UnsupportedEncodingException {
		return PrefsUtil.add(ctx(), "vallemex_username", Base64Util.encode(userid)) &&
			   PrefsUtil.add(ctx(), "vallemex_session_id", Base64Util.encode(sessionId)) &&
			   PrefsUtil.add(ctx(), "vallemex_server_url", Base64Util.encode(serverUrl)) &&
			   PrefsUtil.add(ctx(), "vallemex_account_type", Base64Util.encode(accountType));
	}

	private class LoginTask extends AsyncTask<String, Integer, String> {
		final String TNAME = LoginTask.class.getSimpleName();
		LoginVO vo;
		
		public LoginTask(LoginVO vo) {
			this.vo = vo;
		}

		@Override
		public void onPreExecute() {
			pd = ProgressDialogFactory.create(ctx(), "",getString(R.string.load_login), false);
			if (pd != null) {
				pd.show();
			}
		}

		@Override
		protected String doInBackground(String... url) {
			String result = null;
			if (vo != null) {
				try {
					// 30 * 1000 = 30000 is passed as the timeout. Any exception is logged and
					// leaves result null, which onPostExecute treats as nothing to do after
					// closing the dialog, so the user sees no message.
					result = AuthService.newInstance().login(ctx(), vo.id, vo.pw, 30 * 1000);
				} catch (Exception e) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// Dismissed first so the dialog closes on every path below, including the early return
			// and caught exceptions.
			DialogDismisser.dismiss(pd);
			
			if (result != null) {

				try {
					String code = JsonUtil.getString(result, "code");
					
					// Any code other than 01.000 shows the server's reason text and stops before
					// anything is saved.
					if (!"01.000".equals(code)) {
						ToastFactory.showLong(ctx(), JsonUtil.getString(result, "reason"));
						return;
					}
					
					JSONObject jsonObj = JsonUtil.jsonObject(result);
					// The user id is the one typed in, not taken from the reply, unlike
					// LoginFacebookTask which reads user_name. A missing session_id, server_url or
					// account_type makes getString throw, so the catch below logs it and nothing
					// is saved.
					String userId = vo.id;
					String sessionId = jsonObj.getString("session_id").trim();
					String appServerUrl = jsonObj.getString("server_url").trim();
					String accountType = jsonObj.getString("account_type").trim();

					// Auth info, the account and analytics are only touched when all four
					// preference writes succeed; otherwise the login stops here.
					if (save(userId, sessionId, appServerUrl, accountType)) {
						AuthService.setAuthInfo(userId, sessionId, appServerUrl, accountType);
						
						ValleMexAuthenticator.addAccount(ctx(), userId);
						
						FlurryWrapper.onStartSession(getApplicationContext(), StrCacheMap.str(ctx(), R.string.flurry_code));
						FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_login_vallemex));

						if (isAccount) {
							ActivityManager.clear();
							ActivityManager.clearTemp();
						} else if (isShare) {
							finish();
						} else {
							startActivity(new Intent(LoginActivity.this, TabCloudActivity.class));
						}
					}
				} catch (Exception e) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

	private class LoginFacebookTask extends AsyncTask<String, Integer, String> {
		String TNAME = LoginFacebookTask.class.getSimpleName();
		String token;

		public LoginFacebookTask(String token) {
			this.token = token;
		}

		@Override
		public void onPreExecute() {
			ZLog.d("token received=" + !StringUtil.isEmpty(token));
			try {
				pd = ProgressDialogFactory.create(ctx(), "",getString(R.string.load_login), false);
				if (pd != null) {
					pd.show();
				}
			} catch (Exception e) {
				ZLog.e("Login Error", e);
			}
		}

		@Override
		protected String doInBackground(String... url) {
			String result = null;
			if (!StringUtil.isEmpty(token)) {
				try {
					result = AuthService.newInstance().loginUsingFacebook(ctx(), token, 30 * 1000);
				} catch (Exception e) {
					ZLog.e("facebook login error", e);
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			ZLog.d("facebook result received=" + !TextUtils.isEmpty(result));
			
			DialogDismisser.dismiss(pd);
			
			// TextUtils.isEmpty rejects an empty reply as well as null, whereas LoginTask checks
			// only for null.
			if (!TextUtils.isEmpty(result)) {
				try {
					String code = JsonUtil.getString(result, "code");
					
					if (!"01.000".equals(code)) {
						ToastFactory.showLong(ctx(), JsonUtil.getString(result, "reason"));						
						return;
					}
					
					JSONObject jsonObj = JsonUtil.jsonObject(result);
					// Here the user id comes from the reply's user_name field, since no id was
					// typed on this path.
					String userId = jsonObj.getString("user_name").trim();
					String sessionId = jsonObj.getString("session_id").trim();
					String appServerUrl = jsonObj.getString("server_url").trim();
					String accountType = jsonObj.getString("account_type").trim();
					
					if (save(userId, sessionId, appServerUrl, accountType)) {

						ValleMexAuthenticator.addAccount(ctx(), userId);
						AuthService.setAuthInfo(userId, sessionId, appServerUrl, accountType);
						
						FlurryWrapper.onStartSession(getApplicationContext(), StrCacheMap.str(ctx(), R.string.flurry_code));
						FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_login_vallemex));
						
						if (isAccount) {
							ActivityManager.clear();
							ActivityManager.clearTemp();
						} else if (isShare) {
							finish();
						} else {
							startActivity(new Intent(LoginActivity.this, TabCloudActivity.class));
						}
					}
				} catch (Exception e) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}
}
