/*
 * Pairs a resource id with a name and category, and adds a selection flag that starts false. The
 * field initializers run before the constructor body, so passing null through create leaves name
 * or category null despite the "" defaults.
 */
package com.vallemex.tablet.vo;

public class MetaFileVO {
	
	public int resId;
	public String name = "";
	public String category = "";
	public boolean selected;
	
	private MetaFileVO (int resId, String name, String category) {
		this.resId = resId;
		this.name = name;
		this.category = category;
	}
	
	public static MetaFileVO create(int resId, String name, String category) {
		
		return new MetaFileVO(resId, name, category);
	}

	@Override
	public String toString() {
		
		return String.format("MetaFileVO [resId=%s, name=%s, category=%s]", resId, name, category);
	}
}
