/*
 * Shows the contents of one remote folder as a paged list and routes taps either to new activities
 * or, when the hosting activity has an activity_folder_detail_layout container, to a fragment
 * placed inside that container. Pages are fetched by GetFolderContentTask, which the first load,
 * refresh and the end-of-list scroll check all start; it writes the shared page, start and
 * totalCount fields and either replaces or extends the FolderAdapter. A long click, wired only
 * without the detail container, starts an action mode whose ListMultiChoiceModeListener reads the
 * shared checkList to decide which file actions to show and to run them. Ending the action mode
 * clears the selection, and both onStop and initialize end it.
 */
package com.vallemex.tablet.fr.list;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.FileViewerActivity;
import com.vallemex.tablet.FolderActivity;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.UpdateChecker;
import com.vallemex.tablet.UploadOtherFileActivity;
import com.vallemex.tablet.UploadPhotoVideoActivity;
import com.vallemex.tablet.WebViewerActivity;
import com.vallemex.tablet.actor.Actionable;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDeleteActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileOpenActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.FolderCreateActor;
import com.vallemex.tablet.actor.MultiShareCreateActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.adapter.FolderAdapter;
import com.vallemex.tablet.fr.grid.FolderGridFM;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.fr.viewer.FileViewerFM;
import com.vallemex.tablet.fr.viewer.PdfFileViewerFM;
import com.vallemex.tablet.fr.viewer.ViewTypeChecker;
import com.vallemex.tablet.fr.viewer.WebViewerFM;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.FolderService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.util.ServiceNameMapper;
import com.vallemex.tablet.vo.PagingVO;
import com.vallemex.tablet.vo.ServiceFolderVO;
import com.vallemex.tablet.vo.ServiceFolderVoBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as its own scroll listener, so reaching the end of the list can request the next page.
 */
public class FolderListFM extends BaseListFM implements Initializable, AbsListView.OnScrollListener {

    /**
     * Non-null only while the multi-select action mode is running; long click, list click,
     * initialize and onStop all branch on it, and onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    /**
     * Id of the folder being listed; it is sent to FolderService for each page, and the upload
     * action splits it on ':', so there it must hold at least one colon.
     */
    private String fileId = "";
    /**
     * Display path whose levels are joined with ' > '; child paths are built from it and the
     * upload action splits it on '>'.
     */
    private String filePath = "";
    /**
     * Set only by the paging newInstance overload; when present, onActivityCreated shows these
     * items instead of fetching.
     */
    private List<ServiceFolderVO> folders;
    private FolderAdapter adapter;
    /**
     * Row highlighted in the detail-container layout; Integer.MIN_VALUE marks no row, so the first
     * tap never matches it and passes the same-row check.
     */
    private int selectedPosition = Integer.MIN_VALUE;
    /**
     * True from the construction of a GetFolderContentTask until its onPostExecute finally block;
     * refresh taps are ignored meanwhile.
     */
    private boolean isLoading = false;
    /**
     * Refresh menu item, swapped for a progress action view while a page loads; it stays null when
     * the menu was not inflated, and every use checks for that.
     */
    private MenuItem refreshItem;
    /**
     * Current multi-selection, created on the first long click and cleared by onDestroyActionMode;
     * the action mode menu reads it to enable items and collect ids.
     */
    private ArrayList<ServiceFolderVO> checkList;
    private ListView listView;
    private ListMultiChoiceModeListener actionListener;

    /**
     * The fragment built here has no folders, so onActivityCreated fetches its contents from the
     * network.
     */
    public static FolderListFM newInstance(String id, String pathText) {
        FolderListFM folderFM = new FolderListFM();
        folderFM.fileId = id;
        folderFM.filePath = pathText;
        return folderFM;
    }

