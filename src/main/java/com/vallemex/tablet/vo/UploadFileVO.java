/*
 * Describes one local file picked for upload; the nested comparator orders a list of them so the
 * most recently modified file comes first.
 */
package com.vallemex.tablet.vo;

import java.util.Comparator;

/**
 * 업로드할 파일들의 정보 VO
 */
public class UploadFileVO extends BaseVO {

	public int type = 1;
	public boolean selected;
	public String mediaId;
	public String fileFullPath;
	public long modified;
	public long duration;
	public long size;

	private UploadFileVO() {
	}

	public static UploadFileVO newInstance() {
		return new UploadFileVO();
	}

	@Override
	public String toString() {
		return "UploadFileVO [type=" + type + ", selected=" + selected
				+ ", mediaId=" + mediaId + ", fileFullPath=" + fileFullPath
				+ ", modified=" + modified + ", duration=" + duration
				+ ", size=" + size + "]";
	}

	/**
	 * 수정한 날짜가 최신인 순서대로 정렬
	 */
	public static class FileVOComparator implements Comparator<UploadFileVO> {

		@Override
		public int compare(UploadFileVO vo1, UploadFileVO vo2) {
			// Arguments are swapped to sort descending, e.g. modified 200 comes before 100;
			// Long.compare avoids the overflow that subtracting two longs could cause.
			return Long.compare(vo2.modified, vo1.modified);
		}
	}
}
