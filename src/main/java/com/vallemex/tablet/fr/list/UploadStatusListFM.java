/*
 * Shows the signed-in user's upload records as one list built from three database queries, for
 * queued, failed and completed records, with a label row before each group. initialize starts a
 * GetUploadStatusTask on the serial executor. Its background step reads the user id, runs the
 * queries and assembles the rows. Its onPostExecute then replaces the list adapter, or opens
 * IndexActivity when the login check fails. When failed records exist, a non-selectable message
 * header sits above the list, and a later load that finds none removes it. From onActivityCreated
 * until onDestroy the fragment is registered with UploadFileActor as its Initializable.
 */
package com.vallemex.tablet.fr.list;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.RobotoTextView;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.UploadStatusActivity;
import com.vallemex.tablet.actor.UploadFileActor;
import com.vallemex.tablet.adapter.UploadStatusAdapter;
import com.vallemex.tablet.db.UploadQueueDataSource;
import com.vallemex.tablet.db.UploadQueueRecord;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.logic.AuthService;

import java.util.ArrayList;

public class UploadStatusListFM extends BaseListFM implements Initializable, AbsListView.OnScrollListener {
    private UploadStatusAdapter adapter;
    private ListView listView;
    /**
     * Picks which completed-list query the task runs; onActivityCreated restores it from the
     * fragment arguments.
     */
    private boolean history;
    /**
     * Set by initListView, so repeated initialize calls configure the list view only once.
     */
    private boolean init = false;
    /**
     * The message header currently attached to listView, or null; only the runnables posted to
     * listView read or write it, so all access happens on the UI thread.
     */
    private View failedHeader;

    /**
     * history is also kept in fragment arguments, so an instance the framework recreates
     * through the no-arg constructor gets it back.
     */
    public static UploadStatusListFM newInstance(boolean history) {
        UploadStatusListFM fm = new UploadStatusListFM();
        fm.history = history;
        Bundle args = new Bundle();
        args.putBoolean("history", history);
        fm.setArguments(args);
        return fm;
    }

    @Override
    public BaseAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setHasOptionsMenu(true);

        Bundle args = this.getArguments();
        // The stored argument takes priority; the field value is only the fallback when the key is
        // absent.
        if (args != null)
            this.history = args.getBoolean("history", this.history);

        this.initialize();

