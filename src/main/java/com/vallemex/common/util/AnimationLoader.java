/*
 * Builds linear fade-in animations from 10% to full opacity and starts them on views; the short
 * one runs one second, the long one three seconds, and the custom one takes milliseconds from the
 * caller.
 */
package com.vallemex.common.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

public class AnimationLoader {
	
	private static final int TIME_SHORT=1000;
	private static final int TIME_LONG=3000;

	public static Animation getShortAnimation()
	{
		return getAnimation(TIME_SHORT);
	}
	public static Animation getLongAnimation()
	{
		return getAnimation(TIME_LONG);
	}
	/**
	 * A fresh animation is built per call, so views never share one animation object or its timing
	 * state.
	 */
	private static Animation getAnimation(int miliseconds)
	{
		Animation anim= new AlphaAnimation(0.1f,1.0f);
		anim.setDuration(miliseconds);
		anim.setInterpolator(new LinearInterpolator());
		
		return anim;
	}
	public static void startShort(View v)
	{
		// Null views are ignored rather than throwing.
		if (v!=null) v.startAnimation(getShortAnimation());
	}
	public static void startLong(View v)
	{
		if (v!=null) v.startAnimation(getLongAnimation());
	}
	public static void startCustom(View v, int mileseconds)
	{
		if (v!=null) v.startAnimation(getAnimation(mileseconds));
	}
}
