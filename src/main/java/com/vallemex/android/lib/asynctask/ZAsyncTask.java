package com.vallemex.android.lib.asynctask;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared base of DAsyncTask, HAsyncTask, LAsyncTask and the app's HighAsyncTask. It keeps the
 * contract of android.os.AsyncTask: onPreExecute runs on the calling thread, doInBackground on a
 * pool thread, onProgressUpdate and onPostExecute on the main thread. Each subclass passes its own
 * pool, which execute() uses, so the classes do not queue behind each other.
 * A task runs once. After cancel, onPostExecute and pending progress updates are not called.
 */
public abstract class ZAsyncTask<Params, Progress, Result> {

	private final Executor defaultExecutor;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AtomicBoolean started = new AtomicBoolean();
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private final FutureTask<Result> future;
	private Params[] params;

	protected ZAsyncTask(Executor defaultExecutor) {
		this.defaultExecutor = defaultExecutor;
		this.future = new FutureTask<Result>(new Callable<Result>() {
			public Result call() throws Exception {
				Result result = null;
				try {
					result = doInBackground(params);
				} catch (Throwable t) {
					// A failed run counts as cancelled, so onPostExecute is skipped.
					cancelled.set(true);
					throw t;
				} finally {
					postResult(result);
				}
				return result;
			}
		}) {
			@Override
			protected void done() {
				try {
					get();
				} catch (ExecutionException e) {
					// Surfaces the error on the pool thread, as android.os.AsyncTask does.
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				} catch (CancellationException e) {
				} catch (InterruptedException e) {
				}
			}
		};
	}

	/**
	 * A pool of daemon threads with the given name and priority. Idle threads end after 30 seconds.
	 */
	protected static ThreadPoolExecutor newPool(final String name, int threads, final int priority) {
		ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					private final AtomicInteger count = new AtomicInteger(1);

					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, name + " #" + count.getAndIncrement());
						t.setDaemon(true);
						t.setPriority(priority);
						return t;
					}
				});
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	public final boolean isCancelled() {
		return cancelled.get();
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled.set(true);
		return future.cancel(mayInterruptIfRunning);
	}

	/**
	 * Runs on the pool of the task's class.
	 */
	@SafeVarargs
	public final ZAsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(defaultExecutor, params);
	}

	/**
	 * Calls onPreExecute on this thread, then hands doInBackground to exec.
	 * @throws IllegalStateException if the task was already executed
	 */
	@SafeVarargs
	public final ZAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		if (!started.compareAndSet(false, true)) {
			throw new IllegalStateException("Cannot execute task: a task can be executed only once");
		}
		onPreExecute();
		this.params = params;
		exec.execute(future);
		return this;
	}

	/**
	 * Called from doInBackground; onProgressUpdate gets the values on the main thread.
	 */
	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		if (!isCancelled()) {
			handler.post(new Runnable() {
				public void run() {
					if (!isCancelled()) {
						onProgressUpdate(values);
					}
				}
			});
		}
	}

	private void postResult(final Result result) {
		handler.post(new Runnable() {
			public void run() {
				if (!isCancelled()) {
					onPostExecute(result);
				}
			}
		});
	}
}
