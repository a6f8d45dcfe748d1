/*
 * Lists shared files and folders as rows with a type icon, the file name, the share URL
 * underlined, and a view count. getView builds each row and records it by position in viewArray.
 * select, unSelect and unSelectAll flip the item's selected flag and recolour the recorded row
 * straight away, using transparent as the unselected background.
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.SharedViewHolder;
import com.vallemex.tablet.vo.SharedVO;

import java.util.List;

public class SharedAdapter extends ArrayAdapter<SharedVO> {

    static final String CNAME = SharedAdapter.class.getSimpleName();
	private SharedViewHolder vHolder;
	private LayoutInflater inflater;
	private List<SharedVO> sharedList;
    private SparseArray<View> viewArray;
    private Context ctx;

	public SharedAdapter(Context context, int textViewResourceId, List<SharedVO> objects) {
		super(context, textViewResourceId, objects);
        this.ctx = context;
		this.sharedList = objects;
        // This is an initial capacity only; the array grows with more positions.
        this.viewArray = new SparseArray<View>(16);
		inflater = (LayoutInflater) this.ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    public List<SharedVO> getList() {
        return sharedList;
    }

    /**
     * The flag is set first so rebinding keeps the highlight; an existing row is repainted at
     * once.
     */
    public void select(int position) {
        SharedVO vo = getItem(position);
        vo.selected = true;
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

    public void unSelectAll() {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).selected = false;
        }

        // Repaints only rows already built; all items' flags were reset above.
        for (int i = 0; i < viewArray.size(); i++) {
            viewArray.valueAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A row is inflated anew on each call, so the recorded row is the one returned.
		View v = inflater.inflate(R.layout.fr_tab_shared_list_item, null);

		vHolder = new SharedViewHolder();
		vHolder.iconView = (ImageView)v.findViewById(R.id.activity_tab_shared_icon_view);
		vHolder.fileNameView = (TextView) v.findViewById(R.id.activity_tab_shared_share_filename);
		vHolder.urlView = (TextView)v.findViewById(R.id.activity_tab_shared_share_url);
		vHolder.viewCountView = (TextView)v.findViewById(R.id.activity_tab_shared_share_view_count);

        try{
            SharedVO vo = getItem(position);

            if (vo.selected) {
                v.setBackgroundColor(ctx.getResources().getColor(R.color.fr_list_selected));
            }

            // The file icon is the default and is replaced for directories just below.
            vHolder.iconView.setImageResource(R.drawable.shared_unshare_icon_file);

            if (vo.dir){
                vHolder.iconView.setImageResource(R.drawable.shared_unshare_folder_file);
            }

            vHolder.fileNameView.setText(vo.fileName);
            SpannableString content = new SpannableString(vo.url);
            // The underline spans the whole URL, from index 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, vo.url.length(), 0);
            vHolder.urlView.setText(content);
            // The count is turned into text before formatting, for example 5 views puts 5 into the
            // label's placeholder.
            vHolder.viewCountView.setText(String.format(ctx.getString(R.string.lbl_shared_times_viewed), ""+vo.views));
        }catch (Exception e) {

        } finally {
            // Runs even when binding fails, so selection calls can still reach this row.
            viewArray.put(position, v);
        }

		return v;
	}
}
