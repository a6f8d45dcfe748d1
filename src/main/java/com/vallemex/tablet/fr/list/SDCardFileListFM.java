/*
 * Lists the entries of one local directory and sends taps to new activities or, when the host
 * layout has the grid container, to fragments swapped into that container. initialize builds
 * LocalFileVO rows from the directory named by fileFullPath. filePath is only breadcrumb text
 * handed on to the next screen. A long press starts a multi-choice action mode: the long-click
 * listener seeds checkList, later taps toggle entries in it, and ListMultiChoiceModeListener shows
 * menu actions based on how many entries are checked and what kind they are. Ending the action
 * mode resets choice mode, adapter selection and checkList together.
 */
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

public class SDCardFileListFM extends BaseListFM implements Initializable
{
	/**
	 * Replaced on each non-empty load; an empty directory leaves it untouched, because the blank
	 * view gets its own throwaway adapter.
	 */
	private DownloadFileAdapter adapter;
	/**
	 * Entries checked in action mode; created on the first long press and emptied, not nulled,
	 * when the mode ends.
	 */
	private ArrayList<LocalFileVO> checkList;
	/**
	 * Breadcrumb text, extended with " > " plus the tapped name; fileFullPath is the directory
	 * actually read from disk.
	 */
	private String filePath;
	private String fileFullPath;
	private ListView listView;
	/**
	 * Non-null while the multi-choice action mode is active; both taps and long presses branch on
	 * it.
	 */
	private ActionMode actionMode;
	private ListMultiChoiceModeListener actionListener;
	private List<LocalFileVO> files;
	/**
	 * Two-pane selection; Integer.MIN_VALUE never equals a real position, so the first tap always
	 * counts as a new selection.
	 */
	private int selectedPosition = Integer.MIN_VALUE;
	private AdapterView.OnItemLongClickListener longClickListener = new DefaultListItemLongClickListener();

	/**
	 * filePath is display text and fileFullPath the directory to list; initialize does nothing
	 * while fileFullPath is empty.
	 */
	public static SDCardFileListFM newInstance(String filePath, String fileFullPath)
	{
		SDCardFileListFM instance = new SDCardFileListFM();
		instance.filePath = filePath;
		instance.fileFullPath = fileFullPath;
		return instance;
	}

	@Override
	public BaseAdapter getAdapter()
	{
		return this.adapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		this.listView = super.getListView();
		this.listView.setFocusableInTouchMode(false);
		this.listView.setDrawSelectorOnTop(true);
		this.listView.setSmoothScrollbarEnabled(true);
		this.listView.setCacheColorHint(0);
		// A long press is what starts action mode; ordinary taps go to onListItemClick.
		this.listView.setOnItemLongClickListener(this.longClickListener);
		// Runs after listView is set, because the empty-directory path passes listView to
		// showBlankView.
		initialize();
	}

