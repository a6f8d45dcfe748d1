/*
 * Lets the user pick a cloud folder as the destination for content shared into the app, then
 * queues each shared file for upload there. onCreate reads the share intent into the static
 * uriArray, writing plain text to a cache file first. It resolves content URIs to file URIs and
 * drops files inside the app's own data directory. It then shows the cloud list, or sends the user
 * to login first. The list fragments call replace() as the user goes into folders; this pushes
 * onto fileIdStack and filePathStack. onBackPressed pops both stacks, and the select button turns
 * the top entries into the upload destination.
 */
package com.vallemex.tablet;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.StringUtil;
import com.vallemex.tablet.actor.FolderCreateActor;
import com.vallemex.tablet.actor.UploadFileActor;
import com.vallemex.tablet.db.UploadQueueRecord;
import com.vallemex.tablet.fr.list.SelectCloudListFM;
import com.vallemex.tablet.fr.list.SelectFolderListFM;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.util.FlurryWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Stack;

public class ActionShareActivity extends Activity {
	static final String CNAME = ActionShareActivity.class.getSimpleName();

	private String filePath = "";
	private String fileFullPath = "";
	private String srcFullPath = "";
	private String fileId;

	private View rootView;

	private TextView pathView;

	private ImageButton backBtn;
	private ImageButton createBtn;
	private Button cancelBtn;
	private Button selectBtn;

	/**
	 * Static, so it keeps the last share's value across instances; it is rewritten from the
	 * intent's MIME type in each onCreate that reaches the intent branches.
	 */
	static boolean isImage = false;

	static ArrayList<Uri> uriArray = new ArrayList<Uri>();

	private String[] selectArray;

	private Stack<String> fileIdStack;
	private Stack<String> filePathStack;
	
