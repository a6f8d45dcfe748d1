/*
 * Shows the device's camera photos and videos in a grid so the user can pick some and queue them
 * for upload to a server folder. onCreate builds servicePath from the fileId and filePath extras,
 * decides phone or tablet from a text value in the layout, and sizes the grid columns from screen
 * width and orientation. initialize then loads and sorts the media and wires the click and scroll
 * listeners. Thumbnails for visible cells are filled in only when scrolling stops: videos are
 * fetched directly, and images come from a cache, a gallery thumbnail file or a deque handed to
 * the adapter. onSelectClick turns each checked item into an upload record and starts
 * UploadFileActor.
 */
package com.vallemex.tablet;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Debug;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.ResourceUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.actor.UploadFileActor;
import com.vallemex.tablet.adapter.UploadImageVideoAdapter;
import com.vallemex.tablet.adapter.view.LocalFileViewHolder;
import com.vallemex.tablet.db.UploadQueueRecord;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.CameraUtil;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.UploadFileVO;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UploadPhotoVideoActivity extends AbstractAuthActivity implements Initializable{

	/**
	 * Column width in pixels, computed from screen width and orientation, and passed to both the
	 * grid and the adapter.
	 */
	private int cellWidth = 0;

    private String fileId = "";
    private String filePath = "";
    private String servicePath = "";
    
	private GridView gridView;
	private UploadImageVideoAdapter adapter;
	private List<UploadFileVO> checkedList;
	private List<UploadFileVO> files;
	
	private Button selectBtn;
	private String selectWithCount = "";

	/**
	 * Static, so it is visible outside this instance. It is true during touch scrolling or a
	 * fling, and false when scrolling is idle or after initialize.
	 */
	public static boolean isBusy = false;	// 이미지 로딩중인지?
	/**
	 * Set in onCreate from a text value in the layout rather than from a device query.
	 */
	public static boolean isPhone = true;	// 기기타입 모바일? 태블릿?
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fileId = this.getIntent().getExtras().getString("fileId");
		filePath = this.getIntent().getExtras().getString("filePath");
        Logger.d(CNAME, "fileId="+fileId+", filePath="+filePath);
        
		selectWithCount = getString(R.string.lbl_select);
		
        // fileId must contain at least one ':' or ids[1] throws. For example, fileId "a:b:c" with
        // filePath "Root > Photos > Trip" gives servicePath "a:b/Photos/Trip": the first path
        // segment is dropped and each later segment is trimmed and joined with '/'.
        String[] ids = this.fileId.split(":");
        String[] paths = this.filePath.split(">");
        
        this.servicePath = ids[0]+":"+ids[1];
        if( paths.length >= 2 ) {
        	for( int i=1; i<paths.length; i++ ) {
        		this.servicePath += "/"+paths[i].trim();
        	}
        }
        
        FlurryWrapper.onEvent(StrCacheMap.str(this, R.string.flurry_evt_upload_photo_video));
        
  		Logger.d(CNAME, "value.path="+this.servicePath);
		if( this.getActionBar() != null ) { 
			this.getActionBar().setBackgroundDrawable( this.getResources().getDrawable(R.drawable.abs__shadow_holo) );
			this.getActionBar().setDisplayShowHomeEnabled(false);
			this.getActionBar().setTitle( getString(R.string.lbl_camera) );
		}
		
		super.setContentView(R.layout.activity_upload_photo_video);
			
		getWindow().setLayout( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
			
		TextView tv = (TextView)findViewById(R.id.activity_upload_photo_video_phone);
		// An empty text or "1" means phone, and any other value means tablet.
		String phoneFlag = tv.getText().toString();
		
		if( !StringUtil.isEmpty(phoneFlag) && !"1".equals(phoneFlag) ) {
			isPhone = false;
		}
		else {
			isPhone = true;
		}
			
        gridView = (GridView)findViewById(R.id.activity_upload_photo_video_gridview);
        selectBtn = (Button)findViewById(R.id.activity_upload_photo_video_select_btn);
        selectBtn.setEnabled(false);
        selectBtn.setText(selectWithCount + "( 0 )");
        	
        int orientation = getResources().getConfiguration().orientation;
                
        // customizing for physical size or device count
        if( isPhone ) {
            // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE, and widthPixels is an int, so
            // this is integer division. On a phone, 1920 px landscape gives 1920/5 - 4 = 380, and
            // 1080 px portrait gives 1080/3 - 5 = 355.
            if( 2 == orientation ) {
            	this.cellWidth = (int)(getResources().getDisplayMetrics().widthPixels / 5) - 4;
          	} else { 
          		this.cellWidth = (int)(getResources().getDisplayMetrics().widthPixels / 3) - 5;
            }
            
        }
        else {
            // On a tablet, 2560 px landscape gives 2560/7 - 6 = 359, and 1600 px portrait gives
            // 1600/5 - 8 = 312.
            if( 2 == orientation ) {
                // landscape
                this.cellWidth = (int) ( getResources().getDisplayMetrics().widthPixels / 7 ) - 6;
            } else {
           		this.cellWidth = (int) ( getResources().getDisplayMetrics().widthPixels / 5 ) - 8;
          	}
        }

        Logger.d( CNAME, "width -------------------------?> " + cellWidth);

        gridView.setColumnWidth(this.cellWidth);
        // onConfigurationChanged uses NO_STRETCH instead of this uniform spacing.
        gridView.setStretchMode( GridView.STRETCH_SPACING_UNIFORM );
        
        this.initialize();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public void onDestroy() {
    	
    	// Everything here is inside the try, so a null adapter or any failure while stopping or
    	// releasing still lets super.onDestroy run.
    	try {
    		// 기존의 스레드를 중지시킨다.
    		this.adapter.getConsumerThread().setStop(true);
    		
    		ResourceUtil.recursiveRecycle(getWindow().getDecorView());
    		
			System.gc();
			
    	}catch(Exception e) {
    	}
    	
    	super.onDestroy();
    }

    public void onCancelClick(View view) {
    	this.finish();
    }
    
    public void onSelectClick(View view) {
    	//이미지를 리스트로 업로드할리스트 테이블에 등록
    	if( this.checkedList.size() == 0) {
    		ToastFactory.show(this, "not checked");
    	} else {
    		AuthService.isLogined(this);
	    	
	    	Iterator<UploadFileVO> iter = this.checkedList.iterator();
			while( iter.hasNext() ) {
				UploadFileVO vo = iter.next();
				
				// 업로드 테이블에 등록한다.
				UploadQueueRecord record = UploadQueueRecord.newInstance();
				// The item's own type is copied into the record; in the scroll handler, type 2
				// marks a video.
				record.type = vo.type;
				record.userName = AuthService.userId;
				record.fileName = new File(vo.fileFullPath).getName();
				record.modified = vo.modified;
				record.insertTime = System.currentTimeMillis();
				// 초기값
				record.completeTime = 0L;
				// 초기값
				record.status = 1;
				// 파일크기
				record.size = vo.size;
				// 업로드할 경로
				record.dest = this.servicePath;
				// 로컬파일 전체경로
				record.fileFullPath = vo.fileFullPath;
				
				
				
				// Each record is queued inside the loop, and the actor is started once after all
				// of them.
				UploadFileActor.add(this.getApplicationContext(), record);
				Logger.d(CNAME, record.toString());
			}
			
			// 업로드 작업을 실행한다.
			UploadFileActor.newInstance(this.getApplicationContext()).act();
			
			this.finish();
    	}
    }
    
	@Override
	public void initialize() {
		isBusy = false;	// 액티비티 실행시 이미지 로딩중이 아니다

		// files and checkedList survive repeated calls. After a rotation, initialize keeps the
		// loaded media and the selection, and media is queried only while the list is empty.
		if( this.files == null ) this.files = new ArrayList<UploadFileVO>(32);
		
		if( this.checkedList == null ) this.checkedList = new ArrayList<UploadFileVO>();

		try {
			if( this.files.size() == 0 ) {
				this.files.addAll( CameraUtil.getCameraPhotos(this) );
				
				this.files.addAll( CameraUtil.getCameraVideo(this) );
				
				// 파일들을 정렬한다.
				Collections.sort( this.files, new UploadFileVO.FileVOComparator() );
			}
			
			// A new adapter is built on every call, so it picks up the current cellWidth.
			this.adapter = new UploadImageVideoAdapter(getApplicationContext(), R.layout.fr_local_image_video_grid_item, this.files, this.cellWidth );
	        gridView.setAdapter(adapter);
	        
	        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView parent, View v, int position, long id) {
	                // 클릭된 Item 정보
	            	UploadFileVO vo = adapter.getItem(position);
	            	Logger.d(CNAME,"position="+position+", value = "+vo.toString());
	            	
    	            // Selection state lives on the item itself. The adapter updates both the item
    	            // and the clicked cell, and checkedList mirrors that state for onSelectClick.
    	            if( vo.selected ) { // 선택되어 있으므로 해제
    	            	adapter.unSelect(position, v);
    	            	checkedList.remove(adapter.getItem(position));
    	            } else { // 선택하지 않았으므로 선택으로 바꾼다
    	            	adapter.select(position, v);
    	            	checkedList.add(adapter.getItem(position));
    	            }
    	            
    	            selectBtn.setText(selectWithCount + " ( " + checkedList.size() + " ) ");
    	            selectBtn.setEnabled(false);
    	            
    	            if (	checkedList.size() > 0) {
    	            	selectBtn.setEnabled(true);
    	            }
    	            
                    Logger.d(CNAME,"position="+position+", value = "+vo.toString());
	            }
	        });
	        
	        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        	// Keeps the latest onScroll values so that, when scrolling stops, child i of the
	        	// grid can be mapped to adapter position first + i.
	        	int first=0, count=0, tCount=0;
	        	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) {
					first = firstVisibleItem;	// 화면에 보여지는 가장 첫번째 아이템
					count = visibleItemCount;	// 화면에 보여지는 아이템 개수
					tCount = totalItemCount;	// 전체 아이템 개수
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
						   case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
								   isBusy = false;	// 이미지 로딩하고 있지 않다

								// For example, with first = 12 and count = 9, children 0 to 8 are
								// refreshed with items 12 to 20.
								for(int i=0; i<count; i++) {
									View v = view.getChildAt(i);

									LocalFileViewHolder vHolder = (LocalFileViewHolder)view.getChildAt(i).getTag();

									// 리셋한다
									vHolder.imageView = (ImageView)view.getChildAt(i).findViewById(R.id.fr_local_image_video_grid_item_imageview);
									vHolder.checkbox = (CheckBox)view.getChildAt(i).findViewById(R.id.fr_local_image_video_grid_item_checkbox);
									vHolder.txtView = (TextView)view.getChildAt(i).findViewById(R.id.fr_local_image_video_grid_item_desc);
									vHolder.iconView = (ImageView)view.getChildAt(i).findViewById(R.id.fr_local_image_video_grid_item_video_icon);

									// The cell is reset to a placeholder, unchecked and fully
									// opaque before the item's state is applied, because recycled
									// cells may still show another item.
									vHolder.imageView.setImageResource(R.drawable.edittext_t_bg);
									vHolder.imageView.setVisibility( View.VISIBLE );
									vHolder.checkbox.setChecked(false);
									vHolder.iconView.setVisibility( View.INVISIBLE );
									vHolder.txtView.setVisibility( View.INVISIBLE );

									vHolder.imageView.setAlpha(255);
									vHolder.checkbox.setAlpha(255f);

									try {
                                        v.setBackgroundColor( getResources().getColor(android.R.color.transparent) );  // 그리드 배경색을 투명으로

										UploadFileVO vo = adapter.getItem(first+i);

										// 선택되었다면
										if( vo.selected ) {
                                            v.setBackgroundColor( getResources().getColor(R.color.fr_list_selected) );
											vHolder.checkbox.setChecked(true);
											// View.setAlpha takes a float from 0 to 1, while
											// ImageView.setAlpha(int) takes 0 to 255. Both calls
											// dim the view to about 16% opacity.
											vHolder.checkbox.setAlpha(40f / 255f);
											vHolder.imageView.setAlpha(40);
										}

										// For a video (type 2), mediaId is parsed as a long for
										// the MediaStore lookup. A non-numeric id throws
										// NumberFormatException, which the catch below logs.
										if( vo.type == 2 ) {
											vHolder.imageView.setVisibility( View.VISIBLE );
											vHolder.iconView.setVisibility( View.VISIBLE );
											vHolder.txtView.setVisibility( View.VISIBLE );
											vHolder.txtView.setAlpha(20f);

											BitmapFactory.Options options = new BitmapFactory.Options();
											// Decodes at half the width and half the height.
											options.inSampleSize = 2;	//원본 1/2 size

											Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), Long.parseLong(vo.mediaId), MediaStore.Images.Thumbnails.MINI_KIND, options);

											// continue skips the rest of the try, but the finally
											// block still runs, so the cell is still invalidated
											// and registered.
											if( bm == null ) continue;

											Logger.d(CNAME,"bitmap size="+bm.getWidth()+", h="+bm.getHeight());
											vHolder.imageView.setImageBitmap( bm );
										}
										else {
											// 캐쉬에 있는지 본다
											if( CacheUtil.listCache().get(vo.mediaId) != null ) {
												vHolder.imageView.setImageBitmap( CacheUtil.listCache().get(vo.mediaId) );
												continue;
											}

											// 갤러리 썸네일로 이미지가 존재하는지 본다
											if( FileUtil.isGalleryThumbNailExist(vo.mediaId) )
											{
												String fullPath = FileUtil.getGalleryThumbNailAbsolutePath(vo.mediaId);
												Bitmap sr = BitmapFactory.decodeFile( fullPath );

												vHolder.imageView.setImageBitmap( sr );
												// A decoded gallery thumbnail is cached under
												// mediaId, so the next idle pass skips decoding it.
												CacheUtil.listCache().put(vo.mediaId, sr);
												continue;
											}

											// 비동기로 리스트에 파일 이미지 정보를 이용해 썸네일 이미지를 생성한후 표시한다.
											UploadImageVideoAdapter.deque.offerFirst(new UploadImageVideoAdapter.Element(view.getChildAt(i), vHolder.imageView,vo));
											Logger.e(CNAME, Debug.getNativeHeapAllocatedSize()+", "+Debug.getNativeHeapFreeSize() );
										}
									}catch(Exception e) {
										Logger.e(CNAME, ExceptionUtil.exception(e) );
									}catch(OutOfMemoryError e) {
										Logger.e(CNAME, Debug.getNativeHeapAllocatedSize()+", "+Debug.getNativeHeapFreeSize() );
									}finally {
										if( v != null ) {
											v.invalidate();
										}

                                        // Whatever the outcome, a weak reference to the cell is
                                        // stored under its adapter position, which lets the view
                                        // be garbage collected.
                                        adapter.getViewArray().append(first+i, new WeakReference<View>(view.getChildAt(i)) );
									}
								}
								   break;
						   case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							   isBusy = true;	// 이미지 로딩중
							   break;
						   case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							   isBusy = true;	// 이미지 로딩중
							   break;
						   default:
							   break;
					   }
				}
			});

			// The button is enabled only when items are already checked, which keeps the selection
			// usable after a re-initialize.
			this.selectBtn.setEnabled(true);
			if (this.checkedList.size() == 0) {
				this.selectBtn.setEnabled(false);
			}
		} catch (Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int config = newConfig.orientation;
        
        // Inflates the layout again, restores the button from checkedList, recomputes cellWidth
        // for the new orientation and calls initialize to bind the new grid to the existing files.
        if (config == Configuration.ORIENTATION_PORTRAIT || config == Configuration.ORIENTATION_LANDSCAPE ) {
    		super.setContentView(R.layout.activity_upload_photo_video);
                        
            gridView = (GridView)findViewById(R.id.activity_upload_photo_video_gridview);
            selectBtn = (Button)findViewById(R.id.activity_upload_photo_video_select_btn);
            selectBtn.setEnabled(false);
            selectBtn.setText(selectWithCount + "( 0 )");
            if(checkedList != null && checkedList.size() > 0){
            	selectBtn.setText(selectWithCount + " ( " + checkedList.size() + " ) ");
            	selectBtn.setEnabled(true);
            }
            
            int orientation = getResources().getConfiguration().orientation;
            
			// customizing for physical size or device count
			if( isPhone ) {	// 핸드폰
				// portrait
				if(config == Configuration.ORIENTATION_PORTRAIT) {
					// For example, a 1080 px phone in portrait gives 1080/3 - 4 = 356.
					this.cellWidth = (int)(getResources().getDisplayMetrics().widthPixels / 3) -4;
				}
				// landscape
				if(config == Configuration.ORIENTATION_LANDSCAPE) {
					this.cellWidth = (int)(getResources().getDisplayMetrics().widthPixels / 5) -4;
				}
			}
			else {	// 태블릿
				// portrait
				if(config == Configuration.ORIENTATION_PORTRAIT ) {
					this.cellWidth = (int) ( getResources().getDisplayMetrics().widthPixels / 5 ) - 8;
				}
				// landscape
				if(config == Configuration.ORIENTATION_LANDSCAPE) {
					this.cellWidth = (int) ( getResources().getDisplayMetrics().widthPixels / 7 ) - 6;
				}
			}
            gridView.setColumnWidth(this.cellWidth);
            gridView.setStretchMode( GridView.NO_STRETCH );
            this.initialize();
        }
    }

}
