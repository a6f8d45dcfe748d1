/*
 * Browses one WebDAV collection. GetWebFolderTask lists the children of listUrl off the UI thread,
 * and the rows whose names don't start with a dot go into a WebFolderAdapter. Tapping a collection
 * opens another WebFolderActivity one level deeper; tapping a file opens
 * WebFolderFileViewerActivity. Both get the URL and breadcrumb path extended by the item's name.
 * The options menu creates folders, refreshes, or opens the upload screens for this folder. A load
 * runs at creation when the network is up, and again on resume whenever the application's load
 * flag is set; while a load runs, the refresh item shows a progress view.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.TabletApplication;
import com.vallemex.tablet.WebFolderActivity;
import com.vallemex.tablet.WebFolderFileViewerActivity;
import com.vallemex.tablet.WebFolderUploadOtherFileActivity;
import com.vallemex.tablet.WebFolderUploadPhotoVideoActivity;
import com.vallemex.tablet.actor.webdav.WebFolderCreateActor;
import com.vallemex.tablet.adapter.WebFolderAdapter;
import com.vallemex.tablet.fr.listener.Initializable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

/**
 * 설    명 : 웹 폴더 리스트 fragment
 */
public class WebFolderListFM extends BaseListFM implements Initializable, AbsListView.OnScrollListener {
    private WebFolderAdapter adapter;
    /**
     * Base URL of the listed collection; if it is empty, the task makes no request and the list is
     * left unchanged.
     */
    private String listUrl = "";
    /**
     * Human-readable breadcrumb, extended with " > " and the item name at each step down.
     */
    private String filePath = "";
    private ListView listView;
    private int position = 0;
    private int selectedPosition = Integer.MIN_VALUE;
    /**
     * Set in onCreateOptionsMenu and null until the menu exists, so the task checks it before
     * toggling the progress view.
     */
    private MenuItem refreshItem;
    private boolean isLoading = false;

    AdapterView.OnItemLongClickListener longClickListener = new OnFolderListItemLongClickListener();

    public static WebFolderListFM newInstance(String listUrl, String filePath, int position) {
        WebFolderListFM instance = new WebFolderListFM();
        instance.listUrl = listUrl;
        instance.filePath = filePath;
        instance.position = position;
        return instance;
    }

    @Override
    public BaseAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setHasOptionsMenu(true);
        ((TabletApplication)this.getActivity().getApplication()).setLoadWidisk(false);

        // When the activity also holds the detail layout, this fragment adds no menu items.
        if (this.getActivity().findViewById(R.id.activity_folder_detail_layout) != null)
            super.setHasOptionsMenu(false);

