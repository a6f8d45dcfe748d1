package com.vallemex.tablet.listener;

import com.vallemex.tablet.vo.CollectionVO;

/**
 * Callbacks for when a collection is added, removed or updated.
 */
public interface CollectionListener {

	/**
	 * added.
	 * 
	 * @param collectionVO
	 * @return void
	 */
	public void added(CollectionVO collectionVO);

	/**
	 * removed.
	 * 
	 * @param collectionVO
	 * @return void
	 */
	public void removed(CollectionVO collectionVO);

	/**
	 * updated.
	 * 
	 * @return void
	 */
	public void updated();
}
