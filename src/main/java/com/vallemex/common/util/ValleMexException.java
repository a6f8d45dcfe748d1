/*
 * Checked exception for the app's utilities; one constructor also reacts to an authentication
 * error message by clearing the stored passcode.
 */
package com.vallemex.common.util;

import android.content.Context;

import com.vallemex.android.lib.ZLog;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.SecurityService;

public class ValleMexException extends Exception{
	private static final long serialVersionUID = -9143085180934686633L;

	public ValleMexException(String msg) {
		super(msg);
	}
	
	public ValleMexException(Context context, String msg) {
		super(msg);
		// Only an exact match with AuthService.ERROR_AUTH_INFO removes the passcode. A failure
		// there is logged and does not stop construction.
		if(AuthService.ERROR_AUTH_INFO.equals(msg)){
			try{
				SecurityService.instance().removePasscode(context);
			}catch(Exception e){ZLog.e(msg, e);}
		}
	}
	
	public ValleMexException(Exception e) {
		super(e);
	}
}
