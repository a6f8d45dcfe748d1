/*
 * Builds list rows for search results, each showing the file name, info text, a type icon and an
 * icon for the result's source. Image files get a thumbnail from the memory list cache, then the
 * on-disk list thumbnail, then a queued background task. Rows are recorded by position so select,
 * unSelect and unSelectAll can change the item flag and the row background together. All three
 * selection methods discard any exception, so a bad position leaves everything unchanged.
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
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.vallemex.common.AsyncTaskVO;
import com.vallemex.common.Constants;
import com.vallemex.common.util.AnimationLoader;
import com.vallemex.common.util.AsyncTaskDispatcher;
import com.vallemex.common.util.FileUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.MetaFileDetailViewHolder;
import com.vallemex.tablet.task.GetThumbnailCacheTask;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.SourceIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.vo.SearchVO;

import java.util.List;

public class MetaFileDetailAdapter extends ArrayAdapter<SearchVO> {

	static String CNAME = MetaFileDetailAdapter.class.getSimpleName();

	private Context ctx;

	private MetaFileDetailViewHolder vHolder;

	private List<SearchVO> sList;

	private LayoutInflater inflater;

	/**
	 * Latest row built for each position; 72 is only the starting capacity.
	 */
	private SparseArray<View> viewArray;

	/**
	 * Holds the position given to the four-argument constructor, or Integer.MIN_VALUE after the
	 * three-argument one.
	 */
	int selectedPosition = Integer.MIN_VALUE;

	public List<SearchVO> getList() {
		return sList;
	}

	/**
	 * Marks the item and recolors its recorded row; any exception, such as one from getItem on a
	 * bad position, is swallowed.
	 */
	public void select(int position) {
		try {
			SearchVO vo = getItem(position);
			vo.selected = true;
			if (viewArray.get(position) != null)
				viewArray.get(position).setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
		} catch (Exception e) {

		}
	}

	public void unSelect(int position) {
		try {
			SearchVO vo = getItem(position);
			vo.selected = false;
			if (viewArray.get(position) != null)
				viewArray.get(position).setBackgroundColor(Color.TRANSPARENT);
		} catch (Exception e) {

		}
	}

	/**
	 * Clears all item flags, then resets every recorded row; an exception partway stops the loops
	 * silently.
	 */
	public void unSelectAll() {
		try {
			for (int i = 0; i < this.getCount(); i++)
				this.getItem(i).selected = false;

			for (int i = 0; i < viewArray.size(); i++)
				viewArray.valueAt(i).setBackgroundColor(Color.TRANSPARENT);
		} catch (Exception e) {

		}
	}

	public MetaFileDetailAdapter(Context ctx, int txtViewId, List<SearchVO> sList) {
		super(ctx, txtViewId, sList);
		this.ctx = ctx;
		this.sList = sList;
		this.viewArray = new SparseArray<View>(72);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Same setup as the three-argument constructor, but also records the given position.
	 */
	public MetaFileDetailAdapter(Context c, int txtViewId, List<SearchVO> sList, int selectedPosition) {
		super(c, txtViewId, sList);

		this.ctx = c;
		this.sList = sList;
		this.selectedPosition = selectedPosition;
		this.viewArray = new SparseArray<View>(72);
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View cView, ViewGroup parentView) {

		// A new row is inflated on every call; cView is not reused.
		View view = inflater.inflate(R.layout.fr_tab_file_detail_item, null);

		vHolder = MetaFileDetailViewHolder.newInstance();
		vHolder.imageView = (ImageView) view.findViewById(R.id.fr_tab_file_detail_item_image);
		vHolder.fileNameView = (TextView) view.findViewById(R.id.fr_tab_file_detail_item_file_name);
		vHolder.fileInfoView = (TextView) view.findViewById(R.id.fr_tab_file_detail_item_file_info);
		vHolder.sourceView = (ImageView) view.findViewById(R.id.fr_tab_file_detail_item_source);

		try {
			SearchVO vo = getItem(position);

			if (vo.selected) {
				view.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
			}

			vHolder.fileNameView.setText(vo.name);
			vHolder.fileInfoView.setText(TextMaker.makeFileInfo(vo.modified, vo.size, 1));

			String fileExt = FileUtil.getFileExtension(vo.name);
			vHolder.imageView.setImageResource(ListIconUtil.getIconId(fileExt));
			// The second icon shows the source of the result, chosen by SourceIconUtil from
			// vo.source.
			vHolder.sourceView.setImageResource(SourceIconUtil.drawableID(vo.source));

			if (!ListIconUtil.isImageFile(fileExt)) {
				return view;
			}

			// Cache hits are shown centered without scaling and skip the fade-in animation.
			if (CacheUtil.listCache().get(vo.id) != null) {
				vHolder.imageView.setScaleType(ScaleType.CENTER);
				vHolder.imageView.setImageBitmap(CacheUtil.listCache().get(vo.id));
				return view;
			}

			String fileName = vo.id + ".jpg";

			// For id "42" the file "42.jpg" is decoded, shown with a short animation, and cached
			// so later calls for that id take the memory path.
			if (FileUtil.isListThumbnailExist(fileName)) {
				String fullPath = FileUtil.getListThumbnailAbsolutePath(fileName);
				Bitmap sr = BitmapFactory.decodeFile(fullPath);
				vHolder.imageView.setScaleType(ScaleType.CENTER);
				vHolder.imageView.setImageBitmap(sr);
				AnimationLoader.startShort(vHolder.imageView);
				CacheUtil.listCache().put(vo.id, sr);
				return view;
			}

			// Uses the list thumbnail size, matching the list cache and files checked above.
			GetThumbnailCacheTask task = new GetThumbnailCacheTask(ctx, vHolder.imageView, vo.id, fileName,
					Constants.ICON_SIZE_LIST);
			AsyncTaskDispatcher.put(AsyncTaskVO.newInstance(ctx, task));
		} catch (Exception e) {

		} finally {
			// Runs on every return path, so the row is always recorded for the selection methods.
			viewArray.put(position, view);
		}

		return view;
	}

}
