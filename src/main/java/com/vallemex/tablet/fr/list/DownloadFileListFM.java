package com.vallemex.tablet.fr.list;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.DownloadFileActivity;
import com.vallemex.tablet.DownloadFileViewerActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.actor.LocalFileDeleteActor;
import com.vallemex.tablet.actor.LocalFileOpenActor;
import com.vallemex.tablet.actor.LocalFileRenameActor;
import com.vallemex.tablet.actor.LocalFileShareActor;
import com.vallemex.tablet.adapter.DownloadFileAdapter;
import com.vallemex.tablet.fr.grid.DownloadFileGridFM;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.fr.viewer.DownloadFileViewerFM;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.BaseVO;
import com.vallemex.tablet.vo.LocalFileVO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <pre>
 * 1. File : DownloadFileListFM
 * 2. Descriptin : 다운로드 파일 목록 fragment
 * </pre>
 */
public class DownloadFileListFM extends BaseListFM implements Initializable {

	/** <pre>파일 목록 갱신 필요 여부</pre> */
	public static boolean isUpdate = false;

	/** <pre>선택 파일 목록</pre> */
	private ArrayList<LocalFileVO> checkList;

	/** <pre>파일 목록 어댑터</pre> */
	private DownloadFileAdapter adapter;

	/** <pre>long 클릭 리스너</pre> */
	private AdapterView.OnItemLongClickListener longClickListener = new DefaultListItemLongClickListener();

	/** <pre>check 아이템 클릭 리스너</pre> */
	private ListMultiChoiceModeListener actionListener;

	/** <pre>리스트뷰</pre> */
	private ListView listView;

	/** <pre>액션모드</pre> */
	private ActionMode actionMode;

	/** <pre>저장되어 있는 파일 경로/title 등</pre> */
	private String filePath;
	/** <pre>파일 목록의 절대 경로</pre> */
	private String fileFullPath;

	/**
	 * <pre>어댑터의 선택된 파일 위치</pre>
	 */
	private int selectedPosition = Integer.MIN_VALUE;

	/**
	 * <pre>파일 목록</pre>
	 */
	private List<LocalFileVO> files;

	/**
	 * <pre>생성자</pre>
	 * @param filePath
	 * @param fileFullPath
	 * @return
	 */
	public static DownloadFileListFM newInstance(String filePath, String fileFullPath) {
		// This overload leaves files null, so onActivityCreated builds the list by scanning
		// fileFullPath through initialize().
		DownloadFileListFM fm = new DownloadFileListFM();
		fm.filePath = filePath;
		fm.fileFullPath = fileFullPath;

		return fm;
	}

	/**
	 * <pre>생성자</pre>
	 * @param filePath
	 * @param files
	 * @param selectedPosition
	 * @return
	 */
	public static DownloadFileListFM newInstance(String filePath, List<LocalFileVO> files,
			int selectedPosition) {
		// Because files is set here, onActivityCreated shows this list as given and skips the
		// directory scan. fileFullPath is left unset.
		DownloadFileListFM fm = new DownloadFileListFM();
		fm.filePath = filePath;
		fm.files = files;
		fm.selectedPosition = selectedPosition;

		return fm;
	}

	@Override
	public BaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = super.getListView();
		listView.setFocusableInTouchMode(false);
		/*
		 * 선택된 항목에 대한 하이라이팅처리를 전경에서 할지 배경에서 할지 결정하는데 인자가 true면 전경에서 false면
		 * 배경에서 한다. 배경에서 하면 하이라이팅에 대한 부분을 직접 처리 해줘야 한다.
		 */
		listView.setDrawSelectorOnTop(true);
		listView.setSmoothScrollbarEnabled(true);
		listView.setCacheColorHint(0x00000000);

		// 세로모드
		if (getActivity().findViewById(R.id.activity_download_grid) == null) {
			listView.setOnItemLongClickListener(longClickListener);

			initialize();
		}

		if (files == null) {
			initialize();
		} else {
			adapter = new DownloadFileAdapter(ctx(), R.layout.fr_download_file_list_item, files);
			adapter.select(selectedPosition);
			setListAdapter(adapter);

			// Scrolls only when the preselected row is past position 8. Rows 0 to 8 are left at
			// the natural scroll position.
			if (selectedPosition > 8) {
				setSelection(selectedPosition);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// 파일 다운로드 후 업데이트
			if (isUpdate) {
				initialize();
			}
		} finally {
			isUpdate = false;
		}
	}

