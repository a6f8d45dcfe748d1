/*
 * Shows an e-mail dialog, and sends the reset request on a background thread only after
 * ValidateUtil accepts the address. fetch opens the dialog empty. An invalid address shows a toast
 * and calls showDialog again with the typed text, so the user can correct it instead of retyping
 * it. A valid address closes the dialog and starts ResetPasswordTask.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ValidateUtil;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.logic.AuthService;

/**
 * Asks for an e-mail address, checks its syntax and asks the auth server to reset its password.
 */
public class PasswordResetActor extends AbstractActor {
	
	private Activity ctx;
	
	public static PasswordResetActor newInstance(Activity ctx) {
		final PasswordResetActor instance = new PasswordResetActor();
		instance.ctx = ctx;
		return instance;
	}	
	
	private PasswordResetActor() {
	}

	@Override
	protected void fetch() {
		showDialog(null);
	}
	
	@Override
	protected void postfetch() {
	}
	
	/**
	 * value is the prefill text: null on the first call, and the rejected address on each retry.
	 * Each retry builds and shows a new dialog.
	 */
	void showDialog(String value) {
		final View cView = ctx.getLayoutInflater().inflate(R.layout.dialog_password_reset, null);
		
		final EditText editView = (EditText) cView.findViewById(R.id.dialog_password_reset_edittext);		
		if (value != null) {
			editView.setText(value);
		}
		// Focusing the field here, together with the ALWAYS_VISIBLE soft input mode set below,
		// shows the keyboard on the address field when the dialog opens.
		editView.requestFocus();
		
		final AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(ctx, ctx.getString(R.string.lbl_password_reset), "");
		adBuilder.setView(cView);		
		adBuilder.setNegativeButton(ctx.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				DialogDismisser.dismiss(d);
			}
		});
		
		adBuilder.setPositiveButton(ctx.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				final String value = editView.getText().toString().trim();
				if (!ValidateUtil.isValidEmailAddress(value)) {
					ToastFactory.show(ctx, ctx.getString(R.string.err_email_syntax));
					// Reopens the dialog with the rejected text already filled in.
					showDialog(value);
				} else {
					DialogDismisser.dismiss(d);
					// Runs on AsyncTask's default executor, while the other actors here use
					// Constants.HIGH_EXECUTOR.
					new ResetPasswordTask(value).execute();
				}
			}
		});
		
		final AlertDialog aDialog = adBuilder.create();
		aDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		aDialog.show();
	}
	
	class ResetPasswordTask extends AsyncTask<String, Integer, String> {
		private String email;
		
		public ResetPasswordTask(String email) {
			this.email = email;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// Any exception leaves result null.
				result = AuthService.newInstance().resetPassword(ctx, email, 30000);
			} catch (Exception e) {}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
		}
	}
}
