/*
 * Lets the user browse cloud folders and copy the file ids passed in the "selectArray" extra into
 * the chosen folder. Navigation state lives in two stacks: fileIdStack holds the folder ids that
 * replace() pushes as the user goes deeper, and filePathStack holds the labels shown in the path
 * view, starting with "Cloud". onBackPressed pops both stacks along with the fragment back stack,
 * and updateView turns the buttons and the label back on to match. Choosing a folder hands the top
 * folder id and the selection to FileCopyActor, then closes the dialog.
 */
package com.vallemex.tablet;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.actor.FileCopyActor;
import com.vallemex.tablet.actor.FolderCreateActor;
import com.vallemex.tablet.fr.list.SelectCloudListFM;
import com.vallemex.tablet.fr.list.SelectFolderListFM;

import java.util.Stack;

public class DialogCopyActivity extends Activity {
	static final String CNAME = DialogCopyActivity.class.getSimpleName();
	
	private String filePath;
	private String fileId;

	private View rootView;

	private TextView pathView;

	private ImageButton backBtn;
	private ImageButton createBtn;
	private Button cancelBtn;
	private Button selectBtn;

	private String[] selectArray;

	/**
	 * Each pushed id matches a path label pushed in the same updateView call, but the path stack
	 * also holds the initial "Cloud" entry, so it is one deeper.
	 */
	private Stack<String> fileIdStack;
	private Stack<String> filePathStack;

	View.OnClickListener backButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			onBackPressed();
		}
	};

	View.OnClickListener createButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				// Only works once a SelectFolderListFM fills the list container. At the cloud root
				// the cast fails and the click does nothing.
				SelectFolderListFM listFm = (SelectFolderListFM) getFragmentManager().findFragmentById(
						R.id.activity_dialog_copy_here_list);
				String fileID = listFm.fileId;
				FolderCreateActor.newInstance(DialogCopyActivity.this, fileID, listFm).act();
			} catch (Exception ex) {
			}
		}
	};

	View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			DialogCopyActivity.this.finish();
		}
	};

	View.OnClickListener selectButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ToastFactory.show(ctx(), StrCacheMap.str(ctx(), R.string.msg_file_copy_start));
			// The copy target is the folder currently on top of the id stack. The button is
			// enabled only after a folder id has been pushed, so peek() has an entry here.
			FileCopyActor.newInstance(DialogCopyActivity.this, fileIdStack.peek(), selectArray).act();
			// The root view is hidden before finish() so the dialog disappears at once while the
			// copy runs on.
			rootView.setVisibility(View.GONE);
			DialogCopyActivity.this.finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dialog_copy_here);

		if (this.getActionBar() != null) {
			this.getActionBar().setBackgroundDrawable(
					this.getResources().getDrawable(R.drawable.abs__shadow_holo));
			this.getActionBar().setDisplayShowHomeEnabled(false);
			this.getActionBar().setTitle(this.getString(R.string.lbl_select_destination));
		}

		// The extra must be present; a missing bundle throws here, before any view is set up.
		selectArray = getIntent().getExtras().getStringArray("selectArray"); 

		pathView = (TextView) findViewById(R.id.activity_dialog_copy_here_path);
		rootView = pathView.getRootView();
		backBtn = (ImageButton) findViewById(R.id.activity_dialog_copy_here_back_btn);
		createBtn = (ImageButton) findViewById(R.id.activity_dialog_copy_here_create_btn);
		cancelBtn = (Button) findViewById(R.id.activity_dialog_copy_here_cancel);
		selectBtn = (Button) findViewById(R.id.activity_dialog_copy_here_select);

		fileIdStack = new Stack<String>();
		filePathStack = new Stack<String>();
		// filePath is never assigned in this class, so the path label starts as "Cloud", with no
		// matching id.
		if (StringUtil.isEmpty(filePath)) {
			updateView(null, "Cloud");
		}
		backBtn.setOnClickListener(backButtonListener);
		createBtn.setOnClickListener(createButtonListener);
		cancelBtn.setOnClickListener(cancelButtonListener);
		selectBtn.setOnClickListener(selectButtonListener);

		// Back, create and select stay off, and create stays hidden, until the user opens a
		// folder, because the cloud root itself is not a copy target.
		backBtn.setEnabled(false);

		createBtn.setEnabled(false);
		createBtn.setVisibility(View.INVISIBLE);

		selectBtn.setEnabled(false);

		try {
			FragmentTransaction fmt = FragmentTransactionFactory.create(DialogCopyActivity.this);
			fmt.replace(R.id.activity_dialog_copy_here_list, SelectCloudListFM.newInstance());
			fmt.commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		DialogCopyActivity.this.overridePendingTransition(0, 0);

		// Logs selectArray.length, so it needs the "selectArray" extra to be non-null.
		Logger.d(CNAME, "fileId="+fileId+", filePath="+filePath+", selectArray.len = "+selectArray.length );
	}

	@Override
	public void onPause() {
		super.onPause();
		DialogCopyActivity.this.overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed() {
		// The super call pops the fragment transaction that replace() added to the back stack, and
		// the pops below keep the two stacks in step with it.
		super.onBackPressed();

		if (fileIdStack.isEmpty()) {
			finish();
		} else {
			fileIdStack.pop();
			filePathStack.pop();

			// At the cloud root or one level down, the buttons are turned off and create is
			// hidden. The updateView call that follows turns them back on whenever an id is still
			// on the stack.
			if (fileIdStack.size() <= 1) {
				backBtn.setEnabled(false);
				createBtn.setVisibility(View.INVISIBLE);
				createBtn.setEnabled(false);
				selectBtn.setEnabled(false);
			}
			updateView(null, null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private Context ctx() {
		return this;
	}

	/**
	 * Pushes only the non-null arguments, turns on and shows the buttons whenever at least one
	 * folder id is stacked, and shows the top path label.
	 */
	public void updateView(String fileId, String filePath) {
		if (fileId != null) {
			fileIdStack.push(fileId);
		}

		if (fileIdStack.size() >= 1) {
			backBtn.setEnabled(true);
			createBtn.setVisibility(View.VISIBLE);
			createBtn.setEnabled(true);
			selectBtn.setEnabled(true);
		}

		if (filePath != null) {
			filePathStack.push(filePath);
		}

		pathView.setText(" " + filePathStack.peek());
	}

	/**
	 * Pushes the chosen folder's id and label, then replaces the list with that folder's contents.
	 * The transaction is recorded on the back stack under "copy" so the back key can unwind it.
	 */
	public void replace(String fileId, String filePath) {

		updateView(fileId, filePath);

		FragmentTransaction fmt = FragmentTransactionFactory.create(DialogCopyActivity.this);
		fmt.replace(R.id.activity_dialog_copy_here_list,
				SelectFolderListFM.newInstance(fileId, filePath));
		fmt.addToBackStack("copy");
		fmt.commitAllowingStateLoss();
	}	
}