	@Override
	public void initialize() {
		if (StringUtil.isEmpty(fileFullPath)) {
			// NOOP
		} else {
			try {
				if (adapter != null) {
					// The old adapter is cleared before listing, so stale rows do not survive an
					// empty directory or a failed listing.
					adapter.clear();
				}
				// listFiles() returns null when the path is not a readable directory. Null and an
				// empty array both end in the blank view.
				File[] fileList = new File(fileFullPath).listFiles();
				if (fileList == null || fileList.length == 0) {
					showBlankView(listView, new DownloadFileAdapter(ctx(),
							R.layout.fr_download_file_list_item, new ArrayList<LocalFileVO>()));
				} else {
					ArrayList<LocalFileVO> files = new ArrayList<LocalFileVO>();
					for (File file : fileList) {
						files.add(LocalFileVO.newInstance(file));
					}
					// Shows entries in the reverse of listFiles() order, e.g. [a, b, c] becomes
					// [c, b, a]. That order is not sorted by the platform.
					Collections.reverse(files);
					adapter = new DownloadFileAdapter(ctx(), R.layout.fr_download_file_list_item,
							files);
					setListAdapter(adapter);
				}
			} catch (Exception ignored) {
				// NOOP
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, final View v, int position, long id) {
		try {
			LocalFileVO vo = (LocalFileVO) this.getListAdapter().getItem(position);

			if (vo.isDir)
				FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_navi));

			// 세로모드
			if (getActivity().findViewById(R.id.activity_download_grid) == null) {
				// actionMode 가 활성화 상태가 아니면,
				if (actionMode == null) {
					// 클릭한게 디렉토리면 디렉토리로 들어감.
					if (vo.isDir) {
						Intent intent = new Intent(v.getContext(), DownloadFileActivity.class);
						// Builds the breadcrumb title, e.g. "Downloads" and "x" give "Downloads >
						// x".
						intent.putExtra("filePath", filePath + " > " + vo.fileName);
						intent.putExtra("fileFullPath", vo.fileFullPath);
						startActivity(intent);
					}
					// 클릭한게 파일이면 파일 뷰어로 들어감.
					else {
						Intent intent = new Intent(v.getContext(), DownloadFileViewerActivity.class);
						intent.putExtra("filePath", filePath + " > " + vo.fileName);
						intent.putExtra("fileFullPath", vo.fileFullPath);
						startActivity(intent);
					}
				}
				// actionMode 가 활성화 상태이면 액션바 처리.
				else {
					try {
						// 클릭한 아이템이 이미 체크되었던 항목일 경우,
						if (((LocalFileVO) adapter.getItem(position)).selected) {
							checkList.remove(adapter.getItem(position));
							adapter.unSelect(position);

						}
						// 새로 체크된 항목일 경우,
						else {
							checkList.add(adapter.getItem(position));
							adapter.select(position);
						}

					} finally {
						// 선택된 목록을 넘겨준다.
						if (actionListener != null) {
							// This runs in finally, so the title count and menu state follow
							// checkList even if the toggle threw.
							actionListener.update("" + checkList.size());
						}

						// 모두 체크해제됬으면, 액션바를 종료시킨다.
						if (checkList.size() == 0 && actionMode != null) {
							// Finishing the mode invokes onDestroyActionMode, which resets the
							// choice mode, the adapter selection and checkList.
							actionMode.finish();
						}
					}
				}
			}
			// 가로모드
			else {
				// Tapping the already selected row does nothing, so the right pane is not replaced
				// again. selectedPosition starts at Integer.MIN_VALUE, so the first tap always
				// proceeds.
				if (selectedPosition != position) {
					adapter.unSelect(selectedPosition);
					adapter.select(position);
					selectedPosition = position;

					v.setSelected(true);
					v.setBackgroundColor(getResources().getColor(R.color.fr_list_selected));

					FragmentTransaction frt = FragmentTransactionFactory.create(getActivity());

					// 디렉토리면 파일 목록 GridView 띄움
					if (vo.isDir) {
						Fragment viewFM = DownloadFileGridFM.newInstance(
								StringUtil.makePath(filePath, vo.fileName), vo.fileFullPath);
						frt.replace(R.id.activity_download_grid, viewFM);
						// commitAllowingStateLoss avoids an exception when the click arrives after
						// state is saved. The pane change may then be lost on recreation.
						frt.commitAllowingStateLoss();
					}
					// 파일이면 파일 뷰어 View 띄움
					else {
						Fragment viewFM = DownloadFileViewerFM.newInstance(
								StringUtil.makePath(filePath, vo.fileName), vo.fileFullPath, vo,
								this);
						frt.replace(R.id.activity_download_grid, viewFM);
						frt.commitAllowingStateLoss();
					}
				}
			}
		} catch (Exception ignored) {
			// NOOP
		}
	}

	/**
	 * <pre>
	 * long 클릭 시 액션모드 시작 리스너
	 * </pre>
	 */
	class DefaultListItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean result = false;

