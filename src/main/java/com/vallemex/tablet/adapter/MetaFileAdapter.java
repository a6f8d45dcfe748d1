/*
 * Shows a short list of items, each with an icon resource and a name, and tracks which ones are
 * selected. Each row built by getView is stored by position so the selection methods can recolor
 * it immediately.
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.MetaFileViewHolder;
import com.vallemex.tablet.vo.MetaFileVO;

import java.util.List;

public class MetaFileAdapter extends ArrayAdapter<MetaFileVO> {

	static String CNAME = MetaFileAdapter.class.getSimpleName();

	private Context ctx;

	private MetaFileViewHolder vHolder;

	private List<MetaFileVO> mList;

	private LayoutInflater inflater;

	/**
	 * Holds the latest row per position; 8 is just the starting capacity.
	 */
	private SparseArray<View> viewArray;

	public List<MetaFileVO> getList() {
		return mList;
	}

	public void select(int position) {
		MetaFileVO vo = getItem(position);
		vo.selected = true;
		if (viewArray.get(position) != null)
			viewArray.get(position).setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
	}

	public void unSelect(int position) {
		MetaFileVO vo = getItem(position);
		vo.selected = false;
		if (viewArray.get(position) != null)
			viewArray.get(position).setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Clears every item's flag, then resets only rows already recorded.
	 */
	public void unSelectAll() {
		for (int i = 0; i < this.getCount(); i++)
			this.getItem(i).selected = false;

		for (int i = 0; i < viewArray.size(); i++)
			viewArray.valueAt(i).setBackgroundColor(Color.TRANSPARENT);
	}

	public MetaFileAdapter(Context ctx, int txtViewId, List<MetaFileVO> mList) {
		super(ctx, txtViewId, mList);
		this.ctx = ctx;
		this.mList = mList;
		this.viewArray = new SparseArray<View>(8);

		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View cView, ViewGroup parentView) {
		// Each call inflates a new row and does not reuse cView.
		View view = inflater.inflate(R.layout.fr_tab_file_item, null);

		vHolder = MetaFileViewHolder.newInstance();
		vHolder.imageView = (ImageView) view.findViewById(R.id.fr_tab_file_item_image);
		vHolder.metaNameVew = (TextView) view.findViewById(R.id.fr_tab_file_item_name);
		vHolder.arrowView = (ImageView) view.findViewById(R.id.fr_tab_file_item_arrow);

		try {
			MetaFileVO vo = getItem(position);

			// Selection survives rebuilding because the background is taken from the item flag.
			if (vo.selected) {
				view.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
			}

			// The icon comes straight from the item's resId, so there is no thumbnail lookup.
			vHolder.imageView.setImageResource(vo.resId);
			vHolder.metaNameVew.setText(vo.name);
		} catch (Exception e) {
		} finally {
			// Runs even if filling the row fails, so the row is still recorded.
			viewArray.put(position, view);
		}

		return view;
	}
}
