/*
 * Runs a four-digit keypad screen that removes the app passcode once the user re-enters it
 * correctly. renderView binds the four single-digit boxes and the keypad buttons, and it is called
 * again after each orientation change. Digit presses go through PasscodeOnClickListener to
 * addPasscode, which fills the first empty box. When the fourth box is filled, addPasscode
 * compares the joined code with the one from SecurityService, and on a match it unlocks, removes
 * the passcode and closes the screen. Touches on the boxes are consumed so that they never open
 * the soft keyboard, and the boxes are reset whenever the screen resumes or an attempt ends.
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

/**
 * 비밀번호 해제 관련
 */
public class PasscodeRemoveActivity extends Activity
{
    static final String CNAME = PasscodeRemoveActivity.class.getSimpleName();

    /**
     * The four boxes hold one digit each. addPasscode fills them left to right and remove empties
     * them right to left, so filled boxes always form a prefix starting at the first box.
     */
    private EditText txtEdit01 = null;
    private EditText txtEdit02 = null;
    private EditText txtEdit03 = null;
    private EditText txtEdit04 = null;

    /* ======================================================================== */
    /* LifeCycle
    /* ======================================================================== */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_setting_passcode);

        FlurryWrapper.onPageView();
        FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_passcode_remove));

        // The action bar can be absent depending on the window theme, so it is configured only
        // when present.
        if (getActionBar() != null)
        {
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setTitle(getString(R.string.lbl_passcode_remove));
        }

        renderView();
    }

    protected Context ctx()
    {
        return this;
    }

    void renderView()
    {
        txtEdit01 = (EditText)findViewById(R.id.activity_setting_passcode_num_1);
        // Focus starts on the first box because that is where addPasscode writes the first digit.
        txtEdit01.requestFocus();

        txtEdit02 = (EditText)findViewById(R.id.activity_setting_passcode_num_2);
        txtEdit03 = (EditText)findViewById(R.id.activity_setting_passcode_num_3);
        txtEdit04 = (EditText)findViewById(R.id.activity_setting_passcode_num_4);

        // 입력칸 터치 시 키보드가 뜨지 않도록 함
        txtEdit01.setOnTouchListener(new DisableTouchListener());
        // Each box gets its own listener instance. All four only hide the keyboard and swallow the
        // touch.
        txtEdit02.setOnTouchListener(new DisableTouchListener());
        txtEdit03.setOnTouchListener(new DisableTouchListener());
        txtEdit04.setOnTouchListener(new DisableTouchListener());

        ImageButton btn01 = (ImageButton)findViewById(R.id.activity_passcode_btn_01);
        btn01.setOnClickListener(PasscodeOnClickListener);

        ImageButton btn02 = (ImageButton)findViewById(R.id.activity_passcode_btn_02);
        btn02.setOnClickListener(PasscodeOnClickListener);

        ImageButton btn03 = (ImageButton)findViewById(R.id.activity_passcode_btn_03);
        btn03.setOnClickListener(PasscodeOnClickListener);

        ImageButton btn04 = (ImageButton)findViewById(R.id.activity_passcode_btn_04);
        btn04.setOnClickListener(PasscodeOnClickListener);

        ImageButton btn05 = (ImageButton)findViewById(R.id.activity_passcode_btn_05);
        btn05.setOnClickListener(PasscodeOnClickListener);

        ImageButton btn06 = (ImageButton)findViewById(R.id.activity_passcode_btn_06);
        btn06.setOnClickListener(PasscodeOnClickListener);

        ImageButton btn07 = (ImageButton)findViewById(R.id.activity_passcode_btn_07);
        btn07.setOnClickListener(PasscodeOnClickListener);

        ImageButton btn08 = (ImageButton)findViewById(R.id.activity_passcode_btn_08);
        btn08.setOnClickListener(PasscodeOnClickListener);

        ImageButton btn09 = (ImageButton)findViewById(R.id.activity_passcode_btn_09);
        btn09.setOnClickListener(PasscodeOnClickListener);

        ImageButton btn00 = (ImageButton)findViewById(R.id.activity_passcode_btn_00);
        btn00.setOnClickListener(PasscodeOnClickListener);

        ImageButton btnDel = (ImageButton)findViewById(R.id.activity_passcode_btn_del);
        // Delete has its own listener, so PasscodeOnClickListener only ever sees digit buttons.
        btnDel.setOnClickListener(DelPasscodeOnClickListener);
    }

    /* ======================================================================== */
    /* Method
    /* ======================================================================== */
    /**
     * passcode 추가
     */
    private void addPasscode(String code)
    {
        // The first empty box in order receives the digit. For example, with "3" and "7" already
        // entered, the next press goes to the third box. If all four are full, the press is
        // ignored.
        if (StringUtil.isEmpty(txtEdit01.getText().toString()))
        {
            txtEdit01.setText(code);
            txtEdit02.requestFocus();
        }
        else if (StringUtil.isEmpty(txtEdit02.getText().toString()))
        {
            txtEdit02.setText(code);
            txtEdit03.requestFocus();
        }
        else if (StringUtil.isEmpty(txtEdit03.getText().toString()))
        {
            txtEdit03.setText(code);
            txtEdit04.requestFocus();
        }
        else if (StringUtil.isEmpty(txtEdit04.getText().toString()))
        {
            txtEdit04.setText(code);

            // 네 자리가 모두 입력되면 저장된 passcode 와 비교
            boolean matched;
            try
            {
                // The comparison runs only once the fourth digit is in place, against the passcode
                // stored by SecurityService.
                String oCode = SecurityService.instance().getPasscode(ctx());

                if (StringUtil.isEmpty(oCode))
                {
                    // With no stored passcode this returns early, so the failure toast below is
                    // skipped. The finally block still clears the boxes.
                    return;
                }

                // The stored value must equal the four box texts joined in order, for example
                // "1","2","3","4" giving "1234".
                matched = oCode.equals(getPasscode());
                if (matched)
                {
                    // On a match the lock is released, the stored passcode is removed, a
                    // confirmation is shown, and the activity finishes.
                    SecurityService.instance().unlockPasscode(ctx());

                    SecurityService.instance().removePasscode(ctx());

                    ToastFactory.show(ctx(), getString(R.string.ok_passcode_unset));

                    finish();
                }
            }
            catch (Exception e)
            {
                // Any exception while reading or changing the passcode is treated as a mismatch,
                // so the user sees the failure toast.
                matched = false;
            }
            finally
            {
                // Clearing runs on every exit from the try, including the early return and a
                // successful match, so a wrong attempt restarts at the first box.
                clear();
            }

            if (!matched)
            {
                ToastFactory.show(ctx(), getString(R.string.err_passcode_fail));
            }
        }
    }

    /**
     * passcode 삭제
     */
    private void remove()
    {
        // Deletion scans from the last box backwards and empties only the last filled box, then
        // puts focus there. For example, with "3","7" entered, the second box is cleared and
        // focused.
        if (!StringUtil.isEmpty(txtEdit04.getText().toString()))
        {
            txtEdit04.setText("");
            txtEdit04.requestFocus();
        }
        else if (!StringUtil.isEmpty(txtEdit03.getText().toString()))
        {
            txtEdit03.setText("");
            txtEdit03.requestFocus();
        }
        else if (!StringUtil.isEmpty(txtEdit02.getText().toString()))
        {
            txtEdit02.setText("");
            txtEdit02.requestFocus();
        }
        else if (!StringUtil.isEmpty(txtEdit01.getText().toString()))
        {
            txtEdit01.setText("");
            txtEdit01.requestFocus();
        }
    }

    /* ======================================================================== */
    /* OnResume
    /* ======================================================================== */
    @Override
    public void onResume()
    {
        super.onResume();

        // Each time the screen resumes, it starts with empty boxes and focus on the first one.
        clear();
    }

    /**
     * 내용 삭제
     */
    private void clear()
    {
        // Exceptions raised while resetting the boxes are swallowed, so clear never throws to its
        // caller.
        try
        {
            txtEdit01.setText("");
            txtEdit02.setText("");
            txtEdit03.setText("");
            txtEdit04.setText("");

            txtEdit01.requestFocus();
        }
        catch (Exception e)
        {
        }
    }

    private String getPasscode()
    {
        // Builds the entered code by joining the box texts in order. If reading a box fails, the
        // digits gathered so far are returned.
        String code = "";

        try
        {
            code += txtEdit01.getText().toString();
            code += txtEdit02.getText().toString();
            code += txtEdit03.getText().toString();
            code += txtEdit04.getText().toString();
        }
        catch (Exception e)
        {
        }

        return code;
    }

    /* ======================================================================== */
    /* OnConfigurationChanged Override
    /* ======================================================================== */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Both orientations re-inflate the same layout and run renderView again, so the fields
        // point to the new views and previously typed digits are not carried over. Other
        // orientation values keep the current views.
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
            {
                setContentView(R.layout.activity_setting_passcode);
                renderView();
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT:
            {
                setContentView(R.layout.activity_setting_passcode);
                renderView();
                break;
            }
            default:
            {
                // do nothing
                break;
            }
        }
    }

    /* ======================================================================== */
    /* Inner Class
    /* ======================================================================== */
    protected class DisableTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Hides any keyboard already showing for this window.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            // Returning true consumes the touch, so the box never handles it itself. Digits can
            // only come from the keypad buttons.
            return true;
        }
    }

    /* ======================================================================== */
    /* ClickListener
    /* ======================================================================== */
    private View.OnClickListener PasscodeOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each button id maps to its digit through a string resource, and that string is what
            // addPasscode stores. Ids that match no digit button are ignored.
            if (v.getId() == R.id.activity_passcode_btn_00)
            {
                addPasscode(getString(R.string.lbl_passcode_0));
            }
            else if (v.getId() == R.id.activity_passcode_btn_01)
            {
                addPasscode(getString(R.string.lbl_passcode_1));
            }
            else if (v.getId() == R.id.activity_passcode_btn_02)
            {
                addPasscode(getString(R.string.lbl_passcode_2));
            }
            else if (v.getId() == R.id.activity_passcode_btn_03)
            {
                addPasscode(getString(R.string.lbl_passcode_3));
            }
            else if (v.getId() == R.id.activity_passcode_btn_04)
            {
                addPasscode(getString(R.string.lbl_passcode_4));
            }
            else if (v.getId() == R.id.activity_passcode_btn_05)
            {
                addPasscode(getString(R.string.lbl_passcode_5));
            }
            else if (v.getId() == R.id.activity_passcode_btn_06)
            {
                addPasscode(getString(R.string.lbl_passcode_6));
            }
            else if (v.getId() == R.id.activity_passcode_btn_07)
            {
                addPasscode(getString(R.string.lbl_passcode_7));
            }
            else if (v.getId() == R.id.activity_passcode_btn_08)
            {
                addPasscode(getString(R.string.lbl_passcode_8));
            }
            else if (v.getId() == R.id.activity_passcode_btn_09)
            {
                addPasscode(getString(R.string.lbl_passcode_9));
            }
        }
    };

    private View.OnClickListener DelPasscodeOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Removes the most recently entered digit.
            remove();
        }
    };
}
