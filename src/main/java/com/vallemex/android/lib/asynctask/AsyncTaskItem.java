/*
 * Pairs a DAsyncTask with the string arguments that the dispatcher later passes to
 * executeOnExecutor.
 */
package com.vallemex.android.lib.asynctask;

import java.util.Arrays;

public class AsyncTaskItem {
	
	public DAsyncTask task;
	public String[] strArray;
	
	public static AsyncTaskItem newInstance(final DAsyncTask task, String... strArray){
		AsyncTaskItem item = new AsyncTaskItem();
		item.task = task;
		item.strArray = strArray;
		
		return item;
	}
	
	/**
	 * Cancels the task of the item passed in, not the task held by this instance.
	 */
	public void close(AsyncTaskItem item){
		item.task.cancel(true);
	}

	@Override
	public String toString() {
		return String.format("AsyncTaskItem [task=%s, objArray=%s]", task,
				Arrays.toString(strArray));
	}

}