	/**
	 * Counts onCreate and each onResume so that onResume can tell the first resume from a later
	 * one, such as a return from LoginActivity.
	 */
	private int count = 0;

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
				SelectFolderListFM listFm = (SelectFolderListFM) getFragmentManager().findFragmentById(
						R.id.activity_dialog_upload_action_list);
				String fileID = listFm.fileId;
				FolderCreateActor.newInstance(ActionShareActivity.this, fileID, listFm).act();
			} catch (Exception ex) {
			}
		}
	};

	View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ActionShareActivity.this.finish();
		}
	};

	View.OnClickListener selectButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				// The label holds " " plus the top of filePathStack. Segments are split on ">" and
				// the first one is skipped; for " Cloud > Docs > Work" this keeps "Docs" and
				// "Work".
				String[] stringTmp = pathView.getText().toString().split(">");
				// Only the first two ":"-separated parts of the current folder id are kept, so
				// "a:b:c" gives "a:b" and the destination becomes "a:b/Docs/Work". An id with no
				// ":" throws here and ends in the catch below.
				String[] stringTmp2 = fileIdStack.peek().split(":");
				String str =  stringTmp2[0] + ":"+  stringTmp2[1];
				for(int i = 1; i <  stringTmp.length; i++) {
					str = str+"/"+ stringTmp[i].trim();
				}
				for (int i= 0; i < uriArray.size(); i++) {
				}
				AuthService.isLogined(ActionShareActivity.this);

				// One upload record is queued per shared file, filled from the file's name, size
				// and modified time, and the queue is started once after the loop.
				for (int i = 0; i < uriArray.size(); i++) {
					File file = new File(uriArray.get(i).getPath());
					UploadQueueRecord uqr = UploadQueueRecord.newInstance();
					uqr.type = 3;
					uqr.userName = AuthService.userId;
					uqr.fileName = file.getName();
					uqr.modified = file.lastModified();
					uqr.insertTime = System.currentTimeMillis();
					uqr.completeTime = 0;
					uqr.status = 1;
					uqr.size = file.length();
					uqr.dest = str;
					uqr.fileFullPath = file.getAbsolutePath();
					
					UploadFileActor.add(getApplicationContext(), uqr);
				}
				UploadFileActor.newInstance(getApplicationContext()).act();
				ActionShareActivity.this.finish();
			} catch (Exception e) {
				Logger.e(CNAME, "upload queueing failed: " + e);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dialog_upload_action);

		if (this.getActionBar() != null) {
			this.getActionBar().setDisplayShowHomeEnabled(false);
			this.getActionBar().setTitle(this.getString(R.string.lbl_select_share_destination));
		}
		
		// The first lifecycle step, so count is 1 when the first onResume runs and that resume
		// skips its reload.
		count ++;
		
		FlurryWrapper.onEvent(getString(R.string.flurry_evt_open_with));
		
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		pathView = (TextView) findViewById(R.id.activity_dialog_upload_action_path);
		rootView = pathView.getRootView();
		backBtn = (ImageButton) findViewById(R.id.activity_dialog_upload_action_back_btn);
		createBtn = (ImageButton) findViewById(R.id.activity_dialog_upload_action_create_btn);
		cancelBtn = (Button) findViewById(R.id.activity_dialog_upload_action_cancel);
		selectBtn = (Button) findViewById(R.id.activity_dialog_upload_action_select);

		fileIdStack = new Stack<String>();
		filePathStack = new Stack<String>();
		// filePath starts as "", so this runs and puts the "Cloud" label on the path stack with no
		// matching id. The path stack therefore stays one entry deeper than the id stack.
		if (StringUtil.isEmpty(filePath)) {
			updateView(null, "Cloud");
		}
		backBtn.setOnClickListener(backButtonListener);
		createBtn.setOnClickListener(createButtonListener);
		cancelBtn.setOnClickListener(cancelButtonListener);
		selectBtn.setOnClickListener(selectButtonListener);

		// Back, create and select stay disabled until updateView pushes a folder id.
		backBtn.setEnabled(false);
		createBtn.setEnabled(false);

		selectBtn.setEnabled(false);

		Uri sharedTextUri = null;
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			uriArray = new ArrayList<Uri>();
			Uri uri = null;
			// A share with no stream is treated as text: EXTRA_TEXT is written to a cache file
			// named from the current time plus ".txt", and that file's URI is shared instead.
			if(intent.getParcelableExtra(Intent.EXTRA_STREAM) == null) {
				// 텍스트 내용 공유 시 그 유형을 txt로 만들고, Uri를 얻어냄.
				String str = intent.getStringExtra(Intent.EXTRA_TEXT);
				Logger.i(CNAME, "data : "+str);
				FileOutputStream fOut = null;
				try {
					File file = FileUtil.getCachedFile(System.currentTimeMillis()+".txt");
					fOut = new FileOutputStream(file);
					OutputStreamWriter osw = new OutputStreamWriter(fOut);
					osw.write(str);
					osw.flush();
					osw.close();
					uri = Uri.fromFile(file);
					// Remembered so that this generated file is exempt from the app-private check
					// below.
					sharedTextUri = uri;
				} catch(Exception e) {
					Logger.w(CNAME, "shared text write failed: " + e);
				} finally {
					if (fOut != null) {
						try {
							fOut.close();
						} catch (IOException ignored) {
						}
					}
				}
			} else {
				// Uri를 얻어냄.
				uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}
			Logger.i(CNAME, "URI : "+uri);
			if (uri != null) {
				// A stream-less share whose text could not be written leaves the list empty, and
				// the flow still continues.
				uriArray.add(uri);

			}
			isImage = false;
			if (type.startsWith("image/")) {
				isImage = true;
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

			isImage = false;
			if (type.startsWith("image/")) {
				isImage = true;
			}

			// A multiple share with no stream list ends the activity right away.
			uriArray = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

			if (uriArray == null) {
				finish();
				return;
			}
		} else {
			finish();
			return;
		}

		// check uri
		if (uriArray == null) {
			finish();
		} else {
			for(int i = 0; i < uriArray.size(); i++) {
				// Each content URI is replaced by a file URI. If it cannot be resolved, it is
				// removed, and i is stepped back so the element that shifts into slot i is not
				// skipped.
				if(uriArray.get(i).toString().startsWith("content")) {
					try {
						Uri target = convertContentToFileUri(this, uriArray.get(i));
						uriArray.set(i, target);
					} catch(Exception e) {
						Logger.w(CNAME, "content uri not resolved: " + e);
						uriArray.remove(i);
						i--;
						continue;
					}
				}
				// Files under the app's own data directory are dropped, apart from the generated
				// text file.
				if (!uriArray.get(i).equals(sharedTextUri) && isAppPrivateFile(uriArray.get(i))) {
					uriArray.remove(i);
					i--;
					continue;
				}
				Logger.d(CNAME, uriArray.get(i) + "~");

			}

			try {
				// When not logged in, the account is removed, login is opened with "isShare", and
				// the list is not loaded here. onResume reloads it after the return if the login
				// succeeded.
				if (!AuthService.isLogined(ctx())) {
					// not logged on - go to login.
					ValleMexAuthenticator.removeAccount(ctx());
					Intent in = new Intent(this, LoginActivity.class);
					in.putExtra("isShare", true);
					startActivity(in);
					return;
				}
			} catch (NetworkErrorException e1) {
				// network not ready; show the list anyway
			}

			try {
				FragmentTransaction fmt = FragmentTransactionFactory.create(ActionShareActivity.this);
				fmt.replace(R.id.activity_dialog_upload_action_list, SelectCloudListFM.newInstance(isImage));
				fmt.commitAllowingStateLoss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Compares canonical paths, so symlinks and ".." segments are resolved before the prefix test.
	 * A path it cannot resolve counts as private and is removed by the caller. Content URIs and
	 * URIs without a path count as not private.
	 */
	private boolean isAppPrivateFile(Uri uri) {
		String path = uri.getPath();
		if (path == null || "content".equals(uri.getScheme())) {
			return false;
		}
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Reads the "_data" column of the first row the resolver returns and wraps it as a file URI. A
	 * null cursor, an empty result or a missing column throws to the caller, and the cursor is
	 * closed in every case.
	 */
	public static Uri convertContentToFileUri(
			Context context, Uri uri) throws Exception{
		
		Cursor cursor = null;
		try{
			cursor = context.getContentResolver().query(
					uri, null, null, null, null); 
			cursor.moveToNext();
			String path = cursor.getString(
					cursor.getColumnIndex("_data"));
			File file = new File(path);
			Uri fileUri = Uri.fromFile(file);
			
			return fileUri;
		}finally{
			if(cursor != null) cursor.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionShareActivity.this.overridePendingTransition(0, 0);
		try {
			// Skipped on the first resume because onCreate already loaded the list. Later resumes
			// re-check login: they finish if logged out, or else replace the list with a fresh
			// cloud list.
			if (count > 1) {
				if (!AuthService.isLogined(ctx())) {
					// not logged on
					ValleMexAuthenticator.removeAccount(ctx());
					finish();
				} else {
					FragmentTransaction fmt = FragmentTransactionFactory.create(ActionShareActivity.this);
					fmt.replace(R.id.activity_dialog_upload_action_list, SelectCloudListFM.newInstance(isImage));
					fmt.commitAllowingStateLoss();
				}
			}
		} catch (Exception e) {
		} finally {
			count++;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ActionShareActivity.this.overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed() {
		// The super call pops the fragment back stack entry added in replace(), and the two stacks
		// are popped to match.
		super.onBackPressed();

		if (fileIdStack.isEmpty()) {
			finish();
		} else {
			fileIdStack.pop();
			filePathStack.pop();

			if (fileIdStack.size() <= 1) {
				backBtn.setEnabled(false);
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

	public Context ctx() {
		return this;
	}

	/**
	 * A null argument leaves its stack alone, so updateView(null, null) only refreshes the label
	 * and buttons. The label always shows the top of the path stack, which is never empty because
	 * of the initial "Cloud" push.
	 */
	public void updateView(String fileId, String filePath) {
		if (fileId != null) {
			fileIdStack.push(fileId);
		}

		if (fileIdStack.size() >= 1) {
			backBtn.setEnabled(true);
			createBtn.setEnabled(true);
			selectBtn.setEnabled(true);
		}

		if (filePath != null) {
			filePathStack.push(filePath);
		}

		pathView.setText(" " + filePathStack.peek());
	}

	/**
	 * Called with the folder being opened. It pushes that folder onto the stacks and then shows
	 * its contents in a SelectFolderListFM added to the back stack under "share".
	 */
	public void replace(String fileId, String filePath) {	
		
		updateView(fileId, filePath);

		FragmentTransaction fmt = FragmentTransactionFactory.create(ActionShareActivity.this);
		fmt.replace(R.id.activity_dialog_upload_action_list,
				SelectFolderListFM.newInstance(fileId, filePath));
		fmt.addToBackStack("share");
		fmt.commitAllowingStateLoss();
	}	
}
