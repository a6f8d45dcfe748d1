/*
 * Array adapter for the list of cloud services, where each row shows a service icon and a display
 * name. The "New Connection" entry shows an add icon instead. Selection is kept in each item's
 * selected flag, so later getView calls redraw the highlight. The flag is also applied straight to
 * the last view built for that position, which viewArray keeps, so a row already on screen changes
 * color without a rebind.
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.CloudViewHolder;
import com.vallemex.tablet.adapter.view.CloudViewUtil;
import com.vallemex.tablet.vo.CloudVO;

import java.util.List;

public class CloudAdapter extends ArrayAdapter<CloudVO>
{
	static String				CNAME		= CloudAdapter.class.getSimpleName();

	private Context				ctx;
	private CloudViewHolder		vHolder;
	private List<CloudVO>		cList;
	private SparseArray<View>	viewArray;
	private LayoutInflater		inflater;

	public CloudAdapter( Context ctx, int txtViewId, List<CloudVO> cList )

	{
		super( ctx, txtViewId, cList );

		this.ctx	= ctx;
		this.cList	= cList;

		viewArray	= new SparseArray<View>(16);
		inflater	= (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public List<CloudVO> getList() { return cList; }

	/**
	 * getItem throws if the position is outside the list. The view is recolored only if a row has
	 * already been built for that position.
	 */
	public void select( int position )
	{
		CloudVO vo = getItem( position );
		vo.selected = true;
		
		if (viewArray.get( position ) != null)
			viewArray.get( position ).setBackgroundColor( ctx.getResources().getColor( R.color.fr_list_selected ) );
	}
	
	public void unSelect( int position )
	{
		CloudVO vo = getItem( position );
		vo.selected = false;
		
		// A background color of 0 is fully transparent, which removes the highlight.
		if (viewArray.get( position ) != null)
			viewArray.get( position ).setBackgroundColor( 0 );
	}

	@Override
	public View getView( int position, View cView, ViewGroup pView )
	{
		// Each call inflates a new row and ignores the recycled view cView, so a view is never
		// reused. vHolder is overwritten on every call.
		View view = inflater.inflate( R.layout.fr_tab_cloud_item, null );
		vHolder	= CloudViewHolder.newInstance();
			
		vHolder.iconView	= (ImageView)view.findViewById( R.id.activity_tab_cloud_list_row_icon );
		vHolder.nameView	= (TextView)view.findViewById( R.id.activity_tab_cloud_list_row_name );
		vHolder.arrowView 	= (ImageView)view.findViewById( R.id.activity_tab_cloud_list_row_arrow_icon );			
		try
		{	
			CloudVO vo = getItem( position );
			if ( vo.selected == true )
				view.setBackgroundColor( ctx.getResources().getColor( R.color.fr_list_selected ) );
			vHolder.iconView.setImageResource( CloudViewUtil.getServiceIconID( vo.serviceName ) );
			vHolder.nameView.setText( vo.displayName );
			// For the "New Connection" entry, the icon from getServiceIconID is replaced by the
			// add icon. A null serviceName throws here, and the catch below logs it.
			if(vo.serviceName.equals("New Connection"))
			{
				vHolder.iconView.setImageResource( R.drawable.services_add_hard_38);
			}
			
		}
		catch ( Exception e )
		{
			Log.e( CNAME, "getView: failed to bind row " + position, e );
		}
		finally
		{
			// The view is registered in finally, so even a row that failed to bind can be
			// recolored. It replaces any older view stored for the same position.
			viewArray.put( position, view );
		}

		return view;
	}

}
