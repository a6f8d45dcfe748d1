/*
 * Runs a runnable on a view's next animation frame by calling postOnAnimation through reflection.
 */
package uk.co.senab.photoview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void postOnAnimation(View view, Runnable runnable) {
		// Any failure, including a missing method, is swallowed, so in that case the runnable is
		// simply not posted.
		try {
			Method postOnAnimation = view.getClass().getMethod("postOnAnimation", Runnable.class);
			postOnAnimation.invoke(view, runnable);
		} catch (Exception e) {
			
		}
	}
}
