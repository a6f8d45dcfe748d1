/*
 * Walks the user through changing a four-digit passcode entered on an on-screen keypad: first the
 * current passcode is checked against SecurityService, then the new one is typed twice. Digit
 * buttons fill four boxes in order through addPasscode and the delete button empties the last
 * filled one, while the soft keyboard is kept away. isChecked and firstPasscode record which of
 * the three stages is active, and the action bar title is switched to match. renderView resets
 * those stages and runs both at creation and after a rotation.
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
import android.widget.TextView;

import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.logic.SecurityService;
import com.vallemex.tablet.util.FlurryWrapper;

public class PasscodeChangeActivity extends Activity {
	static final String CNAME = PasscodeChangeActivity.class.getSimpleName();

	private EditText txtEdit01 = null;
	private EditText txtEdit02 = null;
	private EditText txtEdit03 = null;
	private EditText txtEdit04 = null;
	private TextView titleView = null;

	/**
	 * False until the current passcode has been entered correctly; while false, each full entry is
	 * compared with the stored passcode.
	 */
	private boolean isChecked;
	/**
	 * Null or empty means the new passcode has not been entered yet; otherwise the next full entry
	 * is its confirmation.
	 */
	private String firstPasscode;
	private String secondPasscode;
	
	/**
	 * Action bar titles for the three stages: current passcode, new passcode, repeat of the new
	 * one.
	 */
	private String enterTitle;
	private String enterChangeTitle;
	private String enterReChangeTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.enterTitle = getString(R.string.lbl_passcode_enter_old);
		this.enterChangeTitle = getString(R.string.lbl_passcode_enter);
		this.enterReChangeTitle = getString(R.string.lbl_passcode_enter_re);

		if (getActionBar() != null) {
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setTitle(this.enterTitle);
		}
		
		super.setContentView(R.layout.activity_setting_passcode);
		
		FlurryWrapper.onPageView();
		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_passcode_change));

		renderView();
	}

	protected Context ctx() {
		return PasscodeChangeActivity.this;
	}

	void renderView() {

		// Reset here so that a re-inflated layout after a rotation starts again at the
		// current-passcode check.
		this.isChecked = false;
		this.firstPasscode = null;
		this.secondPasscode = null;

		txtEdit01 = (EditText) findViewById(R.id.activity_setting_passcode_num_1);
		txtEdit01.requestFocus();
		txtEdit02 = (EditText) findViewById(R.id.activity_setting_passcode_num_2);
		txtEdit03 = (EditText) findViewById(R.id.activity_setting_passcode_num_3);
		txtEdit04 = (EditText) findViewById(R.id.activity_setting_passcode_num_4);

		// Touching a box only hides the keyboard, so digits arrive solely from the keypad buttons.
		txtEdit01.setOnTouchListener(new DisableTouchListener());
		txtEdit02.setOnTouchListener(new DisableTouchListener());
		txtEdit03.setOnTouchListener(new DisableTouchListener());
		txtEdit04.setOnTouchListener(new DisableTouchListener());

		((ImageButton) findViewById(R.id.activity_passcode_btn_01)).setOnClickListener(this.PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_02)).setOnClickListener(this.PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_03)).setOnClickListener(this.PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_04)).setOnClickListener(this.PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_05)).setOnClickListener(this.PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_06)).setOnClickListener(this.PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_07)).setOnClickListener(this.PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_08)).setOnClickListener(this.PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_09)).setOnClickListener(this.PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_00)).setOnClickListener(this.PasscodeOnClickListener);
		((ImageButton) findViewById(R.id.activity_passcode_btn_del)).setOnClickListener(this.DelPasscodeOnClickListener);
	}

	/**
	 * Initialized with the activity instance, before onCreate, so it exists when renderView
	 * attaches it. Each button id maps to a digit string resource; other ids are ignored.
	 */
	private View.OnClickListener PasscodeOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.activity_passcode_btn_00) {
				addPasscode(getString(R.string.lbl_passcode_0));
			} else if (v.getId() == R.id.activity_passcode_btn_01) {
				addPasscode(getString(R.string.lbl_passcode_1));
			} else if (v.getId() == R.id.activity_passcode_btn_02) {
				addPasscode(getString(R.string.lbl_passcode_2));
			} else if (v.getId() == R.id.activity_passcode_btn_03) {
				addPasscode(getString(R.string.lbl_passcode_3));
			} else if (v.getId() == R.id.activity_passcode_btn_04) {
				addPasscode(getString(R.string.lbl_passcode_4));
			} else if (v.getId() == R.id.activity_passcode_btn_05) {
				addPasscode(getString(R.string.lbl_passcode_5));
			} else if (v.getId() == R.id.activity_passcode_btn_06) {
				addPasscode(getString(R.string.lbl_passcode_6));
			} else if (v.getId() == R.id.activity_passcode_btn_07) {
				addPasscode(getString(R.string.lbl_passcode_7));
			} else if (v.getId() == R.id.activity_passcode_btn_08) {
				addPasscode(getString(R.string.lbl_passcode_8));
			} else if (v.getId() == R.id.activity_passcode_btn_09) {
				addPasscode(getString(R.string.lbl_passcode_9));
			}
		}
	};

	private View.OnClickListener DelPasscodeOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			remove();
		}
	};

	private void addPasscode(String value) {
		// Fills the first empty box and moves focus to the next; a press with all four boxes
		// filled does nothing.
		if (StringUtil.isEmpty(txtEdit01.getText().toString())) {
			txtEdit01.setText(value);
			txtEdit02.requestFocus();
		} else if (StringUtil.isEmpty(txtEdit02.getText().toString())) {
			txtEdit02.setText(value);
			txtEdit03.requestFocus();
		} else if (StringUtil.isEmpty(txtEdit03.getText().toString())) {
			txtEdit03.setText(value);
			txtEdit04.requestFocus();
		} else if (StringUtil.isEmpty(txtEdit04.getText().toString())) {
			// The fourth digit completes an entry, which is then handled according to the current
			// stage.
			txtEdit04.setText(value);

			if (!this.isChecked) {
				try {
					String inputPasscode = getPasscode();
					String passcode = SecurityService.instance().getPasscode(ctx());
					// The boxes are cleared before the comparison so they are empty whether or not
					// the passcode matches; a wrong one keeps the user at this stage.
					clear();

					if (!passcode.equals(inputPasscode)) {
						ToastFactory.show(ctx(), getString(R.string.err_passcode_fail));
						return;
					}

					this.isChecked = true;

					if (getActionBar() != null) {
						getActionBar().setTitle(this.enterChangeTitle);
					}
					
				} catch (Exception e) {}
			} else {
				// First entry of the new passcode: it is stored, then the boxes clear for the
				// repeat.
				if (StringUtil.isEmpty(this.firstPasscode)) {
					this.firstPasscode = getPasscode();

					if (getActionBar() != null) {
						getActionBar().setTitle(this.enterReChangeTitle);
					}
					
					clear();
				} else {
					this.secondPasscode = getPasscode();
					clear();

					// On a match the activity finishes with the success toast only when
					// setPasscode returns true. Otherwise an error toast shows and it stays open.
					if (this.firstPasscode.equals(this.secondPasscode)) {
						try {
							boolean result = SecurityService.instance().setPasscode(ctx(), this.firstPasscode);

							if (result) {
								ToastFactory.show(ctx(), getString(R.string.ok_passcode_set));
								finish();
							} else {
								ToastFactory.show(ctx(), getString(R.string.err_passcode_fail));
							}
						} catch (Exception e) {}
					} else {
						
						// A mismatch goes back to the new-passcode stage, not the current-passcode
						// check; for example 1234 followed by 1243 discards both, and the next
						// four digits become the new first entry.
						if (getActionBar() != null) {
							getActionBar().setTitle(this.enterChangeTitle);
						}

						this.firstPasscode = null;
						this.secondPasscode = null;

						ToastFactory.show(ctx(), getString(R.string.err_passcode_fail));
						return;
					}
				}
			}
		}
	}

	/**
	 * Empties the last filled box, scanning from the fourth back to the first, and focuses it so
	 * the next digit lands there; with all boxes empty it does nothing.
	 */
	private void remove() {
		if (!StringUtil.isEmpty(txtEdit04.getText().toString())) {
			txtEdit04.setText("");
			txtEdit04.requestFocus();
		} else if (!StringUtil.isEmpty(txtEdit03.getText().toString())) {
			txtEdit03.setText("");
			txtEdit03.requestFocus();
		} else if (!StringUtil.isEmpty(txtEdit02.getText().toString())) {
			txtEdit02.setText("");
			txtEdit02.requestFocus();
		} else if (!StringUtil.isEmpty(txtEdit01.getText().toString())) {
			txtEdit01.setText("");
			txtEdit01.requestFocus();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the boxes are emptied on resume; the stage reached so far is kept.
		clear();
	}

	private void clear() {
		try {
			txtEdit01.setText("");
			txtEdit02.setText("");
			txtEdit03.setText("");
			txtEdit04.setText("");
			txtEdit01.requestFocus();
		} catch (Exception e) {}
	}

	/**
	 * Joins the four boxes in order, so 1, 2, 3 and 4 give 1234; an empty box adds nothing.
	 */
	private String getPasscode() {
		String value = "";
		try {
			value += txtEdit01.getText().toString();
			value += txtEdit02.getText().toString();
			value += txtEdit03.getText().toString();
			value += txtEdit04.getText().toString();
		} catch (Exception e) {}
		return value;
	}

	protected class DisableTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			// Returning true consumes the touch, so the box does not handle it further.
			return true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int config = newConfig.orientation;
		// Only portrait and landscape re-inflate the layout; renderView then rebinds the new views
		// and resets the stages.
		if (config == Configuration.ORIENTATION_PORTRAIT || config == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.activity_setting_passcode);
			renderView();
		}
	}
}
