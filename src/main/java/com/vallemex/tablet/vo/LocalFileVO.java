/*
 * Describes a file on the device filesystem and carries it between components as a Parcelable.
 * newInstance copies the directory flag, name, absolute path, modification time and length from a
 * java.io.File; null gives an object with default values. writeToParcel and readFromParcel must
 * keep the same field order, and both booleans travel as "true" or "false" text.
 */
package com.vallemex.tablet.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class LocalFileVO extends BaseVO implements Parcelable {

	public boolean selected;
	public boolean isDir;
	public String fileName;
	public String fileFullPath;
	public long lastModified;
	public long size;
	
	public static LocalFileVO newInstance(File file) {
		
		LocalFileVO instance = new LocalFileVO();

		if (file != null) {
			instance.isDir = file.isDirectory();
			instance.fileName = file.getName();
			instance.fileFullPath = file.getAbsolutePath();
			// File.lastModified and File.length return 0 when the path does not exist or cannot be
			// read, so a missing file yields 0 for both.
			instance.lastModified = file.lastModified();
			instance.size = file.length();
		}
		
		return instance;
	}
	
	private LocalFileVO() {
		
	}
	
	private LocalFileVO(Parcel source) {
		readFromParcel(source);
	}
	
	public static final Parcelable.Creator<LocalFileVO> CREATOR = new Parcelable.Creator<LocalFileVO>() {

		@Override
		public LocalFileVO createFromParcel(Parcel source) {
			return new LocalFileVO(source);
		}

		@Override
		public LocalFileVO[] newArray(int size) {
			return new LocalFileVO[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	private void readFromParcel(Parcel source) {
		
		// parseBoolean turns anything other than "true" in any case, including null, into false.
		selected = Boolean.parseBoolean(source.readString());
		isDir = Boolean.parseBoolean(source.readString());
		fileName = source.readString();
		fileFullPath = source.readString();
		lastModified = source.readLong();
		size = source.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(String.valueOf(selected));
		dest.writeString(String.valueOf(isDir));
		dest.writeString(fileName);
		dest.writeString(fileFullPath);
		dest.writeLong(lastModified);
		dest.writeLong(size);
	}
	
	@Override
	public String toString() {
		
		// The log label reads DownloadFileVO, and isDir is left out of the output.
		return String.format("DownloadFileVO [selected=%s, fileName=%s, fileFullPath=%s, lastModified=%s, size=%s]", 
				selected, fileName, fileFullPath, lastModified, size);
	}
}
