/*
 * Removes a share after the user confirms it. fetch shows an OK/Cancel dialog, and OK starts
 * UnShareTask on the high-priority executor. That task calls ShareService.remove off the UI
 * thread, then dismisses the dialog, ends any action mode and refreshes the UI. Which refresh runs
 * depends on the factory used: the shareId-only factory finishes the activity and flags the shared
 * list for a forced update. The list factory edits the SharedListFM adapter in place and resets
 * the detail pane.
 */
package com.vallemex.tablet.actor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.view.ActionMode;

import com.vallemex.common.Constants;
import com.vallemex.common.util.DialogDismisser;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.AlertDialogBuilderFactory;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.fr.grid.IndexGridFM;
import com.vallemex.tablet.fr.list.SharedListFM;
import com.vallemex.tablet.logic.ShareService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.SharedVO;

public class SharedUnshareActor extends AbstractActor {
    
    /**
     * This must be an Activity and not a plain Context, because a successful unshare may call
     * finish on it.
     */
    private Activity ctx;
    private int shareId;

    private int index;
    private SharedListFM sListFm;
    private ActionMode mode;
    
    /**
     * Use this factory when no list fragment is on screen. It leaves sListFm and mode null, which
     * sends a successful unshare down the finish-the-activity path.
     */
    public static SharedUnshareActor newInstance(Activity ctx, int shareId) {
        SharedUnshareActor instance = new SharedUnshareActor();
        instance.ctx = ctx;
        instance.shareId = shareId;
        
        return instance;
    }
    
    /**
     * Use this factory from a list selection. The index must be valid in the adapter both now and
     * when the task finishes, because the same index is used later to unselect and remove the row.
     */
    public static SharedUnshareActor newInstance(Activity ctx, int index, SharedListFM listFm, ActionMode mode) {
        SharedUnshareActor instance = new SharedUnshareActor();
        instance.ctx = ctx;
        instance.index = index;
        instance.sListFm = listFm;
        // The share id is read from the adapter item at construction time, not when the user
        // confirms.
        instance.shareId = ((SharedVO)listFm.adapter.getItem(index)).shareId;
        instance.mode = mode;
        return instance;
    }
    
    @Override
    protected void fetch() {
        try {
            showDialog();
        }
        catch(Exception e) {
            
        }
    }
    
    /**
     * The dialog is built as not cancelable. Cancel only dismisses it, while OK leaves it open
     * until UnShareTask's onPostExecute dismisses it.
     */
    boolean showDialog() {
        AlertDialog.Builder adBuilder = AlertDialogBuilderFactory.create(ctx, "", ctx.getString(R.string.msg_unshare), false);
        adBuilder.setNegativeButton(StrCacheMap.str(ctx, R.string.lbl_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                DialogDismisser.dismiss(d);
            }
        });

        adBuilder.setPositiveButton(StrCacheMap.str(ctx, R.string.lbl_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The String parameter is a placeholder, since doInBackground ignores its params.
                new UnShareTask(shareId, d).executeOnExecutor(Constants.HIGH_EXECUTOR, new String[] { "" });
            }
        });
        adBuilder.create().show();
        return true;
    }

    
    /**
     * Holds its own copies of the share id and dialog, but reads ctx, mode, sListFm and index from
     * the enclosing actor.
     */
    public class UnShareTask extends HighAsyncTask<String, Integer, Boolean> {

        private int shareId;
        private DialogInterface dialog;
        
        public UnShareTask(int shareId, DialogInterface d) {
            this.shareId = shareId;
            this.dialog = d;
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            // Any exception from the service is turned into false, so the UI reports an error
            // instead of crashing.
            Boolean b = false;
            try {
                b = ShareService.create().remove(ctx, shareId);
            } catch (Exception e) {
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {
                // The dialog and action mode are closed whatever the result, so the UI is never
                // left waiting.
                if (dialog != null) {
                    dialog.dismiss();
                }
                
                if (mode != null) {
                    mode.finish();
                }
                
                // A null or false result shows the error toast.
                if(result != null && result) {
                    ToastFactory.show(ctx, ctx.getString(R.string.ok_unshare));
                    
                    // With no list fragment, the list is flagged for a forced update and the
                    // hosting activity is closed.
                    if(sListFm == null) {
                        SharedListFM.isForceUpdate = true;
                        ctx.finish();
                    }
                    else {
                        // The row is unselected before it is removed, because removing it first
                        // would shift later rows under the same index.
                        sListFm.adapter.unSelect(index);
                        sListFm.adapter.remove(sListFm.adapter.getItem(index));
                        sListFm.adapter.notifyDataSetChanged();
                        
                        sListFm.initialize();
                        
                        // This runs only when the activity's layout has the shared-layout
                        // container. The selection is set to Integer.MIN_VALUE and the pane is
                        // replaced with a fresh IndexGridFM, so it no longer shows the removed
                        // share.
                        if(sListFm.getActivity().findViewById(R.id.activity_tab_shared_layout) != null) {
                            sListFm.selectedPosition = Integer.MIN_VALUE;
                            FragmentTransaction frt = sListFm.getActivity().getFragmentManager().beginTransaction();
                            frt.replace(R.id.activity_tab_shared_layout, IndexGridFM.newInstance());
                            // commitAllowingStateLoss lets the replace go through even if the
                            // activity has already saved its state.
                            frt.commitAllowingStateLoss();
                        }
                    }
                }
                else {
                    ToastFactory.show(ctx, ctx.getString(R.string.err_unshare));
                }
            } catch (Exception e) {

            }
        }

    }

    @Override
    protected void postfetch() {
        // Reports the unshare event through FlurryWrapper.
        FlurryWrapper.onEvent(StrCacheMap.str(ctx, R.string.flurry_evt_shared_unshare));
    }
}
