/*
 * Handles search submissions from a SearchView. A query is accepted only when the network is up
 * and the query has at least two characters; it then opens SearchActivity with the query as
 * "phrase". About a second later, a handler clears the search view and sets it back to iconified
 * by default. Text changes and close are consumed and do nothing.
 */
package com.vallemex.tablet.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.SearchView;

import com.vallemex.common.util.NetworkUtil;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.R;
import com.vallemex.tablet.SearchActivity;

/**
 * <pre>
 * Class Name  : SearchListener
 * Description : 검색 리스너
 * </pre>
 */
public class SearchListener implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	static String CNAME = SearchListener.class.getSimpleName();

	private Context ctx;
	private SearchView searchView;

	/**
	 * 생성자
	 * 
	 * @param ctx
	 *            Context
	 * @param searchView
	 *            검색뷰(제출시 창을 담기위해)
	 */
	public SearchListener(Context ctx, SearchView searchView) {
		this.ctx = ctx;
		this.searchView = searchView;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning true consumes every text change, so nothing reacts while typing.
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Stays true even when the query is rejected; it becomes false only if starting
		// SearchActivity throws.
		boolean isStop = true;
		if (!NetworkUtil.isAvailable(ctx)) {
			ToastFactory.show(ctx, ctx.getString(R.string.err_network));
			return isStop;
		}

		// 키워드가 둘 이상 글자면 검색
		if (!StringUtil.isEmpty(query) && query.length() >= 2) {
			try {
				Intent i = new Intent(ctx, SearchActivity.class);
				i.putExtra("phrase", query);
				ctx.startActivity(i);
				// 제출후 창을 담기위해
				if (searchView != null) {
					// The handler is bound to the calling thread's looper and gets the empty
					// message after 1000 ms.
					new SearchViewHandler(searchView).sendMessageDelayed(new Message(), 1000L);
				}
			} catch (Exception e) {
				// Returning false hands the submission back to the SearchView's default handling.
				isStop = false;
			}
		} else {
			ToastFactory.show(ctx, ctx.getString(R.string.err_not_two_keyword));
		}
		return isStop;
	}

	@Override
	public boolean onClose() {
		// Returning true overrides the SearchView's default close behaviour of clearing and
		// dismissing.
		return true;
	}

	/**
	 * <pre>
	 * Class Name  : SearchViewHandler
	 * Description : 검색뷰초기화를 위한 핸들러
	 * </pre>
	 */
	static class SearchViewHandler extends Handler {

		private SearchView sView;

		/**
		 * 생성자.
		 * 
		 * @param sView - {@link SearchView}
		 */
		public SearchViewHandler(SearchView sView) {
			this.sView = sView;
		}

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			if (sView != null) {
				// Passing false clears the text without submitting it again.
				sView.setQuery("", false);
				sView.setIconifiedByDefault(true);
			}
		}
	}
}