        // Registration happens after the first load has started; onDestroy undoes it only if no
        // other fragment has replaced this one.
        UploadFileActor.setInitListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A replacing fragment may have set itself already.
        if (UploadFileActor.getInitListener() == this) UploadFileActor.setInitListener(null);
    }

    /**
     * List view 초기 설정
     */
    @SuppressWarnings("deprecation")
    private void initListView() {
        this.listView = this.getListView();
        this.listView.setClickable(true);
        this.listView.setEnabled(true);
        this.listView.setDividerHeight(1);
        this.listView.setFocusableInTouchMode(false);
        this.listView.setOnScrollListener(this);
        this.listView.setDrawSelectorOnTop(true);
        this.listView.setSmoothScrollbarEnabled(true);
        this.listView.setVerticalScrollBarEnabled(false);
        this.listView.setCacheColorHint(Color.TRANSPARENT);

        this.init = true;
    }

    @Override
    public void initialize() {
        if (!this.init)
            this.initListView();

        // Each call starts a fresh load, one after another, so an older load never shows last.
        // The string parameter is not read by the task.
        new GetUploadStatusTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, marking each menu selection as handled without taking any
        // action.
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    class GetUploadStatusTask extends AsyncTask<String, Integer, ArrayList<UploadQueueRecord>> {
        @Override
        protected ArrayList<UploadQueueRecord> doInBackground(String... params) {
            ArrayList<UploadQueueRecord> result = new ArrayList<UploadQueueRecord>();
            // The boolean result is discarded; userName is then read from AuthService's static
            // userId field.
            AuthService.isLogined(UploadStatusListFM.this.getActivity());
            String userName = AuthService.userId;

            try {
                // A new data source instance is obtained for each query. If any query or label
                // lookup throws, the empty catch below returns result with only the rows added so
                // far, possibly none.
                ArrayList<UploadQueueRecord> qList = UploadQueueDataSource.newInstance(UploadStatusListFM.this.getActivity()).getQueuedList(userName);
                ArrayList<UploadQueueRecord> fList = UploadQueueDataSource.newInstance(UploadStatusListFM.this.getActivity()).getFailedList(userName);
                ArrayList<UploadQueueRecord> cList;
                // In history mode the two-argument getCompletedList is called with 100; otherwise
                // the one-argument form is used.
                if (UploadStatusListFM.this.history)
                    cList = UploadQueueDataSource.newInstance(UploadStatusListFM.this.getActivity()).getCompletedList(userName, 100);
                else
                    cList = UploadQueueDataSource.newInstance(UploadStatusListFM.this.getActivity()).getCompletedList(userName);

                // Each non-empty group gets a label record before it, with type Integer.MAX_VALUE
                // and fileName set to a space plus the label text. For example, 2 queued, 0 failed
                // and 3 completed records give 7 rows: queued label, 2 queued, completed label, 3
                // completed.
                if (qList.size() > 0) {
                    UploadQueueRecord record = UploadQueueRecord.newInstance();
                    record.type = Integer.MAX_VALUE;
                    record.fileName = " " + UploadStatusListFM.this.getString(R.string.lbl_queued);
                    result.add(record);
                    result.addAll(qList);
                }
                if (fList.size() > 0) {
                    UploadQueueRecord record = UploadQueueRecord.newInstance();
                    record.type = Integer.MAX_VALUE;
                    record.fileName = " " + UploadStatusListFM.this.getString(R.string.lbl_failed);
                    result.add(record);
                    result.addAll(fList);

                    // Add header view
                    final RobotoTextView v = new RobotoTextView(UploadStatusListFM.this.getActivity());
                    v.setText(UploadStatusListFM.this.getString(R.string.msg_upload_failed));
                    v.setBackgroundResource(R.drawable.abs__shadow_holo);
                    v.setPadding(4,4,4,4);
                    v.setTextSize(14.0f);
                    v.setClickable(false);

                    // On the UI thread, once per list: each reload comes here again.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listView.getHeaderViewsCount() == 0) {
                                // Passing null data and a false selectable flag keeps the message
                                // row out of item selection.
                                listView.addHeaderView(v, null, false);
                                failedHeader = v;
                            }
                        }
                    });
                } else {
                    // With no failed records, a header left by an earlier load is removed and the
                    // field is cleared, so a later load with failures can add one again.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (failedHeader != null) {
                                listView.removeHeaderView(failedHeader);
                                failedHeader = null;
                            }
                        }
                    });
                }
                // The completed label is added even when cList is empty, so a load with no
                // exception always ends with this row.
                UploadQueueRecord record = UploadQueueRecord.newInstance();
                record.type = Integer.MAX_VALUE;
                record.fileName = " " + UploadStatusListFM.this.getString(R.string.lbl_completed);
                result.add(record);
                if (cList.size() > 0)
                    result.addAll(cList);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<UploadQueueRecord> result) {
            try {
                // The login check runs again on the UI thread; if it fails, the loaded rows are
                // dropped and IndexActivity is started instead.
                if (!AuthService.isLogined(ctx())) {
                    ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.msg_expired_authentication));
                    UploadStatusListFM.this.startActivity(new Intent(ctx(), IndexActivity.class));
                }
                else {
                    // doInBackground always returns a list, but this guard still keeps the adapter
                    // from receiving null.
                    if (result == null)
                        result = new ArrayList<UploadQueueRecord>();
                    // The host activity is cast to UploadStatusActivity for the adapter; under any
                    // other host the cast throws, and the surrounding catch leaves the previous
                    // adapter in place.
                    UploadStatusListFM.this.adapter = new UploadStatusAdapter(ctx(),
                            R.layout.fr_upload_status_list_item, result, (UploadStatusActivity) UploadStatusListFM.this.getActivity());
                    UploadStatusListFM.this.setListAdapter(UploadStatusListFM.this.adapter);
                }
            } catch (Exception e) {
            }
        }
    }
}
