/*
 * Array adapter for the list of collections, where each row shows the collection name and an info
 * line built from its creation time. PICTURE rows get a fixed source label after the info text.
 * Selection is kept in each item's selected flag and mirrored onto the last view built per
 * position, which viewArray stores. unSelectAll clears both the flags and every stored view.
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.CollectionViewHolder;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.vo.CollectionVO;

import java.util.List;

public class CollectionAdapter extends ArrayAdapter<CollectionVO>
{
	final static String	CNAME	= CollectionAdapter.class.getSimpleName();

	private Context						ctx;
	private CollectionViewHolder		vHolder;
	private List<CollectionVO>			cList;
	private SparseArray<View>			viewArray;
	private LayoutInflater				inflater;

	public CollectionAdapter( Context ctx, int txtViewId, List<CollectionVO> cList )
	{
		super( ctx, txtViewId, cList );

		this.ctx	= ctx;
		this.cList	= cList;

		viewArray	= new SparseArray<View>(32);
		inflater	= (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public List<CollectionVO> getList() { return cList; }

	public void select( int position )
	{
		// Unlike the other adapters, a null item is skipped here instead of throwing.
		if (getItem( position ) != null) {
			getItem( position ).selected = true;
			if (viewArray.get( position ) != null)
				viewArray.get( position ).setBackgroundColor( ctx.getResources().getColor( R.color.fr_list_selected ) );
		}
	}
	
	public void unSelect( int position )
	{
		if (getItem( position ) != null) {
			getItem( position ).selected = false;
			if (viewArray.get( position ) != null)
				viewArray.get( position ).setBackgroundColor( 0 );
		}
	}
	
	public void unSelectAll()
	{
		// Flags are cleared for every item in the adapter, not only the visible rows, so later
		// getView calls draw rows without a highlight.
		for (int i = 0; i < getCount(); i++)
			getItem( i ).selected = false;
		
		// Every view ever stored is reset, including views at positions that are no longer on
		// screen.
		for (int i = 0; i < viewArray.size(); i++)
			viewArray.valueAt( i ).setBackgroundColor( 0 );
	}

	@Override
	  public boolean isEnabled(int position) {
	    if ("PICTURE".equals(getItem(position).category)) return true;
	    return true;
	  }
	
	@Override
	public View getView( int position, View cView, ViewGroup pView )
	{
		// Each call inflates a new row and ignores cView, so views are not recycled.
		View view = inflater.inflate( R.layout.fr_tab_collection_item, null );
		vHolder	= CollectionViewHolder.newInstance();

		vHolder.iconView	= (ImageView) view.findViewById( R.id.fr_collection_list_item_icon );
		vHolder.nameView	= (TextView)view.findViewById( R.id.fr_collection_list_item_file_name );
		vHolder.infoView	= (TextView)view.findViewById( R.id.fr_collection_list_item_file_info );
		
		try
		{
			CollectionVO vo = getItem( position );
			
			if ( vo.selected == true )
				view.setBackgroundColor( ctx.getResources().getColor( R.color.fr_list_selected ) );

			vHolder.nameView.setText( vo.drawerName );
			vHolder.infoView.setText( TextMaker.makeFileInfo( vo.createdGmt ) );
			
			// For PICTURE items, the info line set just above is replaced by the same text
			// followed by a fixed " / by ..." source label.
			if ("PICTURE".equals(vo.category)) vHolder.infoView.setText( TextMaker.makeFileInfo( vo.createdGmt ) + " / by " + "Photo Connect" );
		}
		catch ( Exception e )
		{
		}
		finally
		{
			// The view is stored even when binding threw, because the catch above swallows errors
			// silently and leaves the row partly filled.
			viewArray.put( position, view );
		}

		return view;
	}
}
