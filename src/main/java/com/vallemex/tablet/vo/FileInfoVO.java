/*
 * Plain holder of file metadata; newInstance returns an empty object that callers fill field by
 * field, and toString lists every field for logging.
 */
package com.vallemex.tablet.vo;

public class FileInfoVO {
	
	public boolean isdir;
	public String fileName;
	public String source;
    public String description;
    public String path;
    public String tags;
    public String albums;
    /**
     * The long fields lastModified and size read 0 until set, and each String field reads null.
     */
    public long lastModified;
    public String type;
    public String alternateLink;
    public String thumbnailLink;
    public String embedLink;
    public long size;

	public static FileInfoVO newInstance() {
		return new FileInfoVO();
	}

	@Override
	public String toString() {

		return String
				.format("FileInfoVO [isdir=%s, fileName=%s, source=%s, description=%s, path=%s, tags=%s, albums=%s, lastModified=%s, type=%s, alternateLink=%s, thumbnailLink=%s, embedLink=%s, size=%s]",
						isdir, fileName, source, description, path, tags,
						albums, lastModified, type, alternateLink,
						thumbnailLink, embedLink, size);
	}
}
