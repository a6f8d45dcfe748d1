/*
 * Adds a login check on resume: after the base passcode check, a user who isn't logged in has the
 * account removed and is sent to IndexActivity.
 */
package com.vallemex.tablet;

import android.content.Intent;
import android.os.Bundle;

import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.tablet.logic.AuthService;

public abstract class AbstractAuthActivity extends AbstractActivity {
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
        if (!AuthService.isLogined(ctx())) {
            try {
                ValleMexAuthenticator.removeAccount(ctx());
                ctx().startActivity(new Intent(ctx(), IndexActivity.class));
            } catch (Exception ex) {
                Logger.e(CNAME, ExceptionUtil.exception(ex));
            }
        }
    }
    
}