        // Offline, no request is made; a disconnect view with an empty adapter is shown instead.
        if (!NetworkUtil.isAvailable(ctx())) {
            showDisconnectView(listView, new WebFolderAdapter(this.ctx(),
                    R.layout.fr_webfolder_list_item, new ArrayList<WebdavResource>()));
        }
        else
            this.initialize();
    }

    /**
     * List View 초기 설정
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

        // The long-press listener is attached only when the detail layout is absent.
        if (this.getActivity().findViewById(R.id.activity_folder_detail_layout) == null)
            this.listView.setOnItemLongClickListener(longClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before reloading, so each time it is set it causes a single reload.
        if (((TabletApplication)this.getActivity().getApplication()).isLoadWidisk()) {
            ((TabletApplication)this.getActivity().getApplication()).setLoadWidisk(false);
            this.initialize();
        }
    }

    @Override
    public void initialize() {
        if (!NetworkUtil.isAvailable(ctx()))
            ToastFactory.show(this.ctx(), StrCacheMap.str(this.ctx(), R.string.err_network));
        else {
            this.initListView();
            new GetWebFolderTask().execute("");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Each tap checks the network again; taps made offline only show a toast.
        if (!NetworkUtil.isAvailable(ctx()))
            ToastFactory.show(this.ctx(), StrCacheMap.str(this.ctx(), R.string.err_network));
        else {
            WebdavResource vo = (WebdavResource) l.getItemAtPosition(position);
            // Example: with listUrl ending in /docs, filePath "Home" and a collection named "q3",
            // the new screen gets a listUrl ending in /docs/q3 and the filePath "Home > q3".
            if (vo.isCollection()) {
                Intent intent = new Intent(this.getActivity(), WebFolderActivity.class);
                intent.putExtra("listUrl", this.listUrl + "/" + vo.getDisplayName());
                intent.putExtra("filePath", this.filePath + " > " + vo.getDisplayName());
                startActivity(intent);
            } else {
                // For a file, the viewer also gets the name, last-modified value and content
                // length taken from the listing.
                Intent intent = new Intent(this.getActivity(), WebFolderFileViewerActivity.class);
                intent.putExtra("fileUrl", this.listUrl + "/" + vo.getDisplayName());
                intent.putExtra("filePath", this.filePath + " > " + vo.getDisplayName());
                intent.putExtra("fileName", vo.getDisplayName());
                intent.putExtra("modified", vo.getGetLastModified());
                intent.putExtra("size", vo.getGetContentLength());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_webfolder_menu, menu);
        this.refreshItem = menu.findItem(R.id.menu_refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Offline, every item is reported as not handled after the toast.
        if (!NetworkUtil.isAvailable(ctx())) {
            ToastFactory.show(this.ctx(), getString(R.string.err_network));
            result = false;
        } else {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_create_folder) {
                WebFolderCreateActor.newInstance(this.getActivity(), this.listUrl, this).act();
            } else if (itemId == R.id.menu_refresh) {
                // A refresh is skipped while isLoading is true.
                if (!this.isLoading) this.initialize();
            } else if (itemId == R.id.menu_upload_photo_video) {
                // Upload Photo/Video
                Intent i = new Intent(this.ctx(), WebFolderUploadPhotoVideoActivity.class);
                // The photo/video screen receives the folder URL under the key fileId.
                i.putExtra("fileId", this.listUrl);
                i.putExtra("filePath", this.filePath);
                startActivity(i);
            } else if (itemId == R.id.menu_upload_file) {
                // Upload Files
                Intent intent = new Intent(this.ctx(), WebFolderUploadOtherFileActivity.class);
                // The file chooser starts at a fixed local location and gets this folder's URL as
                // srcFullPath.
                String servicePath = this.listUrl;
                // Default storage path
                intent.putExtra("filePath", "Storage");
                intent.putExtra("fileFullPath", "/mnt");
                intent.putExtra("srcFullPath", servicePath);
                startActivity(intent);
            } else {
                // Other items fall through to the base class, whose result is returned.
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    class GetWebFolderTask extends AsyncTask<String, Integer, WebdavResource[]> {
        private Exception error;

        /**
         * The progress view is set when the task object is built, before execute is called;
         * onPostExecute clears it.
         */
        public GetWebFolderTask() {
            if (WebFolderListFM.this.refreshItem != null)
                WebFolderListFM.this.refreshItem.setActionView(R.layout.actionbar_refresh_progress);
        }

        @Override
        protected WebdavResource[] doInBackground(String... params) {
            WebdavResource[] resources = null;
            WebdavResource res = null;
            try {
                // An empty listUrl leaves resources null with no error, so onPostExecute returns
                // without touching the list.
                if (!StringUtil.isEmpty(listUrl)) {
                    HttpURL url = new HttpURL(listUrl);
                    res = new WebdavResource(url);
                    resources = res.getChildResources().listResources();
                }
            } catch (Exception e) {
                // The exception is kept for onPostExecute, which shows a network-error toast;
                // resources stays null, so the current rows remain.
                this.error = e;
                Logger.d(CNAME, "listing failed: " + e);
            } finally {
                // The resource is closed whether the listing succeeded or failed; an exception
                // from close is ignored and does not change the returned array.
                if (res != null) {
                    try {
                        res.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return resources;
        }

        @Override
        protected void onPostExecute(WebdavResource[] result) {
            try {
                if (result != null)
                    Logger.d(CNAME, "result.len = " + result.length);

                if (this.error != null)
                    ToastFactory.show(WebFolderListFM.this.ctx(),
                            StrCacheMap.str(WebFolderListFM.this.ctx(), R.string.err_network));

                // A return inside the try still runs the finally block, so the refresh progress
                // view is cleared on every path.
                if (result == null)
                    return;

                // An empty listing replaces any earlier rows with an empty adapter.
                if (result.length == 0) {
                    WebFolderListFM.this.adapter = new WebFolderAdapter(getActivity(),
                            R.layout.fr_webfolder_list_item, new ArrayList<WebdavResource>());
                    WebFolderListFM.this.setListAdapter(adapter);
                    return;
                }

                // Hidden entries (names starting with ".") are skipped
                List<WebdavResource> resList = new ArrayList<WebdavResource>();
                // Example: children named ".hidden", "a.txt" and "pics" produce two rows, a.txt
                // then pics, in listing order.
                for (int i = 0; i < result.length; i++) {
                    if (!result[i].getDisplayName().startsWith("."))
                        resList.add(result[i]);
                }

                WebFolderListFM.this.adapter = new WebFolderAdapter(getActivity(),
                        R.layout.fr_webfolder_list_item, resList);
                WebFolderListFM.this.setListAdapter(adapter);
            } catch (Exception e) {
            } finally {
                if (WebFolderListFM.this.refreshItem != null)
                    WebFolderListFM.this.refreshItem.setActionView(null);
            }
        }
    }

    class OnFolderListItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }

}
