/*
 * Builds rows for a WebDAV folder listing: collections get a folder icon and an arrow, files get a
 * type icon, and image files also get a thumbnail from the server's .thumb subfolder. A thumbnail
 * is looked for first in CacheUtil.listCache() under the encoded path, then in a local file under
 * FileUtil.webfolderDirectory() named by the encoded full URI, and only then fetched by a
 * GetWebFolderThumbnailTask. That task downloads into the same local file, so a later row finds it
 * on disk, and it puts its bitmap into the shared cache under the key computed in getView.
 */
package com.vallemex.tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallemex.common.Constants;
import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.FileUtil;
import com.vallemex.tablet.R;
import com.vallemex.tablet.util.CacheUtil;
import com.vallemex.tablet.util.ListIconUtil;
import com.vallemex.tablet.util.TextMaker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

public class WebFolderAdapter extends ArrayAdapter<WebdavResource> {

	static String CNAME = WebFolderAdapter.class.getSimpleName();
	private LayoutInflater inflater;
	private List<WebdavResource> items;
	private Context ctx;

	public WebFolderAdapter(Context context, int textViewResourceId, List<WebdavResource> items) {
		super(context, textViewResourceId, items);
		this.ctx = context;
		this.items = items;
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on each call without a parent; any exception below is swallowed,
		// and the row is returned with whatever was set.
		View row = inflater.inflate(R.layout.fr_webfolder_list_item, null);
		ImageView iv = (ImageView)row.findViewById(R.id.fr_webfolder_list_item_iv);
		TextView tv_name = (TextView)row.findViewById(R.id.fr_webfolder_list_item_tv_name);
		TextView tv_modified = (TextView)row.findViewById(R.id.fr_webfolder_list_item_tv_modified);
		ImageView arrow = (ImageView)row.findViewById(R.id.fr_webfolder_list_item_arrow);

		try {

			WebdavResource vo = getItem(position);

			long modified = vo.getGetLastModified();
			long size = vo.getGetContentLength();

			tv_name.setText(vo.getDisplayName());
			tv_modified.setText(TextMaker.makeFileInfo(modified, size, 2));
			if(vo.isCollection()) {

				iv.setImageResource(R.drawable.filetype_folder_56);
				arrow.setVisibility(View.VISIBLE);

			} else {

				arrow.setVisibility(View.GONE);

				String fileExt = FileUtil.getFileExtension(vo.getDisplayName());
				iv.setImageResource(ListIconUtil.getIconId(fileExt));

				if(ListIconUtil.isImageFile(fileExt)) { 

					// 이건 웹폴더 스크롤 시 반복적으로 호출될 수 있다. (스크롤하면서 현재의 이미지를 포함하는 매 뷰에서)
					String uriString = vo.getPath() + "/.thumb/" + vo.getDisplayName();
					// The cache key is built from the resource path, while the disk file below
					// uses the full URI from getHttpURL; both are URL-encoded.
					uriString = ConvertUtil.encodeUrl(uriString);
					if(CacheUtil.listCache().get(uriString) != null) {
						iv.setImageBitmap(CacheUtil.listCache().get(uriString));
					} else {

						String thumbStr = vo.getHttpURL().getURI() + "/.thumb/" + vo.getDisplayName();
						thumbStr = ConvertUtil.encodeUrl(thumbStr);
						String toFile = FileUtil.webfolderDirectory();
						File file = new File(toFile + "/" + thumbStr);

						if(file.exists()) {

							BitmapFactory.Options options = new BitmapFactory.Options();
							// The file decodes at 1/4 width and height, which is 1/16 of the
							// pixels, and the bitmap is cached so the next call skips the disk.
							options.inSampleSize = 4;
							Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
							CacheUtil.listCache().put(uriString, bitmap);
							iv.setImageBitmap(bitmap);

						} else {

							// doInBackground does not read the string argument.
							new GetWebFolderThumbnailTask(vo, iv, uriString).executeOnExecutor(Constants.EXECUTOR, new String[] {""});
						}
					}

				}
			}


		} catch (Exception ignore) {

		}
		return row;
	}


	/**
	 * Downloads one thumbnail off the UI thread into the local cache file and decodes it; url is
	 * the memory-cache key, not the download address.
	 */
	class GetWebFolderThumbnailTask extends AsyncTask<String, Integer, Bitmap> {

		private ImageView iv;
		private WebdavResource wres;
		private String url;

		public GetWebFolderThumbnailTask(WebdavResource wres, ImageView iv, String url) {
			super();
			this.wres = wres;
			this.iv = iv;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			BufferedInputStream bis = null;
			WebdavResource res = null;

			try {

				String uriString = wres.getHttpURL().getURI() + "/.thumb/" + wres.getDisplayName();

				res = new WebdavResource(new HttpURL(uriString));

				uriString = ConvertUtil.encodeUrl(uriString);
				String toFile = FileUtil.webfolderDirectory();

				File file = new File(toFile + "/" + uriString);

				// getMethod writes the response body to file and returns whether the request
				// succeeded; false leaves the result null.
				boolean ret = res.getMethod(file);

				if(ret) {

					BitmapFactory.Options 
					options = new BitmapFactory.Options();
					options.inSampleSize = 4;
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					return bitmap;
				}

			} catch (Exception e) {

			} catch (OutOfMemoryError e) {
				// Running out of memory while decoding gives a null result after a
				// garbage-collection request.
				System.gc();
			} finally {
				if(bis != null) {
					try {
						bis.close();
					} catch (IOException ior) {
					}
				}
				// Closes the WebDAV connection on every outcome and ignores close failures.
				if(res != null) {
					try {
						res.close();
					} catch (IOException ior) {
					}
				}
			}
			return null;
		}

		protected void onPostExecute(final Bitmap bmp) {

			// A null bitmap leaves the type icon set in getView and caches nothing.
			if(iv != null) {

				if(bmp != null) {

					CacheUtil.listCache().put(url, bmp);
					iv.setImageBitmap(bmp);
				}
			}
		}

	}
}
