/*
 * Plain holder of a folder entry, built empty by newInstance; toString labels folderId and
 * folderName as fileId and fileName.
 */
package com.vallemex.tablet.vo;

public class FolderVO {
	
	public String folderId;
	public String folderName;
	public boolean isDir;
	public long size;
	public long modified;
	
	public static FolderVO newInstance() {
		return new FolderVO();
	}

	@Override
	public String toString() {
		return String.format(
				"FolderVO [fileId=%s, fileName=%s, isDir=%s, size=%s, modified=%s]",
				folderId, folderName, isDir, size, modified);
	}
}
