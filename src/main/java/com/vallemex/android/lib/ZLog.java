/*
 * Wraps android.util.Log so that every message is tagged with the calling class, method and line,
 * read from the current stack. Each level has a plain and a Throwable overload. All of them are
 * silenced when Constants.IS_LOGGABLE is false, and the stack walk then does not run at all,
 * because format() is only evaluated inside that check.
 */
package com.vallemex.android.lib;

import com.vallemex.android.lib.consts.Constants;

public class ZLog {

    // tag as Class.method(line) of the caller
    private static String format() {
        String s = "";

        try {
            // Index 4 counts past the frames of the stack walk itself, format and the public level
            // method, landing on ZLog's caller; calling format from another depth would tag the
            // wrong frame. A name such as com.x.Foo is cut to Foo, giving tags like Foo.run(42),
            // and any failure returns what was built so far.
            String className = Thread.currentThread().getStackTrace()[4].
                getClassName();        
            className = className.substring(className.lastIndexOf(".") + 1);       
            s += className;
            s += ".";
            s += Thread.currentThread().getStackTrace()[4].getMethodName();
            int l = Thread.currentThread().getStackTrace()[4].getLineNumber();       
            s += "(" +l +")";
        } catch (Exception e) {
        }    

        return (s);
    }

    public static void v(String s) {
        if (Constants.IS_LOGGABLE) {
            android.util.Log.v(format(), s);
        }
    }

    public static void v(String s, Throwable e) {
        if (Constants.IS_LOGGABLE) {
            android.util.Log.v(format(), s, e);
        }
    }

    public static void d(String s) {
        if (Constants.IS_LOGGABLE) {
            android.util.Log.d(format(), s);
        }
    }

    public static void d(String s, Throwable e) {
        if (Constants.IS_LOGGABLE) {
            android.util.Log.d(format(), s, e);
        }
    }

    public static void i(String s) {
        if (Constants.IS_LOGGABLE) {
            android.util.Log.i(format(), s);
        }
    }

    public static void i(String s, Throwable e) {
        if (Constants.IS_LOGGABLE) {
            android.util.Log.i(format(), s, e);
        }
    }

    public static void w(String s) {
        if (Constants.IS_LOGGABLE) {
            android.util.Log.w(format(), s);
        }
    }

    public static void w(String s, Throwable e) {
        if (Constants.IS_LOGGABLE) {
            android.util.Log.w(format(), s, e);
        }
    }

    public static void e(String s) {
        if (Constants.IS_LOGGABLE) {
            android.util.Log.e(format(), s);
        }
    }

    public static void e(String s, Throwable e) {
        if (Constants.IS_LOGGABLE) {
            android.util.Log.e(format(), s, e);
        }
    }
}
