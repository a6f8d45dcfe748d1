package com.vallemex.tablet.fr.grid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.vallemex.tablet.R;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;

import java.util.concurrent.Executor;

/**
 * 
 * BaseGridFM
 * 
 */
public class BaseGridFM extends Fragment {
	
	final String CNAME = getClass().getSimpleName();
	
	int page = 0;
	int start = 0;
	int count = 256;
	int totalCount = 0;

	/**
	 * The executor to use for executing AsyncTasks in parallel.
	 * To use standard serial executor, replace with AsyncTask.SERIAL_EXECUTOR
	 */
	final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
	
	/**
	 * Tasks can go to this HighAsyncTask pool or to the AsyncTask pool above.
	 */
	final Executor HIGH_EXECUTOR = HighAsyncTask.THREAD_POOL_EXECUTOR;

	protected View loadingView = null;
	protected View emptyView = null;

	protected LayoutInflater inflater = null;

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This logs a page view each time the fragment is created, including after recreation.
		FlurryWrapper.onPageView();

		// onCreate runs after the fragment is attached, so ctx() is non-null here.
		inflater = (LayoutInflater)ctx().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Both views are inflated once without a parent for reuse, and setMinimumHeight takes
		// pixels.
		loadingView = inflater.inflate(R.layout.common_list_loading_footer, null);
		loadingView.setMinimumHeight(60);

		emptyView = inflater.inflate(R.layout.fr_common_folder_blank, null);
		emptyView.setMinimumHeight(60);
	}

	/**
	 * if context is null, it could be caused crash
	 * @return
	 */
	protected Context ctx() {
		return getActivity();
	}

	/**
	 * if activity is null, it could be caused crash
	 * @return
	 */
	protected Activity activity() {
		return getActivity();
	}
}
