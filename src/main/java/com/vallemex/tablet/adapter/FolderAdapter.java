/*
 * Binds the entries of a remote folder listing to list rows and keeps their selection state. The
 * constructor decides once, from the first entry's id, whether subfolders get thumbnails. getView
 * inflates a new row on every call and sets the name and a date-and-size line. Subfolders get a
 * folder icon and an arrow, and may get a thumbnail from the grid cache or a task run on
 * Constants.EXECUTOR. Image files get a type icon, then a thumbnail from the list cache, a
 * thumbnail file on disk, or a task queued through AsyncTaskDispatcher. Rows are stored by
 * position in viewArray for the selection methods.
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
import com.vallemex.common.util.AnimationLoader;
import com.vallemex.common.util.AsyncTaskDispatcher;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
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

public class FolderAdapter extends ArrayAdapter<ServiceFolderVO> {
	static String CNAME = FolderAdapter.class.getSimpleName();
	
	private FolderViewHolder vHolder;
	/**
	 * Decided only in the constructor and never changed, so it applies to the whole listing.
	 */
	boolean isFolderIcon = false;
	private Context ctx;
	private LayoutInflater inflater;
	private List<ServiceFolderVO> fList;
	private SparseArray<View> viewArray;
	
	public FolderAdapter(Context context, int textViewResourceId, List<ServiceFolderVO> objects) {
		super(context, textViewResourceId, objects);
		
		ctx = context;
		fList = objects;
		viewArray = new SparseArray<View>(72);
		// A null or empty list leaves the flag false.
		if (fList != null && fList.size() > 0) {
			for (int i = 0; i < CloudService.iconPrefixs.size(); i++) {
				// A result of 0 from indexOf means the id begins with this prefix. Only the first
				// entry is tested, and the loop stops at the first match.
				if (fList.get(0).id.indexOf(CloudService.iconPrefixs.get(i)) == 0) {
					isFolderIcon = true;
					break;
				}
			}
		}
		// The flag is logged so it can be checked when a listing is opened.
		Logger.d(CNAME, "isFolderIcon = " + isFolderIcon);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public List<ServiceFolderVO> getList() {
		return fList;
	}
	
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
	 * Clears every flag, then resets every row recorded so far to transparent.
	 */
	public void unSelectAll() {
		for (int i = 0; i < fList.size(); i++) {
			fList.get(i).selected = false;
		}
		for (int i = 0; i < viewArray.size(); i++) {
			viewArray.valueAt(i).setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		view = inflater.inflate(R.layout.fr_folder_list_item, parent, false);
		vHolder = FolderViewHolder.newInstance();
		vHolder.imageView = (ImageView) view.findViewById(R.id.activity_folder_item_icon);
		vHolder.fileNameVew = (TextView) view.findViewById(R.id.activity_folder_item_file_name);
		vHolder.fileInfoView = (TextView) view.findViewById(R.id.activity_folder_item_file_info);
		vHolder.arrowView = (ImageView) view.findViewById(R.id.activity_folder_tiem_arrow);
		try {
			ServiceFolderVO vo = getItem(position);
			if (vo.selected == true) {
				view.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
			}
			vHolder.fileNameVew.setText(vo.name);
			vHolder.fileInfoView.setText(TextMaker.makeFileInfo(vo.modified, vo.size, 1));
			if (vo.dir) {
				vHolder.imageView.setImageResource(R.drawable.filetype_folder_56);
				vHolder.arrowView.setVisibility(View.VISIBLE);
				// Subfolder thumbnails use the grid cache keyed by the folder id. On a miss, the
				// task runs directly on Constants.EXECUTOR rather than being queued through
				// AsyncTaskDispatcher.
				if (isFolderIcon) {
					// Used only on a cache miss to name the thumbnail file the task works with.
					String fileName = vo.id + ".jpg";
					if (CacheUtil.gridCache().get(vo.id) != null) {
						vHolder.imageView.setScaleType(ImageView.ScaleType.CENTER);
						vHolder.imageView.setImageBitmap(CacheUtil.gridCache().get(vo.id));
					} else {
						new GetFolderThumbnailCacheTask(ctx, vHolder.imageView, vo.id, fileName).executeOnExecutor(Constants.EXECUTOR, "");
					}
				}
			} else {
				String fileExtension = FileUtil.getFileExtension(vo.name);
				vHolder.imageView.setImageResource(ListIconUtil.getIconId(fileExtension));
				vHolder.arrowView.setVisibility(View.GONE);
				if (ListIconUtil.isImageFile(fileExtension) == true) {
					// File thumbnails use the list cache and list-sized disk thumbnails, both
					// keyed by the entry id. A cached bitmap is set to the same CENTER scale type
					// as a disk-loaded one.
					if (CacheUtil.listCache().get(vo.id) != null) {
						vHolder.imageView.setScaleType(ImageView.ScaleType.CENTER);
						vHolder.imageView.setImageBitmap(CacheUtil.listCache().get(vo.id));
					} else {
						String fileName = vo.id + ".jpg";
						if (FileUtil.isListThumbnailExist(fileName)) {
							String fileFullPath = FileUtil.getListThumbnailAbsolutePath(fileName);
							Bitmap bm = BitmapFactory.decodeFile(fileFullPath);
							vHolder.imageView.setScaleType(ImageView.ScaleType.CENTER);
							vHolder.imageView.setImageBitmap(bm);
							// The animation plays only when the bitmap comes from disk, not on
							// memory cache hits.
							AnimationLoader.startLong(vHolder.imageView);
							// Caching here lets the next bind of this row skip decoding the file.
							CacheUtil.listCache().put(vo.id, bm);
						} else {
							// A miss in both cache and disk queues a fetch at list icon size that
							// writes into this row's ImageView.
							AsyncTaskDispatcher.put(AsyncTaskVO.newInstance(ctx, new GetThumbnailCacheTask(ctx, vHolder.imageView, vo.id, fileName, Constants.ICON_SIZE_LIST)));
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// The row is recorded even if binding threw, so select and unSelect can still reach
			// it.
			viewArray.put(position, view);
		}
		return view;
	}
}
