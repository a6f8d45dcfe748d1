/*
 * Serializable description of a collection: id, icon resource, creation time, drawer name and
 * category, plus a selection flag. The two create factories differ only in the icon. The shorter
 * one always assigns filetype_folder_56, and the longer one takes any icon id. Neither factory
 * sets selected, so it starts false.
 */
package com.vallemex.tablet.vo;

import com.vallemex.tablet.R;

import java.io.Serializable;

public class CollectionVO implements Serializable {

	private static final long serialVersionUID = 4422720010818659894L;

	public int id;
	public int iconId;
	public long createdGmt;
	public String drawerName;
	public String category;
	public boolean selected;
	
	public static CollectionVO create(int id, long createdGmt, String drawerName, String category) {

		CollectionVO vo = new CollectionVO();
		vo.id = id;
		vo.iconId = R.drawable.filetype_folder_56;
		vo.createdGmt = createdGmt;
		vo.drawerName = drawerName;
		vo.category = category;

		return vo;
	}

	public static CollectionVO create(int id, int iconId, long createdGmt, String drawerName, String category) {
		CollectionVO vo = new CollectionVO();
		vo.id = id;
		vo.iconId = iconId;
		vo.createdGmt = createdGmt;
		vo.drawerName = drawerName;
		vo.category = category;

		return vo;
	}
	
	@Override
	public String toString() {
		
		return String.format("CollectionVO [id=%s, iconId=%s, createdGmt=%s, drawerName=%s, category=%s, selected=%s]",
				id, iconId, createdGmt, drawerName, category, selected);
	}
}
