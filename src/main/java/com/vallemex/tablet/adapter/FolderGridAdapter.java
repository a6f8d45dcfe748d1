/*
 * Builds grid cells for cloud folder entries and tracks selection. getView fills name and info
 * text and chooses an icon: directories show a large folder icon or, when the list matched an icon
 * prefix in the constructor, a folder thumbnail; image files try the memory grid cache, then the
 * on-disk grid thumbnail, then queue a background task. Every built cell is recorded by position
 * so selection methods can update the item flag and the cell background together.
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.vallemex.common.AsyncTaskVO;
import com.vallemex.common.Constants;
import com.vallemex.common.util.AnimationLoader;
import com.vallemex.common.util.AsyncTaskDispatcher;
import com.vallemex.common.util.FileUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.FolderGridViewHolder;
import com.vallemex.tablet.logic.CloudService;
import com.vallemex.tablet.task.GetFolderThumbnailCacheTask;
import com.vallemex.tablet.task.GetThumbnailCacheTask;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.GridIconUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.vo.ServiceFolderVO;

import java.util.List;

public class FolderGridAdapter extends ArrayAdapter<ServiceFolderVO> {

	static String CNAME = FolderGridAdapter.class.getSimpleName();

	private Context ctx;

	private FolderGridViewHolder vHolder;

	private List<ServiceFolderVO> fList;

	private LayoutInflater inflater;

	/**
	 * Latest cell built by getView per position; 72 is only the starting capacity.
	 */
	private SparseArray<View> viewArray;

	boolean isFolderIcon = false;

	public List<ServiceFolderVO> getList() {
		return fList;
	}

	public void select(int position) {
		ServiceFolderVO vo = getItem(position);
		vo.selected = true;
		if (viewArray.get(position) != null)
			viewArray.get(position).setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
	}

	public void unSelect(int position) {
		ServiceFolderVO vo = getItem(position);
		vo.selected = false;
		// Cells restore the rounded shape drawable instead of a transparent color, which keeps the
		// grid item outline.
		if (viewArray.get(position) != null)
			viewArray.get(position).setBackgroundResource(R.drawable.shape_rounded_grid_item_view);
	}

	/**
	 * Uses getCount and getItem, so it clears flags on whatever items the adapter currently holds,
	 * then resets every recorded cell.
	 */
	public void unSelectAll() {
		for (int i = 0; i < this.getCount(); i++)
			this.getItem(i).selected = false;

		for (int i = 0; i < viewArray.size(); i++)
			viewArray.valueAt(i).setBackgroundResource(R.drawable.shape_rounded_grid_item_view);
	}

	public FolderGridAdapter(Context ctx, int txtViewId, List<ServiceFolderVO> fList) {
		super(ctx, txtViewId, fList);
		this.ctx = ctx;
		this.fList = fList;
		this.viewArray = new SparseArray<View>(72);

		// Folders whose ids carry a known icon prefix get a thumbnail instead of the plain folder icon
		if (fList != null && fList.size() > 0) {
			for (int i = 0; i < CloudService.iconPrefixs.size(); i++) {
				// Only the first item's id is checked, so all directories share the result; a
				// return of 0 means the id begins with that prefix.
				if (fList.get(0).id.indexOf(CloudService.iconPrefixs.get(i)) == 0) {
					isFolderIcon = true;
					break;
				}
			}
		}

		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View cView, ViewGroup parentView) {
		// No parent is passed and cView is not reused, so each call produces a new, unattached
		// cell.
		View view = inflater.inflate(R.layout.fr_folder_detail_grid_item, null);

		vHolder = FolderGridViewHolder.newInstance();
		vHolder.imageView = (ImageView) view.findViewById(R.id.fr_folder_detail_grid_item_imageview);
		vHolder.fileNameVew = (TextView) view.findViewById(R.id.fr_folder_detail_grid_item_file_name);
		vHolder.fileInfoView = (TextView) view.findViewById(R.id.fr_folder_detail_grid_item_file_info);

		try {
			ServiceFolderVO vo = getItem(position);

			if (vo.selected) {
				view.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
			}

			vHolder.fileNameVew.setText(vo.name);
			vHolder.fileInfoView.setText(TextMaker.makeGridFileInfo(vo.modified, vo.size, 1));

			if (vo.dir) {
				vHolder.imageView.setImageResource(R.drawable.filetype_folder_128);

				if (isFolderIcon) {
					String fileName = vo.id + ".jpg";
					// CENTER shows the thumbnail at its own size in the middle of the view,
					// without scaling.
					vHolder.imageView.setScaleType(ScaleType.CENTER);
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
			// Grid icons come from GridIconUtil, but the image test below still uses
			// ListIconUtil's rule.
			vHolder.imageView.setImageResource(GridIconUtil.getIconId(fileExt));

			if (!ListIconUtil.isImageFile(fileExt)) {
				return view;
			}

			if (CacheUtil.gridCache().get(vo.id) != null) {
				vHolder.imageView.setScaleType(ScaleType.CENTER);
				vHolder.imageView.setImageBitmap(CacheUtil.gridCache().get(vo.id));
				return view;
			}

			String fileName = vo.id + ".jpg";

			// The fade-in animation plays only when a thumbnail is freshly decoded from disk, not
			// on a memory hit; the bitmap is then cached under the id.
			if (FileUtil.isGridThumbnailExist(fileName)) {
				String fullPath = FileUtil.getGridThumbnailAbsolutePath(fileName);
				Bitmap sr = BitmapFactory.decodeFile(fullPath);
				vHolder.imageView.setScaleType(ScaleType.CENTER);
				vHolder.imageView.setImageBitmap(sr);
				AnimationLoader.startShort(vHolder.imageView);
				CacheUtil.gridCache().put(vo.id, sr);
				return view;
			}

			// The ICON_SIZE_GRID size tells the task to produce the grid-sized thumbnail.
			GetThumbnailCacheTask task = new GetThumbnailCacheTask(ctx, vHolder.imageView, vo.id, fileName,
					Constants.ICON_SIZE_GRID);
			AsyncTaskDispatcher.put(AsyncTaskVO.newInstance(ctx, task));
		} catch (Exception e) {
		} finally {
			// Runs on each return path, so every built cell is available to select and unSelect.
			viewArray.put(position, view);
		}

		return view;
	}
}
