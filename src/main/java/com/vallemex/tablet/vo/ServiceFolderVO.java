/*
 * Describes one entry of an account's folder listing and moves it between Android components as a
 * Parcelable. CREATOR rebuilds an instance through the private parcel constructor. That
 * constructor reads the fields in exactly the order writeToParcel wrote them: size, id, created,
 * modified, dir, name.
 */
package com.vallemex.tablet.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 계정별 폴더 모델
 */
public class ServiceFolderVO extends BaseVO implements Parcelable {

	public long size;
	public String id = "";
	public long created;
	public long modified;
	public boolean dir;
	public String name = "";
	/**
	 * Not parceled, so an unpacked copy always starts unselected.
	 */
	public boolean selected = false;

	private ServiceFolderVO() {}

	private ServiceFolderVO(Parcel parcel) {
		readFromParcel(parcel);
	}

	public static ServiceFolderVO newInstance() {
		return new ServiceFolderVO();
	}

	private void readFromParcel(Parcel parcel) {
		this.size = parcel.readLong();
		this.id = parcel.readString();
		this.created = parcel.readLong();
		this.modified = parcel.readLong();
		// The boolean is sent as text; parseBoolean turns "true" back into true and any other
		// value into false.
		this.dir = Boolean.parseBoolean(parcel.readString());
		this.name = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(this.size);
		parcel.writeString(this.id);
		parcel.writeLong(this.created);
		parcel.writeLong(this.modified);
		parcel.writeString(String.valueOf(this.dir));
		parcel.writeString(this.name);
	}

	@Override
	public String toString() {
		return String.format("ServiceFolderVO [size=%s, id=%s, created=%s, modified=%s, dir=%s, name=%s]",
				size, id, created, modified, dir, name);
	}

	public static final Creator<ServiceFolderVO> CREATOR = new Creator<ServiceFolderVO>() {

		@Override
		public ServiceFolderVO createFromParcel(Parcel source) {
			return new ServiceFolderVO(source);
		}

		@Override
		public ServiceFolderVO[] newArray(int size) {
			return new ServiceFolderVO[size];
		}
	};
}
