/*
 * Shows files on local storage as grid cells with 128-pixel icons and no arrow, and keeps their
 * selection state. getView inflates a new cell on every call. It sets an extension icon, or a
 * folder icon for directories, then the name and a date-and-size line. For image files it decodes
 * a downscaled bitmap from the file path, stored in the shared list memory cache under that path.
 * Cells are stored by position in viewArray so the selection methods can restyle them, while the
 * item flags let cells built later show the right state.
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

import com.vallemex.common.util.FileUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.DownloadFileViewHolder;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.GridIconUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.vo.LocalFileVO;

import java.util.List;

public class  DownloadFileGridAdapter extends ArrayAdapter<LocalFileVO> {
	static String CNAME = DownloadFileGridAdapter.class.getSimpleName();
	
	private DownloadFileViewHolder vHolder;
	boolean isFolderIcon = false;
	private Context ctx;
	private LayoutInflater inflater;
	private List<LocalFileVO> list;
	private SparseArray<View> viewArray;
	
	public DownloadFileGridAdapter(Context context, int textViewResourceId, List<LocalFileVO> objects) {
		super(context, textViewResourceId, objects);
		
		ctx = context;
		list = objects;
		viewArray = new SparseArray<View>(72);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Returns the list passed to the constructor.
	 */
	public List<LocalFileVO> getList() {
		return list;
	}
	
	public void select(int position) {
		getItem(position).selected = true;
		if (viewArray.get(position) != null) {
			viewArray.get(position).setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
		}
	}
	
	/**
	 * Sets the recorded cell transparent, while unSelectAll puts back the rounded drawable
	 * instead.
	 */
	public void unSelect(int position) {
		getItem(position).selected = false;
		if (viewArray.get(position) != null) {
			viewArray.get(position).setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	public void unSelectAll() {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				list.get(i).selected = false;
			}
			for (int i = 0; i < viewArray.size(); i++) {
				viewArray.valueAt(i).setBackgroundResource(R.drawable.shape_rounded_grid_item_view);
		}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		view = inflater.inflate(R.layout.fr_download_file_grid_item, parent, false);
		vHolder = DownloadFileViewHolder.newInstance();
		vHolder.imageView = (ImageView) view.findViewById(R.id.fr_download_file_grid_item_imageview);
		vHolder.fileNameVew = (TextView) view.findViewById(R.id.fr_download_file_grid_item_file_name);
		vHolder.fileInfoView = (TextView) view.findViewById(R.id.fr_download_file_grid_item_file_info);
		try {
			LocalFileVO vo = getItem(position);
			if (vo.selected == true) {
				view.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
			}
			String fileName = vo.fileName;
			String fileExtension = FileUtil.getFileExtension(fileName);
			vHolder.imageView.setImageResource(GridIconUtil.getIconId(fileExtension));
			// For directories the folder icon replaces the extension icon. The image check below
			// still runs on the name's extension.
			if (vo.isDir) {
				vHolder.imageView.setImageResource(R.drawable.filetype_folder_128);
			}
			vHolder.fileNameVew.setText(fileName);
			vHolder.fileInfoView.setText(TextMaker.makeFileInfo(vo.lastModified, vo.size, 1));
			if (ListIconUtil.isImageFile(fileExtension)) { 
				// This shares the path-keyed list cache with DownloadFileAdapter, so a bitmap
				// decoded in list view is reused here.
				if (CacheUtil.listCache().get(vo.fileFullPath) == null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Size bands for the sample size on the next line: under 1 MB gives 4, up to 2
					// MB gives 8 and above that 16, so a 1.5 MB image is read at one eighth of
					// each side.
					options.inTempStorage = new byte[16 * 1024];
					// larger files are decoded at a coarser sample size
					options.inSampleSize = vo.size < (1024 * 1024) ? 4 : vo.size <= (2048 * 1024) ? 8 : (vo.size > (2048 * 1024)) ? 16 : 4;
					options.inPurgeable = true;
					options.inJustDecodeBounds = false;
					// If this decode throws, including OutOfMemoryError, the exception is caught
					// below and the cell keeps its type icon.
					Bitmap bm = BitmapFactory.decodeFile(vo.fileFullPath, options);
					vHolder.imageView.setImageBitmap(bm);
					CacheUtil.listCache().put(vo.fileFullPath, bm);
				} else {
					vHolder.imageView.setImageBitmap(CacheUtil.listCache().get(vo.fileFullPath));
				}
			}
		} catch (Exception | OutOfMemoryError e) {
		} finally {
			// Stored even when binding failed, so selection calls still reach this cell.
			viewArray.put(position, view);
		}
		return view;
	}
}
