package com.vallemex.tablet.listener;

/**
 * Called after a folder has been created.
 */
public interface CreateFolderListener {

	/**
	 * created.
	 * 
	 * @return void
	 */
	public void created();
}
