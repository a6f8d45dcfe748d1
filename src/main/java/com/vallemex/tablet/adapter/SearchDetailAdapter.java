/*
 * Lists file search results as rows showing a name, a modified/size line, a source icon and a type
 * icon; folders get a folder icon and a visible arrow. getView binds a row and records it by
 * position in viewArray. select, unSelect and unSelectAll use those recorded rows to recolour them
 * directly after changing each item's selected flag. For image files, the icon is replaced by a
 * list-sized thumbnail taken from the shared list memory cache, then a thumbnail file on disk,
 * then a queued background task, in that order.
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.vallemex.tablet.adapter.view.SearchDetailViewHolder;
import com.vallemex.tablet.task.GetThumbnailCacheTask;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.SourceIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.vo.SearchVO;

import java.util.List;

public class SearchDetailAdapter extends ArrayAdapter<SearchVO> {
    static String CNAME = SearchAdapter.class.getSimpleName();
    private SearchDetailViewHolder vHolder;
    private LayoutInflater inflater;
    private List<SearchVO> sList;
    private SparseArray<View> viewArray;
    private Context ctx;

    public SearchDetailAdapter(Context context, int textViewResourceId, List<SearchVO> objects) {
        super(context, textViewResourceId, objects);
        this.ctx = context;
        this.sList = objects;
        // This is a starting capacity only; more positions just grow the array.
        this.viewArray = new SparseArray<View>(72);
        inflater = (LayoutInflater) this.ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the list object passed to the constructor itself, not a copy.
     */
    public List<SearchVO> getList() {
        return sList;
    }

    public void select(int position) {
        SearchVO vo = getItem(position);
        vo.selected = true;
        if (viewArray.get(position) != null) {
            viewArray.get(position).setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
        }
    }

    /**
     * Transparent is the unselected look for these rows, matching unSelectAll.
     */
    public void unSelect(int position) {
        getItem(position).selected = false;
        if (viewArray.get(position) != null) {
            viewArray.get(position).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void unSelectAll() {
        // Iterates the backing list directly, so every item's flag is cleared even for rows never
        // built.
        for (int i = 0; i < sList.size(); i++) {
            sList.get(i).selected = false;
        }

        // Only rows that were bound have an entry, so those are the ones repainted.
        for (int i = 0; i < viewArray.size(); i++) {
            viewArray.valueAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated anew on each call, so the row kept for a position is the one returned
        // here.
        View v = inflater.inflate(R.layout.fr_search_detail_list_item, null);
        vHolder = SearchDetailViewHolder.newInstance();
        vHolder.iconView = (ImageView) v.findViewById(R.id.activity_search_detail_item_icon);
        vHolder.fileNameView = (TextView) v.findViewById(R.id.activity_search_detail_item_file_name);
        vHolder.fileInfoView = (TextView) v.findViewById(R.id.activity_search_detail_item_file_info);
        vHolder.fileSourceView = (ImageView) v.findViewById(R.id.activity_search_detail_item_file_source);
        vHolder.arrowView = (ImageView) v.findViewById(R.id.activity_search_detail_item_arrow);

        try {
            SearchVO item = getItem(position);

            // Set before the thumbnail logic, whose cache hit returns early and would skip any
            // later steps.
            if (item.selected) {
                v.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
            }

            vHolder.fileNameView.setText(item.name);
            vHolder.fileInfoView.setText(TextMaker.makeFileInfo(item.modified, item.size, 1));
            vHolder.fileSourceView.setImageResource(SourceIconUtil.drawableID(item.source));

            // Folders skip the thumbnail lookup and show the arrow; file rows hide it explicitly.
            if (item.dir) {
                vHolder.iconView.setImageResource(R.drawable.filetype_folder_56);
                vHolder.arrowView.setVisibility(View.VISIBLE);
            } else {
                String fileExt = FileUtil.getFileExtension(item.name);
                // The type icon by extension stays in place for non-image files and until a
                // thumbnail arrives.
                vHolder.iconView.setImageResource(ListIconUtil.getIconId(fileExt));
                vHolder.arrowView.setVisibility(View.GONE);

                if (ListIconUtil.isImageFile(fileExt)) {
                    // The memory cache is keyed by item id; on a hit the method returns early, but
                    // finally still records the row.
                    if (CacheUtil.listCache().get(item.id) != null) {
                        vHolder.iconView.setScaleType(ImageView.ScaleType.CENTER);
                        vHolder.iconView.setImageBitmap(CacheUtil.listCache().get(item.id));
                        return v;
                    }

                    // Disk thumbnails are named as the id plus .jpg, for example id 7 gives 7.jpg.
                    String imageFileName = item.id + ".jpg";

                    if (FileUtil.isListThumbnailExist(imageFileName)) {
                        String imageFullPath = FileUtil
                                .getListThumbnailAbsolutePath(imageFileName);
                        Bitmap src = BitmapFactory.decodeFile(imageFullPath);
                        vHolder.iconView.setScaleType(ImageView.ScaleType.CENTER);
                        vHolder.iconView.setImageBitmap(src);
                        AnimationLoader.startShort(vHolder.iconView);
                        // Caching the decoded bitmap lets the next bind of this item take the
                        // memory path.
                        CacheUtil.listCache().put(item.id, src);
                    } else {
                        // With no thumbnail on disk, the icon view, id, file name and list size go
                        // to a queued task, and the type icon shows meanwhile.
                        AsyncTaskVO vo = AsyncTaskVO.newInstance(ctx, new GetThumbnailCacheTask(
                                ctx, vHolder.iconView, item.id, imageFileName, Constants.ICON_SIZE_LIST));
                        AsyncTaskDispatcher.put(vo);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(CNAME, "Failed to bind search row at position " + position, e);
        } finally {
            // Runs on every exit (normal, early return or failed bind), keeping viewArray in step
            // with the returned row.
            viewArray.put(position, v);
        }

        return v;
    }
}
