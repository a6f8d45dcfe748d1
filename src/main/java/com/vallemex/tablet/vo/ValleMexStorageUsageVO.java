/*
 * Holds storage quota figures and builds a display line from them, e.g. "25% used of" followed by
 * the total size formatted by ConvertUtil.
 */
package com.vallemex.tablet.vo;

import com.vallemex.common.util.ConvertUtil;

import java.text.DecimalFormat;

/**
 * 저장 공간 사용량 정보
 */
public class ValleMexStorageUsageVO {

	public long totalQuota;
	public long storageQuota;
	public long storageUsed;

	public String getFormattedValue() throws Exception {

		double remain = (totalQuota - storageUsed);
		// The used share is 100 minus the free share: total 1000 and used 250 give remain 750, so
		// 75% free and 25% used.
		double percent = remain / Double.valueOf(totalQuota) * 100;
		double realPercent = 100 - percent;

		// Shows at most two decimals, so 33.3333 becomes 33.33.
		DecimalFormat df = new DecimalFormat("###.##");

		StringBuilder builder = new StringBuilder();
		builder.append(df.format(realPercent)).append("% used of ")
		.append(ConvertUtil.getFormattedFileSize(Long.valueOf(totalQuota).longValue()));

		return builder.toString();
	}

	@Override
	public String toString() {
		return String.format("ValleMexStorageUsageVO [totalQuota=%s, storageQuota=%s, storageUsed=%s]",
				totalQuota, storageQuota, storageUsed);
	}
}
