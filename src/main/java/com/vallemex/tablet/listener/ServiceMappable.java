/*
 * Declares one no-argument callback, mapping, for implementers to supply.
 */
package com.vallemex.tablet.listener;

public interface ServiceMappable {

	public void mapping();
}
