/*
 * Single-method contract for anything that can be triggered to perform its action.
 */
package com.vallemex.tablet.actor;

public interface Actionable {
	public void act();
}
