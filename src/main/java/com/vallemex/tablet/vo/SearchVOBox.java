/*
 * Holds a list of SearchVO entries with index, count and totalCount numbers set by callers; items
 * starts as an empty list, not null.
 */
package com.vallemex.tablet.vo;

import java.util.ArrayList;

/**
 * 검색 VO box
 */
public class SearchVOBox {

	public int index;
	public int count;
	public int totalCount;
	public ArrayList<SearchVO> items = new ArrayList<SearchVO>();

	@Override
	public String toString() {
		return String.format("SearchVOBox [index=%s, count=%s, totalCount=%s, items=%s]", index, count, totalCount, items);
	}
}
