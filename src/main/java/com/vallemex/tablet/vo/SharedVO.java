/*
 * Describes one shared item and implements Serializable, so it can be written and read back with
 * Java object streams.
 */
package com.vallemex.tablet.vo;

import java.io.Serializable;

/**
 * 공유 정보 VO
 */
public class SharedVO implements Serializable {

	/**
	 * Fixed so that serialized copies still load after compatible edits to the class.
	 */
	private static final long serialVersionUID = -4274077212989504790L;

	public String fileId;
	public int shareId;
	public boolean dir;
	public String location;
	public int views;
	public String fileName;
	public long expDate;
	public String url;
	public boolean selected;

	@Override
	public String toString() {
		return String.format("SharedVO [fileId=%s, shareId=%s, dir=%s, location=%s, views=%s, fileName=%s"
					+ ", expDate=%s, url=%s]",
				fileId, shareId, dir, location, views, fileName, expDate, url);
	}
}
