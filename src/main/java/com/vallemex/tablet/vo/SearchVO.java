/*
 * Holds one search hit, an entry whose dir flag marks a directory, and carries it between Android
 * components as a Parcelable. New instances come from newInstance; unpacked ones come from
 * CREATOR, which calls the parcel constructor and readFromParcel. writeToParcel and readFromParcel
 * must keep the same field order.
 */
package com.vallemex.tablet.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 검색 VO
 */
public class SearchVO extends BaseVO implements Parcelable {

	public String type = "";
	public String id = "";
	public String name = "";
	public String path = "";
	public boolean dir;
	public long size;
	public long modified;
	/**
	 * Not written to the parcel, so a copy rebuilt by CREATOR always has it false.
	 */
	public boolean selected;
	public String source = "";

	private SearchVO() {}

	private SearchVO(Parcel parcel) {
		readFromParcel(parcel);
	}

	public static SearchVO newInstance() {
		return new SearchVO();
	}

	private void readFromParcel(Parcel parcel) {
		this.type = parcel.readString();
		this.id = parcel.readString();
		this.name = parcel.readString();
		// Reads must follow writeToParcel's order, where source sits between name and path, unlike
		// the field declarations.
		this.source = parcel.readString();
		this.path = parcel.readString();
		// dir travels as the text "true" or "false"; parseBoolean turns anything else, null
		// included, into false.
		this.dir = Boolean.parseBoolean(parcel.readString());
		this.size = parcel.readLong();
		this.modified = parcel.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.type);
		parcel.writeString(this.id);
		parcel.writeString(this.name);
		parcel.writeString(this.source);
		parcel.writeString(this.path);
		parcel.writeString(String.valueOf(this.dir));
		parcel.writeLong(this.size);
		parcel.writeLong(this.modified);
	}

	@Override
	public String toString() {
		return String.format("SearchVO [type=%s, id=%s, name=%s, source=%s, path=%s, dir=%s, size=%s, modified=%s]",
				type, id, name, source, path, dir, size, modified);
	}

	public static final Creator<SearchVO> CREATOR = new Creator<SearchVO>() {
		@Override
		public SearchVO createFromParcel(Parcel source) {
			return new SearchVO(source);
		}

		@Override
		public SearchVO[] newArray(int size) {
			return new SearchVO[size];
		}
	};
}
