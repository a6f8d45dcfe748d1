/*
 * Pairs a result code with two SearchVOBox holders, folderBox and fileBox, both created empty so
 * callers can add items without null checks.
 */
package com.vallemex.tablet.vo;

/**
 * 검색 VO Box
 */
public class SearchVOBoxBox {

	public String code;
	public SearchVOBox folderBox = new SearchVOBox();
	public SearchVOBox fileBox = new SearchVOBox();

	@Override
	public String toString() {
		return String.format("SearchVOBoxBox [code=%s, folderBox=%s, fileBox=%s]", code, folderBox, fileBox);
	}
}
