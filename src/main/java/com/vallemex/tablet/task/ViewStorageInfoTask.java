/*
 * Fetches bandwidth and storage usage from StorageService on a background thread and writes them
 * as two lines into a Preference's summary. The text has the form "bandwidth : X", a newline, then
 * "disk size : Y", with X and Y taken from each value object's getFormattedValue.
 */
package com.vallemex.tablet.task;

import android.content.Context;
import android.preference.Preference;

import com.vallemex.android.lib.asynctask.DAsyncTask;
import com.vallemex.common.util.Logger;
import com.vallemex.tablet.logic.StorageService;
import com.vallemex.tablet.vo.BandwidthUsageVO;
import com.vallemex.tablet.vo.ValleMexStorageUsageVO;

public class ViewStorageInfoTask
extends DAsyncTask<String, Integer, String> {
	
	static String CNAME = ViewStorageInfoTask.class.getSimpleName();
	
	private Context c;
	private Preference preference;
	
	/**
	 * Static, so it is shared by every instance and keeps the last text built.
	 */
	static String result = null;
	
	public ViewStorageInfoTask(Context c, Preference preference) {
		this.c = c;
		this.preference = preference;
	}
	
	protected String doInBackground(String... param) {
		
		try {
			
			StorageService service = StorageService.create();
			BandwidthUsageVO band = service.getBandwidthUsage(c);
			ValleMexStorageUsageVO disk = service.getValleMexStorageUsage(c);
			
			Logger.d(CNAME, "bandwidth = " + band.toString());
			Logger.d(CNAME, "disk = " + disk.toString());
			
			result = "bandwidth : "  + band.getFormattedValue() + "\n";
			result += "disk size : " + disk.getFormattedValue();
			
		} catch (Exception err) {
			
		}
		
		// If either service call throws, the exception is ignored and the current value of result
		// is returned; onPostExecute leaves the summary untouched when that value is null.
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(this.preference != null && result != null) {
			this.preference.setSummary(result);
		}
	}
}
