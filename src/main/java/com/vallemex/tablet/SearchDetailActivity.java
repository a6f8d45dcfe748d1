/*
 * Shows the detail view of one search result. onCreate reads the result list, paging, selected
 * position, folder flag, category, phrase and path from the intent and puts the path in the
 * header, then initialize builds the fragments. On a single-pane layout only a detail list is
 * shown. On the split layout the list receives the full result list, and the right pane shows the
 * selected entry as a folder grid, a web viewer, a PDF viewer or a generic file viewer. Menu items
 * other than Up require a network connection.
 */
package com.vallemex.tablet;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.fr.grid.FolderGridFM;
import com.vallemex.tablet.fr.list.SearchDetailListFM;
import com.vallemex.tablet.fr.viewer.FileViewerFM;
import com.vallemex.tablet.fr.viewer.PdfFileViewerFM;
import com.vallemex.tablet.fr.viewer.ViewTypeChecker;
import com.vallemex.tablet.fr.viewer.WebViewerFM;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.vo.PagingVO;
import com.vallemex.tablet.vo.SearchVO;

import java.util.List;

/**
 * 검색의 상세 내역
 */
public class SearchDetailActivity extends AbstractAuthActivity
{
    static final String TAG_LIST = SearchDetailActivity.class.getSimpleName() + "_LIST";
    static final String TAG_GRID = SearchDetailActivity.class.getSimpleName() + "_GRID";
    TextView titleView;
    String category = "";
    String phrase = "";
    boolean isFolder = false;
    private String filePath = "";

    private List<SearchVO> sList = null;

    private PagingVO paging = null;

    private int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            super.onLoadSplitActionBar();
        }

        super.getActionBar().setDisplayHomeAsUpEnabled(true);

        super.setContentView(R.layout.activity_search_detail);

        ActivityManager.add(this);

        // The list, paging and position are used only by the split-layout branch of initialize.
        this.sList = getIntent().getParcelableArrayListExtra("list");
        this.paging = (PagingVO)getIntent().getExtras().getParcelable("paging");
        this.position = getIntent().getExtras().getInt("position");
        this.isFolder = getIntent().getExtras().getBoolean("isFolder");
        this.category = getIntent().getExtras().getString("category");
        this.phrase = getIntent().getExtras().getString("phrase");
        // The "filePath" extra must be present, since it is trimmed directly. The trimmed value is
        // used as both the header text and the base path for child entries.
        this.filePath = getIntent().getExtras().getString("filePath").trim();

        titleView = (TextView)findViewById(R.id.activity_search_detail_path);
        titleView.setText(" " + filePath);

        initialize();
    }

    /**
     * 화면 구성
     */
    private void initialize()
    {
        FragmentTransaction frt = FragmentTransactionFactory.create(this);

        // Without the split-screen container, the list fragment gets only the category, phrase,
        // folder flag and path, not the result list.
        if (findViewById(R.id.activity_search_detail_layout) == null)
        {
            SearchDetailListFM listFM = SearchDetailListFM.newInstance(category, phrase, isFolder, filePath);
            frt.replace(R.id.activity_search_detail_list, listFM);
            frt.commitAllowingStateLoss();
        }
        else
        {
            // position must be a valid index into the result list passed in the intent.
            SearchVO vo = sList.get(position);
            SearchDetailListFM listFM = SearchDetailListFM.newInstance(category, phrase, filePath, sList, paging, position);
            frt.replace(R.id.activity_search_detail_list, listFM);

            if (vo.dir)
            {
                // A folder opens as a grid whose label appends the entry name, for example "Docs"
                // and "Photos" giving "Docs > Photos".
                frt.replace(R.id.activity_search_detail_layout, FolderGridFM.newInstance(vo.id, filePath + " > " + vo.name));
                frt.commitAllowingStateLoss();
            }
            else
            {
                String fileExt = FileUtil.getFileExtension(vo.name);
                // The viewer is chosen from the file extension of the entry's name through
                // ViewTypeChecker.
                int type = ViewTypeChecker.getType(fileExt);

                Fragment viewFM;
                // 유형 1, 또는 프리미엄이 아닌 사용자의 유형 2 는 웹 뷰어로 표시
                if (type == 1 || (type == 2 && AuthService.isFreeMium(ctx())))
                {
                    viewFM = WebViewerFM.newInstance(type, vo.id, StringUtil.makePath(filePath, vo.name), vo.name, vo.modified, vo.size);
                    frt.replace(R.id.activity_search_detail_layout, viewFM);
                    frt.commitAllowingStateLoss();
                }
                else
                {
                    // The extension is compared in lower case, so "PDF" and "pdf" both open
                    // PdfFileViewerFM. An empty extension falls through to FileViewerFM.
                    if (!StringUtil.isEmpty(fileExt) && fileExt.toLowerCase().equals("pdf"))
                    {
                        // Both native viewers receive the list fragment created above along with
                        // the base path and the entry.
                        viewFM = PdfFileViewerFM.newInstance(filePath, vo, listFM);
                    }
                    else
                    {
                        viewFM = FileViewerFM.newInstance(filePath, vo, listFM);
                    }
                    frt.replace(R.id.activity_search_detail_layout, viewFM).commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Menu 선택시 이벤트
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The network check comes before every menu item except Up. While offline, the others do
        // nothing and the method returns false.
        if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx()))
        {
            ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
            return false;
        }

        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Up behaves like the back button and is handled even while offline.
                super.onBackPressed();

                return true;
            }
            default:
            {
                // Items not handled here are passed to the superclass.
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
