/*
 * Shows one shared item in a viewer fragment and handles the action bar menu for it. onCreate
 * copies the item's fields from the launching Intent's extras into this activity and passes them
 * to SharedViewerFM. Menu items go to the open or reshare actors, or to unshare, which asks for
 * confirmation and then runs UnShareTask on the thread pool. When removal succeeds, the task
 * deletes the entry at position index from the application-wide SharedAdapter and finishes the
 * activity. So index must match the item's position in that adapter.
 */
package com.vallemex.tablet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.actor.SharedOpenActor;
import com.vallemex.tablet.actor.SharedReshareActor;
import com.vallemex.tablet.adapter.SharedAdapter;
import com.vallemex.tablet.fr.viewer.SharedViewerFM;
import com.vallemex.tablet.logic.ShareService;
import com.vallemex.tablet.util.FlurryWrapper;

public class SharedViewerActivity extends AbstractAuthActivity {
	/**
	 * These defaults hold only until onCreate overwrites each one from the extras. The launching
	 * Intent must carry extras, because getExtras() is dereferenced for every field.
	 */
	String name = "";
	String url = "";
	boolean dir = false;
	int count = 0;
	long expire = 0;
	int shareId = 0;
	/**
	 * Position of this item in the application's SharedAdapter. UnShareTask removes the entry at
	 * this position after a successful unshare.
	 */
	int index = 0;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onLoadSplitActionBar runs only on API level 14 and above. Older devices skip it and keep
		// the default action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			onLoadSplitActionBar();
		}
		super.getActionBar().setDisplayHomeAsUpEnabled(true);
		super.setContentView(R.layout.activity_shared_viewer);

		name = getIntent().getExtras().getString("name");
		url = getIntent().getExtras().getString("url");
		dir = getIntent().getExtras().getBoolean("dir");
		count = getIntent().getExtras().getInt("count");
		expire = getIntent().getExtras().getLong("expire");
		shareId = getIntent().getExtras().getInt("shareId");
		index = getIntent().getExtras().getInt("index");

		// The fragment is placed only when the inflated layout has the container view.
		// commitAllowingStateLoss lets the commit go ahead even if the instance state has already
		// been saved.
		if (findViewById(R.id.activity_shared_viewer_layout) != null) {
			FragmentTransaction fmt = FragmentTransactionFactory.create(this);
			Fragment viewFm = SharedViewerFM.newInstance(name, url, dir, count,
					expire, shareId, index);
			fmt.replace(R.id.activity_shared_viewer_layout, viewFm)
					.commitAllowingStateLoss();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The returned value tells the framework whether the selection was handled. It starts true
		// and is cleared only in the no-network branch.
		boolean status = true;
		// Without a network, every item except home/up is refused, and false is returned.
		if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
			ToastFactory
					.show(ctx(), StrCacheMap.str(ctx(), R.string.err_network));
			status = false;
		} else {
			switch (item.getItemId()) {
			case android.R.id.home:
				super.onBackPressed();
				break;
			case R.id.menu_share_open:
				SharedOpenActor.newInstance(ctx(), url).act();
				break;
			case R.id.menu_share_reshare:
				SharedReshareActor.newInstance(ctx(), name, url).act();
				break;
			case R.id.menu_share_unshare:
				unshare();
				break;
			default:
				// Ids not matched above are passed on to the superclass, and its answer becomes
				// the return value.
				status = super.onOptionsItemSelected(item);
				break;
			}
		}
		return status;
	}

	private void unshare() {
		FlurryWrapper.onEvent(StrCacheMap.str(ctx(),
				R.string.flurry_evt_shared_unshare));
		AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(ctx(),
				"", StrCacheMap.str(ctx(), R.string.msg_unshare), false);
		adBuilder.setNegativeButton(StrCacheMap.str(ctx(), R.string.lbl_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						DialogDismisser.dismiss(d);
					}
				});
		adBuilder.setPositiveButton(StrCacheMap.str(ctx(), R.string.lbl_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						// executeOnExecutor runs the task on the shared thread pool rather than
						// the default serial queue. The "" argument is never read by
						// doInBackground.
						new UnShareTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, "");
						DialogDismisser.dismiss(d);
					}
				});
		adBuilder.create().show();
	}

	class UnShareTask extends AsyncTask<String, Integer, Boolean> {
		private ProgressDialog pd;

		@Override
		public void onPreExecute() {
			// The factory's result is null-checked before show. The same field is handed to
			// DialogDismisser in onPostExecute.
			pd = ProgressDialogFactory.create(ctx(), "",
					getString(R.string.load_unshare), false);
			if (pd != null)
				pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b;
			try {
				// Any exception during removal becomes false. onPostExecute then shows the
				// err_unshare toast instead of the error propagating.
				b = ShareService.create().remove(ctx(), shareId);
			} catch (Exception e) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// progress hide
			DialogDismisser.dismiss(pd);

			// Only a non-null true counts as success. Both null and false lead to the error toast,
			// and the activity stays open.
			if (result != null && result) {
				try {
					TabletApplication app = (TabletApplication) ctx()
							.getApplicationContext();
					if (app.getSharedAdapter() != null) {
						SharedAdapter adapter = app.getSharedAdapter();
						// Removes whatever the adapter holds at index. notifyDataSetChanged then
						// refreshes any list bound to that adapter.
						adapter.remove(adapter.getItem(index));

						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					// the list update is best effort; the viewer closes anyway
				} finally {
					// finish() sits in finally, so the viewer closes even if the adapter update
					// throws.
					finish();
				}
			} else {
				ToastFactory.show(ctx(), getString(R.string.err_unshare));
			}
		}
	}
}
