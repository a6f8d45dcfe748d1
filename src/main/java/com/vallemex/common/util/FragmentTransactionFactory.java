/*
 * Builds fragment transactions from an activity's FragmentManager with a transition preset,
 * defaulting to a fade; the caller adds operations and must commit the transaction itself.
 */
package com.vallemex.common.util;

import android.app.Activity;
import android.app.FragmentTransaction;

public class FragmentTransactionFactory {

	
	public static FragmentTransaction create(Activity activity){
		return create(activity, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	}
	
	public static FragmentTransaction create (Activity activity, int transition){
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		ft.setTransition(transition);
		
		return ft;
	}
}
