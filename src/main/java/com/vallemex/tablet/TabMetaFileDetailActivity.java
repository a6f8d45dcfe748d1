/*
 * Shows one file from a metadata search. The intent carries the previous result list, paging,
 * position, category, date range and folder path. A single-pane layout builds only the detail list
 * from the search criteria. A two-pane layout rebuilds the list from the passed results and opens
 * the selected file beside it. The viewer is a PDF, file or web viewer, chosen by extension type
 * and FreeMium status. Home goes back, and other menu items need the network.
 */
package com.vallemex.tablet;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.fr.list.MetaFileDetailListFM;
import com.vallemex.tablet.fr.viewer.FileViewerFM;
import com.vallemex.tablet.fr.viewer.PdfFileViewerFM;
import com.vallemex.tablet.fr.viewer.ViewTypeChecker;
import com.vallemex.tablet.fr.viewer.WebViewerFM;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.vo.PagingVO;
import com.vallemex.tablet.vo.SearchVO;

import java.util.ArrayList;

public class TabMetaFileDetailActivity extends AbstractAuthActivity {
	String filePath = "";
	/**
	 * category, sDate and eDate are the search filters, passed on unchanged to the detail list
	 * fragment. The dates default to 0 when absent from the extras.
	 */
	String category;
	long sDate = 0;
	long eDate = 0;
	int position;
	
	TextView pathView;
	
	PagingVO paging;
	ArrayList<SearchVO> sList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 최신 버전대응 ActionBar
		if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// API LEVEL 14 이상에서 해당 함수 호출
			super.onLoadSplitActionBar();	
		}

		ActionBar ab = super.getActionBar();

		// 상위 페이지로 이동 버튼
		ab.setDisplayHomeAsUpEnabled(true);

		super.setContentView(R.layout.activity_tab_file_detail);

		ActivityManager.add(this);

		// 이전 리스트의 값 들을 가져옴.
		ArrayList<SearchVO> list = getIntent().getParcelableArrayListExtra("list");
		sList = list;
		paging = getIntent().getExtras().getParcelable("paging");
		position = getIntent().getExtras().getInt("position");
		category = getIntent().getExtras().getString("category");
		sDate = getIntent().getExtras().getLong("sDate");
		eDate = getIntent().getExtras().getLong("eDate");
		// A missing extras bundle or "filePath" throws NullPointerException here.
		filePath = getIntent().getExtras().getString("filePath").trim();
		
		// 헤더 영역 위치 보여줌.
		pathView = (TextView) this.findViewById(R.id.activity_tab_file_detail_path);
		pathView.setText(" " + filePath);
		
		this.initialize();
	}

	private void initialize() {

		FragmentTransaction frt = FragmentTransactionFactory.create(this);
		Fragment viewFM = null;
		
		MetaFileDetailListFM listFM;
		// Single pane: the list fragment is built from the criteria alone and committed with no
		// viewer.
		if (this.findViewById(R.id.activity_tab_file_detail_layout) == null)
		{
			listFM = MetaFileDetailListFM.newInstance(category, sDate, eDate, filePath); 
			frt.replace(R.id.activity_tab_file_detail_list, listFM).commitAllowingStateLoss();
		}
		else
		{
			// position must index into sList; a null list or a bad index throws before the commit.
			SearchVO vo = sList.get(position);
			String fileExt = FileUtil.getFileExtension(vo.name);
			int type = ViewTypeChecker.getType(fileExt);
			Logger.d(CNAME, "type ---------------->" + type + ", fileExt -------------->" + fileExt);
			
			// In two-pane mode the list gets the existing results and position, and the same
			// instance is handed to the viewer below.
			listFM = MetaFileDetailListFM.newInstance(sList, category, sDate, eDate, filePath, paging, position); 
			frt.replace(R.id.activity_tab_file_detail_list, listFM);
			
			// 타입 1 또는 (타입 2 이고 FreeMium) 인 경우 웹 뷰어, 그 외는 파일 뷰어
			if (type != 1 && (type != 2 || !AuthService.isFreeMium(ctx()))) 
			{
				// The extension is compared case-insensitively, so "PDF" and "pdf" both pick the
				// PDF viewer. An empty extension falls through to the generic file viewer.
				if ( !StringUtil.isEmpty(fileExt) && fileExt.toLowerCase().equals("pdf") ) {
					viewFM = PdfFileViewerFM.newInstance(StringUtil.makePath(filePath, vo.name), vo, listFM);
				} else {
					viewFM = FileViewerFM.newInstance(StringUtil.makePath(filePath, vo.name), vo, listFM);
				}
				
				frt.replace(R.id.activity_tab_file_detail_layout, viewFM).commitAllowingStateLoss();
			} 
			else 
			{
				// The web viewer gets the view type and the result's id along with the joined
				// path.
				viewFM = WebViewerFM.newInstance(type, vo.id, StringUtil.makePath(filePath, vo.name), vo, listFM);
				
				frt.replace(R.id.activity_tab_file_detail_layout, viewFM).commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		// The network check runs before any item except Home. With no network the others are
		// refused, and false is returned.
		if (item.getItemId() != android.R.id.home && ! NetworkUtil.isAvailable(ctx())) 
		{
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			result = false;
		} 
		else 
		{
			switch (item.getItemId()) {
			case android.R.id.home:
				// Home acts like Back here and returns true.
				onBackPressed();
				break;
			default:
				// Other items are passed to the base class, which decides the result.
				result = super.onOptionsItemSelected(item);
			}
		}
		
		return result;
	}
}
