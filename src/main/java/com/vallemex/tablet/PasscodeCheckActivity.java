/*
 * Shows a four-digit passcode prompt fed by on-screen number buttons instead of the soft keyboard.
 * renderView binds four single-digit fields and the buttons. Each digit press goes to addPasscode,
 * which fills the first empty field. When the fourth field is filled, it compares the joined
 * digits with the value SecurityService.getPasscode returns. A match calls unlockPasscode and
 * closes the screen; a mismatch clears the fields, shows an error toast and raises a static
 * failure counter.
 */
package com.vallemex.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.logic.SecurityService;
import com.vallemex.tablet.task.LogoutTask;

public class PasscodeCheckActivity extends Activity {
	static final String CNAME = PasscodeCheckActivity.class.getSimpleName();
	
	private EditText txtEdit01 = null;
	private EditText txtEdit02 = null;
	private EditText txtEdit03 = null;
	private EditText txtEdit04 = null;
	
	/**
	 * Static, so the count lives on the class rather than on one activity instance and is kept
	 * when this screen is finished and opened again in the same process; only a match or the
	 * eighth failure sets it back to 0.
	 */
	static int maxTryCount = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before renderView, because its findViewById calls only find views
		// in the inflated layout.
		super.setContentView(R.layout.activity_setting_passcode);
		
		if(getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setTitle(getString(R.string.lbl_passcode_check));
        }
		