			// While a mode is active the long press is not consumed. Toggling rows is left to
			// onListItemClick.
			if (actionMode != null) {
				result = false;
			} else {
				((LocalFileVO) adapter.getItem(position)).selected = true;
				listView.setItemChecked(position, true);
				adapter.select(position);
				view.setSelected(true);
				view.setBackgroundColor(getResources().getColor(R.color.fr_list_selected));

				// 액션모드 를 생성한다.
				actionListener = new ListMultiChoiceModeListener();
				listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
				listView.setMultiChoiceModeListener(actionListener);
				// startActionMode calls onCreateActionMode before returning, so mode and the menu
				// items exist before update() runs below. A null return makes this method report
				// false.
				actionMode = getActivity().startActionMode(actionListener);

				// checkList is created on the first long press and afterwards only cleared, never
				// reset to null.
				if (checkList == null)
					checkList = new ArrayList<LocalFileVO>();
				checkList.add((LocalFileVO) adapter.getItem(position));

				// 선택된 목록을 넘겨준다.
				actionListener.update("" + checkList.size());

				result = actionMode != null;
			}

			return result;
		}
	}

	/**
	 * <pre>
	 * 선택 처리 리스너
	 * </pre>
	 */
	class ListMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {
		/** <pre>선택한 항목 개수를 나타내는 actionMode 객체</pre> */
		private ActionMode mode;

		private MenuItem openItem;
		private MenuItem shareItem;
		private MenuItem renameItem;
		private MenuItem deleteItem;

		/**
		 * <pre>
		 * 선택 항목 개수에 따라 액션메뉴 활성화 처리
		 * @param title
		 * </pre>
		 */
		public void update(String title) {
			// actionBar 타이틀에 아이템 수 표시.
			if (mode != null) {
				mode.setTitle(title + " Selected");
			}

			// With nothing selected, menu visibility is left as it was.
			if (checkList == null || checkList.size() == 0) {
			} else {
				// 파일 보기, 공유 액션메뉴 활성화 설정
				openItem.setEnabled(true).setVisible(true);
				shareItem.setEnabled(true).setVisible(true);

				// 이름변경, 삭제 액션메뉴 활성화 설정
				renameItem.setEnabled(true).setVisible(true);
				deleteItem.setEnabled(true).setVisible(true);

				// 선택한 파일 및 디렉토리가 2개 이상이면 파일 보기 및 이름변경 액션메뉴 비활성화 설정
				if (checkList.size() > 1) {
					openItem.setEnabled(false).setVisible(false);
					renameItem.setEnabled(false).setVisible(false);

				}
				// 선택한 파일 및 디렉토리가 1개이면서 폴더면 파일 보기 액션메뉴(열기) 비활성화 설정
				else if (checkList.size() == 1) {
					if (checkList.get(0).isDir) {
						openItem.setEnabled(false).setVisible(false);
					}
				}
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			this.mode = mode;
			mode.getMenuInflater().inflate(R.menu.menu_action_download_file_list, menu);

			openItem = menu.findItem(R.id.menu_open);
			shareItem = menu.findItem(R.id.menu_share);
			renameItem = menu.findItem(R.id.menu_rename);
			deleteItem = menu.findItem(R.id.menu_delete);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because visibility is driven by update(), not by re-preparing the
			// menu.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;

			if (checkList == null || checkList.size() == 0) {
				// 선택한 게 없습니다.
				ToastFactory.show(ctx(),
						StrCacheMap.str(ctx(), R.string.msg_select_empty));
				result = true;
			} else {
				final int itemId = item.getItemId();
				if (itemId == R.id.menu_open) {
					try {
						// 파일 보기
						LocalFileOpenActor.newInstance(getActivity(),
								checkList.get(0).fileFullPath).act();
					} catch (Exception ignored) {
						// NOOP
					}
					result = true;
				} else if (itemId == R.id.menu_share) {
					// 공유
					String[] pathList = new String[checkList.size()];
					for (int i = 0; i < checkList.size(); i++) {
						pathList[i] = checkList.get(i).fileFullPath;
					}
					LocalFileShareActor.newInstance(getActivity(), pathList).act();
					result = true;
				} else if (itemId == R.id.menu_rename) {
					// 이름변경
					LocalFileRenameActor.newInstance(getActivity(), checkList.get(0).fileFullPath,
							(BaseVO) checkList.get(0), adapter).act();
					result = true;
				} else if (itemId == R.id.menu_delete) {
					// 삭제
					String[] pathList = new String[checkList.size()];
					for (int i = 0; i < checkList.size(); i++) {
						pathList[i] = checkList.get(i).fileFullPath;
					}
					LocalFileDeleteActor.create(getActivity(), pathList, false, actionMode, DownloadFileListFM.this).act();
					result = true;
				}
			}

			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing actionMode makes taps navigate again and lets the next long press start a
			// new mode.
			actionMode = null;
			listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			adapter.unSelectAll();
			// checkList is non-null here, because a mode only exists after a long press, which
			// creates the list.
			checkList.clear();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
				boolean checked) {
			listView.getCheckedItemCount();
		}
	}
}
