/*
 * Single-method contract for receiving an untyped result object.
 */
package com.vallemex.android.lib.callback;

public interface CallBack {
	void callback(Object object);
}
