/*
 * Formats a quota pair as a usage line: totalQuota is text holding either the word unlimited or a
 * number, and remainQuota is the amount left.
 */
package com.vallemex.tablet.vo;

import com.vallemex.common.util.ConvertUtil;

import java.text.DecimalFormat;

public class BandwidthUsageVO {

	public String totalQuota;
	public long remainQuota;

	public String getFormattedValue() throws Exception {

		String formattedValue;
		
		if ("unlimited".equals(totalQuota)) {
			
			formattedValue = "unlimited";
		}
		else {

			double remain = remainQuota;
			double total = Double.valueOf(totalQuota);
			// Example: total "1000" and remain 250 give 100 - 25 = 75, printed as "75% used of"
			// plus the formatted total; "###.##" drops trailing zeros and keeps at most two
			// decimals. Text that is not a number makes Double.valueOf throw.
			double percent = 100 - (remain / total) * 100;

			DecimalFormat percentFormat = new DecimalFormat("###.##");
			formattedValue = percentFormat.format(percent) + "% used of " + ConvertUtil.getFormattedFileSize(Long.valueOf(totalQuota));
		}
		
		return formattedValue;
	}

	@Override
	public String toString() {
		return String.format("BandwidthUsageVO [totalQuota=%s, remainQuota=%s]",
				totalQuota, remainQuota);
	}
}
