/*
 * Confirms and removes the selected items from one collection, then refreshes or closes the
 * calling screen. fetch shows a confirmation dialog, and its OK button starts
 * RemoveCollectionItemTask on Constants.HIGH_EXECUTOR, handing over that dialog so the task can
 * dismiss it along with its progress dialog. After calling CollectionService.removeItems, the task
 * first checks the login state. If the user is logged out, it shows a toast and opens
 * IndexActivity. Otherwise a success shows the item count, sets the UpdateChecker flags, and
 * either calls initialize on the listener or finishes the activity when no listener was given.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ProgressDialogFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.UpdateChecker;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.CollectionService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;

/**
 * 選択Itemsを外すActor
 */
public class CollectionItemsRemoveActor extends AbstractActor {
	private Activity ctx;
	private Initializable listener;
	private int collectionId;
	/**
	 * Item ids to remove; a null or empty array makes the task report failure without calling the
	 * service.
	 */
	private int[] records;
	/**
	 * When true, a successful removal also sets UpdateChecker.isGridUpdate.
	 */
	private boolean isTabletView;

	/**
	 * factory method.
	 *
	 * @param ctx
	 * @param driveIds
	 * @param listener
	 * @return
	 */
	public static CollectionItemsRemoveActor newInstance(Activity ctx, int collectionId, int[] driveIds,
			Initializable listener) {
		CollectionItemsRemoveActor actor = new CollectionItemsRemoveActor();
		actor.ctx = ctx;
		actor.collectionId = collectionId;
		actor.records = driveIds;
		actor.listener = listener;
		return actor;
	}

	public void setTabletView(boolean isTabletView) {
		this.isTabletView = isTabletView;
	}

	@Override
	protected void fetch() {
		try {
			showDialog();
		} catch (Exception e) {
		}
	}

	@Override
	protected void postfetch() {
		FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_collection_item_remove));
	}

	void showDialog() {
		AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(ctx, "",
				StrCacheMap.str(ctx, R.string.msg_collection_item_remove));
		adBuilder.setNegativeButton(StrCacheMap.str(ctx, R.string.lbl_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						DialogDismisser.dismiss(d);
					}
				});
		adBuilder.setPositiveButton(StrCacheMap.str(ctx, R.string.lbl_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// The confirmation dialog is not dismissed here; it goes to the task,
						// which dismisses it in onPostExecute. Passing true makes the task show a
						// progress dialog.
						new RemoveCollectionItemTask(true, d).executeOnExecutor(Constants.HIGH_EXECUTOR,
								"");
					}
				});
		adBuilder.create().show();
	}

	class RemoveCollectionItemTask extends HighAsyncTask<String, Integer, Boolean> {
		private ProgressDialog pd;
		private boolean isPd;
		private DialogInterface dialog;

		public RemoveCollectionItemTask(boolean isPd, DialogInterface dialog) {
			this.isPd = isPd;
			this.dialog = dialog;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			if (isPd) {
				pd = ProgressDialogFactory.create(ctx, false);
				if (pd != null) pd.show();
			}
		}

		protected Boolean doInBackground(String... params) {
			Boolean b = false;
			if (records == null || records.length == 0) {
				b = false;
			} else {
				try {
					// collectionId is passed as its decimal string, e.g. 42 becomes "42".
					b = CollectionService.instance(ctx).removeItems(ctx, collectionId + "", records);
				} catch (Exception e) {
					b = false;
				}
			}
			return b;
		}

		protected void onPostExecute(Boolean result) {
			DialogDismisser.dismiss(pd, dialog);
			// Login is checked before the result is looked at, so a logged-out user gets the
			// expiry toast and the index screen even if the removal succeeded.
			if (!AuthService.isLogined(ctx)) {
				ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.msg_expired_authentication));
				ctx.startActivity(new Intent(ctx, IndexActivity.class));
			} else {
				try {
					if (!result) {
						ToastFactory.show(ctx, ctx.getString(R.string.err_collection_item_remove));
					} else {
						// The count comes from the requested ids, e.g. three ids give "3 item(s)
						// removed.".
						ToastFactory.show(ctx, records.length + " item(s) removed.");
						if (isTabletView) {
							UpdateChecker.isGridUpdate = true;
						}
						// With no listener, UpdateChecker.isUpdate is set and the activity closes;
						// with a listener, the current screen reloads through initialize instead.
						if (listener == null) {
							UpdateChecker.isUpdate = true;
							ctx.finish();
						} else {
							listener.initialize();
						}
					}
				} catch (Exception e) {
					// Exceptions in the result handling are logged, not rethrown.
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}
		}

	}
}
