package com.vallemex.android.lib.asynctask;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Task of high priority (Constants.H_EXECUTOR), with its own pool.
 */
public abstract class HAsyncTask<Params, Progress, Result> extends ZAsyncTask<Params, Progress, Result> {

	public static final ThreadPoolExecutor POOL_EXECUTOR = newPool("HAsyncTask", 5, Thread.NORM_PRIORITY + 1);

	public HAsyncTask() {
		super(POOL_EXECUTOR);
	}
}
