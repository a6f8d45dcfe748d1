/*
 * Shows the entries of one local directory in a grid and lets the user open them or act on a
 * multi-selection. While no action mode is active, a tap starts DownloadFileActivity with the
 * whole list and the tapped position. A long press starts a contextual action mode whose menu
 * opens, shares, renames or deletes the checked entries through the actor classes. The click
 * listener, the long-click listener and MultiChoiceListener share adapter, checkList and
 * actionMode, and a null actionMode is what separates browse mode from edit mode. A static
 * isUpdate flag lets any caller ask for a reload on the next onResume.
 */
package com.vallemex.tablet.fr.grid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.DownloadFileActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.actor.LocalFileDeleteActor;
import com.vallemex.tablet.actor.LocalFileOpenActor;
import com.vallemex.tablet.actor.LocalFileRenameActor;
import com.vallemex.tablet.actor.LocalFileShareActor;
import com.vallemex.tablet.adapter.DownloadFileGridAdapter;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.vo.LocalFileVO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DownloadFileGridFM extends BaseGridFM implements Initializable {
	private View rootView;
	private GridView gridView;
	private DownloadFileGridAdapter adapter;
	private MultiChoiceListener choiceListener;
	private ActionMode actionMode;
	private ArrayList<LocalFileVO> checkList;
	private ListItemLongClickListener longClickListener = new ListItemLongClickListener();
	/**
	 * Both paths are read back from the arguments bundle in onCreateView, so they survive when the
	 * system re-creates the fragment from arguments alone.
	 */
	private String filePath = "", fileFullPath = "";
	/**
	 * Static, so one flag is shared by every instance, and the first onResume that sees it clears
	 * it.
	 */
	private static boolean isUpdate = false;
	private TextView blankLayout;
	
	public static DownloadFileGridFM newInstance(String filePath, String fileFullPath) {
		DownloadFileGridFM fm = new DownloadFileGridFM();
		fm.filePath = filePath;
		fm.fileFullPath = fileFullPath;
		Bundle args = new Bundle();
		args.putString("filePath", filePath);
		args.putString("fileFullPath", fileFullPath);
		fm.setArguments(args);
		return fm;
	}
	
	public static boolean isUpdate() {
		return isUpdate;
	}
	
	public static void setUpdate(boolean isUpdate) {
		DownloadFileGridFM.isUpdate = isUpdate;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		if(args != null) {
			filePath = args.getString("filePath");
			fileFullPath = args.getString("fileFullPath");
		}
		
		rootView = inflater.inflate(R.layout.fr_download_file_grid, container, false);
		blankLayout = (TextView)rootView.findViewById(R.id.fr_download_file_grid_blank_txtview);
		blankLayout.setVisibility(View.GONE);
		
		gridView = (GridView)rootView.findViewById(R.id.fr_download_file_gridview);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 단순히 이미지 보여주기용인 경우
				if(actionMode == null) {
					Intent i = new Intent(getActivity(), DownloadFileActivity.class);
					i.putExtra("filePath", filePath);
					i.putExtra("fileFullPath", fileFullPath);
					// The adapter's full list goes along with the tapped position, so position
					// indexes the same reversed order the grid shows.
					i.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>)adapter.getList());
					i.putExtra("position", position);
					startActivity(i);
					
				// 편집 모드인 경우
				} else {
					// The finally block still refreshes the title and checks the count if toggling
					// throws. When the count reaches zero, finishing the mode runs
					// onDestroyActionMode, which resets the grid to browse mode.
					try {
						if(adapter.getItem(position).selected) {
							checkList.remove(adapter.getItem(position));
							adapter.unSelect(position);
							
						} else {
							checkList.add(adapter.getItem(position));
							adapter.select(position);
							
						}
					} finally {
						if(choiceListener != null) {
							choiceListener.update(checkList.size() + "");
						}
						
						// 선택해제시 선택한게 없으면 모드 종료
						if(checkList.size() == 0) {
							if(actionMode != null)
								actionMode.finish();
						}
					}
				}
			}
		});
		
		// Multi-select is wired only when the network check passes at view creation. Otherwise the
		// grid only supports tap-to-open.
		if(NetworkUtil.isAvailable(ctx())) {
			gridView.setOnItemLongClickListener(longClickListener);
		}
		
		return rootView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		super.setHasOptionsMenu(true);
		initialize();
	}
	
	public void onResume() {
		super.onResume();
		
		// The flag is cleared before reloading, so one setUpdate(true) yields exactly one reload.
		if(isUpdate) {
			isUpdate = false;
			initialize();
		}
	}
	
	public void onStop() {
		super.onStop();
		
		// Finishing here runs onDestroyActionMode, which clears checkList and the adapter's
		// selection, so the user comes back to browse mode.
		if(actionMode != null) {
			actionMode.finish();
		}
	}
	
	@Override
	public void initialize() {
		// With no path the method returns early, and the grid keeps whatever it already showed.
		if(StringUtil.isEmpty(fileFullPath)) {
			return;
		}
		
		File f = null;
		File[] fileArray = null;
		ArrayList<LocalFileVO> list = null;
		
		try {
			if(adapter != null) {
				adapter.clear();
			}
			
			f = new File(fileFullPath);
			// listFiles returns null when the path is not a readable directory. That case and an
			// empty directory both show the blank text instead of the grid.
			fileArray = f.listFiles();
			
			if(fileArray == null || fileArray.length == 0) {
				gridView.setVisibility(View.GONE);
				blankLayout.setVisibility(View.VISIBLE);
			} else {
				gridView.setVisibility(View.VISIBLE);
				blankLayout.setVisibility(View.GONE);
				list = new ArrayList<LocalFileVO>();
				
				for(File file: fileArray) {
					list.add(LocalFileVO.newInstance(file));
				}
				
				// 목록 순서를 뒤집는다.
				Collections.reverse(list);
				
				adapter = new DownloadFileGridAdapter(ctx(), R.layout.fr_download_file_grid_item, list);
				gridView.setAdapter(adapter);
			}
			
		} catch(Exception e) {
		}
	}
	
	/**
	 * Enters edit mode on the first long press only, and returns false once a mode is already
	 * active.
	 */
	class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean result = false;
			
			if(actionMode == null) {
				adapter.select(position);
				
				gridView.setItemChecked(position, true);
				
				choiceListener = new MultiChoiceListener();
				gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
				gridView.setMultiChoiceModeListener(choiceListener);
				// Inside startActionMode, onCreateActionMode fills the menu item fields, which is
				// why update can use them a few lines later.
				actionMode = getActivity().startActionMode(choiceListener);
				
				// The list is created on the first long press and reused afterward, since
				// onDestroyActionMode clears it rather than dropping it.
				if(checkList == null) {
					checkList = new ArrayList<LocalFileVO>();
				}
				
				checkList.add(adapter.getItem(position));
				
				choiceListener.update(checkList.size() + "");
				result = (actionMode != null);
			}
			
			return result;
		}
	}
	
	/**
	 * Keeps the mode and the four menu items captured in onCreateActionMode. update depends on
	 * them, so it must not run with a non-empty selection before the mode is created.
	 */
	class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
		private ActionMode mode;
		private MenuItem openItem;
		private MenuItem shareItem;
		private MenuItem renameItem;
		private MenuItem deleteItem;
		
		/**
		 * First shows all four items, then narrows them by the selection. With two entries only
		 * share and delete remain. With one folder, share, rename and delete remain.
		 */
		public void update(String count) {
			if(mode != null) {
				mode.setTitle(count + " Selected");
			}
			
			if(checkList == null || checkList.size() == 0)
				return;
			
			openItem.setEnabled(true).setVisible(true);
			shareItem.setEnabled(true).setVisible(true);
			renameItem.setEnabled(true).setVisible(true);
			deleteItem.setEnabled(true).setVisible(true);
			
			// 단일 파일이 아닌경우 못여는것들 막음
			if(checkList.size() > 1) {
				openItem.setEnabled(false).setVisible(false);
				renameItem.setEnabled(false).setVisible(false);
				
			} else if(checkList.size() == 1) {
				// 폴더일 경우 열기 막음
				if(checkList.get(0).isDir) {
					openItem.setEnabled(false).setVisible(false);
				}
			}
		}
		
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			this.mode = mode;
			this.mode.getMenuInflater().inflate(R.menu.menu_action_download_file_list, menu);
			
			openItem = menu.findItem(R.id.menu_open);
			shareItem = menu.findItem(R.id.menu_share);
			renameItem = menu.findItem(R.id.menu_rename);
			deleteItem = menu.findItem(R.id.menu_delete);
			
			return true;
		}

		/**
		 * Returning false means the menu is left as is. Visibility is managed only through update.
		 */
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;
			String[] pathArray = null;
			
			// An empty selection shows a toast and still consumes the click.
			if(checkList == null || checkList.size() == 0) {
				ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.msg_select_empty));
				return true;
			}
			
			switch(item.getItemId()) {
				// 다른앱으로 열기
				case R.id.menu_open: {
					try {
						// Only the first checked entry is opened, and any failure to open is
						// ignored.
						LocalFileOpenActor.newInstance(getActivity(), checkList.get(0).fileFullPath).act();
					} catch(Exception e) {
						// Nothing
					}
					
					result = true;
					break;
				}
				
				// 공유
				case R.id.menu_share: {
					pathArray = new String[checkList.size()];
					
					for(int i=0; i<checkList.size(); i++) {
						pathArray[i] = checkList.get(i).fileFullPath;
					}
					
					LocalFileShareActor.newInstance(getActivity(), pathArray).act();
					result = true;
					break;
				}
				
				// 이름 바꾸기
				case R.id.menu_rename: {
					// Rename acts on the first entry only. That matches update, which hides rename
					// once more than one entry is checked.
					LocalFileRenameActor.newInstance(getActivity(), checkList.get(0).fileFullPath, checkList.get(0), adapter).act();
					result = true;
					break;
				}
				
				// 삭제
				case R.id.menu_delete: {
					pathArray = new String[checkList.size()];
					
					for(int i=0; i<checkList.size(); i++) {
						pathArray[i] = checkList.get(i).fileFullPath;
					}
					
					// The delete actor receives the current action mode and this fragment along
					// with every checked path.
					LocalFileDeleteActor.create(getActivity(), pathArray, false, actionMode, DownloadFileGridFM.this).act();
					result = true;
					break;
				}
			}
			
			return result;
		}

		/**
		 * Setting actionMode to null puts taps back into open mode. adapter and checkList are
		 * non-null here because a mode only starts from a long press on a populated grid.
		 */
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
			gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			adapter.unSelectAll();
			
			checkList.clear();
		}

		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			int selectCount = gridView.getCheckedItemCount();
		}
	}
}
