/*
 * Asks the user for a new collection name in a dialog and creates the collection in the
 * background, reporting the outcome through a toast and the listener. fetch shows the dialog, and
 * its OK button checks the name before starting CreateCollectionTask on Constants.HIGH_EXECUTOR.
 * postfetch records an event through FlurryWrapper right after the dialog is shown, not after the
 * creation. The task shows a progress dialog and calls CollectionService.create. It passes the new
 * collection to listener.added only when that collection has a non-zero id.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.listener.CollectionListener;
import com.vallemex.tablet.logic.CollectionService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.CollectionVO;

public class CollectionCreateActor extends AbstractActor {
	private Activity ctx;
	private CollectionListener listener;

	/**
	 * factory method.
	 *
	 *
	 * @param ctx
	 * @param listener
	 * @return
	 */
	public static CollectionCreateActor newInstance(Activity ctx,
			CollectionListener listener) {
		CollectionCreateActor actor = new CollectionCreateActor();
		actor.ctx = ctx;
		actor.listener = listener;
		return actor;
	}

	@Override
	protected void fetch() {
		// Any exception while building or showing the dialog is swallowed, so act still goes on to
		// postfetch.
		try {
			showDialog();
		} catch (Exception e) {}
	}

	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_collection_create));
	}


	void showDialog(){
		final View cView = ctx.getLayoutInflater().inflate(
				R.layout.dialog_collection_create, null);
		AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(ctx,
				StrCacheMap.str(ctx, R.string.lbl_menu_collection_create), "");
		adBuilder.setView(cView);
		adBuilder.setNegativeButton(StrCacheMap.str(ctx, R.string.lbl_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						DialogDismisser.dismiss(d);
					}
				});
		adBuilder.setPositiveButton(StrCacheMap.str(ctx, R.string.lbl_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						EditText editView = (EditText) cView
								.findViewById(R.id.dialog_collection_create_editText);
						String value = editView.getText().toString();
						// Names shorter than two characters only produce an error toast and start
						// no task; e.g. "a" fails and "ab" passes. Spaces count toward the length
						// here, so "a " passes.
						if (StringUtil.isEmpty(value) || value.length()<2) {
							ToastFactory.show(ctx,ctx.getString(R.string.err_not_two_keyword));
						}else {
							new CreateCollectionTask(value).executeOnExecutor(Constants.HIGH_EXECUTOR,"");
							DialogDismisser.dismiss(d);
						}
					}
				});
		adBuilder.create().show();
	}

	class CreateCollectionTask extends HighAsyncTask<String, Integer, CollectionVO> {
		private ProgressDialog pd;
		private String collectionName;

		public CreateCollectionTask(String collectionName) {
			this.collectionName = collectionName;
		}

		public void onPreExecute() {
			pd = ProgressDialogFactory.create(ctx, "",
					String.format(ctx.getString(R.string.load_collection_create), collectionName), false);
			if(pd!=null)pd.show();
		}

		protected CollectionVO doInBackground(String... params){
			CollectionVO vo=null;
			try {
				// A failing service call leaves vo null, which onPostExecute reports as an error.
				vo = CollectionService.instance(ctx).create(ctx, collectionName);
			} catch (Exception e) {
			}
			return vo;
		}

		protected void onPostExecute(CollectionVO result){
			DialogDismisser.dismiss(pd);
			try {
				// Both a null result and an id of 0 count as failure, so a collection without a
				// real id never reaches the listener.
				if (result == null || result.id==0) {
					ToastFactory.show(ctx, ctx.getString(R.string.err_collection_create));
				}else{
					listener.added(result);
					ToastFactory.show(ctx, String.format(ctx.getString(R.string.ok_collection_create), collectionName));
				}
			} catch (Exception e) {}
		}
	}
}
