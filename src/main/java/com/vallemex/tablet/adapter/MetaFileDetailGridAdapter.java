/*
 * Binds file search results into grid cells. Each cell shows a source icon, a name, a
 * modified/size line, and either a type icon or an image thumbnail. getView builds a cell, fills
 * it from the item and records it by position in viewArray. select, unSelect and unSelectAll then
 * change the item's selected flag and repaint the recorded cell directly, so no rebind is needed.
 * Thumbnails come from the shared grid memory cache, then a grid thumbnail file on disk, and
 * otherwise from a queued background task.
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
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
import com.vallemex.tablet.adapter.view.MetaFileDetailGridViewHolder;
import com.vallemex.tablet.task.GetThumbnailCacheTask;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.GridIconUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.SourceIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.vo.SearchVO;

import java.util.List;

public class MetaFileDetailGridAdapter extends ArrayAdapter<SearchVO> {

    static String CNAME = MetaFileDetailGridAdapter.class.getSimpleName();
    private MetaFileDetailGridViewHolder vHolder;
    private LayoutInflater inflater;
    /**
     * Holds the most recent cell built for each adapter position; 72 is only the starting
     * capacity, and the array grows as more positions are bound.
     */
    private SparseArray<View> viewArray;
    private List<SearchVO> sList;
    private Context ctx;

    public MetaFileDetailGridAdapter(Context context, int txtViewResId, List<SearchVO> objects) {
        super(context, txtViewResId, objects);
        this.ctx = context;
        // Keeps the same list object given to the constructor, so getList hands callers that exact
        // list.
        this.sList = objects;
        this.viewArray = new SparseArray<View>(72);
        inflater = (LayoutInflater) this.ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<SearchVO> getList() {
        return sList;
    }

    /**
     * The flag is set first so a later rebind keeps the highlight; the cell is repainted now only
     * if that position has been bound before.
     */
    public void select(int position) {
        SearchVO vo = getItem(position);
        vo.selected = true;
        if (viewArray.get(position) != null) {
            viewArray.get(position).setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
        }
    }

    public void unSelect(int position) {
        SearchVO vo = getItem(position);
        vo.selected = false;
        if (viewArray.get(position) != null) {
            // Puts back the rounded shape drawable that a grid cell has when unselected.
            viewArray.get(position).setBackgroundResource(R.drawable.shape_rounded_grid_item_view);
        }
    }

    public void unSelectAll() {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).selected = false;
        }

        // Walks the recorded cells rather than the items, because only positions that were bound
        // have a cell to repaint.
        for (int i = 0; i < viewArray.size(); i++) {
            viewArray.valueAt(i).setBackgroundResource(R.drawable.shape_rounded_grid_item_view);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh cell is inflated on every call, so the cell stored for a position is always the
        // one this call returns.
        View v = inflater.inflate(R.layout.fr_tab_file_detail_grid_item, null);
        vHolder = MetaFileDetailGridViewHolder.newInstance();
        vHolder.imageView = (ImageView) v.findViewById(R.id.fr_tab_file_detail_grid_item_imageview);
        vHolder.sourceView = (ImageView) v.findViewById(R.id.fr_tab_file_detail_grid_item_src_imageview);
        vHolder.fileNameView = (TextView) v.findViewById(R.id.fr_tab_file_detail_grid_item_file_name);
        vHolder.fileInfoView = (TextView) v.findViewById(R.id.fr_tab_file_detail_grid_item_file_info);

        try {
            SearchVO item = sList.get(position);
            vHolder.sourceView.setImageResource(SourceIconUtil.drawableID(item.source));
            vHolder.fileNameView.setText(item.name);
            vHolder.fileInfoView.setText(TextMaker.makeGridFileInfo(item.modified, item.size, 1));

            // The highlight is applied before the thumbnail branch because the cache hit below
            // returns early and would skip anything placed after it.
            if (item.selected) {
                v.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
            }

            String fileExt = FileUtil.getFileExtension(item.name);
            // The extension-based icon is set first as a placeholder; it stays when the file is
            // not an image or while its thumbnail is still loading.
            vHolder.imageView.setImageResource(GridIconUtil.getIconId(fileExt));

            if (ListIconUtil.isImageFile(fileExt)) {
                // On a memory cache hit, keyed by item id, the bitmap is shown and the method
                // returns; the finally block still runs, so the cell is recorded in viewArray.
                if (CacheUtil.gridCache().get(item.id) != null) {
                    vHolder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                    vHolder.imageView.setImageBitmap(CacheUtil.gridCache().get(item.id));
                    return v;
                }

                // Thumbnail files are named after the item id, for example id 42 gives 42.jpg.
                String imageFileName = item.id + ".jpg";

                if (FileUtil.isGridThumbnailExist(imageFileName)) {
                    String imageFullPath = FileUtil
                            .getGridThumbnailAbsolutePath(imageFileName);
                    Bitmap src = BitmapFactory.decodeFile(imageFullPath);
                    vHolder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                    vHolder.imageView.setImageBitmap(src);
                    AnimationLoader.startShort(vHolder.imageView);
                    // Storing the decoded bitmap means the next bind of this item takes the memory
                    // path instead of reading the file again.
                    CacheUtil.gridCache().put(item.id, src);
                } else {
                    // With no thumbnail yet, a task is queued with the target image view, item id,
                    // file name and grid size, and the placeholder icon shows in the meantime.
                    AsyncTaskVO taskVo = AsyncTaskVO.newInstance(ctx, new GetThumbnailCacheTask
                            (ctx, vHolder.imageView, item.id, imageFileName, Constants.ICON_SIZE_GRID));
                    AsyncTaskDispatcher.put(taskVo);
                }
            }
        } catch (Exception e) {
            Log.e(CNAME, "Failed to bind grid item at position " + position, e);
        } finally {
            // Runs on every exit, including the early return and a failed bind, so select and
            // unSelect can always find this cell.
            viewArray.put(position, v);
        }

        return v;
    }
}
