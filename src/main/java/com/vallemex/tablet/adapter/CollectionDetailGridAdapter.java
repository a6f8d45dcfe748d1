/*
 * Binds collection entries, each wrapping a remote file, to grid cells and keeps their selection
 * state. getView builds a new cell on every call and fills in the name, a date-and-size line and a
 * source badge. It then shows a folder icon or a type icon, and for image files swaps in a
 * thumbnail from the shared grid memory cache, else from a thumbnail file on disk, else from a
 * task queued through AsyncTaskDispatcher. Each built cell is stored by position in viewArray, so
 * select, unSelect and unSelectAll can restyle cells already shown and also set the flag that
 * later getView calls read.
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
import android.widget.TextView;

import com.vallemex.common.AsyncTaskVO;
import com.vallemex.common.Constants;
import com.vallemex.common.util.AnimationLoader;
import com.vallemex.common.util.AsyncTaskDispatcher;
import com.vallemex.common.util.FileUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.CollectionDetailGridViewHolder;
import com.vallemex.tablet.task.GetThumbnailCacheTask;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.GridIconUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.ServiceNameMapper;
import com.vallemex.tablet.util.SourceIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.vo.CollectionContentVO;

import java.util.List;

public class CollectionDetailGridAdapter extends ArrayAdapter<CollectionContentVO> {
	static String CNAME = CollectionDetailGridAdapter.class.getSimpleName();
	
	private Context ctx;
	private LayoutInflater inflater;
	private List<CollectionContentVO> cList;
	private CollectionDetailGridViewHolder vHolder;
	/**
	 * Maps each position to the latest cell built for it. It is filled in getView's finally block,
	 * so a position is recorded even when binding stops partway.
	 */
	private SparseArray<View> viewArray;
	
	public CollectionDetailGridAdapter(Context context, int textViewResourceId, List<CollectionContentVO> collectionContents) {
		super(context, textViewResourceId, collectionContents); 
		ctx = context;
		cList = collectionContents;
		viewArray = new SparseArray<View>(72);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public List<CollectionContentVO> getList() {
		return cList;
	}
	
	/**
	 * Sets the flag and, if a cell exists for this position, colours it at once; cells built later
	 * take the colour from the flag in getView.
	 */
	public void select(int position) {
		getItem(position).selected = true;
		if (viewArray.get(position) != null) {
			viewArray.get(position).setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
		}
	}
	
	/**
	 * Clears the flag and puts back the rounded background drawable that unSelectAll also uses.
	 */
	public void unSelect(int position) {
		getItem(position).selected = false;
		if (viewArray.get(position) != null) {
			viewArray.get(position).setBackgroundResource(R.drawable.shape_rounded_grid_item_view);
		}
	}

	public void unSelectAll() {
		for (int i = 0; i < this.getCount(); i++) {
			getItem(i).selected = false;
		}
		// Resets every recorded cell, not only visible ones, because viewArray keeps each position
		// ever built.
		for (int i = 0; i < viewArray.size(); i++) {
			viewArray.valueAt(i).setBackgroundResource(R.drawable.shape_rounded_grid_item_view);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		view = inflater.inflate(R.layout.fr_tab_collection_detail_grid_item, null);
		vHolder = CollectionDetailGridViewHolder.newInstance();
		vHolder.imageView = (ImageView) view.findViewById(R.id.fr_tab_collection_detail_grid_item_imageview);
		vHolder.fileNameVew = (TextView) view.findViewById(R.id.fr_tab_collection_detail_grid_item_file_name);
		vHolder.fileInfoView = (TextView) view.findViewById(R.id.fr_tab_collection_detail_grid_item_file_info);
		vHolder.sourceView = (ImageView) view.findViewById(R.id.fr_tab_collection_detail_grid_item_source);
		try {
			CollectionContentVO vo = getItem(position);
			if (vo.selected == true) {
				view.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
			}
			vHolder.fileNameVew.setText(vo.fileVO.name);
			vHolder.fileInfoView.setText(TextMaker.makeGridFileInfo(vo.fileVO.modifiedGmt, vo.fileVO.size, 1));
			// The source ID is the first two colon-separated parts of the file id, so "a:b:c"
			// gives "a:b". An id with no colon throws here, which ends binding for this cell.
			String sourceArray[] = vo.fileVO.id.split(":");
			String sourceID = sourceArray[0] + ":" + sourceArray[1];
			vHolder.sourceView.setImageResource(SourceIconUtil.drawableSourceID(ServiceNameMapper.getName(ctx, sourceID)));
			if (vo.fileVO.dir) {
				vHolder.imageView.setImageResource(R.drawable.filetype_folder_128);
			} else {
				String fileExtension = FileUtil.getFileExtension(vo.fileVO.name);
				vHolder.imageView.setImageResource(GridIconUtil.getIconId(fileExtension));
				// The type icon was set first, so it stays visible until a thumbnail arrives or if
				// none can be loaded.
				if (ListIconUtil.isImageFile(fileExtension) == true) { 
					if (CacheUtil.gridCache().get(vo.fileVO.id) != null) {
						vHolder.imageView.setScaleType(ImageView.ScaleType.CENTER);
						vHolder.imageView.setImageBitmap(CacheUtil.gridCache().get(vo.fileVO.id));
					} else {
						// Disk thumbnails are named by the collection entry's id, while the memory
						// cache is keyed by the wrapped file's id.
						String fileName = vo.id + ".jpg";
						if (FileUtil.isGridThumbnailExist(fileName)) {
							String fileFullPath = FileUtil.getGridThumbnailAbsolutePath(fileName);
							Bitmap bm = BitmapFactory.decodeFile(fileFullPath);
							vHolder.imageView.setImageBitmap(bm);
							AnimationLoader.startShort(vHolder.imageView);
							CacheUtil.gridCache().put(vo.fileVO.id, bm);
						} else {
							// A miss in both cache and disk queues a fetch that targets this
							// cell's ImageView at grid icon size.
							AsyncTaskDispatcher.put(AsyncTaskVO.newInstance(ctx, new GetThumbnailCacheTask(ctx, vHolder.imageView, vo.fileVO.id, fileName, Constants.ICON_SIZE_GRID)));
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			viewArray.put(position, view);
		}
		return view;
	}
}
