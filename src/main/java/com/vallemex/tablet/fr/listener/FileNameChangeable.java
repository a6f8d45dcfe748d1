/*
 * Callback contract with one method that receives a from string and a to string.
 */
package com.vallemex.tablet.fr.listener;

public interface FileNameChangeable {

	public abstract void change(String from, String to);

}
