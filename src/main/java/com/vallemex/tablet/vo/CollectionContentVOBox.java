/*
 * Groups a list of CollectionContentVO with three counters; lists starts as an empty ArrayList, so
 * callers can add to it without a null check.
 */
package com.vallemex.tablet.vo;

import java.util.ArrayList;

public class CollectionContentVOBox {
	
	public int index;
	public int count;
	public int totalCount;
	public ArrayList<CollectionContentVO> lists = new ArrayList<CollectionContentVO>();
	
	@Override
	public String toString() {
		
		return String.format("CollectionContentVOBox [index=%s, count=%s, totalCount=%s, lists=%s]", 
				index, count, totalCount, lists);
	}
	
	

}
