/*
 * Shows one item of a collection. The intent supplies the collection id, the folder path, the list
 * of entries, paging state and the chosen position. In single-pane layouts only the detail list is
 * built, from the id and path. In two-pane layouts the list is rebuilt from the passed entries.
 * The chosen entry is also opened beside it: a folder grid for directories, otherwise a PDF, file
 * or web viewer. Each viewer gets the list fragment.
 */
package com.vallemex.tablet;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.vallemex.common.ActivityManager;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.fr.grid.FolderGridFM;
import com.vallemex.tablet.fr.list.CollectionListDetailFM;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.fr.viewer.CollectionFileViewerFM;
import com.vallemex.tablet.fr.viewer.CollectionPdfFileViewerFM;
import com.vallemex.tablet.fr.viewer.CollectionWebViewerFM;
import com.vallemex.tablet.fr.viewer.ViewTypeChecker;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.vo.CollectionContentVO;
import com.vallemex.tablet.vo.PagingVO;

import java.util.ArrayList;

public class TabCollectionDetailActivity extends AbstractAuthActivity implements Initializable {
	/**
	 * Fields filled from the intent extras in onCreate; initialize reads them.
	 */
	private int collectionId = 0;
	private String filePath = "";
	private TextView pathView;
	private ArrayList<CollectionContentVO> cList;
	private PagingVO paging;
	private int position = 0;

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

		super.setContentView(R.layout.activity_tab_collection_detail);

		ActivityManager.add(this);

		// The intent must carry extras with a "filePath" string; otherwise getExtras() or trim()
		// throws NullPointerException.
		collectionId = getIntent().getExtras().getInt("collectionId");
		filePath = getIntent().getExtras().getString("filePath").trim();
		ArrayList<CollectionContentVO> list = getIntent().getParcelableArrayListExtra("list");
		cList = list;
		paging = getIntent().getExtras().getParcelable("paging");
		position = getIntent().getExtras().getInt("position");

		// 헤더 영역 위치 보여줌.
		pathView = (TextView) this.findViewById(R.id.activity_tab_collection_detail_path);
		// The header shows the path with one leading space.
		pathView.setText(" " + filePath);

		this.initialize();
	}

	@Override
	public void initialize() {
		FragmentTransaction fmt = FragmentTransactionFactory.create(this);
		
		if (this.findViewById(R.id.activity_tab_collection_detail_layout) == null)
		{
			CollectionListDetailFM listFM = CollectionListDetailFM.newInstance(collectionId, filePath);

			fmt.replace(R.id.activity_tab_collection_detail_list, listFM);
			fmt.commitAllowingStateLoss();
		} 
		else 
		{  
			// position must be a valid index into cList; a null list or an index out of range
			// throws before anything is committed.
			CollectionContentVO vo = cList.get(position);
			CollectionListDetailFM listFM = CollectionListDetailFM.newInstance(collectionId, filePath, cList, paging, position);
			fmt.replace(R.id.activity_tab_collection_detail_list, listFM);

			if (vo.fileVO.dir) 
			{
				// The folder grid gets the folder id and a breadcrumb path. For example, path
				// "Docs" and folder "Report" give "Docs > Report".
				FolderGridFM folderFM = FolderGridFM.newInstance(vo.fileVO.id, filePath + " > " + vo.fileVO.name); 
				fmt.replace(R.id.activity_tab_collection_detail_layout, folderFM);
				fmt.commitAllowingStateLoss();

			} 
			else  
			{
				String fileExt = FileUtil.getFileExtension(vo.fileVO.name);
				int type = ViewTypeChecker.getType(fileExt);
				Fragment viewFM = null;
				// 타입 1 또는 (타입 2 이고 FreeMium) 인 경우 웹 뷰어, 그 외는 파일 뷰어
				if (type != 1 && (type != 2 || !AuthService.isFreeMium(ctx()))) 
				{ 
					// PDF detection uses FileUtil on the extension and picks the PDF viewer. Other
					// files use the generic viewer, and both get the joined path of folder and
					// name.
					if (FileUtil.isPdfFile(FileUtil.getFileExtension(vo.fileVO.name)))
					{
						viewFM = CollectionPdfFileViewerFM.newInstance(collectionId, vo.id, StringUtil.makePath(filePath, vo.fileVO.name), vo, listFM);
					}
					else
					{
						viewFM = CollectionFileViewerFM.newInstance(collectionId, vo.id, StringUtil.makePath(filePath, vo.fileVO.name), vo, listFM);
					}
					
					fmt.replace(R.id.activity_tab_collection_detail_layout, viewFM);
					fmt.commitAllowingStateLoss();
					
				}
				else
				{
					// Unlike the file viewers, the web viewer also receives the view type and the
					// file's own id.
					viewFM = CollectionWebViewerFM.newInstance(type, collectionId, vo.id, vo.fileVO.id, StringUtil.makePath(filePath, vo.fileVO.name), vo, listFM);
					fmt.replace(R.id.activity_tab_collection_detail_layout, viewFM);
					fmt.commitAllowingStateLoss();
					
				}

			}
		}
	}

}
