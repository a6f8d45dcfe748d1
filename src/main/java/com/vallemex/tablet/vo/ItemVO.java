/*
 * Adds id, name, a directory flag, size and times to the code and message fields inherited from
 * AbstractVO.
 */
package com.vallemex.tablet.vo;

public class ItemVO extends AbstractVO {
	
	public String id;
	public String name;
	public boolean dir;
	public long size;
	public long created;
	public long modified;

	@Override
	public String toString() {

		// AbstractVO has no toString of its own, so this prints the Object default of class name
		// and hash, not code or message.
		return String
				.format("ItemVO [id=%s, name=%s, dir=%s, size=%s, created=%s, modified=%s, toString()=%s]",
						id, name, dir, size, created, modified,
						super.toString());
	}
}
