/*
 * Binds files on local storage to list rows and keeps their selection state. getView inflates a
 * new row on every call. It sets an icon by extension, or a folder icon with a visible arrow for
 * directories, then the name and a date-and-size line. For image files it decodes a downscaled
 * bitmap straight from the file's path and stores it in the shared list memory cache under that
 * path. Each row is stored by position in viewArray, so select, unSelect and unSelectAll can
 * restyle rows already shown as well as set the flag getView reads.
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
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.vo.LocalFileVO;

import java.util.List;

public class  DownloadFileAdapter extends ArrayAdapter<LocalFileVO> {
	static String CNAME = DownloadFileAdapter.class.getSimpleName();
	
	private DownloadFileViewHolder vHolder;
	boolean isFolderIcon = false;
	private Context ctx;
	private LayoutInflater inflater;
	private List<LocalFileVO> list;
	private SparseArray<View> viewArray;
	
	public DownloadFileAdapter(Context context, int textViewResourceId, List<LocalFileVO> objects) {
		super(context, textViewResourceId, objects);
		
		ctx = context;
		list = objects;
		viewArray = new SparseArray<View>(72);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Sets the flag and colours the row now if one has been built for this position.
	 */
	public void select(int position) {
		getItem(position).selected = true;
		if (viewArray.get(position) != null) {
			viewArray.get(position).setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
		}
	}
	
	public void unSelect(int position) {
		getItem(position).selected = false;
		if (viewArray.get(position) != null) {
			viewArray.get(position).setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * When the list is null both loops are skipped, so recorded rows also keep their background.
	 */
	public void unSelectAll() {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				list.get(i).selected = false;
			}
			for (int i = 0; i < viewArray.size(); i++) {
				viewArray.valueAt(i).setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		view = inflater.inflate(R.layout.fr_download_file_list_item, parent, false);
		vHolder = DownloadFileViewHolder.newInstance();
		vHolder.imageView = (ImageView) view.findViewById(R.id.activity_download_file_item_icon);
		vHolder.fileNameVew = (TextView) view.findViewById(R.id.activity_download_file_item_name);
		vHolder.fileInfoView = (TextView) view.findViewById(R.id.activity_download_file_item_info);
		vHolder.arrowView = (ImageView) view.findViewById(R.id.activity_download_file_item_arrow);
		try {
			LocalFileVO vo = getItem(position);
			if (vo.selected == true) {
				view.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
			}
			String fileName = vo.fileName;
			String fileExtension = FileUtil.getFileExtension(fileName);
			vHolder.imageView.setImageResource(ListIconUtil.getIconId(fileExtension));
			// The arrow is hidden by default and shown again only for directories.
			vHolder.arrowView.setVisibility(View.GONE);
			if (vo.isDir) {
				vHolder.imageView.setImageResource(R.drawable.filetype_folder_56);
				vHolder.arrowView.setVisibility(View.VISIBLE);
			}
			vHolder.fileNameVew.setText(fileName);
			vHolder.fileInfoView.setText(TextMaker.makeFileInfo(vo.lastModified, vo.size, 1));
			if (ListIconUtil.isImageFile(fileExtension)) { 
				// The key is the full path, the same key DownloadFileGridAdapter uses in this
				// cache, so a bitmap decoded by either adapter is reused by the other.
				if (CacheUtil.listCache().get(vo.fileFullPath) == null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The sample size set next divides width and height by size band: a 512 KB
					// file gives 4, 1.5 MB gives 8 and 3 MB gives 16, so a 4000-pixel-wide photo
					// under 1 MB decodes at 1000 pixels.
					options.inTempStorage = new byte[16 * 1024];
					// larger files are decoded at a coarser sample size
					options.inSampleSize = vo.size < (1024 * 1024) ? 4 : vo.size <= (2048 * 1024) ? 8 : (vo.size > (2048 * 1024)) ? 16 : 6;
					options.inPurgeable = true;
					options.inJustDecodeBounds = false;
					// An OutOfMemoryError from this decode is caught below, which leaves the type
					// icon set earlier in place.
					Bitmap bm = BitmapFactory.decodeFile(vo.fileFullPath, options);
					vHolder.imageView.setImageBitmap(bm);
					CacheUtil.listCache().put(vo.fileFullPath, bm);
				} else {
					vHolder.imageView.setImageBitmap(CacheUtil.listCache().get(vo.fileFullPath));
				}
			}
		} catch (Exception | OutOfMemoryError e) {
		} finally {
			// The row is recorded even when binding threw, so selection calls can still restyle
			// it.
			viewArray.put(position, view);
		}
		return view;
	}
}
