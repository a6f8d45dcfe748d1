/*
 * Shows search categories as list rows, each with an icon, a title followed by its count in
 * parentheses, and an arrow. getView builds a row and records it by position in viewArray. select,
 * unSelect and unSelectAll change the item's selected flag and recolour the recorded row at once,
 * using a transparent background as the unselected look.
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.SearchViewHolder;
import com.vallemex.tablet.vo.SearchMetaVO;

import java.util.List;

public class SearchAdapter extends ArrayAdapter<SearchMetaVO> {
    static String CNAME = SearchAdapter.class.getSimpleName();
    private SearchViewHolder vHolder;
    private LayoutInflater inflater;
    private SparseArray<View> viewArray;
    private List<SearchMetaVO> sList;
    private Context ctx;

    public SearchAdapter(Context context, int textViewResourceId, List<SearchMetaVO> objects) {
        super(context, textViewResourceId, objects);
        this.ctx = context;
        this.sList = objects;
        // This is an initial capacity only; the array grows for any number of positions.
        this.viewArray = new SparseArray<View>(8);
        inflater = (LayoutInflater) this.ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<SearchMetaVO> getList() {
        return sList;
    }

    /**
     * The flag is set first so a rebind keeps the highlight; the row is repainted immediately only
     * if it was already built.
     */
    public void select(int position) {
        SearchMetaVO vo = getItem(position);
        vo.selected = true;
        if (viewArray.get(position) != null) {
            viewArray.get(position).setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
        }
    }

    public void unSelect(int position) {
        sList.get(position).selected = false;
        if (viewArray.get(position) != null) {
            viewArray.get(position).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void unSelectAll() {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).selected = false;
        }

        // Clears the highlight on every row built so far; items that were never bound have no row
        // and need only the flag reset above.
        for (int i = 0; i < viewArray.size(); i++) {
            viewArray.valueAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call, so viewArray holds exactly the row last returned for
        // each position.
        View v = inflater.inflate(R.layout.fr_search_list_item, null);
        vHolder = SearchViewHolder.newInstance();
        vHolder.imageView = (ImageView) v.findViewById(R.id.fr_search_list_item_imageview);
        vHolder.descView = (TextView) v.findViewById(R.id.fr_search_list_item_name);
        vHolder.arrowView = (ImageView) v.findViewById(R.id.fr_search_list_item_arrow);

        try {
            SearchMetaVO item = getItem(position);

            if (item.selected) {
                v.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
            }

            vHolder.imageView.setImageResource(item.imageId);
            // A title of Images with a count of 12 yields the label Images (12).
            vHolder.descView.setText(item.title + " (" + item.count + ")");
            vHolder.arrowView.setImageResource(item.arrowId);
        } catch (Exception e) {
            Log.e(CNAME, "Failed to bind search row at position " + position, e);
        } finally {
            // The row is recorded even when binding throws, so selection calls still reach a row
            // that shows partial data.
            viewArray.put(position, v);
        }

        return v;
    }
}
