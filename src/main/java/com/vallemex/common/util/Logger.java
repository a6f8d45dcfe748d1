/*
 * Each of the five levels has a two-argument form that forwards to a three-argument form, and the
 * three-argument bodies are empty, so nothing is written anywhere.
 */
package com.vallemex.common.util;

public class Logger {

	static String TAG = "ValleMex";
	
	/**
	 * Passes the shared TAG as the first argument and the caller's className as the second.
	 */
	public static void d(String className, String msg){
		d(TAG, className, msg);
	}
	
	public static void d(String className, String tag, String msg){
	}
	
	public static void i(String className, String msg){
		i(TAG, className, msg);
	}
	
	public static void i(String className, String tag, String msg){
	}
	
	public static void v(String className, String msg){
		v(TAG, className, msg);
	}
	
	public static void v(String className, String tag, String msg){
	}
	
	public static void e(String className, String msg){
		e(TAG, className, msg);
	}
	
	public static void e(String className, String tag, String msg){
	}
	
	public static void w(String className, String msg){
		w(TAG, className, msg);
	}
	
	public static void w(String className, String tag, String msg){
	}
}
