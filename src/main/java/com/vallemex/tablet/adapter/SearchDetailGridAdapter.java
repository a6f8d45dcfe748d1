/*
 * Presents file search results as grid cells with a name, a modified/size line, a source icon and
 * a large type icon, using a folder icon for directories. getView builds a cell and records it by
 * position in viewArray. select, unSelect and unSelectAll can then change each item's selected
 * flag and repaint the recorded cell without a rebind. Image files get a grid-sized thumbnail from
 * the shared grid memory cache, else a thumbnail file on disk, else a queued background task.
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
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.SearchDetailGirdViewHolder;
import com.vallemex.tablet.task.GetThumbnailCacheTask;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.GridIconUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.SourceIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.vo.SearchVO;

import java.util.List;

public class SearchDetailGridAdapter extends ArrayAdapter<SearchVO> {
    static String CNAME = SearchAdapter.class.getSimpleName();
    private SearchDetailGirdViewHolder vHolder;
    private LayoutInflater inflater;
    private List<SearchVO> sList;
    /**
     * Holds the last cell built per position; 72 is only the initial capacity.
     */
    private SparseArray<View> viewArray;
    private Context ctx;

    public SearchDetailGridAdapter(Context context, int textViewResourceId, List<SearchVO> objects) {
        super(context, textViewResourceId, objects);
        this.ctx = context;
        this.sList = objects;
        this.viewArray = new SparseArray<View>(72);
        inflater = (LayoutInflater) this.ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the same list object that was passed to the constructor.
     */
    public List<SearchVO> getList() {
        return sList;
    }

    /**
     * Marks the item so any rebind keeps the highlight, and repaints at once only a cell that
     * already exists.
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
            // The rounded shape drawable is the unselected look for these grid cells, unlike the
            // transparent colour used by list rows.
            viewArray.get(position).setBackgroundResource(R.drawable.shape_rounded_grid_item_view);
        }

    }

    public void unSelectAll() {
        for (int i = 0; i < getCount(); i++) {
            SearchVO vo = getItem(i);
            vo.selected = false;
        }

        // Item flags were cleared above for every item; here only cells that were actually built
        // get their background reset.
        for (int i = 0; i < viewArray.size(); i++) {
            viewArray.valueAt(i).setBackgroundResource(R.drawable.shape_rounded_grid_item_view);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh cell is inflated per call, so the recorded cell is always the one returned.
        View v = inflater.inflate(R.layout.fr_search_detail_grid_item, null);
        vHolder = SearchDetailGirdViewHolder.newInstance();
        vHolder.imageView = (ImageView) v.findViewById(R.id.fr_search_detail_grid_item_imageview);
        vHolder.sourceView = (ImageView) v.findViewById(R.id.fr_search_detail_grid_item_src_imageview);
        vHolder.fileNameView = (TextView) v.findViewById(R.id.fr_search_detail_grid_item_file_name);
        vHolder.fileInfoView = (TextView) v.findViewById(R.id.fr_search_detail_grid_item_file_info);

        try {
            SearchVO item = getItem(position);
            vHolder.fileNameView.setText(item.name);
            vHolder.fileInfoView.setText(TextMaker.makeGridFileInfo(item.modified, item.size, 1));
            vHolder.sourceView.setImageResource(SourceIconUtil.drawableID(item.source));

            // Done before the image branch because a memory cache hit returns early.
            if (item.selected) {
                v.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
            }

            if (item.dir) {
                // Directories skip the thumbnail lookup entirely.
                vHolder.imageView.setImageResource(R.drawable.filetype_folder_128);
            } else {
                String ext = FileUtil.getFileExtension(item.name);
                // The placeholder type icon comes from the extension and is kept for non-images or
                // until a thumbnail is ready.
                vHolder.imageView.setImageResource(GridIconUtil.getIconId(ext));

                if (ListIconUtil.isImageFile(ext)) {
                    // On a hit in the grid memory cache by item id, the bitmap is shown and the
                    // method returns; finally still records the cell.
                    if (CacheUtil.gridCache().get(item.id) != null) {
                        vHolder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                        vHolder.imageView.setImageBitmap(CacheUtil.gridCache().get(item.id));
                        return v;
                    }

                    // The disk name is the item id plus .jpg, for example id 42 gives 42.jpg.
                    String imageFileName = item.id + ".jpg";

                    if (FileUtil.isGridThumbnailExist(imageFileName)) {
                        String imageFullPath = FileUtil
                                .getGridThumbnailAbsolutePath(imageFileName);
                        Bitmap src = BitmapFactory.decodeFile(imageFullPath);
                        vHolder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                        vHolder.imageView.setImageBitmap(src);
                        AnimationLoader.startShort(vHolder.imageView);
                        // Put into the memory cache so the next bind skips the file decode.
                        CacheUtil.gridCache().put(item.id, src);
                    } else {
                        // With nothing on disk yet, a task is queued with this image view, id,
                        // file name and grid size, and the placeholder stays until it completes.
                        AsyncTaskVO vo = AsyncTaskVO.newInstance(ctx, new GetThumbnailCacheTask(
                                ctx, vHolder.imageView, item.id, imageFileName, Constants.ICON_SIZE_GRID));
                        AsyncTaskDispatcher.put(vo);
                    }
                }
            }
        } catch (Exception e) {
            // The failure is logged and the partly bound cell is still returned.
            Logger.e(CNAME, ExceptionUtil.exception(e));
        } finally {
            // Runs on every exit path, so viewArray always holds this call's cell for the
            // position.
            viewArray.put(position, v);
        }

        return v;
    }
}
