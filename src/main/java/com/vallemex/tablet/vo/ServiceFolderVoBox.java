/*
 * Holds a list of ServiceFolderVO items with a code, a folderId and index, count and totalCount
 * numbers; items starts empty, and toString leaves out code and folderId.
 */
package com.vallemex.tablet.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 계정별 폴더 모델 집합
 */
public class ServiceFolderVoBox {

	public String code;
	public String folderId;
	public int index;
	public int count;
	public int totalCount;
	public List<ServiceFolderVO> items = new ArrayList<ServiceFolderVO>();

	@Override
	public String toString() {
		return String.format("ServiceFolderVoBox [index=%s, count=%s, totalCount=%s, items=%s]", index, count, totalCount, items);
	}
}
