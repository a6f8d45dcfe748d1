/*
 * Builds list rows for cloud folder entries and tracks which rows are selected. getView fills the
 * name and info text, then picks an icon: folders get a folder icon or a folder thumbnail, and
 * image files get a thumbnail from the memory list cache, then the on-disk thumbnail, then a
 * queued background task. Each built row is kept by position so select, unSelect and unSelectAll
 * can change both the item flag and the visible background.
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallemex.common.AsyncTaskVO;
import com.vallemex.common.Constants;
import com.vallemex.common.util.AsyncTaskDispatcher;
import com.vallemex.common.util.FileUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.FolderViewHolder;
import com.vallemex.tablet.logic.CloudService;
import com.vallemex.tablet.task.GetFolderThumbnailCacheTask;
import com.vallemex.tablet.task.GetThumbnailCacheTask;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.vo.ServiceFolderVO;

import java.util.List;

public class FolderCopyAdapter extends ArrayAdapter<ServiceFolderVO> {

	static String CNAME = FolderCopyAdapter.class.getSimpleName();

	private Context ctx;

	private FolderViewHolder vHolder;

	private List<ServiceFolderVO> fList;

	private LayoutInflater inflater;

	/**
	 * Latest row built by getView for each position; 72 is only the starting capacity.
	 */
	private SparseArray<View> viewArray;

	boolean isFolderIcon = false;

	public List<ServiceFolderVO> getList() {
		return fList;
	}
	
	/**
	 * Sets the flag that later getView calls read, and recolors the row at once if one is recorded
	 * for that position.
	 */
	public void select(int position) {
		ServiceFolderVO vo = getItem(position);
		vo.selected = true;
		if (viewArray.get(position) != null)
			viewArray.get(position).setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
	}

	public void unSelect(int position) {
		ServiceFolderVO vo = getItem(position);
		vo.selected = false;
		if (viewArray.get(position) != null)
			viewArray.get(position).setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Flags are cleared for every item in fList, but backgrounds are reset only on rows already
	 * recorded, since positions never shown have no view.
	 */
	public void unSelectAll() {
		for (int i = 0; i < fList.size(); i++)
			fList.get(i).selected = false;

		for (int i = 0; i < viewArray.size(); i++)
			viewArray.valueAt(i).setBackgroundColor(Color.TRANSPARENT);
	}

	public FolderCopyAdapter(Context ctx, int txtViewId, List<ServiceFolderVO> fList) {
		super(ctx, txtViewId, fList);
		this.ctx = ctx;
		this.fList = fList;
		this.viewArray = new SparseArray<View>(72);

		// Folders whose ids carry a known icon prefix get a thumbnail instead of the plain folder icon
		if (fList != null && fList.size() > 0) {
			for (int i = 0; i < CloudService.iconPrefixs.size(); i++) {
				// Only the first item's id is tested, so the whole list shares one result; indexOf
				// equal to 0 means the id starts with the prefix, e.g. prefix "p" matches id "p7"
				// but not "a-p7".
				if (fList.get(0).id.indexOf(CloudService.iconPrefixs.get(i)) == 0) {
					isFolderIcon = true;
					break;
				}
			}
		}

		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View cView, ViewGroup pView) {
		// A fresh row is inflated on every call rather than reusing cView; passing the parent with
		// attachToRoot false applies the layout params without attaching.
		View view = inflater.inflate(R.layout.fr_folder_list_item, pView, false);

		vHolder = FolderViewHolder.newInstance();
		vHolder.imageView = (ImageView) view.findViewById(R.id.activity_folder_item_icon);
		vHolder.fileNameVew = (TextView) view.findViewById(R.id.activity_folder_item_file_name);
		vHolder.fileInfoView = (TextView) view.findViewById(R.id.activity_folder_item_file_info);
		vHolder.arrowView = (ImageView) view.findViewById(R.id.activity_folder_tiem_arrow);

		try {

			ServiceFolderVO vo = getItem(position);

			if (vo.selected) {
				view.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
			}

			vHolder.fileNameVew.setText(vo.name);
			vHolder.fileInfoView.setText(TextMaker.makeFileInfo(vo.modified, vo.size, 1));

			if (vo.dir) {
				vHolder.imageView.setImageResource(R.drawable.filetype_folder_56);
				vHolder.arrowView.setVisibility(View.VISIBLE);

				if (isFolderIcon) {
					String fileName = vo.id + ".jpg";
					// Folder thumbnails come from the grid cache here too; on a miss the task is
					// started directly on Constants.EXECUTOR instead of going through
					// AsyncTaskDispatcher.
					if (CacheUtil.gridCache().get(vo.id) != null) {
						vHolder.imageView.setImageBitmap(CacheUtil.gridCache().get(vo.id));
					} else {
						GetFolderThumbnailCacheTask task = new GetFolderThumbnailCacheTask(ctx, vHolder.imageView,
								vo.id, fileName);
						task.executeOnExecutor(Constants.EXECUTOR, "");
					}
				}

				return view;
			}

			String fileExt = FileUtil.getFileExtension(vo.name);
			vHolder.imageView.setImageResource(ListIconUtil.getIconId(fileExt));
			vHolder.arrowView.setVisibility(View.GONE);

			if (!ListIconUtil.isImageFile(fileExt)) {
				return view;
			}

			if (CacheUtil.listCache().get(vo.id) != null) {
				vHolder.imageView.setImageBitmap(CacheUtil.listCache().get(vo.id));
				return view;
			}

			String fileName = vo.id + ".jpg";

			// For id "42" the file "42.jpg" is decoded and cached, so the next call for that id
			// takes the memory path.
			if (FileUtil.isListThumbnailExist(fileName)) {
				String fullPath = FileUtil.getListThumbnailAbsolutePath(fileName);
				Bitmap sr = BitmapFactory.decodeFile(fullPath);
				vHolder.imageView.setImageBitmap(sr);
				CacheUtil.listCache().put(vo.id, sr);
				return view;
			}

			GetThumbnailCacheTask task = new GetThumbnailCacheTask(ctx, vHolder.imageView, vo.id, fileName,
					Constants.ICON_SIZE_LIST);
			AsyncTaskDispatcher.put(AsyncTaskVO.newInstance(ctx, task));

		} catch (Exception e) {
		} finally {
			// Runs on each early return too, so every row built is recorded, replacing any earlier
			// row at that position.
			viewArray.put(position, view);
		}

		return view;
	}

}
