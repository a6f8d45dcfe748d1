/*
 * Four paging ints, page, start, count and totalCount, that can travel as a Parcelable. The
 * no-argument create gives page 0, start 0, count 20 and totalCount 0. The four-argument create
 * starts from those defaults and then overwrites all four values. The parcel carries the ints in
 * the same order on write and on read.
 */
package com.vallemex.tablet.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class PagingVO implements Parcelable {

	public int page = 0;
	public int start = 0;
	public int count = 20;
	public int totalCount = 0;
	
	public static PagingVO create() {
		return new PagingVO();
	}
	
	private PagingVO() {
		
	}
	
	/**
	 * Field initializers run first, and readFromParcel then replaces every value with the one from
	 * the parcel.
	 */
	private PagingVO(Parcel source) {
		
		this.readFromParcel(source);
	}
	
	public static PagingVO create(int page, int start, int count, int totalCount) {
		
		PagingVO vo = PagingVO.create();
		vo.page = page;
		vo.start = start;
		vo.count = count;
		vo.totalCount = totalCount;
		
		return vo;
	}

	public static final Parcelable.Creator<PagingVO> CREATOR = new Parcelable.Creator<PagingVO>() {
		
		@Override
		public PagingVO createFromParcel(Parcel source) {
			return new PagingVO(source);
		}

		@Override
		public PagingVO[] newArray(int size) {
			return new PagingVO[size];
		}
	};
	
	private void readFromParcel(Parcel source) {
		
		page = source.readInt();
		start = source.readInt();
		count = source.readInt();
		totalCount = source.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(page);
		dest.writeInt(start);
		dest.writeInt(count);
		dest.writeInt(totalCount);
	}
	
	@Override
	public String toString() {
		
		return String.format("PagingVO [page=%s, start=%s, count=%s, totalCount=%s]", 
				page, start, count, totalCount);
	}
}
