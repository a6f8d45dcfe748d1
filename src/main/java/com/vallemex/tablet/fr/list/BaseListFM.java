/*
 * Base list fragment that builds three standalone footer views (disconnected, blank folder,
 * loading) once per instance in onCreate and gives subclasses helpers to show one of them. Each
 * helper turns the list inert (not clickable, disabled, no dividers, transparent background),
 * attaches the footer and then installs the adapter it is given. Subclasses launch their loading
 * tasks on one of the two executor fields and override getAdapter to expose their adapter.
 */
package com.vallemex.tablet.fr.list;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.vallemex.tablet.R;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;

import java.util.concurrent.Executor;

public class BaseListFM extends ListFragment {

	final String CNAME = getClass().getSimpleName();

	int page = 0;
	int start = 0;
	int count = 256; // default count
	int totalCount = 0;

	/**
	 * Two pools are kept; CloudListFM runs both of its list-loading tasks on HIGH_EXECUTOR.
	 */
	final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
	final Executor HIGH_EXECUTOR = HighAsyncTask.THREAD_POOL_EXECUTOR;

	View disconnectView = null;
	View emptyView = null;
	View loadingView = null;

	LayoutInflater inflater = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryWrapper.onPageView();

		// ctx() is getActivity(), so this needs the fragment to be attached, which holds during
		// onCreate.
		this.inflater = (LayoutInflater) ctx().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent so each can later be attached as a list footer; every view
		// exists once per fragment and is reused by the helpers.
		this.disconnectView = inflater.inflate(
				R.layout.fr_common_disconnected_layout, null);
		this.emptyView = inflater.inflate(R.layout.fr_common_folder_blank, null);
		this.loadingView = inflater.inflate(R.layout.fr_common_loading_layout,
				null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getListView needs the content view, which exists by onActivityCreated because
		// onCreateView runs first.
		super.getListView().setHorizontalScrollBarEnabled(false);
	}

	protected Context ctx() {
		return getActivity();
	}

	protected Activity activity() {
		return getActivity();
	}

	void showDisconnectView(ListView listView, ListAdapter adapter) {

		listView.setClickable(false);
		listView.setEnabled(false);
		listView.setDividerHeight(0);
		listView.setBackgroundColor(Color.TRANSPARENT);
		// The footer goes in before setListAdapter, the order ListView on older Android versions
		// requires.
		listView.addFooterView(disconnectView);
		setListAdapter(adapter);
	}

	void showBlankView(ListView listView, ListAdapter adapter) {

		listView.setClickable(false);
		listView.setEnabled(false);
		listView.setDividerHeight(0);
		listView.setBackgroundColor(Color.TRANSPARENT);
		// An earlier blank view may have added the footer already; it is added once.
		listView.removeFooterView(emptyView);
		listView.addFooterView(emptyView);
		setListAdapter(adapter);
	}

	/**
	 * Returns null here; subclasses return the adapter they hold.
	 */
	public BaseAdapter getAdapter() {
		return null;
	}
}
