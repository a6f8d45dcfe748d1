/*
 * Describes a file or folder inside a collection and carries it between Android components as a
 * Parcelable. A Parcel holds no field names, so writeToParcel and readFromParcel must handle the
 * same fields in exactly the same order and types. CREATOR rebuilds an instance through the
 * private Parcel constructor, and create returns an empty object for callers to fill.
 */
package com.vallemex.tablet.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class CollectionContentFileVO implements Parcelable {

	public String id;
	public long modifiedGmt;
	public long createdGmt;
	public boolean dir;
	public String name;
	public String pid;
	/**
	 * size is an int, so it can hold values only up to Integer.MAX_VALUE.
	 */
	public int size;

	public static CollectionContentFileVO create() {
		return new CollectionContentFileVO();
	}

	private CollectionContentFileVO() {
		
	}
	
	private CollectionContentFileVO(Parcel source) {
		readFromParcel(source);
	}
	
	public static final Parcelable.Creator<CollectionContentFileVO> CREATOR = new Parcelable.Creator<CollectionContentFileVO>() {

		@Override
		public CollectionContentFileVO createFromParcel(Parcel source) {
			return new CollectionContentFileVO(source);
		}

		@Override
		public CollectionContentFileVO[] newArray(int size) {
			return new CollectionContentFileVO[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	private void readFromParcel(Parcel source) {
		
		id = source.readString();
		modifiedGmt = source.readLong();
		createdGmt = source.readLong();
		// dir travels as the text "true" or "false"; parseBoolean turns anything other than "true"
		// in any case, including null, into false.
		dir = Boolean.parseBoolean(source.readString());
		name = source.readString();
		pid = source.readString();
		size = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(id);
		dest.writeLong(modifiedGmt);
		dest.writeLong(createdGmt);
		dest.writeString(String.valueOf(dir));
		dest.writeString(name);
		dest.writeString(pid);
		dest.writeInt(size);
	}
	
	@Override
	public String toString() {
		
		return String.format("CollectionContentFileVO [id=%s, modifiedGmt=%s, createdGmt=%s, dir=%s, name=%s, pid=%s, size=%s]", 
				id, modifiedGmt, createdGmt, dir, name, pid, size);
	}
}
