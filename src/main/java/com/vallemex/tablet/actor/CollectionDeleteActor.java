/*
 * Confirms and deletes one collection, then tells the listener it was removed. fetch returns early
 * when the context, listener or collection is null. Otherwise it shows a confirmation dialog whose
 * OK button starts DeleteCollectionTask on Constants.HIGH_EXECUTOR. postfetch records an event
 * through FlurryWrapper, even when fetch returned early. The task calls CollectionService.delete
 * with the collection's id, and on success it shows the collection's name in a toast and calls
 * listener.removed.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.listener.CollectionListener;
import com.vallemex.tablet.logic.CollectionService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.CollectionVO;

public class CollectionDeleteActor extends AbstractActor {
	private Activity ctx;
	private CollectionListener listener;
	private CollectionVO vo;

	/**
	 * factory method.
	 *
	 * @param ctx
	 * @param listener
	 * @param vo
	 * @return
	 */
	public static CollectionDeleteActor newInstance(Activity ctx,
			CollectionListener listener, CollectionVO vo) {
		CollectionDeleteActor actor = new CollectionDeleteActor();
		actor.ctx = ctx;
		actor.listener = listener;
		actor.vo = vo;
		return actor;
	}

	@Override
	protected void fetch() {
		// All three fields are needed by the dialog and the task, so a missing one skips the
		// dialog entirely.
		if (ctx == null||listener==null||vo==null ) {
			return;
		}
		showDialog();
	}

	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_collection_delete));
	}


	void showDialog(){
		AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(ctx,
				"",StrCacheMap.str(ctx, R.string.msg_collection_delete));
		adBuilder.setNegativeButton(StrCacheMap.str(ctx, R.string.lbl_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						DialogDismisser.dismiss(d);
					}
				});
		adBuilder.setPositiveButton(StrCacheMap.str(ctx, R.string.lbl_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						new DeleteCollectionTask().
							executeOnExecutor(Constants.HIGH_EXECUTOR,"");
						DialogDismisser.dismiss(d);
					}
				});
		adBuilder.create().show();
	}

	class DeleteCollectionTask extends HighAsyncTask<String, Integer, Boolean> {
		private ProgressDialog pd;
		/**
		 * The progress dialog is built here, while the OK click handler creates the task, and it
		 * is only shown in onPreExecute.
		 */
		public DeleteCollectionTask() {
			pd = ProgressDialogFactory.create(ctx, "",
					String.format(ctx.getString(R.string.load_collection_delete), vo.drawerName), false);
		}

		public void onPreExecute() {
			if(pd!=null) pd.show();
		}

		protected Boolean doInBackground(String... params){
			Boolean b = false;
			try {
				// Any exception from the service becomes false, which is reported as a deletion
				// error.
				b = CollectionService.instance(ctx).delete(ctx,vo.id);
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		protected void onPostExecute(Boolean result){
			DialogDismisser.dismiss(pd);
			Logger.d(CNAME, "result=" + result.toString());
			try {
				// On success the toast is shown before listener.removed is called, and it uses the
				// name of the deleted collection.
				if (!result) {
					ToastFactory.show(ctx, ctx.getString(R.string.err_collection_delete));
				}else{
					ToastFactory.show(ctx, String.format(ctx.getString(R.string.ok_collection_delete), vo.drawerName));
					listener.removed(vo);
				}
			} catch (Exception e) {
				// Exceptions from the toast or the listener are logged, not rethrown.
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
	}
}
