/*
 * Keeps the app passcode and its lock switch in preferences through PrefsUtil. The lock flag is
 * stored as "1" or "0" under one key, and the passcode Base64-encoded under another. The flag and
 * the passcode are independent of each other, and a single instance created at class load is
 * shared through instance().
 */
package com.vallemex.tablet.logic;

import android.content.Context;

import com.vallemex.common.util.Base64Util;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.util.ValleMexException;

/**
 * SecurityService class, Security 관련 Service 로직 수행.......
 *
 */
public class SecurityService extends AbstractService {
	/**
	 * Created eagerly when the class loads; create() is protected, so instance() is the public way
	 * in.
	 */
	private static SecurityService instance = create();

	private SecurityService() {
		/* singleton option */
	}

	protected static SecurityService create() {
		return new SecurityService();
	}

	public static SecurityService instance() {
		return instance;
	}

	// passcode lock /////////////////////////////////////////////////////////////////
	public boolean lockPasscode(Context context) {
		boolean isSuccess = PrefsUtil.add(context, "vallemex_passcode_lock", "1");
		return isSuccess;
	}

	public boolean unlockPasscode(Context context) {
		boolean isSuccess = PrefsUtil.add(context, "vallemex_passcode_lock", "0");
		return isSuccess;
	}
	
	public boolean isLockPasscode(Context context) {
		boolean isSuccess = false;
		try {
			// Only the exact value "1" counts as locked. A missing value, or any exception while
			// reading preferences, gives false.
			String isLockMode = PrefsUtil.get(context, "vallemex_passcode_lock");
			if (!StringUtil.isEmpty(isLockMode) && isLockMode.equals("1")) isSuccess = true;
		} catch(Exception e){}
		
		return isSuccess;
	}
	
	// passcode value /////////////////////////////////////////////////////////////////
	public boolean isPasscodeEnable(Context context) {
		boolean isSuccess = false;
		
		try{
			String value = PrefsUtil.get(context, "vallemex_passcode_value");
			if (!StringUtil.isEmpty(value)) isSuccess = true; 
		} catch(Exception e){}
		
		return isSuccess;
	}
	
	public String getPasscode(Context context) throws Exception {
		String passCode = PrefsUtil.get(context, "vallemex_passcode_value");
		
		// Unlike isPasscodeEnable, this throws when nothing is stored. The stored text is
		// Base64-decoded back to what setPasscode received.
		if (StringUtil.isEmpty(passCode)) {
			throw new ValleMexException("passcode is null");
		}
		
		return Base64Util.decode(passCode);
	}
	
	public boolean setPasscode(Context context, String passCode) throws Exception {
		boolean isSuccess = false;

		// A null context or an empty passcode stores nothing and returns false.
		if (context != null && !StringUtil.isEmpty(passCode)) {
			String encodedPass = Base64Util.encode(passCode);
			isSuccess = PrefsUtil.add(context, "vallemex_passcode_value", encodedPass);
		}

		return isSuccess;
	}
	
	public boolean removePasscode(Context context) throws Exception {
		if (context == null) throw new ValleMexException("Context is null");
		boolean isSuccess = PrefsUtil.remove(context, "vallemex_passcode_value");
		return isSuccess;
	}
}
