/*
 * Shows search results as a paged list and opens or acts on the entries the user picks.
 * GetSearchListTask fetches one page from SearchService through the fragment's page, start, count
 * and totalCount fields, which it rewrites in its constructor and again after each response.
 * onScroll asks for the next page once the last row is visible, and mLockListView blocks a second
 * request until the previous one finishes. A tap either launches an activity (single pane) or
 * swaps a fragment into activity_search_detail_layout (two panes). In single-pane mode a long
 * press starts an action mode: its listener and checkList hold the multi-selection and hand menu
 * actions to actor classes.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.DialogCopyActivity;
import com.vallemex.tablet.FileViewerActivity;
import com.vallemex.tablet.FolderActivity;
import com.vallemex.tablet.LoginActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.UpdateChecker;
import com.vallemex.tablet.WebViewerActivity;
import com.vallemex.tablet.actor.CopyFile2CollectionActor;
import com.vallemex.tablet.actor.FileDeleteActor;
import com.vallemex.tablet.actor.FileDownloadActor;
import com.vallemex.tablet.actor.FileOpenActor;
import com.vallemex.tablet.actor.FileRenameActor;
import com.vallemex.tablet.actor.MultiShareCreateActor;
import com.vallemex.tablet.actor.ShareActor;
import com.vallemex.tablet.adapter.SearchDetailAdapter;
import com.vallemex.tablet.fr.grid.FolderGridFM;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.fr.viewer.FileViewerFM;
import com.vallemex.tablet.fr.viewer.PdfFileViewerFM;
import com.vallemex.tablet.fr.viewer.ViewTypeChecker;
import com.vallemex.tablet.fr.viewer.WebViewerFM;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.SearchService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.PagingVO;
import com.vallemex.tablet.vo.SearchVO;
import com.vallemex.tablet.vo.SearchVOBoxBox;

import java.util.ArrayList;
import java.util.List;

public class SearchDetailListFM extends BaseListFM implements Initializable, AbsListView.OnScrollListener {
    private ListView listView;
    private SearchDetailAdapter adapter;
    private ActionMode actionMode;
    /**
     * Preloaded results from the second newInstance; when null, onActivityCreated fetches the
     * first page instead.
     */
    private List<SearchVO> sList;

    private String category = "";
    private String phrase = "";
    /**
     * Passed unchanged to SearchService.search as its folder flag.
     */
    private boolean isFolder = true;
    /**
     * The task uses the date-range search overload only when both this and eDate are above zero.
     */
    private long sDate = 0;
    private long eDate = 0;
    /**
     * Parent path that StringUtil.makePath joins with each entry name for the viewers and folder
     * screens.
     */
    private String filePath = "";

    /**
     * Entries picked while the action mode is open; created on the first long press, and cleared
     * rather than discarded when the mode ends.
     */
    private ArrayList<SearchVO> checkList;
    /**
     * Row highlighted in the two-pane layout; Integer.MAX_VALUE means none, so the first tap on
     * any row never matches it.
     */
    private int selectedPosition = Integer.MAX_VALUE;

    AdapterView.OnItemLongClickListener longClickListener = new SearchDetailListItemLongClickListener();
    /**
     * Set while a next-page request is running so repeated onScroll callbacks don't start
     * duplicates; onPostExecute clears it.
     */
    boolean mLockListView = false;

    /**
     * Fresh search: sList stays null, so the first page loads once the activity exists.
     */
    public static SearchDetailListFM newInstance(String category, String phrase, boolean isFolder, String filePath) {
        SearchDetailListFM instance = new SearchDetailListFM();
        instance.category = category;
        instance.phrase = phrase;
        instance.isFolder = isFolder;
        instance.filePath = filePath;

        return instance;
    }

    /**
     * Rebuilds the list from results loaded elsewhere, keeping their paging state and the
     * highlighted position; isFolder keeps its default of true.
     */
    public static SearchDetailListFM newInstance(String category, String phrase, String filePath, List<SearchVO> sList, PagingVO pVo, int position) {
        SearchDetailListFM instance = new SearchDetailListFM();

        instance.category = category;
        instance.phrase = phrase;
        instance.filePath = filePath;

        instance.sList = sList;
        instance.page = pVo.page;
        instance.start = pVo.start;
        instance.count = pVo.count;
        instance.totalCount = pVo.totalCount;

        instance.selectedPosition = position;

        return instance;
    }

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setHasOptionsMenu(true);

        initListView();

        // Offline, an empty adapter goes to the disconnect view and the adapter field stays null.
        if (!NetworkUtil.isAvailable(ctx())) {
            showDisconnectView(listView, new SearchDetailAdapter(ctx(), R.layout.fr_search_detail_list_item, new ArrayList<SearchVO>()));
        } else {
            if (sList == null) {
                new GetSearchListTask(ctx(), 0).executeOnExecutor(HIGH_EXECUTOR, new String[]{""});
            } else {
                adapter = new SearchDetailAdapter(ctx(), R.layout.fr_search_detail_list_item, sList);
                // The footer is attached only while more results remain; for example start 0,
                // count 20 and total 45 add it.
                if (this.start + this.count < this.totalCount) {
                    listView.addFooterView(loadingView);
                }

                // Kept hidden until a scroll-triggered load shows it in onPreExecute.
                loadingView.setVisibility(View.GONE);

                setListAdapter(adapter);

                listView.setSelected(true);
                adapter.select(selectedPosition);

                // Scrolls only for rows past index 8; position 12 calls setSelection(12), while
                // position 5 leaves the list at the top.
                if (selectedPosition > 8) {
                    this.setSelection(selectedPosition);
                }

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static flag is reset before reloading, so only one resume acts on it.
        if (UpdateChecker.isUpdate) {
            UpdateChecker.isUpdate = false;
            initialize();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ending the mode runs onDestroyActionMode, which clears checkList and the adapter's marks
        // before the fragment leaves the screen.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Runs from both onActivityCreated and initialize, so every step here must tolerate being
     * repeated.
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

        // 상세 영역이 없는 화면에서만 롱클릭으로 액션 모드를 시작한다.
        if (super.getActivity().findViewById(R.id.activity_search_detail_layout) == null) {
            listView.setOnItemLongClickListener(longClickListener);
        }

        // Removes emptyView whenever a footer is attached, so a reload doesn't keep it under the
        // new rows.
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(emptyView);
        }
    }

    /**
     * Reloads from the first page. Zeroing page, start and totalCount makes GetSearchListTask
     * build a new adapter instead of appending, and restarts its footer checks.
     */
    public void initialize() {
        if (!NetworkUtil.isAvailable(ctx())) {
            ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
        } else {
            initListView();

            this.page = 0;
            this.start = 0;
            this.totalCount = 0;

            // The selection points at rows that are about to be replaced, so the mode is ended
            // first.
            if (actionMode != null) {
                actionMode.finish();
            }

            new GetSearchListTask(ctx(), this.page).executeOnExecutor(HIGH_EXECUTOR, new String[]{""});
        }
    }

    /**
     * Any exception while opening an entry is caught and dropped at the end, so a failed tap does
     * nothing.
     */
    public void onListItemClick(ListView lv, View v, int position, long id) {

        if (!NetworkUtil.isAvailable(ctx())) {
            ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
        } else {

            try {
                SearchVO vo = (SearchVO) getListAdapter().getItem(position);

                if (vo.dir) {
                    FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_navi));
                }

                if (super.getActivity().findViewById(R.id.activity_search_detail_layout) == null) { //1프레임일 때
                    // With no action mode a tap opens the entry; with one, the tap toggles the
                    // entry in checkList.
                    if (actionMode == null) {
                        if (vo.dir) {
                            Intent i = new Intent(v.getContext(), FolderActivity.class);
                            i.putExtra("fileId", vo.id);
                            i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
                            this.startActivity(i);
                        } else {
                            int type = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.name));
                            // ViewTypeChecker type 1, or type 2 for a freemium account, goes to
                            // the web viewer; every other type uses FileViewerActivity.
                            if (type == 1 || (type == 2 && AuthService.isFreeMium(v.getContext()))) {
                                Intent i = new Intent(v.getContext(), WebViewerActivity.class);
                                i.putExtra("fileId", vo.id);
                                i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
                                i.putExtra("fileName", vo.name);
                                i.putExtra("modified", vo.modified);
                                i.putExtra("size", vo.size);
                                this.startActivity(i);
                            } else {
                                Intent i = new Intent(v.getContext(), FileViewerActivity.class);
                                i.putExtra("fileId", vo.id);
                                i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
                                i.putExtra("fileName", vo.name);
                                i.putExtra("modified", vo.modified);
                                i.putExtra("size", vo.size);
                                this.startActivity(i);
                            }
                        }
                    } else {
                        try {
                            // The entry's own selected flag decides whether it is removed from
                            // checkList or added to it.
                            if (((SearchVO) adapter.getItem(position)).selected) {
                                checkList.remove(adapter.getItem(position));
                                adapter.unSelect(position);
                            } else {
                                checkList.add(adapter.getItem(position));
                                adapter.select(position);
                            }
                        } finally {
                            // The finally block refreshes the title and ends the mode after the
                            // last entry is deselected, even if the toggle threw.
                            if (actionListener != null) {
                                actionListener.update(checkList.size() + "");
                            }

                            if (checkList.size() == 0) {
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                            }
                        }
                    }
                } else { // 2프레임 이상일 때
                    if (this.selectedPosition == position) {
                        // 이미 선택되어있으므로 아무 것도 하지 않는다.
                    } else {
                        // Moves the highlight from the previous row to this one before loading the
                        // detail pane.
                        v.setSelected(true);
                        adapter.unSelect(selectedPosition);
                        adapter.select(position);
                        this.selectedPosition = position; // 최신으로 업데이트

                        // commitAllowingStateLoss lets the replacement go through even after the
                        // activity has saved its state.
                        FragmentTransaction fmt = FragmentTransactionFactory.create(super.getActivity());

                        if (vo.dir) {
                            Fragment viewFm = FolderGridFM.newInstance(vo.id, StringUtil.makePath(filePath, vo.name));
                            fmt.replace(R.id.activity_search_detail_layout, viewFm).commitAllowingStateLoss();
                        } else {
                            int type = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.name));
                            Fragment viewFm;

                            // Same viewer choice as in single pane, plus a PDF viewer fragment for
                            // PDF extensions; the PDF and file viewers also receive this fragment.
                            if (type == 1 || (type == 2 && AuthService.isFreeMium(v.getContext()))) {
                                viewFm = WebViewerFM.newInstance(type, vo.id, StringUtil.makePath(filePath, vo.name), vo.name, vo.modified, vo.size);
                            } else {
                                if (FileUtil.isPdfFile(FileUtil.getFileExtension(vo.name))) {
                                    viewFm = PdfFileViewerFM.newInstance(StringUtil.makePath(filePath, vo.name), vo, this);
                                } else {
                                    viewFm = FileViewerFM.newInstance(StringUtil.makePath(filePath, vo.name), vo, this);
                                }
                            }

                            fmt.replace(R.id.activity_search_detail_layout, viewFm).commitAllowingStateLoss();
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Loads the next page when the list reaches its end and start + count is still below
     * totalCount.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (this.start + this.count < this.totalCount) {
            // This local count hides the paging field; it is the first index at which the last row
            // is visible. With 21 rows and 8 visible it is 13, so firstVisibleItem 13 triggers the
            // load.
            int count = totalItemCount - visibleItemCount;

            if (firstVisibleItem >= count && totalItemCount != 0 && mLockListView == false) {
                if (!NetworkUtil.isAvailable(ctx())) {
                    ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
                } else {
                    FlurryWrapper.onPageView();

                    // Locked before the request starts, so later scroll events are ignored until
                    // onPostExecute unlocks it.
                    mLockListView = true;

                    // Execute your AsyncTask here for loading more items
                    new GetSearchListTask(ctx(), this.page + 1).executeOnExecutor(HIGH_EXECUTOR, new String[]{phrase});
                }
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    class SearchDetailListItemLongClickListener implements AdapterView.OnItemLongClickListener {
        /**
         * Starts multi-select on a long press; a press while the mode is already active is not
         * consumed.
         */
        public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {

            if (actionMode != null) {
                return false;
            }

            ((SearchVO) adapter.getItem(position)).selected = true;
            listView.setItemChecked(position, true);
            adapter.select(position);
            v.setSelected(true);

            // A new listener for each action mode, stored in actionListener so taps and
            // onDestroyActionMode can reach it.
            actionListener = new ListMultiChoiceModeListener();
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(actionListener);

            // startActionMode calls onCreateActionMode first, which fills in the menu item fields
            // that update reads below.
            actionMode = getActivity().startActionMode(actionListener);

            if (checkList == null) {
                checkList = new ArrayList<SearchVO>();
            }

            checkList.add((SearchVO) adapter.getItem(position));
            actionListener.update(checkList.size() + "");

            // Reports the press as handled only if the activity actually started the action mode.
            return (actionMode != null);
        }
    }

    /**
     * Listener of the current action mode; null until the first long press, which is why
     * onListItemClick checks it before use.
     */
    ListMultiChoiceModeListener actionListener;

    class ListMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {
        private MenuItem openItem;
        private MenuItem copyItem;
        private MenuItem renameItem;
        private MenuItem collectionCopyItem;
        private MenuItem shareItem;
        private MenuItem downloadItem;
        private MenuItem deleteItem;
        private ActionMode mode;

        /**
         * Sets the title and shows only the actions that fit the selection. Two or more entries
         * hide open, rename and download; a single folder hides open and download; a single file
         * shows all seven.
         */
        public void update(String count) {
            if (this.mode != null) {
                this.mode.setTitle(count + " Selected");
            }

            // With nothing selected, the menu is left as it is.
            if (checkList == null || checkList.size() == 0) {
                return;
            }

            // Every item is re-enabled first because the same items are reused as the selection
            // grows and shrinks.
            openItem.setEnabled(true).setVisible(true);
            copyItem.setEnabled(true).setVisible(true);
            renameItem.setEnabled(true).setVisible(true);
            collectionCopyItem.setEnabled(true).setVisible(true);
            shareItem.setEnabled(true).setVisible(true);
            downloadItem.setEnabled(true).setVisible(true);
            deleteItem.setEnabled(true).setVisible(true);

            if (checkList.size() > 1) {
                openItem.setEnabled(false).setVisible(false);
                renameItem.setEnabled(false).setVisible(false);
                downloadItem.setEnabled(false).setVisible(false);
            }

            if (checkList.size() == 1 && checkList.get(0).dir) {
                openItem.setEnabled(false).setVisible(false);
                downloadItem.setEnabled(false).setVisible(false);
            }
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            this.mode = mode;
            this.mode.getMenuInflater().inflate(R.menu.menu_action_file_default_menu, menu);

            this.openItem = menu.findItem(R.id.menu_open);
            this.copyItem = menu.findItem(R.id.menu_copy);
            this.renameItem = menu.findItem(R.id.menu_rename);
            this.shareItem = menu.findItem(R.id.menu_share);
            this.collectionCopyItem = menu.findItem(R.id.menu_collection_add);
            this.downloadItem = menu.findItem(R.id.menu_download);
            this.deleteItem = menu.findItem(R.id.menu_delete);

            return true;
        }

        /**
         * Returning false tells the framework the menu is unchanged; update manages visibility
         * instead.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        /**
         * Checks the network and a non-empty selection first, then runs one action per menu id;
         * single-entry actions use checkList.get(0).
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (!NetworkUtil.isAvailable(ctx())) {
                ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
                return true;
            }

            if (checkList == null || checkList.size() == 0) {
                ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.msg_select_empty));
                return true;
            }

            if (item.getItemId() == R.id.menu_open) {
                SearchVO vo = checkList.get(0);

                int type = ViewTypeChecker.getType(FileUtil.getFileExtension(vo.name));
                // Web-viewable types open in WebViewerActivity and PDFs in FileViewerActivity; any
                // other file goes through FileOpenActor.
                if (type == 1 || (type == 2 && AuthService.isFreeMium(ctx()))) {
                    Intent i = new Intent(ctx(), WebViewerActivity.class);
                    i.putExtra("fileId", vo.id);
                    i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
                    i.putExtra("fileName", vo.name);
                    i.putExtra("size", vo.size);
                    startActivity(i);
                } else if (FileUtil.isPdfFile(FileUtil.getFileExtension(vo.name))) {
                    Intent i = new Intent(ctx(), FileViewerActivity.class);
                    i.putExtra("fileId", vo.id);
                    i.putExtra("filePath", StringUtil.makePath(filePath, vo.name));
                    i.putExtra("fileName", vo.name);
                    i.putExtra("modified", vo.modified);
                    i.putExtra("size", vo.size);
                    startActivity(i);
                } else {
                    FileOpenActor.newInstance(ctx(), vo.id, vo.name, FileUtil.getFileExtension(vo.name), vo.size, vo.modified).act();
                }

                return true;
            }

            if (item.getItemId() == R.id.menu_copy) {
                // 다이얼로그로 복사 위치선택.
                String[] ids = new String[checkList.size()];
                for (int i = 0; i < checkList.size(); i++) {
                    ids[i] = checkList.get(i).id;
                }
                // The destination is chosen in DialogCopyActivity, which receives only the ids
                // under selectArray.
                Intent fileCopyIntent = new Intent(ctx(), DialogCopyActivity.class);
                fileCopyIntent.putExtra("selectArray", ids);
                startActivity(fileCopyIntent);
                return true;
            }

            if (item.getItemId() == R.id.menu_rename) {
                SearchVO vo = checkList.get(0);
                if (vo == null) {
                    return true;
                }

                FileRenameActor.newInstance(getActivity(), vo.id, vo.name, vo, adapter).act();

                return true;
            }

            if (item.getItemId() == R.id.menu_share) {
                // One entry is shared through ShareActor; several are shared together through
                // MultiShareCreateActor with all their ids.
                if (checkList.size() == 1) {
                    SearchVO vo = checkList.get(0);
                    ShareActor.newInstance(ctx(), vo.id).act();
                    return true;
                } else {
                    String[] idArray = new String[checkList.size()];
                    for (int i = 0; i < checkList.size(); i++) {
                        idArray[i] = checkList.get(i).id;
                    }
                    MultiShareCreateActor.newInstance(getActivity(), idArray).act();
                    return true;
                }
            }

            if (item.getItemId() == R.id.menu_collection_add) {
                String[] ids = new String[checkList.size()];
                for (int i = 0; i < checkList.size(); i++) {
                    ids[i] = checkList.get(i).id;
                }
                CopyFile2CollectionActor.newInstance(getActivity(), ids).act();
                return true;
            }

            if (item.getItemId() == R.id.menu_download) {
                SearchVO vo = checkList.get(0);
                FileDownloadActor.newInstance(ctx(), vo.id, vo.name, vo.size).act();
                return true;
            }

            if (item.getItemId() == R.id.menu_delete) {
                if (checkList == null || checkList.size() == 0) {
                    return true;
                }

                String[] idArray = new String[checkList.size()];
                for (int i = 0; i < checkList.size(); i++) {
                    idArray[i] = checkList.get(i).id;
                }

                // Passes this fragment, which implements Initializable, along with the ids to
                // delete.
                FileDeleteActor.newInstance(getActivity(), idArray, SearchDetailListFM.this).act();
                return true;
            }

            // Unknown menu ids return false, marking the click as not handled here.
            return false;
        }

        /**
         * Runs however the mode ends (onStop, initialize, last deselection or the mode's own
         * close) and resets state so the next long press starts clean; checkList is emptied but
         * kept.
         */
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            adapter.unSelectAll();
            checkList.clear();
        }

        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            listView.getCheckedItemCount();
        }
    }

    /**
     * Fetches one page of results. The paging fields are shared with the fragment, so just
     * constructing the task changes page and start.
     */
    class GetSearchListTask extends HighAsyncTask<String, Integer, SearchVOBoxBox> {
        private Context c;

        public GetSearchListTask(Context c, int index) {
            this.c = c;
            // From page 1 on, start comes from page; count 20 and index 2 give start 40. Index 0
            // leaves start as the caller set it.
            page = index;

            if (page >= 1) {
                start = page * count;
            }
        }

        @Override
        public void onPreExecute() {
            // The loading footer is shown only for follow-up pages, not for the first load.
            if (page > 0) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected SearchVOBoxBox doInBackground(String... params) {
            SearchVOBoxBox box = null;
            try {
                // Uses the date-range overload only when both bounds are positive.
                if (sDate > 0 && eDate > 0) {
                    box = SearchService.create().search(c, category, null, phrase, isFolder, false, sDate, eDate, start, count);
                } else {
                    box = SearchService.create().search(c, category, phrase, isFolder, false, start, count);
                }
            } catch (Exception e) {
            }

            return box;
        }

        @Override
        protected void onPostExecute(SearchVOBoxBox result) {
            // A lost login sends the user to LoginActivity; the list is unlocked here because this
            // return comes before the try whose finally normally does it.
            if (!AuthService.isLogined(ctx())) {
                ToastFactory.show(ctx(), getString(R.string.msg_expired_authentication));
                startActivity(new Intent(ctx(), LoginActivity.class));
                loadingView.setVisibility(View.GONE);
                mLockListView = false;
                return;
            }

            loadingView.setVisibility(View.GONE);

            // Compares against the previous response's total, since totalCount is refreshed only
            // below; after initialize it is 0, so any footer is removed and the first-page branch
            // adds it again if needed.
            if (start + count >= totalCount) {
                if (listView.getFooterViewsCount() > 0) {
                    listView.removeFooterView(loadingView);
                }
            }

            try {
                if (result != null) {
                    // The total counts both folders and files; 3 folders and 57 files give 60.
                    totalCount = result.folderBox.totalCount + result.fileBox.totalCount;
                }

                // A null result means the search threw: the error shows, and a first load leaves
                // the list empty instead of showing the blank view.
                if (result == null) {
                    ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_etc));
                    if (adapter == null) return;
                }

                if (adapter == null && totalCount == 0) { //검색결과 없을경우.
                    showBlankView(listView, new SearchDetailAdapter(c, R.layout.fr_search_detail_list_item, new ArrayList<SearchVO>()));
                    return;
                }

                if (adapter != null && page != 0) { //생성되어 있고, 스크롤바 한계에다다를경우.
                    if (result == null) {
                        // A failed follow-up page rolls page and start back so the next scroll
                        // asks for the same page again; page 3 with count 20 returns to page 2 and
                        // start 40.
                        page = page - 1;
                        start = page * count;
                        return;
                    }
                    // Later pages append only the fileBox items.
                    adapter.addAll(result.fileBox.items);
                    adapter.notifyDataSetChanged();
                } else { //스크롤바가 맨위일경우.
                    // First page: folders, then files, in a new adapter that replaces any earlier
                    // one.
                    ArrayList<SearchVO> sList = new ArrayList<SearchVO>();

                    sList.addAll(result.folderBox.items);
                    sList.addAll(result.fileBox.items);

                    adapter = new SearchDetailAdapter(ctx(), R.layout.fr_search_detail_list_item, sList);

                    // The footer is attached only when more results exist than were loaded, for
                    // example a total of 60 with 20 rows; it stays hidden until the next page's
                    // onPreExecute.
                    if (totalCount > sList.size()) {
                        listView.addFooterView(loadingView);
                        loadingView.setVisibility(View.GONE);
                    }

                    setListAdapter(adapter);
                }
            } catch (Exception e) {
            } finally {
                // Unlocks scrolling on every path through the try, including its early returns and
                // swallowed exceptions.
                mLockListView = false;
            }
        }
    }
}
