/*
 * Array adapter for the files in one collection. Each row shows the file name, an info line with
 * modified time and size, a source icon chosen from the service part of the file id, and a type
 * icon. Folders get a folder icon and a visible arrow. Image files look for a thumbnail in three
 * places in turn: the in-memory list cache keyed by the file id, then a thumbnail file on disk
 * named after the content id, then a GetThumbnailCacheTask queued through AsyncTaskDispatcher that
 * loads it into this row's image view. Selection follows the same flag-plus-stored-view scheme as
 * the other list adapters.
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
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.tablet.R;
import com.vallemex.tablet.adapter.view.CollectionDetailViewHolder;
import com.vallemex.tablet.task.GetThumbnailCacheTask;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.ServiceNameMapper;
import com.vallemex.tablet.util.SourceIconUtil;
import com.vallemex.tablet.util.TextMaker;
import com.vallemex.tablet.vo.CollectionContentVO;

import java.util.List;

public class CollectionDetailAdapter extends ArrayAdapter<CollectionContentVO>
{
	static String						CNAME	= CollectionDetailAdapter.class.getSimpleName();

	private Context						ctx;
	private CollectionDetailViewHolder	vHolder;
	private List<CollectionContentVO>	cList;
	private SparseArray<View>			viewArray;
	private LayoutInflater				inflater;

	public CollectionDetailAdapter(Context ctx, int txtViewId, List<CollectionContentVO> cList)
	{
		super( ctx, txtViewId, cList );

		this.ctx	= ctx;
		this.cList	= cList;

		viewArray	= new SparseArray<View>(72);
		inflater	= (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * This constructor also marks one position as selected. viewArray must be created before
	 * select runs, because select reads it. select throws if the position is not in cList.
	 */
	public CollectionDetailAdapter(Context ctx, int txtViewId, List<CollectionContentVO> cList, int position)
	{
		super( ctx, txtViewId, cList );

		this.ctx	= ctx;
		this.cList	= cList;

		viewArray	= new SparseArray<View>(72);

		select( position );

		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public List<CollectionContentVO> getList() { return cList; }

	public void select( int position )
	{
		CollectionContentVO vo	= getItem( position );
		vo.selected				= true;

		if ( viewArray.get( position ) != null )
			viewArray.get( position ).setBackgroundColor( ctx.getResources().getColor( R.color.fr_list_selected ) );
	}

	public void unSelect( int position )
	{
		CollectionContentVO vo	= getItem( position );
		vo.selected				= false;

		if ( viewArray.get( position ) != null )
			viewArray.get( position ).setBackgroundColor( 0 );
	}

	public void unSelectAll()
	{
		for ( int i = 0; i < getCount(); i++ )
			getItem( i ).selected = false;

		for ( int i = 0; i < viewArray.size(); i++ )
			viewArray.valueAt( i ).setBackgroundColor( 0 );
	}


	@Override
	public View getView( final int position, View cView, ViewGroup pView )
	{
		// Inflating with the parent but without attaching lets the row take the parent's layout
		// parameters. cView is ignored, so each call builds a new row.
		View view = inflater.inflate( R.layout.fr_tab_collection_item_detail, pView, false );
		vHolder = CollectionDetailViewHolder.newInstance();

		vHolder.imageView	= (ImageView)view.findViewById( R.id.fr_tab_collection_item_detail_icon );
		vHolder.fileNameVew	= (TextView)view.findViewById( R.id.fr_tab_collection_item_detail_file_name );
		vHolder.fileInfoView= (TextView)view.findViewById( R.id.fr_tab_collection_item_detail_file_info );
		vHolder.arrowView	= (ImageView)view.findViewById( R.id.fr_tab_collection_item_detail_arrow );
		vHolder.sourceView	= (ImageView)view.findViewById( R.id.fr_tab_collection_item_detail_source );

		try
		{
			CollectionContentVO vo = getItem( position );

			if ( vo.selected == true )
				view.setBackgroundColor( ctx.getResources().getColor( R.color.fr_list_selected ) );

			// The service key is the first two ":"-separated parts of the id, so "a:b:c" gives
			// "a:b". An id with fewer than two parts throws, the catch below logs it, and the
			// row is left partly filled.
			String[]	sourceArray	= vo.fileVO.id.split(":");
			String		key			= sourceArray[0] + ":" + sourceArray[1];

			vHolder.sourceView.setImageResource( SourceIconUtil.drawableSourceID( ServiceNameMapper.getName( ctx, key ) ) );
			// Both debug lines call ServiceNameMapper.getName again with the same key, so it runs
			// three times per row.
			Logger.d(CNAME, "KEY==>"+vo.fileVO.id+", SERVICENAME==>"+ServiceNameMapper.getName( ctx, key ));
			Logger.d(CNAME, "KEY==>"+key+", SERVICENAME==>"+ServiceNameMapper.getName( ctx, key ));

			vHolder.fileNameVew.setText( vo.fileVO.name );
			vHolder.fileInfoView.setText( TextMaker.makeFileInfo(vo.fileVO.modifiedGmt, vo.fileVO.size, 1) );

			// Folders return early after the folder icon and arrow are set. The finally block
			// still stores the view.
			if ( vo.fileVO.dir == true )
			{
				vHolder.imageView.setImageResource( R.drawable.filetype_folder_56 );
				vHolder.arrowView.setVisibility( View.VISIBLE );
				return view;
			}
			else
			{
				// The extension chooses the type icon. The arrow is made INVISIBLE rather than
				// GONE, so file rows keep the same layout width as folder rows.
				String ext = FileUtil.getFileExtension( vo.fileVO.name );
				vHolder.imageView.setImageResource( ListIconUtil.getIconId( ext ) );
				vHolder.arrowView.setVisibility( View.INVISIBLE );

				if ( ListIconUtil.isImageFile( ext ) )
				{
					// The memory cache is keyed by the file's id, while the disk thumbnail below
					// is named after the content item's id. For example, a content id of 42 gives
					// "42.jpg".
					Bitmap bitmap = CacheUtil.listCache().get( vo.fileVO.id );

					// check for already cached file
					if ( bitmap != null )
					{
						// CENTER draws the cached thumbnail at its own size without scaling.
						vHolder.imageView.setScaleType( ImageView.ScaleType.CENTER );
						vHolder.imageView.setImageBitmap( bitmap );
						return view;
					}

					// check for thumbnail cache file
					String	fileName	= vo.id + ".jpg";

					// If the disk file is missing, or decodeFile returns null for it, control
					// falls through to queuing a thumbnail download into this row's image view.
					if ( FileUtil.isListThumbnailExist( fileName ) )
					{
						String	fullPath	= FileUtil.getListThumbnailAbsolutePath( fileName );
						bitmap				= BitmapFactory.decodeFile( fullPath );

						if ( bitmap != null )
						{
							vHolder.imageView.setScaleType( ImageView.ScaleType.CENTER );
							vHolder.imageView.setImageBitmap( bitmap );
							AnimationLoader.startShort( vHolder.imageView );

							// Putting the decoded bitmap into the memory cache lets the next
							// getView for this file stop at the first cache check, without reading
							// the disk.
							CacheUtil.listCache().put( vo.fileVO.id, bitmap );
							return view;
						}
					}

					// otherwise download thumbnail file
					AsyncTaskDispatcher.put(
							AsyncTaskVO.newInstance(ctx, new GetThumbnailCacheTask(ctx, vHolder.imageView, vo.fileVO.id, fileName, Constants.ICON_SIZE_LIST)));
				}
			}
		}
		catch ( Exception e )
		{
			// Errors such as an id with fewer than two ":" parts are only logged, and the row
			// stays as far as it was filled.
			Logger.d( CNAME, "getView position " + position + ": " + e );
		}
		finally
		{
			viewArray.put( position, view );
		}

		return view;
	}
}
