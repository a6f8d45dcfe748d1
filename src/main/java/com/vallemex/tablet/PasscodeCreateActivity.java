/*
 * Lets the user set a four-digit passcode by entering it twice on an on-screen number pad.
 * addPasscode fills four single-digit fields in order. The first complete entry is kept in
 * firstPasscode and the action bar switches to the re-entry title; the second entry is kept in
 * secondPasscode. Matching entries go to SecurityService.setPasscode, and on success the screen
 * shows a toast, calls unlockPasscode and finishes. A mismatch resets both entries and the title
 * to the first step.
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

import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.logic.SecurityService;
import com.vallemex.tablet.util.FlurryWrapper;

public class PasscodeCreateActivity extends Activity {
	static final String CNAME = PasscodeCreateActivity.class.getSimpleName();
	
	private EditText txtEdit01 = null;
	private EditText txtEdit02 = null;
	private EditText txtEdit03 = null;
	private EditText txtEdit04 = null;
	

	/**
	 * The two action bar titles for the first entry and the confirming entry; addPasscode switches
	 * between them.
	 */
	private String firstTitle;
	/**
	 * An empty firstPasscode marks the first step; it is set when the first four digits are
	 * complete and cleared on a mismatch or by renderView.
	 */
	private String firstPasscode;
	private String secondTitle;
	private String secondPasscode;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setTitle(getString(R.string.lbl_passcode_enter));
        }
		
		firstTitle = getString(R.string.lbl_passcode_enter);
		secondTitle = getString(R.string.lbl_passcode_enter_re);
		// The layout must be inflated before renderView looks up its views.
		super.setContentView(R.layout.activity_setting_passcode);
		FlurryWrapper.onPageView();
		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_passcode_create));
		
		renderView();
	}

	protected Context ctx() {
		return this;
	}
	
	/**
	 * Besides binding views, clears both stored entries, so after a configuration change a first
	 * entry that was already made is dropped and the four digits must be entered twice again.
	 */
	void renderView() {
		firstPasscode = null;
		secondPasscode = null;
		txtEdit01 = (EditText)findViewById(R.id.activity_setting_passcode_num_1);
		txtEdit01.requestFocus();
		txtEdit02 = (EditText)findViewById(R.id.activity_setting_passcode_num_2);
		txtEdit03 = (EditText)findViewById(R.id.activity_setting_passcode_num_3);
		txtEdit04 = (EditText)findViewById(R.id.activity_setting_passcode_num_4);
		
		// Touching a field only hides the soft keyboard, so digits come only from the number
		// buttons.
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
	
	/**
	 * Fills the first empty field in the order 1 to 4 and moves focus on; a press with all four
	 * filled is ignored. Example: "1","2","","" and a press of 9 set field 3 to "9".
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
			// Entering 3, 7, 5, 1 here stores "3751" as the first entry and shows the re-entry
			// title.
			if(StringUtil.isEmpty(firstPasscode)) {
				firstPasscode = getPasscode();
				if (getActionBar() != null) {
		            getActionBar().setTitle(secondTitle);
		        }  
				// Empties the fields so the confirming entry starts again in field 1.
				clear();
			}
			else {
				secondPasscode = getPasscode();
				// Cleared before comparing, so the fields are empty whatever the outcome.
				clear();
				
				// firstPasscode is non-null here because this branch runs only after the first
				// entry was stored. Example: "3751" then "3751" saves the code; "3751" then "3715"
				// takes the reset branch.
				if(firstPasscode.equals(secondPasscode)) {
					try {
						// The unlock and finish run only when the passcode was saved. Otherwise an
						// error toast shows and the screen stays open.
						boolean resultCode = SecurityService.instance().setPasscode(ctx(), firstPasscode);
						if(resultCode) {
							ToastFactory.show(ctx(), getString(R.string.ok_passcode_set));
						} else {
							ToastFactory.show(ctx(), getString(R.string.err_passcode_fail));
							// firstPasscode stays set, so the next four digits count as another
							// confirmation of the same first entry.
							return;
						}
						
						SecurityService.instance().unlockPasscode(ctx());
                        finish();
					}
					catch(Exception e) {
	
					}
				}
				else {
					// A mismatch restarts the first step: the title and both entries go back to
					// their starting values.
					if (getActionBar() != null) {
			             getActionBar().setTitle(firstTitle);
			        } 
					firstPasscode = null;
					secondPasscode = null;
					ToastFactory.show(ctx(), getString(R.string.err_passcode_fail));
				}
			}
			
		}
	}
	
	/**
	 * Empties the last filled field, from field 4 back to field 1, and focuses it; does nothing if
	 * all four are empty.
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
		// Only the fields are cleared; firstPasscode is kept, so resuming during the second step
		// still waits for the confirming entry.
		clear();
	}
	
	/**
	 * Focus returns to field 1; the catch covers a call made before renderView has set the fields.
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
	 * Joins the four field texts in order, e.g. "3","7","5","1" gives "3751"; an empty field adds
	 * nothing.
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

		// Rebinds to a freshly inflated layout; through renderView, this also discards any first
		// entry.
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
			// Consuming the touch keeps the field's own handling from focusing it and opening the
			// keyboard.
			return true;
		}
	}
}
