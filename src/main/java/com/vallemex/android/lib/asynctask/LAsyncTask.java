package com.vallemex.android.lib.asynctask;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Task of low priority (Constants.L_EXECUTOR), with its own pool.
 */
public abstract class LAsyncTask<Params, Progress, Result> extends ZAsyncTask<Params, Progress, Result> {

	public static final ThreadPoolExecutor POOL_EXECUTOR = newPool("LAsyncTask", 2, Thread.MIN_PRIORITY);

	public LAsyncTask() {
		super(POOL_EXECUTOR);
	}
}
