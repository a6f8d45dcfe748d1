/*
 * Shows short, centred or long Android toasts from a string or a string-resource id. Each id
 * overload resolves the text with Context.getString and delegates to its string overload. Every
 * method returns silently on a null context and shows nothing for a message StrUtil.isEmpty
 * rejects. Any exception is logged through ZLog.e rather than rethrown, so a bad id or a toast
 * failure never reaches the caller.
 */
package com.vallemex.android.lib.wz;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.vallemex.android.lib.ZLog;
import com.vallemex.android.lib.ZStackTracer;
import com.vallemex.android.lib.str.StrUtil;

public class ToastFactory {

	public static void show(Context context, int res){
		try {
			if(context == null)
				return;
			// An unknown resource id makes getString throw, which the catch below logs instead of
			// showing a toast.
			show(context, context.getString(res));			
		} catch (Exception e) {
			ZLog.e(ZStackTracer.toString(e));
		}
	}

	public static void show(Context context, String msg){
		try {
			if(context == null){
				return;
			}
			if(!StrUtil.isEmpty(msg)){
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			ZLog.e(ZStackTracer.toString(e));
		}
	}

	public static void showCenter(Context context, int res){
		try {
			if(context == null)
				return;
			showCenter(context, context.getString(res));			
		} catch (Exception e) {
			ZLog.e(ZStackTracer.toString(e));
		}
	}

	public static void showCenter(Context context, String msg){
		try {
			if(context == null){
				return;
			}
			if(!StrUtil.isEmpty(msg)){
				Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
				// Centres the toast on screen with no x or y offset instead of the default
				// position.
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} catch (Exception e) {
			ZLog.e(ZStackTracer.toString(e));
		}
	}

	public static void showLong(Context context, int res){
		try {
			if(context == null)
				return;
			showLong(context, context.getString(res));
		} catch (Exception e) {
			ZLog.e(ZStackTracer.toString(e));
		}
	}

	public static void showLong(Context context, String msg){
		try {
			if(context == null){
				return;
			}
			if(!StrUtil.isEmpty(msg)){
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();		
			}
		} catch (Exception e) {
			ZLog.e(ZStackTracer.toString(e));
		}
	}

}
