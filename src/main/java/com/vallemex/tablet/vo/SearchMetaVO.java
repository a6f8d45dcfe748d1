/*
 * Holds an image id, title, category and count set through create, with a selected flag that
 * starts false. arrowId defaults to the arrow_icon drawable until a caller changes it. toString
 * leaves out category and selected.
 */
package com.vallemex.tablet.vo;

import com.vallemex.tablet.R;

public class SearchMetaVO {

	public int imageId;
	public String title;
	public String category;
	public boolean selected;

	public int count;
	public int arrowId = R.drawable.arrow_icon;

	private SearchMetaVO(int imageId, String title, String category, int count) {
		this.imageId = imageId;
		this.title = title;
		this.category = category;
		this.count = count;
	}

	public static SearchMetaVO create(int imageId, String title,
			String category, int count) {

		return new SearchMetaVO(imageId, title, category, count);
	}

	@Override
	public String toString() {
		return String.format(
				"SearchMetaVO [imageId=%s, title=%s, count=%s, arrowId=%s]",
				imageId, title, count, arrowId);
	};

}