		renderView();
	}
	
	// Back is ignored so the passcode check cannot be skipped
	@Override
    public void onBackPressed() {
    }

	/**
	 * Runs again after a configuration change, so the four field references and the button
	 * listeners always point at the views currently on screen.
	 */
	void renderView() {
		txtEdit01 = (EditText)findViewById(R.id.activity_setting_passcode_num_1);
		txtEdit01.requestFocus();
		txtEdit02 = (EditText)findViewById(R.id.activity_setting_passcode_num_2);
		txtEdit03 = (EditText)findViewById(R.id.activity_setting_passcode_num_3);
		txtEdit04 = (EditText)findViewById(R.id.activity_setting_passcode_num_4);
		
		// Digits can then come only from the number buttons; see DisableTouchListener.
		txtEdit01.setOnTouchListener(new DisableTouchListener());
		txtEdit02.setOnTouchListener(new DisableTouchListener());
		txtEdit03.setOnTouchListener(new DisableTouchListener());
		txtEdit04.setOnTouchListener(new DisableTouchListener());

		((ImageButton) findViewById(R.id.activity_passcode_btn_01)).setOnClickListener(PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_02)).setOnClickListener(PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_03)).setOnClickListener(PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_04)).setOnClickListener(PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_05)).setOnClickListener(PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_06)).setOnClickListener(PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_07)).setOnClickListener(PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_08)).setOnClickListener(PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_09)).setOnClickListener(PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_00)).setOnClickListener(PasscodeOnClickListener);
		
		((ImageButton) findViewById(R.id.activity_passcode_btn_del)).setOnClickListener(DelPasscodeOnClickListener);
	}
	
	protected Context ctx() {
		return this;
	}
	
	/**
	 * Writes strNumber into the first empty field in the order 1 to 4 and moves focus to the next
	 * field; a press with all four filled is ignored. Example: fields "3","7","","" and a press of
	 * 5 set field 3 to "5" and focus field 4.
	 */
	private void addPasscode(String strNumber) {
		if(StringUtil.isEmpty(txtEdit01.getText().toString())) {
			txtEdit01.setText(strNumber);
			txtEdit02.requestFocus();
		}
		else if(StringUtil.isEmpty(txtEdit02.getText().toString())) {
			txtEdit02.setText(strNumber);
			txtEdit03.requestFocus();
		}
		else if(StringUtil.isEmpty(txtEdit03.getText().toString())) {
			txtEdit03.setText(strNumber);
			txtEdit04.requestFocus();
		}
		else if(StringUtil.isEmpty(txtEdit04.getText().toString())) {
			txtEdit04.setText(strNumber);
			// The press that fills the fourth field also runs the check, so no separate confirm
			// button is needed.
			try {
				String passcode = getPasscode();
				String resultPasscode = SecurityService.instance().getPasscode(ctx());
				// If isEmpty reports either value as empty, there is no comparison, toast or count
				// change, and the four fields stay filled until delete is used.
				if(!StringUtil.isEmpty(passcode) && !StringUtil.isEmpty(resultPasscode) ) {
					if(resultPasscode.equals(passcode)) {
						// 정상일 경우 최대 횟수 초기화
						maxTryCount = 0;
						SecurityService.instance().unlockPasscode(ctx());
						finish();
					} else {
						maxTryCount++;
						// Clearing first lets the user retry at once from field 1 while the toast
						// is showing.
						clear();
						ToastFactory.show(ctx(), getString(R.string.err_passcode_fail));
	
						// The eighth failure signs the user out and starts the count again.
						if( maxTryCount >= 8 ) {
							maxTryCount = 0;
	                        new LogoutTask(ctx(), false).execute("");
						}
					}
				}
			}
			catch(Exception e) {
	
			}
		}
	}
	
	/**
	 * Scans from field 4 back to field 1, empties the last filled field and focuses it, so the
	 * next digit goes back into that slot. Example: "3","7","5","" clears field 3; with all fields
	 * empty nothing changes.
	 */
	private void remove() {
		if(!StringUtil.isEmpty(txtEdit04.getText().toString())) {
			txtEdit04.setText("");
			txtEdit04.requestFocus();
		}
		else if(!StringUtil.isEmpty(txtEdit03.getText().toString())) {
			txtEdit03.setText("");
			txtEdit03.requestFocus();
		}
		else if(!StringUtil.isEmpty(txtEdit02.getText().toString())) {
			txtEdit02.setText("");
			txtEdit02.requestFocus();
		}
		else if(!StringUtil.isEmpty(txtEdit01.getText().toString())) {
			txtEdit01.setText("");
			txtEdit01.requestFocus();
		} 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each return to this screen starts with empty fields, so a partial entry made before it
		// was hidden is dropped.
		clear();
	}
	
	/**
	 * Focus returns to field 1 so the next digit lands in order; the catch covers a call made
	 * before renderView has set the fields.
	 */
	private void clear() {
		try {
			txtEdit01.setText("");
			txtEdit02.setText("");
			txtEdit03.setText("");
			txtEdit04.setText("");
			
			txtEdit01.requestFocus();
		}
		catch(Exception e) {
		}
	}
	/**
	 * Joins the field texts in order, e.g. "3","7","5","1" gives "3751"; an empty field adds
	 * nothing, so the result can be shorter than four characters.
	 */
	private String getPasscode() {
		String passcode = "";
		try {
			passcode = passcode + txtEdit01.getText().toString();
			passcode = passcode + txtEdit02.getText().toString();
			passcode = passcode + txtEdit03.getText().toString();
			passcode = passcode + txtEdit04.getText().toString();
		}
		catch(Exception e) {
	
		}
		return passcode;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On portrait or landscape the layout is inflated again and rebound; digits already
		// entered stay in the discarded views.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
				|| newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			 setContentView(R.layout.activity_setting_passcode);
			 
			renderView();
		}
	}
	
	/**
	 * Maps each digit button id to its label string and passes that text to addPasscode; any other
	 * id does nothing.
	 */
	private View.OnClickListener PasscodeOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.activity_passcode_btn_00) {
				addPasscode(getString(R.string.lbl_passcode_0));
			}
			else if (v.getId() == R.id.activity_passcode_btn_01) {
				addPasscode(getString(R.string.lbl_passcode_1));
			}
			else if (v.getId() == R.id.activity_passcode_btn_02) {
				addPasscode(getString(R.string.lbl_passcode_2));
			}
			else if (v.getId() == R.id.activity_passcode_btn_03) {
				addPasscode(getString(R.string.lbl_passcode_3));
			}
			else if (v.getId() == R.id.activity_passcode_btn_04) {
				addPasscode(getString(R.string.lbl_passcode_4));
			}
			else if (v.getId() == R.id.activity_passcode_btn_05) {
				addPasscode(getString(R.string.lbl_passcode_5));
			}
			else if (v.getId() == R.id.activity_passcode_btn_06) {
				addPasscode(getString(R.string.lbl_passcode_6));
			}
			else if (v.getId() == R.id.activity_passcode_btn_07) {
				addPasscode(getString(R.string.lbl_passcode_7));
			}
			else if (v.getId() == R.id.activity_passcode_btn_08) {
				addPasscode(getString(R.string.lbl_passcode_8));
			}
			else if (v.getId() == R.id.activity_passcode_btn_09) {
				addPasscode(getString(R.string.lbl_passcode_9));
			}
		}
	};
	
	private View.OnClickListener DelPasscodeOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			remove();
		}
	};
	
	protected class DisableTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// Returning true consumes the touch, so the field's own touch handling, which would
			// focus it and open the keyboard, does not run.
			return true;
		}
	}
}
