/*
 * Holds process-wide settings in static fields: a logging flag, the app package name and aliases
 * to three task classes' pool executors. initialize updates the first two and logs any failure
 * instead of throwing it.
 */
package com.vallemex.android.lib.consts;

import com.vallemex.android.lib.ZException;
import com.vallemex.android.lib.ZLog;
import com.vallemex.android.lib.ZStackTracer;
import com.vallemex.android.lib.asynctask.DAsyncTask;
import com.vallemex.android.lib.asynctask.HAsyncTask;
import com.vallemex.android.lib.asynctask.LAsyncTask;
import com.vallemex.android.lib.str.StrUtil;

import java.util.concurrent.Executor;

public class Constants {
	final static String CNAME = Constants.class.getSimpleName();
	
	public static boolean IS_LOGGABLE = false;
	
	/**
	 * Application Package 명.<br>
	 * 예. com.app<br>
	 */
	public static String APP_PACKAGE_NAME = "com.vallemex.android.lib";
	
	/**
	 * Read once when Constants initialises; if the source fields are reassigned later, these keep
	 * the old references.
	 */
	public static Executor L_EXECUTOR = LAsyncTask.POOL_EXECUTOR;
	public static Executor N_EXECUTOR = DAsyncTask.POOL_EXECUTOR;
	public static Executor H_EXECUTOR = HAsyncTask.POOL_EXECUTOR;

	
	private static Constants instance = new Constants();

	public static Constants getInstance() {
		return instance;
	}
	
	public void initialize(
			String appPackageName, 
			Boolean nIsLoggable // Log을 출력 할지 말지 설정한다.
			){
		
		try {
			
			// Set before validation, so an empty package name still updates logging; a null
			// Boolean fails unboxing here and leaves both fields unchanged.
			Constants.IS_LOGGABLE = nIsLoggable;

			if(StrUtil.isEmpty(appPackageName)){
				throw new ZException("class name is null");
			}else{
				Constants.APP_PACKAGE_NAME = appPackageName;
			}
			
		} catch (Exception e) {
			ZLog.e(ZStackTracer.toString(e));
		}
	}
	
}
