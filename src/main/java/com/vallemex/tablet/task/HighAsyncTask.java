package com.vallemex.tablet.task;

import com.vallemex.android.lib.asynctask.ZAsyncTask;

import java.util.concurrent.Executor;

/**
 * Task whose pool is separate from android.os.AsyncTask's (Constants.HIGH_EXECUTOR), so its work
 * does not queue behind ordinary tasks.
 */
public abstract class HighAsyncTask<Params, Progress, Result> extends ZAsyncTask<Params, Progress, Result> {

	public static final Executor THREAD_POOL_EXECUTOR = newPool("HighAsyncTask", 5, Thread.NORM_PRIORITY + 1);

	public HighAsyncTask() {
		super(THREAD_POOL_EXECUTOR);
	}
}
