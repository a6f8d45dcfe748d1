/*
 * Builds rows of an upload-queue list: records whose type is Integer.MAX_VALUE become section
 * headers, and the others become file rows with time and size text, a destination label, retry and
 * cancel buttons, and an icon or downscaled thumbnail. Thumbnails are shared through
 * CacheUtil.listCache() keyed by full path, so each image is decoded only once while it stays
 * cached. Cancel removes the record from the backing list and refreshes the list, while retry asks
 * the owning activity to reinitialize.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.UploadStatusActivity;
import com.vallemex.tablet.actor.UploadFileActor;
import com.vallemex.tablet.adapter.view.UploadStatusViewHolder;
import com.vallemex.tablet.db.UploadQueueRecord;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.ServiceNameMapper;
import com.vallemex.tablet.util.TextMaker;

import java.util.List;

public class UploadStatusAdapter extends ArrayAdapter<UploadQueueRecord> {

	static String CNAME = UploadStatusAdapter.class.getSimpleName();
	
	private UploadStatusActivity activity;
	private UploadStatusViewHolder vHolder;
	private List<UploadQueueRecord> qList;
	private LayoutInflater inflater;
	private Context ctx;
	
	boolean isFolderIcon = false;

	/**
	 * Holds the last view built for each position and is overwritten on each call; 6 * 12 is only
	 * an initial capacity.
	 */
	private SparseArray<View> viewArray;
	
	public UploadStatusAdapter(Context context, int textViewResourceId,
			List<UploadQueueRecord> qList, UploadStatusActivity activity) {
		super(context, textViewResourceId, qList);
		
		this.ctx = context;
		
		this.qList = qList;
		
		this.activity = activity;
		
		viewArray = new SparseArray<View>(6 * 12);
		
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public List<UploadQueueRecord> getList() {
		return qList;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call, and the recycled convertView is ignored; exceptions
		// are swallowed, so the partly filled row is returned, or the incoming convertView if the
		// failure came first.
		vHolder = UploadStatusViewHolder.newInstance();
		try {

			final UploadQueueRecord vo = getItem(position);

			// A type of Integer.MAX_VALUE marks a header row that has only fileName, with no
			// buttons or icon.
			if(vo.type == Integer.MAX_VALUE) {

				
				convertView = inflater.inflate(R.layout.fr_upload_status_list_item_section, parent, false);

				vHolder.fileNameVew = (TextView) convertView.findViewById(R.id.fr_upload_status_list_item_section_fileName);
				vHolder.fileNameVew.setText(vo.fileName);
				convertView.clearFocus();
				return convertView;

			} else {
				convertView = inflater.inflate(R.layout.fr_upload_status_list_item, parent, false);

				vHolder.imageView = (ImageView) convertView.findViewById(R.id.fr_upload_status_list_item_imageview);
				vHolder.fileNameVew = (TextView) convertView.findViewById(R.id.fr_upload_status_list_item_fileName);
				vHolder.fileInfoView = (TextView) convertView.findViewById(R.id.fr_upload_status_list_item_fileInfo);
				vHolder.srcInfoView = (TextView) convertView.findViewById(R.id.fr_upload_status_list_item_srcInfo);
				vHolder.btnLayout = (LinearLayout)convertView.findViewById(R.id.fr_upload_status_list_item_btn_layout);
				vHolder.retryBtn = (Button)convertView.findViewById(R.id.fr_upload_status_list_item_btn_layout_btn_retry);
				vHolder.cancelBtn = (Button)convertView.findViewById(R.id.fr_upload_status_list_item_btn_layout_btn_cancel);

				vHolder.fileNameVew.setText(vo.fileName);

				if(vo.status == 3) { // 완료
					
					vHolder.fileInfoView.setText(TextMaker.makeCompletedInfo(vo.completeTime, vo.size, 1));
					vHolder.btnLayout.setVisibility(Button.GONE);
					
				} else if(vo.status == 1) {
					
					// Status 1 hides only the retry button and keeps cancel; statuses other than 1
					// and 3 keep both buttons.
					vHolder.fileInfoView.setText(TextMaker.makeQueuedInfo(vo.insertTime, vo.size, 1));
					vHolder.retryBtn.setVisibility(Button.INVISIBLE);
					
				} else {
					
					vHolder.fileInfoView.setText(TextMaker.makeQueuedInfo(vo.insertTime, vo.size, 1));
					
				}
				
				// The first path segment names the service. For example, dest "svc/docs/a.png"
				// gives prefix "svc" and the label displayName + "/docs/a.png", or "Not
				// connected/docs/a.png" when no name maps.
				String prefix = vo.dest.split("/")[0];
				String serviceName = ServiceNameMapper.getDisplayName(ctx, prefix);
				if(StringUtil.isEmpty(serviceName)) serviceName = "Not connected";
				vHolder.srcInfoView.setText(serviceName + vo.dest.replace(prefix, ""));

				vHolder.retryBtn.setOnClickListener(new Button.OnClickListener() {

					@Override 
					public void onClick(View v) {

						// A true result restarts the upload actor and has the activity rebuild the
						// list; false changes nothing.
						boolean result = UploadFileActor.retry(ctx, vo);

						if(result) {
							
							UploadFileActor.newInstance(ctx).act();
							
							activity.initialize();
						}
					}
				});
				
				vHolder.cancelBtn.setOnClickListener(new Button.OnClickListener() {

					@Override 
					public void onClick(View v) {

						try {

							boolean result = UploadFileActor.remove(ctx, vo);

							if(result) {
								// qList is the list ArrayAdapter reads, so removing the record
								// here drops its row; failures from remove are swallowed and the
								// row stays.
								qList.remove(vo);
								notifyDataSetChanged();
							}

						} catch (Exception ignore) {

						}
					}
				});

				String fileExt = FileUtil.getFileExtension(vo.fileName);
				vHolder.imageView.setImageResource(ListIconUtil.getIconId(fileExt));

				if(ListIconUtil.isImageFile(fileExt)) {

					if(CacheUtil.listCache().get(vo.fileFullPath) == null) {

						BitmapFactory.Options 
						options				= new BitmapFactory.Options();
						options.inTempStorage 	= new byte[16 * 1024];
						// The sample size is chosen by file size: under 1 MiB gives 4, up to 2 MiB
						// gives 8, and above 2 MiB gives 16. For example, a 1.5 MiB photo decodes
						// at 1/8 width and height, which is 1/64 of the pixels.
						options.inSampleSize 	= vo.size < 1024 * 1024 * 1 ? 4
								: vo.size <= 1024 * 1024 * 2 ? 8
										: vo.size > 1024 * 1024 * 2 ? 16 : 6;
						options.inPurgeable 	= true;
						options.inJustDecodeBounds = false;
						Bitmap bm = BitmapFactory.decodeFile(vo.fileFullPath, options);
						vHolder.imageView.setImageBitmap(bm);

						// The bitmap is cached under the full path, so later calls for this file
						// take the else branch without decoding.
						CacheUtil.listCache().put(vo.fileFullPath, bm);

					} else {
						vHolder.imageView.setImageBitmap(CacheUtil.listCache().get(vo.fileFullPath));
					}
				}


			}

		} catch (Exception ignore) {

		} finally {

			// Runs on every path, including header rows and swallowed exceptions.
			viewArray.put(position, convertView);
			
		}
		return convertView;
	}

}