    /**
     * Carries an already loaded item list and the paging state that produced it, so the fragment
     * continues paging from pVo instead of fetching page 0; selectedPosition is highlighted and
     * may be scrolled to.
     */
    public static FolderListFM newInstance(String id, String pathText, List<ServiceFolderVO> folders, PagingVO pVo, int selectedPosition) {
        FolderListFM folderFM = FolderListFM.newInstance(id, pathText);
        folderFM.folders = folders;
        folderFM.page = pVo.page;
        folderFM.start = pVo.start;
        folderFM.count = pVo.count;
        folderFM.totalCount = pVo.totalCount;
        folderFM.selectedPosition = selectedPosition;
        return folderFM;
    }

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The menu is enabled first and then disabled again when the detail container exists, so
        // that layout shows no folder menu.
        this.setHasOptionsMenu(true);

        // 폴더상세 화면에서는 메뉴 감춤 처리
        if (getActivity().findViewById(R.id.activity_folder_detail_layout) != null) {
            this.setHasOptionsMenu(false);
        }


        // The list must be set up before any adapter or footer is attached below.
        this.initListView();

        if (!NetworkUtil.isAvailable(ctx())) {
            // Offline, an empty adapter is handed to the disconnect view and no request is made.
            this.showDisconnectView(listView, new FolderAdapter(this.ctx(), R.layout.fr_folder_list_item, new ArrayList<ServiceFolderVO>()));

        } else {

            if (folders == null) {
                // No preloaded items: fetch the current page; the task's onPostExecute attaches
                // the adapter.
                new GetFolderContentTask(ctx(), this.page).executeOnExecutor(HIGH_EXECUTOR, "");
            } else {

                // 선택레이어인 경우 처리.
                listView.setSelected(true);

                // 감춤 처리
                loadingView.setVisibility(View.GONE);
                // The footer is added only when the server holds more items, e.g. start 0, count
                // 20, totalCount 45 gives 20 < 45; it stays hidden until a later page's
                // onPreExecute shows it.
                if (this.start + this.count < this.totalCount) {
                    listView.addFooterView(loadingView);
                }

                adapter = new FolderAdapter(getActivity(), R.layout.fr_folder_list_item, folders);
                adapter.select(selectedPosition);
                this.setListAdapter(adapter);

                // Only positions past 8 are scrolled to explicitly; smaller positions are left
                // where the list starts.
                if (selectedPosition > 8) {
                    this.setSelection(selectedPosition);
                }
            }
        }
    }

    /**
     * Applies list settings and listeners; initialize calls it again, so each step has to be safe
     * to repeat.
     */
    private void initListView() {

        listView = super.getListView();
        listView.setClickable(true);
        listView.setEnabled(true);
        listView.setDividerHeight(1);
        listView.setFocusableInTouchMode(false);
        listView.setOnScrollListener(this);
        listView.setDrawSelectorOnTop(true);
        listView.setSmoothScrollbarEnabled(true);
        listView.setCacheColorHint(Color.TRANSPARENT);

        // Long-click multi-select is wired only when there is no detail container.
        if (getActivity().findViewById(R.id.activity_folder_detail_layout) == null) {
           listView.setOnItemLongClickListener(longClickListener);
        }

        // Removes emptyView when footers exist, so a reload does not keep it under new rows.
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(emptyView);
        }
    }

    /**
     * Single listener instance shared by every setOnItemLongClickListener call.
     */
    AdapterView.OnItemLongClickListener longClickListener = new OnFolderListItemLongClickListener();

    /**
     * Starts multi-select from a long-pressed row and seeds checkList with that row.
     */
    class OnFolderListItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            boolean usedEvent = false;
            // When the action mode is already running the event is not consumed, so the normal
            // click handling toggles the row instead.
            if (actionMode != null) {

            } else {
                // Marks the row in the data object, the ListView checked state and the adapter, so
                // all three agree when onListItemClick later toggles it.
                ServiceFolderVO vo = (ServiceFolderVO) adapter.getItem(position);
                vo.selected = true;
                listView.setItemChecked(position, true);
                adapter.select(position);
                v.setSelected(true);
                v.setBackgroundColor(getResources().getColor(R.color.fr_list_selected));
                actionListener = new ListMultiChoiceModeListener();
                // Multiple choice mode is set before the action mode starts, so setItemChecked
                // keeps tracking further rows.
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                listView.setMultiChoiceModeListener(actionListener);
                actionMode = getActivity().startActionMode(actionListener);

                if (checkList == null) {
                    checkList = new ArrayList<ServiceFolderVO>();
                }
                // The pressed item becomes the first entry; the same list object is reused across
                // modes after onDestroyActionMode clears it.
                checkList.add((ServiceFolderVO) adapter.getItem(position));
                // update sets the title, e.g. '1 Selected', and the item visibility, using the
                // menu items captured in onCreateActionMode.
                actionListener.update(checkList.size() + "");
                // The event counts as consumed only if the activity actually started an action
                // mode.
                usedEvent = actionMode != null ? true : false;
            }

            return usedEvent;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // 업데이트가 필요한 경우, 해당 작업 수행함.
        if (UpdateChecker.isUpdate) {
            // UpdateChecker.isUpdate is static, so it is reset before reloading; a later resume
            // does not reload again unless the flag is set anew.
            UpdateChecker.isUpdate = false;
            this.initialize();
        }
    }

    /**
     * Reloads from the first page: paging fields are reset, any selection mode is ended, and page
     * 0 is fetched; passing 0 keeps the task from recomputing start, so start stays 0.
     */
    @Override
    public void initialize() {
        if (!NetworkUtil.isAvailable(ctx())) {
            ToastFactory.show(ctx(), com.vallemex.common.util.StrCacheMap.str(ctx(), R.string.err_network));
        } else {

            initListView();

            this.page = 0;
            this.start = 0;
            this.totalCount = 0;

            if (actionMode != null) {
                actionMode.finish();
            }

            new GetFolderContentTask(ctx(), this.page).executeOnExecutor(HIGH_EXECUTOR, "");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (actionMode != null) {
            // Ending the action mode here runs onDestroyActionMode, which clears checkList and the
            // adapter highlights.
            actionMode.finish();
        }
    }

    /**
     * Three paths: without the detail container and no action mode a row opens a new activity, in
     * action mode it toggles selection, and with the container it shows the item inside that
     * container.
     */
    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {

        if (!NetworkUtil.isAvailable(ctx())) {
            ToastFactory.show(ctx(), com.vallemex.common.util.StrCacheMap.str(ctx(), R.string.err_network));

        } else {
            try {
                ServiceFolderVO vo = (ServiceFolderVO) this.getListAdapter().getItem(position);

                if (vo.dir) {
                    FlurryWrapper.onEvent(com.vallemex.common.util.StrCacheMap.str(ctx(), R.string.flurry_evt_navi));
                }

                // The container's presence decides between the activity-based flow and the
                // in-place flow below.
                if (getActivity().findViewById(R.id.activity_folder_detail_layout) == null) {

                    if (actionMode == null) {

                        if (vo.dir) {
                            Intent i = new Intent(v.getContext(), FolderActivity.class);
                            i.putExtra("fileId", vo.id);
                            // Folders open another FolderActivity with the display path extended,
                            // e.g. 'Root' becomes 'Root > Docs'.
                            i.putExtra("filePath", filePath + " > " + vo.name);
                            this.startActivity(i);
                        } else {

                            int type = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.name));
                            // ViewTypeChecker type 1, or type 2 when AuthService.isFreeMium is
                            // true, goes to the web viewer; every other file goes to
                            // FileViewerActivity with the same extras.
                            if (type == 1 || (type == 2 && AuthService.isFreeMium(v.getContext()))) {
                                Intent i = new Intent(v.getContext(), WebViewerActivity.class);
                                i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
                                i.putExtra("fileId", vo.id);
                                i.putExtra("fileName", vo.name);
                                i.putExtra("modified", vo.modified);
                                i.putExtra("size", vo.size);
                                this.startActivity(i);
                            } else {
                                Intent i = new Intent(v.getContext(), FileViewerActivity.class);
                                i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
                                i.putExtra("fileId", vo.id);
                                i.putExtra("fileName", vo.name);
                                i.putExtra("modified", vo.modified);
                                i.putExtra("size", vo.size);
                                this.startActivity(i);
                            }

                        }
                    }
                    // 다중선택 모드에서 동작.
                    else {
                        try {
                            // 기객체 확인
                            ServiceFolderVO _vo = (ServiceFolderVO) adapter.getItem(position);
                            // The item's own selected flag decides the toggle; checkList, the
                            // ListView check and the adapter highlight are changed together.
                            if (_vo.selected) {
                                checkList.remove(adapter.getItem(position));
                                lv.setItemChecked(position, false);
                                adapter.unSelect(position);
                            } else {
                                checkList.add((ServiceFolderVO) adapter.getItem(position));
                                lv.setItemChecked(position, true);
                                adapter.select(position);
                            }
                        } finally {
                            // Runs even if the toggle throws, so the title always shows the
                            // current count.
                            if (actionListener != null) {
                                actionListener.update(checkList.size() + "");
                            }

                            // 선택이 0인경우, 액션 모드 종료
                            if (checkList.size() == 0 && actionMode != null) {
                                actionMode.finish();
                            }
                        }
                    }

                } else {

                    // Tapping the row already shown in the container does nothing, so no fragment
                    // replace happens.
                    if (selectedPosition == position) {
                        return;
                    }
                    // 선택 효과 처리
                    v.setSelected(true);
                    v.setBackgroundColor(getResources().getColor(R.color.fr_list_selected));

                    // Moves the adapter highlight from the previous row to the tapped one before
                    // the new position is stored.
                    adapter.unSelect(selectedPosition);
                    adapter.select(position);

                    this.selectedPosition = position;

                    // Every branch replaces whatever fragment is in the container;
                    // commitAllowingStateLoss lets the commit go through even after the activity
                    // state has been saved, and that change is then missing from the saved state.
                    FragmentTransaction frt = FragmentTransactionFactory.create(getActivity());
                    Fragment viewFM;

                    if (vo.dir) {
                        // Folders open as a grid inside the container, with the path built by
                        // StringUtil.makePath.
                        viewFM = FolderGridFM.newInstance(vo.id, StringUtil.makePath(filePath, vo.name));
                        frt.replace(R.id.activity_folder_detail_layout, viewFM);
                        frt.commitAllowingStateLoss();
                    } else {

                        int type = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.name));
                        if (type == 1 || (type == 2 && AuthService.isFreeMium(v.getContext()))) {
                            // Same type rule as the activity flow: type 1, or type 2 for a
                            // freemium account, uses WebViewerFM.
                            viewFM = WebViewerFM.newInstance(type, vo.id, StringUtil.makePath(filePath, vo.name), vo, this);
                            frt.replace(R.id.activity_folder_detail_layout, viewFM);
                            frt.commitAllowingStateLoss();
                        } else {

                            // Other files use the PDF viewer when the extension is a PDF,
                            // otherwise the generic file viewer; both get this fragment as well as
                            // the item.
                            if (FileUtil.isPdfFile(FileUtil.getFileExtension(vo.name))) {
                                viewFM = PdfFileViewerFM.newInstance(StringUtil.makePath(filePath, vo.name), vo, this);
                            } else {
                                viewFM = FileViewerFM.newInstance(StringUtil.makePath(filePath, vo.name), vo, this);
                            }

                            frt.replace(R.id.activity_folder_detail_layout, viewFM);
                            frt.commitAllowingStateLoss();

                        }
                    }
                }
            } catch (Exception e) {
                // A failure while opening an item is logged and the tap is otherwise ignored.
                com.vallemex.common.util.Logger.e(CNAME, ExceptionUtil.exception(e));
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Folders where ServiceNameMapper disallows creation lose both the create-folder and
        // upload items; the find checks avoid removing items that are absent.
        if (!ServiceNameMapper.canCreateFolder(ctx(), this.fileId)) {

            if (menu.findItem(R.id.menu_create_folder) != null) {
                menu.removeItem(R.id.menu_create_folder);
            }
            if (menu.findItem(R.id.menu_upload) != null) {
                menu.removeItem(R.id.menu_upload);
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 폴더리스트 화면에서는 메뉴 감춤 처리
        if (getActivity().findViewById(R.id.activity_folder_detail_layout) == null) {
            // refreshItem is captured so GetFolderContentTask can show a spinner on it.
            inflater.inflate(R.menu.fr_folder_menu, menu);
            refreshItem = menu.findItem(R.id.menu_refresh);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
           // Stays false when offline, so the tap is reported as not handled.
           boolean handled = false;

        if (!NetworkUtil.isAvailable(ctx())) {
            ToastFactory.show(ctx(), getString(R.string.err_network));
        } else {

            switch (item.getItemId()) {
                case R.id.menu_create_folder:
                    FolderCreateActor.newInstance(getActivity(), this.fileId, this).act();
                    handled = true;
                    break;
                case R.id.menu_refresh:
                    // A refresh during a load is swallowed but still reported as handled.
                    if (isLoading) {
                        handled = true;
                    } else {
                        initialize();
                        handled = true;
                    }
                    break;
                case R.id.menu_upload_photo_video:
                    Intent i = new Intent(ctx(), UploadPhotoVideoActivity.class);
                    i.putExtra("fileId", this.fileId);
                    i.putExtra("filePath", this.filePath);
                    this.startActivity(i);
                    handled = true;
                    break;
                case R.id.menu_upload_file:
                    Intent intent = new Intent(ctx(), UploadOtherFileActivity.class);

                    // The upload target is the first two ':' parts of fileId plus every path level
                    // after the first, e.g. fileId 'a:b' and filePath 'Root > Docs > Work' give
                    // 'a:b/Docs/Work'; ids[1] needs at least one ':' in fileId.
                    String[] ids = fileId.split(":");
                    String[] paths = filePath.split(">");

                    String servicePath = ids[0] + ":" + ids[1];

                    if (paths.length >= 2) {
                        for (int i1 = 1; i1 < paths.length; i1++) {
                            servicePath += "/" + paths[i1].trim();
                        }
                    }

                    // The upload screen starts in local storage at /mnt; the remote folder travels
                    // only in srcFullPath.
                    intent.putExtra("filePath", "Storage");
                    intent.putExtra("fileFullPath", "/mnt");
                    intent.putExtra("srcFullPath", servicePath);
                    this.startActivity(intent);
                    handled = true;
                    break;
                default:
                    // Items this fragment does not know go to the base class.
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * Set when onScroll starts a next-page fetch and cleared in the task's finally block, so the
     * repeated onScroll calls made while the last rows stay visible start only one request.
     */
    private boolean isLockView = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Only runs while the server holds more items than start + count covers.
        if (this.start + this.count < this.totalCount) {
            // This local count is the number of rows off screen, not the page size field; e.g. 30
            // rows with 10 visible gives 20, so the fetch starts once the first visible row
            // reaches 20, the bottom of the list.
            int count = totalItemCount - visibleItemCount;
            if (firstVisibleItem >= count && totalItemCount != 0) {

                if (isLockView) {
                    return;
                }

                if (!NetworkUtil.isAvailable(ctx())) {
                    ToastFactory.show(ctx(), com.vallemex.common.util.StrCacheMap.str(ctx(), R.string.err_network));
                } else {

                    FlurryWrapper.onPageView();
                    isLockView = true;
                    // Asks for the next page; the task constructor advances page and start before
                    // the request runs.
                    new GetFolderContentTask(ctx(), this.page + 1).executeOnExecutor(HIGH_EXECUTOR, "");
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads one page on a background thread; the constructor runs on the caller's thread and
     * writes page and start into the fragment, so both are set before doInBackground reads them.
     */
    class GetFolderContentTask extends HighAsyncTask<String, Integer, ServiceFolderVoBox> {

        private Context ctx;

        public GetFolderContentTask(Context ctx, int page) {
            isLoading = true;
            if (refreshItem != null) {
                refreshItem.setActionView(R.layout.actionbar_refresh_progress);
            }
            this.ctx = ctx;
            // From page 1 on, start is page * count, e.g. page 2 with count 20 asks from item 40;
            // page 0 keeps the current start, which initialize sets to 0.
            FolderListFM.this.page = page;
            if (FolderListFM.this.page >= 1) {
                FolderListFM.this.start = FolderListFM.this.page * FolderListFM.this.count;
            }
        }

        @Override
        public void onPreExecute() {
            // The footer spinner shows only for follow-up pages; the first load relies on the
            // refresh action view.
            if (FolderListFM.this.page > 0) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ServiceFolderVoBox doInBackground(String... sid) {
            // Any exception from the service is logged and becomes a null result, which
            // onPostExecute treats as a failed request.
            ServiceFolderVoBox folderContent = null;
            try {
                folderContent = FolderService.create().getFolderContent(ctx, fileId, "ALL", start, count);
            } catch (Exception e) {
                com.vallemex.common.util.Logger.e(FolderListFM.this.CNAME, ExceptionUtil.exception(e));
            }
            return folderContent;
        }

        @Override
        protected void onPostExecute(ServiceFolderVoBox result) {

            try {
                // An expired login sends the user to IndexActivity without touching the list; the
                // finally block still clears the loading flags.
                if (!AuthService.isLogined(ctx)) {
                    ToastFactory.show(ctx, com.vallemex.common.util.StrCacheMap.str(ctx, R.string.msg_expired_authentication));
                    startActivity(new Intent(ctx, IndexActivity.class));
                } else {

                    loadingView.setVisibility(View.GONE);

                    // A failed request moves the paging state back so the same page is asked for
                    // again, and a failed first load shows the disconnect view.
                    if (result == null) {
                        // For example, page 3 failing with count 20 goes back to page 2 and start
                        // 40, so the next scroll asks for page 3 again.
                        if (page > 0) {
                            page = page - 1;
                            start = page * count;
                        } else {
                            showDisconnectView(listView, new FolderAdapter(ctx, R.layout.fr_folder_list_item, new ArrayList<ServiceFolderVO>()));
                        }
                        return;
                    }
                    // Removes the loading footer once start + count reaches the known total;
                    // totalCount here still holds the value from before this response, as it is
                    // assigned just below.
                    if (FolderListFM.this.start + FolderListFM.this.count >= FolderListFM.this.totalCount) {
                        if (listView.getFooterViewsCount() > 0) {
                            listView.removeFooterView(loadingView);
                        }
                    }

                    if (result != null) {
                        totalCount = result.totalCount;
                    }

                    // An empty first page shows the blank view and leaves the adapter field
                    // unchanged.
                    if (page == 0 && totalCount == 0) {
                        showBlankView(listView, new FolderAdapter(ctx, R.layout.fr_folder_list_item, new ArrayList<ServiceFolderVO>()));
                        return;
                    }
                    if (listView.getFooterViewsCount() > 0) {
                        listView.removeFooterView(emptyView);
                    }

                    // 더보기인 경우
                    if (page != 0 && adapter != null) {
                        // Follow-up pages are appended to the existing adapter.
                        adapter.addAll(result.items);
                        adapter.notifyDataSetChanged();

                        // 처음 또는 새로고침인 경우
                    } else if (page == 0 && adapter != null) {
                        // A refresh replaces the adapter with the first page's items.
                        adapter = new FolderAdapter(ctx, R.layout.fr_folder_list_item, result.items);
                        FolderListFM.this.setListAdapter(adapter);

                    } else {
                        // First load with no adapter yet: the footer is added only when the total
                        // exceeds what this page returned, e.g. totalCount 45 against 20 items.
                        adapter = new FolderAdapter(ctx, R.layout.fr_folder_list_item, result.items);

                        if (totalCount > result.items.size()) {
                            listView.addFooterView(loadingView);
                            loadingView.setVisibility(View.GONE);
                        }
                        FolderListFM.this.setListAdapter(adapter);
                    }
                }
            } catch (Exception e) {
                com.vallemex.common.util.Logger.e(FolderListFM.this.CNAME, ExceptionUtil.exception(e));
            } finally {
                // Runs on every path, the early returns included, so scrolling and refresh are
                // unblocked and the refresh spinner is removed.
                isLockView = false;
                isLoading = false;
                if (refreshItem != null) {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    /**
     * Drives the contextual menu for the checked rows; the fields hold the menu items captured in
     * onCreateActionMode so update can show or hide them as checkList changes.
     */
    class ListMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {
        private ActionMode mode;
        private MenuItem openItem;
        private MenuItem copyItem;
        private MenuItem renameItem;
        private MenuItem collectionCopyItem;
        private MenuItem shareItem;
        private MenuItem downloadItem;
        private MenuItem deleteItem;

        /**
         * Read once per action mode from ServiceNameMapper; when false the rename item stays
         * hidden, because update never touches it.
         */
        private boolean canRename = true;

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            int selectCount = listView.getCheckedItemCount();
        }

        /**
         * Sets the title, e.g. '3 Selected', then shows every action and hides those needing a
         * single file: more than one selection hides open, rename and download, and a single
         * folder hides open and download. With an empty list only the title changes.
         */
        public void update(String selectCount) {
            if (mode != null) {
                mode.setTitle(selectCount + " Selected");
            }

            if (checkList == null || checkList.size() == 0) {
                return;
            }

            openItem.setEnabled(true).setVisible(true);
            copyItem.setEnabled(true).setVisible(true);
            if (canRename) {
                renameItem.setEnabled(true).setVisible(true);
            }
            collectionCopyItem.setEnabled(true).setVisible(true);
            shareItem.setEnabled(true).setVisible(true);
            downloadItem.setEnabled(true).setVisible(true);
            deleteItem.setEnabled(true).setVisible(true);


            // 1개 초과
            if (checkList.size() > 1) {
                openItem.setEnabled(false).setVisible(false);
                if (canRename) {
                    renameItem.setEnabled(false).setVisible(false);
                }
                downloadItem.setEnabled(false).setVisible(false);
            }

            // 1개 선택과 폴더 경우
            if (checkList.size() == 1 && checkList.get(0).dir) {
                openItem.setEnabled(false).setVisible(false);
                downloadItem.setEnabled(false).setVisible(false);
            }

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Checked for the folder being listed, not for the selected items.
            canRename = ServiceNameMapper.canRename(ctx(), fileId);

            this.mode = mode;
            // The menu items below are looked up after inflation; update depends on them being
            // non-null.
            this.mode.getMenuInflater().inflate(R.menu.menu_action_file_default_menu, menu);  //Inflate the menu over action mode

            openItem = menu.findItem(R.id.menu_open);
            copyItem = menu.findItem(R.id.menu_copy);
            renameItem = menu.findItem(R.id.menu_rename);

            if (!canRename) {
                renameItem.setEnabled(false).setVisible(false);
            }

            shareItem = menu.findItem(R.id.menu_share);
            collectionCopyItem = menu.findItem(R.id.menu_collection_add);
            downloadItem = menu.findItem(R.id.menu_download);
            deleteItem = menu.findItem(R.id.menu_delete);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false tells the framework the menu was not changed; visibility is handled
            // in update instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (!NetworkUtil.isAvailable(ctx())) {
                ToastFactory.show(ctx(), com.vallemex.common.util.StrCacheMap.str(ctx(), R.string.err_network));

            } else {

                // Guards every action below against an empty selection.
                if (checkList == null || checkList.size() == 0) {
                    ToastFactory.show(ctx(), com.vallemex.common.util.StrCacheMap.str(ctx(), R.string.msg_select_empty));
                    return true;
                }
                switch (item.getItemId()) {
                    case R.id.menu_open:
                        // Open uses the first selected item, which update allows only when it is
                        // the single selection and a file.
                        ServiceFolderVO vo = checkList.get(0);
                        int type = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.name));
                        if (type == 1 || (type == 2 && AuthService.isFreeMium(ctx()))) {
                            Intent i = new Intent(ctx(), WebViewerActivity.class);
                            i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
                            i.putExtra("fileId", vo.id);
                            i.putExtra("fileName", vo.name);
                            i.putExtra("size", vo.size);
                            startActivity(i);
                        } else {

                            // PDFs go to FileViewerActivity; all other types are handed to
                            // FileOpenActor.
                            if (FileUtil.isPdfFile(FileUtil.getFileExtension(vo.name))) {
                                Intent i = new Intent(ctx(), FileViewerActivity.class);
                                i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
                                i.putExtra("fileId", vo.id);
                                i.putExtra("fileName", vo.name);
                                i.putExtra("modified", vo.modified);
                                i.putExtra("size", vo.size);
                                startActivity(i);
                            } else {

                                FileOpenActor.newInstance(ctx(), vo.id, vo.name, FileUtil.getFileExtension(vo.name),
                                        vo.size, vo.modified).act();
                            }
                        }
                        break;
                    case R.id.menu_copy:
                        // Copy passes the ids of all selected items to the copy dialog.
                        String[] ids = new String[checkList.size()];

                        for (int i = 0; i < checkList.size(); i++) {
                            ids[i] = checkList.get(i).id;
                        }

                        Intent i = new Intent(ctx(), DialogCopyActivity.class);
                        i.putExtra("selectArray", ids);
                        startActivity(i);
                        break;
                    case R.id.menu_rename:
                        // Rename acts on the first selected item, passing both the item and the
                        // adapter to FileRenameActor.
                        ServiceFolderVO pending = checkList.get(0);
                        if (pending != null) {
                            Actionable actor = FileRenameActor.newInstance(getActivity(), pending.id, pending.name, pending, adapter);
                            actor.act();
                        }
                        break;
                    case R.id.menu_share:

                        // One item is shared with ShareActor by its id; several go to
                        // MultiShareCreateActor with all ids.
                        if (checkList.size() == 1) {
                            ServiceFolderVO svo = checkList.get(0);
                            ShareActor.newInstance(ctx(), svo.id).act();
                        } else {
                            String[] idArray = new String[checkList.size()];
                            for (int ix = 0; ix < checkList.size(); ix++) {
                                idArray[ix] = checkList.get(ix).id;
                            }

                            MultiShareCreateActor.newInstance(getActivity(), idArray).act();
                        }
                        break;
                    case R.id.menu_collection_add:
                        // Adding to a collection sends every selected id in one call.
                        String[] idArray = new String[checkList.size()];

                        for (int ix = 0; ix < checkList.size(); ix++) {
                            idArray[ix] = checkList.get(ix).id;
                        }
                        CopyFile2CollectionActor.newInstance(getActivity(), idArray).act();
                        break;
                    case R.id.menu_download:
                        // Download uses the first item, which update allows only for a single
                        // file.
                        ServiceFolderVO downVo = checkList.get(0);
                        FileDownloadActor.newInstance(ctx(), downVo.id, downVo.name, downVo.size).act();
                        break;
                    case R.id.menu_delete:

                        if (checkList == null || checkList.size() == 0) {
                            break;
                        }
                        String[] phraseForRemove = new String[checkList.size()];
                        for (int ix = 0; ix < checkList.size(); ix++) {
                            phraseForRemove[ix] = checkList.get(ix).id;
                        }
                        // Deletion receives this fragment as well as the selected ids.
                        FileDeleteActor.newInstance(getActivity(), phraseForRemove, FolderListFM.this).act();
                        break;
                }
            }
            // Every click is reported as handled, and the action mode is not ended here.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets all multi-select state: actionMode to null so taps open items again, the list
            // back to no choice mode, the adapter highlights and checkList.
            actionMode = null;
            listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            adapter.unSelectAll();
            checkList.clear();
        }
    }

}
