/*
 * Reads and writes Android system properties by calling the static get and set of
 * android.os.SystemProperties through reflection; failures are logged through ZLog rather than
 * thrown.
 */
package com.vallemex.android.lib;

import java.lang.reflect.Method;

public class AndroidProperties {
    static final String CNAME = AndroidProperties.class.getSimpleName();

    public static String get(String key) {
        String ret = "";

        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");

            if (SystemProperties != null) {
                // The single String parameter selects the one-argument get, and invoke takes a
                // null target because the method is static.
                Method get = SystemProperties.getDeclaredMethod("get", String.class);

                if (get != null) {
                    ret = (String) get.invoke(null, key);
                }
            }
        } catch (Exception e) {
            // Any reflection or invocation failure yields an empty string.
            ZLog.e(ZStackTracer.toString(e));
            ret = "";
        }

        return (ret);
    }

    public static void set(String key, String value) {
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");

            if (SystemProperties == null){
                ZLog.e("Cannot reflect android.os.SystemProperties");
            } else {
                Method set = SystemProperties.getDeclaredMethod("set", String.class, String.class);

                if (set == null){
                    ZLog.e("Cannot reflect method get on class android.os.SystemProperties");
                } else {
                    // Errors raised inside set reach the catch below wrapped by invoke, so callers
                    // cannot tell whether the write happened.
                    set.invoke(null, key, value);
                }
            }
        } catch(Exception e){
            ZLog.e(ZStackTracer.toString(e));
        }
    }
}
