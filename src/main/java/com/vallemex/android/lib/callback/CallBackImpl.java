/*
 * newInstance supplies an anonymous subclass whose callback does nothing with its argument.
 */
package com.vallemex.android.lib.callback;

public abstract class CallBackImpl implements CallBack {

	/**
	 * 기본 콜백함수
	 */
	public static CallBack newInstance(){
		CallBack callback = new CallBackImpl(){
			@Override
			public void callback(Object object) {
			}
		};
		return callback;
	}
}
