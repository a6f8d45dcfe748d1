package com.vallemex.tablet.listener;

/**
 * Called with the link id after a shared link is removed.
 */
public interface SharedListener {

	/**
	 * removed.
	 * 
	 * @param linkId
	 * @return void
	 */
	public void removed(int linkId);
}
