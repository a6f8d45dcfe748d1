/*
 * Starts a FragmentTransaction on an Activity's fragment manager with a transition already set,
 * fading by default; callers add the operations and commit it themselves.
 */
package com.vallemex.android.lib;

import android.app.Activity;
import android.app.FragmentTransaction;

public class FragmentTransactionFactory {

    // static method
    public static FragmentTransaction create(Activity activity) {
        return create(activity, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }

    public static FragmentTransaction create(Activity activity, int transition) {
        FragmentTransaction frt = activity.getFragmentManager().beginTransaction();
        frt.setTransition(transition);
        return frt;
    }

}
