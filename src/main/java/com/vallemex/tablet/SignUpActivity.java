/*
 * Registration screen that validates an email and password pair, or takes a Facebook
 * authorization, and signs up through AuthService. When the response code is "01.000", it
 * immediately chains a login with the same credentials or token. A successful login stores the
 * session in AuthService's static fields, in Base64-encoded preferences and as an authenticator
 * account. It then either clears the ActivityManager stacks, when launched with isAccount, or
 * starts TabCloudActivity. All tasks share the single pd field: each creates and shows it in
 * onPreExecute and dismisses it in onPostExecute. The chained login starts only after the signup
 * dialog is dismissed.
 */
package com.vallemex.tablet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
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
import com.vallemex.common.util.ValidateUtil;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.SignupVO;

import java.io.IOException;

import org.json.JSONObject;

public class SignUpActivity extends AbstractActivity {

	@Override
	protected Context ctx() {
		// This activity is the context every task, toast and utility call here receives.
		return this;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Values compared with the "code" field of a signup response. Each one selects its own error
	 * toast.
	 */
	static final String NOT_SUPPORT_ACCOUNT_TYPE = "05.001";
	static final String REGISTERED_EMAIL = "05.003";

	static final String CNAME = SignUpActivity.class.getSimpleName();
	/**
	 * Static, so it holds the raw resource text from the most recent onCreate.
	 */
	static String linkStr = "";

	private EditText idEditText;
	private EditText pwEditText;
	private EditText cpwEditText;
	private TextView termTextView;
	private ProgressDialog pd;
	RelativeLayout layout;
	/**
	 * Created with the app id when the activity is constructed. Authorization results arrive
	 * through the listener passed in onSignupClickWithFacebook.
	 */
	private Facebook fb = new Facebook(Constants.facebookAppID());

	/**
	 * Chooses what follows a successful login: true clears the ActivityManager stacks, false
	 * starts TabCloudActivity. It stays false when the Intent has no extras.
	 */
	boolean isAccount = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with ActivityManager as temporary. The login tasks call
		// clearTemp() when isAccount is set.
		ActivityManager.addTemp(this);
		setContentView(R.layout.activity_signup);

		// intent로 값을 받는다.
		if (getIntent().getExtras() != null) {
			isAccount = getIntent().getExtras().getBoolean("isAccount", false);
		}

		idEditText = (EditText) findViewById(R.id.activity_signup_email_editbox);
		pwEditText = (EditText) findViewById(R.id.activity_signup_password_editbox);
		cpwEditText = (EditText) findViewById(R.id.activity_signup_password_confirm_editbox);
		// Pressing Done on the confirmation field takes the same path as the signup button.
		cpwEditText.setOnEditorActionListener(new ClickDoneKeyboardListener());
		layout = (RelativeLayout) findViewById(R.id.activity_signup_layout);

		// term of service
		termTextView = (TextView) findViewById(R.id.activity_signup_term_of_service_textview);
		// Html.fromHtml renders the raw resource as markup, and LinkMovementMethod makes its links
		// clickable. If reading fails, the view keeps whatever text the layout gave it.
		try {
			linkStr = ResourceUtil.read(this, R.raw.signup_link);
			termTextView.setText(Html.fromHtml(linkStr));
			termTextView.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (IOException e) {
			/* Do Nothing */
		}
	}

	class ClickDoneKeyboardListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean result = false;
			// Only the Done action is consumed. For other actions false is returned, so the
			// default handling still happens.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				onSignupClick(v);
				result = true;
			}
			return result;
		}
	}

	/**
	 * Checks run in order and stop at the first failure, showing exactly one toast. Only input
	 * that passes all of them starts SignupTask.
	 */
	public void onSignupClick(View view) {
		String id = idEditText.getText().toString();
		String pw = pwEditText.getText().toString();
		String cpw = cpwEditText.getText().toString();

		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.show(ctx(), getString(R.string.err_network));
		} else if (StringUtil.isEmpty(id)) {
			ToastFactory.show(ctx(), getString(R.string.err_signup_email));
		} else if (!ValidateUtil.isValidEmailAddress(id)) {
			ToastFactory.show(ctx(), getString(R.string.err_email_syntax));
		} else if (StringUtil.isEmpty(pw) || (!(pw.length() >= 8))) {
			ToastFactory.show(ctx(), getString(R.string.err_signup_password));
		} else if (StringUtil.isEmpty(cpw) || (!(cpw.length() >= 8))) {
			ToastFactory.show(ctx(), getString(R.string.err_signup_password));
		} else if (!pw.equals(cpw)) {
			ToastFactory.show(ctx(),
					getString(R.string.err_signup_password_confirm));
		} else {
			// The email is passed exactly as typed. SignupTask trims only the password before
			// sending.
			new SignupTask(id, pw).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}

	public void onSignupClickWithFacebook(View view) {
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory
					.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
		} else {
			// Only onComplete does anything, and only when a non-empty access token is present.
			// Facebook errors, dialog errors and cancellation leave the screen silently unchanged.
			fb.authorize(this, Constants.FACEBOOK_AUTH_ARRAY, -1,
					new Facebook.DialogListener() {

						@Override
						public void onComplete(Bundle values) {
							if (!StringUtil.isEmpty(fb.getAccessToken())) {
								// Uses plain execute, the default serial executor, unlike the
								// email path, which uses the thread pool.
								new SignupUsingFacebookTask(fb.getAccessToken())
										.execute("");
							}
						}

						@Override
						public void onFacebookError(FacebookError e) {
						}

						@Override
						public void onError(DialogError e) {
						}

						@Override
						public void onCancel() {
						}
					});
		}
	}

	class SignupUsingFacebookTask extends AsyncTask<String, Integer, String> {
		private String token;

		public SignupUsingFacebookTask(String token) {
			this.token = token;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = ProgressDialogFactory.create(ctx(), "",
					getString(R.string.load_signup), false);
			if (pd != null) {
				pd.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null when the token is empty or the call throws. onPostExecute turns null into
			// the long err_etc toast.
			String response = null;
			if (!StringUtil.isEmpty(token)) {
				try {
					response = AuthService.newInstance()
							.signupUsingFacebook(ctx(), token);
				} catch (Exception e) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			Logger.d(CNAME, "result=" + result);
			DialogDismisser.dismiss(pd);
			if (result == null) {
				ToastFactory.showLong(ctx(), getString(R.string.err_etc));
			} else {
				try {
					String code = JsonUtil.getString(result, "code");
					// On "01.000" the same Facebook token is reused to log in.
					// LoginUsingFacebookTask replaces pd with its own dialog.
					if ("01.000".equals(code)) {
						ToastFactory.show(ctx(),
								getString(R.string.ok_signup));
						new LoginUsingFacebookTask(token)
								.execute("");
					} else if (NOT_SUPPORT_ACCOUNT_TYPE.equals(code)) {
						ToastFactory
								.show(ctx(),
										getString(R.string.err_signup_not_supported_type));
					} else if (REGISTERED_EMAIL.equals(code)) {
						ToastFactory
								.show(ctx(),
										getString(R.string.err_signup_registered_email));
					} else {
						ToastFactory.show(ctx(), getString(R.string.err_etc));
					}
				} catch (Exception e) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
					ToastFactory.show(ctx(), getString(R.string.err_etc));
				}
			}
		}
	}

	class LoginUsingFacebookTask extends AsyncTask<String, Integer, String> {
		private String token;

		public LoginUsingFacebookTask(String token) {
			this.token = token;
		}

		@Override
		public void onPreExecute() {
			pd = ProgressDialogFactory.create(ctx(), "",
					getString(R.string.load_login), false);
			if (pd != null) {
				pd.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			if (!StringUtil.isEmpty(token)) {
				try {
					response = AuthService.newInstance().loginUsingFacebook(
							ctx(), token, 30000);
				} catch (Exception e) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
					response = null;
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			DialogDismisser.dismiss(pd);
			if (result == null) {
				ToastFactory.show(ctx(), getString(R.string.err_etc));
			} else {
				try {
					String code = JsonUtil.getString(result, "code");
					if ("01.000".equals(code)) {
						// getString throws when any of these keys is missing. The catch below logs
						// it without a toast, after the dialog is already dismissed.
						JSONObject obj = JsonUtil.jsonObject(result);
						// The user id comes from the response's "user_name" here, whereas
						// LoginTask uses the typed email.
						String userId = obj.getString("user_name").trim();
						String sessionId = obj.getString("session_id").trim();
						String appServerUrl = obj.getString("server_url")
								.trim();
						String accountType = obj.getString("account_type")
								.trim();

						// set static values
						AuthService.setAuthInfo(userId, sessionId,
								appServerUrl, accountType);

						// store encoded value
						PrefsUtil.add(ctx(), "vallemex_username",
								Base64Util.encode(userId));
						PrefsUtil.add(ctx(), "vallemex_session_id",
								Base64Util.encode(sessionId));
						PrefsUtil.add(ctx(), "vallemex_server_url",
								Base64Util.encode(appServerUrl));
						PrefsUtil.add(ctx(), "vallemex_account_type",
								Base64Util.encode(accountType));

						FlurryWrapper.onStartSession(
								getApplicationContext(),
								StrCacheMap.str(ctx(), R.string.flurry_code));
						FlurryWrapper.onEvent(StrCacheMap.str(ctx(),
								R.string.flurry_evt_login_facebook));

						// The account is added only after the static auth info and preferences are
						// written.
						ValleMexAuthenticator.addAccount(ctx(), userId);

						// In account mode, the stacks are cleared and no new screen is started.
						// Otherwise TabCloudActivity opens on top of this one.
						if (isAccount) {
							ActivityManager.clear();
							ActivityManager.clearTemp();
						} else {
							Intent i = new Intent(ctx(),
									TabCloudActivity.class);
							startActivity(i);
						}
					} else {
						// On any other code, a toast is shown and IndexActivity is started. This
						// activity is not finished.
						ToastFactory.show(ctx(),
								getString(R.string.err_login_using_facebook));
						Intent intent = new Intent(ctx(), IndexActivity.class);
						startActivity(intent); // failed to login...
					}
				} catch (Exception e) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

	class LoginTask extends AsyncTask<String, Integer, String> {
		private String id;
		private String pw;

		public LoginTask(String id, String pw) {
			this.id = id;
			this.pw = pw;
		}

		@Override
		public void onPreExecute() {
			pd = ProgressDialogFactory.create(ctx(), "",
					getString(R.string.load_login), false);
			if (pd != null) {
				pd.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			// The emptiness check runs on the untrimmed values.
			if (!StringUtil.isAnyEmpty(id, pw)) {
				try {
					// Both values are trimmed here. SignupTask sends the password trimmed too.
					response = AuthService.newInstance().login(ctx(),
							id.trim(), pw.trim(), 30000);
				} catch (Exception e) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
					response = null;
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			DialogDismisser.dismiss(pd);
			if (result == null) {
				ToastFactory.show(ctx(), getString(R.string.err_etc));
			} else {
				try {
					String code = JsonUtil.getString(result, "code");
					if ("01.000".equals(code)) {
						JSONObject obj = JsonUtil.jsonObject(result);
						// The stored user id is the typed email trimmed, not a field read from the
						// response.
						String userId = id.trim();
						String sessionId = obj.getString("session_id").trim();
						String appServerUrl = obj.getString("server_url")
								.trim();
						String accountType = obj.getString("account_type")
								.trim();

						// set static values
						AuthService.setAuthInfo(userId, sessionId,
								appServerUrl, accountType);

						// store encoded value
						PrefsUtil.add(ctx(), "vallemex_username",
								Base64Util.encode(userId));
						PrefsUtil.add(ctx(), "vallemex_session_id",
								Base64Util.encode(sessionId));
						PrefsUtil.add(ctx(), "vallemex_server_url",
								Base64Util.encode(appServerUrl));
						PrefsUtil.add(ctx(), "vallemex_account_type",
								Base64Util.encode(accountType));

						ValleMexAuthenticator.addAccount(ctx(), userId);

						FlurryWrapper.onStartSession(
								getApplicationContext(),
								StrCacheMap.str(ctx(), R.string.flurry_code));
						FlurryWrapper.onEvent(StrCacheMap.str(ctx(),
								R.string.flurry_evt_login_vallemex));

						if (isAccount) {
							ActivityManager.clear();
							ActivityManager.clearTemp();
						} else {
							Intent i = new Intent(ctx(),
									TabCloudActivity.class);
							startActivity(i);
						}
					} else {
						ToastFactory.show(ctx(), getString(R.string.err_login));
						Intent intent = new Intent(ctx(), IndexActivity.class);
						startActivity(intent); // failed to login...
					}
				} catch (Exception e) {
					// Just to do nothing
				}
			}
		}
	}

	class SignupTask extends AsyncTask<String, Integer, String> {
		private String id;
		private String pw;

		public SignupTask(String id, String pw) {
			this.id = id;
			this.pw = pw;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = ProgressDialogFactory.create(ctx(), "",
					getString(R.string.load_signup), false);
			if (pd != null) {
				pd.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			if (!StringUtil.isAnyEmpty(id, pw)) {
				try {
					// The email goes as typed and the password trimmed. The other three arguments
					// are the same for every signup from this screen.
					response = AuthService.newInstance().signup(ctx(),
							SignupVO.create(id, pw.trim(), "", "", "FREEMIUM"));
				} catch (Exception e) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
					response = null;
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			DialogDismisser.dismiss(pd);
			// The whole result handling is inside try, so a malformed response falls through to
			// the err_etc toast.
			try {
				if (result == null) {
					ToastFactory.show(ctx(), getString(R.string.err_etc));
				} else {
					String code = JsonUtil.getString(result, "code");
					if ("01.000".equals(code)) {
						ToastFactory.show(ctx(),
								getString(R.string.ok_signup));
						// LoginTask gets the same id and password, so the user is signed in
						// without retyping. It runs on the thread pool.
						new LoginTask(id, pw)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										"");
					} else if (NOT_SUPPORT_ACCOUNT_TYPE.equals(code)) {
						ToastFactory
								.show(ctx(),
										getString(R.string.err_signup_not_supported_type));
					} else if (REGISTERED_EMAIL.equals(code)) {
						ToastFactory
								.show(ctx(),
										getString(R.string.err_signup_registered_email));
					} else {
						ToastFactory.show(ctx(), getString(R.string.err_etc));
					}
				}
			} catch (Exception e) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
				ToastFactory.show(ctx(), getString(R.string.err_etc));
			}

		}
	}

}