	@Override
	public void initialize()
	{
		if (StringUtil.isEmpty(this.fileFullPath))
			return;
		try
		{
			// Drops rows from any earlier load before the directory is read again.
			if (this.adapter != null)
				this.adapter.clear();
			File dir = new File(this.fileFullPath);
			// listFiles returns null when the path is not a directory or cannot be read; both null
			// and an empty array lead to the blank view.
			File[] vs = dir.listFiles();
			if ((vs == null) || (vs.length == 0))
			{
				showBlankView(this.listView, new DownloadFileAdapter(ctx(), R.layout.fr_download_file_list_item, new ArrayList<LocalFileVO>()));
				return;
			}
			ArrayList<LocalFileVO> results = new ArrayList<LocalFileVO>();
			for (File file : vs)
				results.add(LocalFileVO.newInstance(file));
			// Reverses whatever order listFiles produced, which File does not guarantee to be
			// sorted; for example [a, b, c] becomes [c, b, a].
			Collections.reverse(results);
			this.adapter = new DownloadFileAdapter(ctx(), R.layout.fr_download_file_list_item, results);
			setListAdapter(this.adapter);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id)
	{
		try
		{
			LocalFileVO vo = (LocalFileVO) getListAdapter().getItem(position);
			if (vo.isDir)
				FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_navi));
			// With no grid container in the activity the layout is single-pane, so a tap opens a
			// new activity; otherwise the entry is shown in the container beside the list.
			if (getActivity().findViewById(R.id.activity_download_grid) == null)
			{
				if (this.actionMode == null)
				{
					if (vo.isDir)
					{
						Intent i = new Intent(v.getContext(), DownloadFileActivity.class);
						// The breadcrumb grows by one level; for example "SD" plus a folder
						// "Music" gives "SD > Music".
						i.putExtra("filePath", this.filePath + " > " + vo.fileName);
						i.putExtra("fileFullPath", vo.fileFullPath);
						startActivity(i);
					}
					else
					{
						Intent i = new Intent(v.getContext(), DownloadFileViewerActivity.class);
						i.putExtra("filePath", this.filePath + " > " + vo.fileName);
						i.putExtra("fileFullPath", vo.fileFullPath);
						startActivity(i);
					}
				}
				else
					try
					{
						// In action mode a tap toggles the entry: a checked entry is removed from
						// checkList and unselected, and any other entry is added and selected.
						if (((LocalFileVO) this.adapter.getItem(position)).selected)
						{
							this.checkList.remove(this.adapter.getItem(position));
							this.adapter.unSelect(position);
						}
						else
						{
							this.checkList.add(this.adapter.getItem(position));
							this.adapter.select(position);
						}
					}
					finally
					{
						// Runs even if the toggle throws, so the title count tracks checkList;
						// unchecking the last entry ends the mode, and onDestroyActionMode then
						// clears the state.
						if (this.actionListener != null)
							this.actionListener.update("" + this.checkList.size());
						if ((this.checkList.size() == 0) && (this.actionMode != null))
							this.actionMode.finish();
					}
			}
			else if (this.selectedPosition != position)
			{
				// Tapping the row that is already selected is ignored, so the container is not
				// rebuilt.
				this.adapter.unSelect(this.selectedPosition);
				this.adapter.select(position);
				this.selectedPosition = position;
				v.setSelected(true);
				v.setBackgroundColor(getResources().getColor(R.color.fr_list_selected));
				// Folders open as a grid of their contents and files open in the viewer, which
				// also receives this fragment.
				FragmentTransaction frt = FragmentTransactionFactory.create(getActivity());
				if (vo.isDir)
				{
					Fragment viewFM = DownloadFileGridFM.newInstance(StringUtil.makePath(this.filePath, vo.fileName), vo.fileFullPath);
					frt.replace(R.id.activity_download_grid, viewFM);
					frt.commitAllowingStateLoss();
				}
				else
				{
					Fragment viewFM = DownloadFileViewerFM.newInstance(StringUtil.makePath(this.filePath, vo.fileName), vo.fileFullPath, vo, this);
					frt.replace(R.id.activity_download_grid, viewFM);
					frt.commitAllowingStateLoss();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	class DefaultListItemLongClickListener implements AdapterView.OnItemLongClickListener
	{
		DefaultListItemLongClickListener()
		{
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
		{
			// Ignored while action mode is already active; returning false leaves the event
			// unconsumed.
			if (SDCardFileListFM.this.actionMode != null)
				return false;
			((LocalFileVO) SDCardFileListFM.this.adapter.getItem(position)).selected = true;
			SDCardFileListFM.this.listView.setItemChecked(position, true);
			SDCardFileListFM.this.adapter.select(position);
			v.setSelected(true);
			v.setBackgroundColor(getResources().getColor(R.color.fr_list_selected));
			// The listener must exist before startActionMode, because that call runs its
			// onCreateActionMode, which stores the menu items that update uses below.
			SDCardFileListFM.this.actionListener = new ListMultiChoiceModeListener();
			// 2 is ListView's CHOICE_MODE_MULTIPLE, so each row keeps its own checked state.
			SDCardFileListFM.this.listView.setChoiceMode(2);
			SDCardFileListFM.this.listView.setMultiChoiceModeListener(SDCardFileListFM.this.actionListener);
			SDCardFileListFM.this.actionMode = SDCardFileListFM.this.getActivity().startActionMode(SDCardFileListFM.this.actionListener);
			if (SDCardFileListFM.this.checkList == null)
				SDCardFileListFM.this.checkList = new ArrayList<LocalFileVO>();
			// The long-pressed entry becomes the first checked one, so the title reads "1
			// Selected".
			SDCardFileListFM.this.checkList.add((LocalFileVO) SDCardFileListFM.this.adapter.getItem(position));
			SDCardFileListFM.this.actionListener.update("" + SDCardFileListFM.this.checkList.size());
			// The press is consumed only if the action mode actually started.
			return SDCardFileListFM.this.actionMode != null;
		}
	}

	/**
	 * update can only run after onCreateActionMode has stored the four menu items, because it
	 * calls methods on them whenever checkList is non-empty.
	 */
	class ListMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener
	{
		private ActionMode mode;
		private MenuItem openItem;
		private MenuItem shareItem;
		private MenuItem renameItem;
		private MenuItem deleteItem;

		ListMultiChoiceModeListener()
		{
		}

		/**
		 * Shows all four actions, then hides some by count. With 2 or more checked, open and
		 * rename are hidden, leaving share and delete. With exactly 1 directory checked, only open
		 * is hidden. A null or empty checkList leaves the menu unchanged.
		 */
		public void update(String cnt)
		{
			if (this.mode != null)
				this.mode.setTitle(cnt + " Selected");
			if ((SDCardFileListFM.this.checkList == null) || (SDCardFileListFM.this.checkList.size() == 0))
				return;
			this.openItem.setEnabled(true).setVisible(true);
			this.shareItem.setEnabled(true).setVisible(true);
			this.renameItem.setEnabled(true).setVisible(true);
			this.deleteItem.setEnabled(true).setVisible(true);
			if (SDCardFileListFM.this.checkList.size() > 1)
			{
				this.openItem.setEnabled(false).setVisible(false);
				this.renameItem.setEnabled(false).setVisible(false);
			}
			else if ((SDCardFileListFM.this.checkList.size() == 1) && (((LocalFileVO) SDCardFileListFM.this.checkList.get(0)).isDir))
				this.openItem.setEnabled(false).setVisible(false);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			this.mode = mode;
			this.mode.getMenuInflater().inflate(R.menu.menu_action_download_file_list, menu);
			this.openItem = menu.findItem(R.id.menu_open);
			this.shareItem = menu.findItem(R.id.menu_share);
			this.renameItem = menu.findItem(R.id.menu_rename);
			this.deleteItem = menu.findItem(R.id.menu_delete);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false tells the framework the menu was not changed here; visibility is
			// handled in update instead.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean handled = false;
			// With nothing checked, a toast explains the problem and the click is still consumed.
			if ((SDCardFileListFM.this.checkList == null) || (SDCardFileListFM.this.checkList.size() == 0))
			{
				ToastFactory.show(SDCardFileListFM.this.ctx(), StrCacheMap.str(SDCardFileListFM.this.ctx(), R.string.msg_select_empty));
				return true;
			}
			int itemId = item.getItemId();
			if (itemId == R.id.menu_open)
			{
				try
				{
					// update shows open only for a single checked non-directory entry, so index 0
					// is that entry.
					String filePath = ((LocalFileVO) SDCardFileListFM.this.checkList.get(0)).fileFullPath;
					LocalFileOpenActor.newInstance(SDCardFileListFM.this.getActivity(), filePath).act();
				}
				catch (Exception e)
				{
				}
				handled = true;
			}
			else if (itemId == R.id.menu_share)
			{
				// Share and delete act on every checked entry, passed as full paths in checkList
				// order.
				String[] pathArray = new String[SDCardFileListFM.this.checkList.size()];
				for (int i = 0; i < SDCardFileListFM.this.checkList.size(); i++)
					pathArray[i] = ((LocalFileVO) SDCardFileListFM.this.checkList.get(i)).fileFullPath;
				LocalFileShareActor.newInstance(SDCardFileListFM.this.getActivity(), pathArray).act();
				handled = true;
			}
			else if (itemId == R.id.menu_rename)
			{
				// Rename is shown only when a single entry is checked, so index 0 is the target;
				// the adapter goes to the actor along with the entry.
				byte selected = 0;
				String filePath = ((LocalFileVO) SDCardFileListFM.this.checkList.get(selected)).fileFullPath;
				LocalFileRenameActor.newInstance(SDCardFileListFM.this.getActivity(), filePath, (BaseVO) SDCardFileListFM.this.checkList.get(selected), SDCardFileListFM.this.adapter).act();
				handled = true;
			}
			else if (itemId == R.id.menu_delete)
			{
				String[] pathArray = new String[SDCardFileListFM.this.checkList.size()];
				for (int i = 0; i < SDCardFileListFM.this.checkList.size(); i++)
					pathArray[i] = ((LocalFileVO) SDCardFileListFM.this.checkList.get(i)).fileFullPath;
				// Hands the current action mode and this fragment, which is an Initializable, to
				// the delete actor.
				LocalFileDeleteActor.create(SDCardFileListFM.this.getActivity(), pathArray, false, SDCardFileListFM.this.actionMode, SDCardFileListFM.this).act();
				handled = true;
			}
			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Resets all selection state together: 0 is CHOICE_MODE_NONE, the adapter drops its
			// highlights and checkList empties, so the next long press starts fresh.
			SDCardFileListFM.this.actionMode = null;
			SDCardFileListFM.this.listView.setChoiceMode(0);
			SDCardFileListFM.this.adapter.unSelectAll();
			SDCardFileListFM.this.checkList.clear();
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			SDCardFileListFM.this.listView.getCheckedItemCount();
		}
	}
}
