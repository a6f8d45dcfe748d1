/*
 * Callback contract with one no-argument method, which NonConnectListener calls when the network
 * is available.
 */
package com.vallemex.tablet.fr.listener;

public interface Initializable {

	public abstract void initialize();

}
