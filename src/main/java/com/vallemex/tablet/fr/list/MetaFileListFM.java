package com.vallemex.tablet.fr.list;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vallemex.common.util.FileUtil;
import com.vallemex.common.util.FragmentTransactionFactory;
import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StrCacheMap;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.DownloadFileActivity;
import com.vallemex.tablet.IndexActivity;
import com.vallemex.tablet.R;
import com.vallemex.tablet.TabMetaFileDetailActivity;
import com.vallemex.tablet.adapter.MetaFileAdapter;
import com.vallemex.tablet.fr.grid.DownloadFileGridFM;
import com.vallemex.tablet.fr.grid.MetaFileGridFM;
import com.vallemex.tablet.fr.listener.Initializable;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.logic.IndexService;
import com.vallemex.tablet.task.HighAsyncTask;
import com.vallemex.tablet.util.FlurryWrapper;
import com.vallemex.tablet.vo.MetaFileVO;

import java.util.ArrayList;

/**
 * <pre>
 * 1. File : MetaFileListFM
 * 2. Descriptin : 메타 파일 목록 fragment
 * </pre>
 */
public class MetaFileListFM extends BaseListFM implements Initializable {
	/** <pre>어댑터</pre> */
	private MetaFileAdapter adapter;

	/** <pre>리스트뷰</pre> */
	private ListView listView;

	/** <pre>선택된 메뉴 위치</pre> */
	private int selectedPosition = Integer.MIN_VALUE;

	/**
	 * <pre>
	 * 생성자
	 * @return
	 * </pre>
	 */
	public static MetaFileListFM newInstance() {
		return new MetaFileListFM();
	}

	@Override
	public BaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = super.getListView();
		listView.setFocusableInTouchMode(false);
		/*
		 * 선택된 항목에 대한 하이라이팅처리를 전경에서 할지 배경에서 할지 결정하는데 인자가 true면 전경에서 false면
		 * 배경에서 한다. 배경에서 하면 하이라이팅에 대한 부분을 직접 처리 해줘야 한다.
		 */
		listView.setDrawSelectorOnTop(true);
		listView.setSmoothScrollbarEnabled(true);
		listView.setCacheColorHint(0x00000000);

		// The list is fetched again every time the activity is created. There is no cached result.
		initialize();
	}

	@Override
	public void initialize() {
		// Each call logs the event and starts a new background request. Repeated calls may run
		// concurrently.
		FlurryWrapper.onEvent(StrCacheMap.str(ctx(), R.string.flurry_evt_my_files));

		// 마이 파일 목록을 요청한다.
		new GetMetaFileListTask(ctx()).executeOnExecutor(HIGH_EXECUTOR, "");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			MetaFileVO vo = (MetaFileVO) this.getListAdapter().getItem(position);

			FlurryWrapper.onEvent("/" + vo.category);

			// 세로모드
			if (getActivity().findViewById(R.id.activity_tab_file_layout) == null) {
				// Position 5 opens the local download directory. It is the only row that skips the
				// network check.
				if (position == 5) {
					// 다운로드 파일 목록 화면으로 이동
					Intent intent = new Intent(getActivity(), DownloadFileActivity.class);
					intent.putExtra("filePath", " " + vo.name);
					intent.putExtra("fileFullPath", FileUtil.downloadDirectory());
					startActivity(intent);
				} else {
					// 네트워크가 연결이 되지 않았습니다.
					if (!NetworkUtil.isAvailable(ctx())) {
						ToastFactory.show(ctx(),
								StrCacheMap.str(ctx(), R.string.err_network));
					} else {
						// 카테고리 및 이름 전송
						Intent intent = new Intent(getActivity(), TabMetaFileDetailActivity.class);
						intent.putExtra("category", vo.category);
						intent.putExtra("filePath", " " + vo.name);
						startActivity(intent);
					}
				}
			}
			// 가로모드
			else {
				// A repeated tap on the selected row is ignored. The >= 0 guard skips unSelect
				// while nothing is selected, since the initial value is Integer.MIN_VALUE.
				if (selectedPosition != position) {
					// 선택된 메뉴가 있으면 선택 해제
					if (selectedPosition >= 0) {
						adapter.unSelect(selectedPosition);
					}

					// 선택된 메뉴 select 처리
					adapter.select(position);

					selectedPosition = position;

					FragmentTransaction frt = FragmentTransactionFactory.create(getActivity());

					if (position == 5) {
						// 다운로드 파일 목록 그리드 화면으로 이동
						frt.replace(R.id.activity_tab_file_layout, DownloadFileGridFM.newInstance(
								vo.name, FileUtil.downloadDirectory()));
						frt.commitAllowingStateLoss();
					} else {
						// 네트워크가 연결이 되지 않았습니다.
						if (!NetworkUtil.isAvailable(ctx())) {
							adapter.unSelect(position);
							selectedPosition = Integer.MIN_VALUE;
							ToastFactory.show(ctx(),
									StrCacheMap.str(ctx(), R.string.err_network));
						} else {
							Fragment viewFM = MetaFileGridFM.newInstance(vo.category, vo.name);
							frt.replace(R.id.activity_tab_file_layout, viewFM);
							frt.commitAllowingStateLoss();
						}
					}
				}
			}
		} catch (Exception ignored) {
			// NOOP
		}
	}

	/**
	 * <pre>
	 * 마이파일 목록 요청 task
	 * </pre>
	 */
	class GetMetaFileListTask extends HighAsyncTask<String, Integer, ArrayList<MetaFileVO>> {
		/**
		 * Context
		 */
		private Context ctx;

		/** <pre>목록 요청 실패 여부</pre> */
		private boolean failed;

		/**
		 * <pre>
		 * 생성자
		 * @param ctx
		 * </pre>
		 */
		public GetMetaFileListTask(Context ctx) {
			// The context is captured when the task is created and reused in onPostExecute.
			this.ctx = ctx;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<MetaFileVO> doInBackground(String... params) {
			// Stays null on any failure. onPostExecute then shows an error message with the empty list.
			ArrayList<MetaFileVO> list = null;

			try {
				list = IndexService.create().getMetaFileList(ctx);
			} catch (Exception ignored) {
				failed = true;
			}

			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<MetaFileVO> result) {
			try {
				// 인증되지 않은 사용자의 접근시 메인 화면으로 이동
				if (!AuthService.isLogined(ctx)) {
					// 인증이 만료 되었습니다. 처음부터 다시 시작해주시기 바랍니다.
					ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.msg_expired_authentication));
					startActivity(new Intent(ctx, IndexActivity.class));
				} else {
					if (result == null || result.size() == 0) {
						if (failed) {
							ToastFactory.show(ctx, StrCacheMap.str(ctx, R.string.err_network));
						}
						// An empty adapter is still assigned, so later select and unSelect calls
						// have a non-null adapter.
						adapter = new MetaFileAdapter(ctx(), R.layout.fr_tab_file_item,
								new ArrayList<MetaFileVO>());
						showBlankView(listView, adapter);
					} else {

						adapter = new MetaFileAdapter(ctx(), R.layout.fr_tab_file_item, result);
						setListAdapter(adapter);
					}
				}
			} catch (Exception ignored) {

			}
		}
	}
}
