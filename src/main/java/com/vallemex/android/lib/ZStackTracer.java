/*
 * Renders a Throwable's full stack trace as a String by printing it through a PrintWriter onto a
 * StringWriter.
 */
package com.vallemex.android.lib;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZStackTracer {
    public static String toString (Throwable e) {
        String      rvalue  = "";
        StringWriter sWriter = new StringWriter();

        try {
            // stack trace as a string
            e.printStackTrace(new PrintWriter(sWriter));
            rvalue = sWriter.toString();
            // Drops the trailing newline. A null throwable fails inside the try and yields an
            // empty string.
            rvalue = rvalue.substring(0, rvalue.length()-1);    // cut \n
        } catch (Exception ex) {
        }

        return (rvalue);
    }
}
