/*
 * Collection entry that wraps a CollectionContentFileVO together with the entry's id, the time it
 * was added and a selection flag, all carried as a Parcelable. The field order in writeToParcel
 * and readFromParcel must match. The nested file object goes through writeParcelable, which
 * records its class name so that readParcelable can find CollectionContentFileVO.CREATOR.
 */
package com.vallemex.tablet.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class CollectionContentVO extends BaseVO implements Parcelable {

	public int id;
	public long addedGmt;
	public boolean selected;
	public CollectionContentFileVO fileVO;
	
	public static CollectionContentVO create() {
		return new CollectionContentVO();
	}

	private CollectionContentVO() {
		
	}
	
	private CollectionContentVO(Parcel source) {
		readFromParcel(source);
	}
	
	public static final Parcelable.Creator<CollectionContentVO> CREATOR = new Parcelable.Creator<CollectionContentVO>() {

		@Override
		public CollectionContentVO createFromParcel(Parcel source) {
			return new CollectionContentVO(source);
		}

		@Override
		public CollectionContentVO[] newArray(int size) {
			return new CollectionContentVO[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	private void readFromParcel(Parcel source) {
		
		id = source.readInt();
		addedGmt = source.readLong();
		// selected travels as "true" or "false" text, in the same way as dir in the file object.
		selected = Boolean.parseBoolean(source.readString());
		// The class loader is needed to resolve the nested Parcelable's class by name; a null
		// fileVO is written as null and read back as null.
		fileVO = source.readParcelable(CollectionContentVO.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(id);
		dest.writeLong(addedGmt);
		dest.writeString(String.valueOf(selected));
		dest.writeParcelable(fileVO, flags);
	}
	
	@Override
	public String toString() {
		
		return String.format("CollectionContentVO [id=%s, addedGmt=%s, selected=%s, fileVO=%s]", 
				id, addedGmt, selected, fileVO);
	}
}
