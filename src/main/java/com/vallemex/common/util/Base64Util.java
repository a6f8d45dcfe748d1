/*
 * Converts text to and from Base64 using UTF-8 bytes; Base64.DEFAULT output contains line breaks,
 * and decode accepts them.
 */
package com.vallemex.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Base64Util {

    public static String encode(String txt) throws UnsupportedEncodingException
    {
        return Base64.encodeToString(txt.getBytes("UTF-8"), Base64.DEFAULT);
    }
    
    public static String decode(String txt) throws UnsupportedEncodingException
    {
        return new String(Base64.decode(txt, Base64.DEFAULT), "UTF-8");
    }
    
}
