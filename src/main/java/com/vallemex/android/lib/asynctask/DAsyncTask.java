package com.vallemex.android.lib.asynctask;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Task of normal priority (Constants.N_EXECUTOR). AsyncTaskDispatcher reads the active count of its
 * pool.
 */
public abstract class DAsyncTask<Params, Progress, Result> extends ZAsyncTask<Params, Progress, Result> {

	public static final ThreadPoolExecutor POOL_EXECUTOR = newPool("DAsyncTask", 5, Thread.NORM_PRIORITY);

	public DAsyncTask() {
		super(POOL_EXECUTOR);
	}
}
