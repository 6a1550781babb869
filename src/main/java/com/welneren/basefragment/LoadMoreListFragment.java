/*
 * Holds the rows of T in one items list, which a plain BaseAdapter shows inside an XListView, with
 * a centred progress bar stacked over it in a FrameLayout. Each load runs loadData on a new thread
 * and posts the result back through a main-looper handler, where onLoaded applies it. The loading
 * flag allows one load at a time. A null listView marks that no view exists, and a load that
 * finishes then updates items but touches no views.
 */
package com.welneren.basefragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pt.baseview.XListView;
import com.pt.entity.BaseType;
import com.pt.entity.Data;
import com.pt.loadimage.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表：下拉刷新，点"加载更多"或滚动到底部取下一页。
 * setParams(listType, keyword) (or setup) names the list before it is shown. Pages come from
 * loadData, run off the UI thread: the first page (and every refresh) replaces the rows, later
 * pages are appended until an empty page arrives. Rows come from getItemView (bindItemView),
 * the view shown while there are none from getEmptyView (bindEmptyView); each pair is one
 * method under two names, override either.
 */
public class LoadMoreListFragment<T extends BaseType> extends BaseFragment<T> {

	/**
	 * This is the number of rows asked for per load, and loadData turns row offsets into page
	 * numbers with it.
	 */
	public static final int PAGE_SIZE = 20;

	public Context context;
	/**
	 * The handler is bound to the main looper, so results from the loader thread reach the views
	 * on the UI thread.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());
	public XListView listView;
	public View progressView;
	public String listType;
	public String keyword;

	protected final List<T> items = new ArrayList<T>();
	private BaseAdapter adapter;
	private FrameLayout rootView;
	private View shownEmptyView;
	private boolean loading;
	private boolean refreshing;
	/**
	 * hasMore starts true and becomes false once a page comes back empty. While it is false, a
	 * load-more gesture only stops the footer spinner.
	 */
	private boolean hasMore = true;

	public void setParams(String listType, String keyword) {
		this.listType = listType;
		this.keyword = keyword;
	}

	public void setup(String title, String pageUrl) {
		setParams(title, pageUrl);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved values are used only when setParams was not called on this instance, as when the
		// system recreates the fragment.
		if (listType == null && savedInstanceState != null) {
			setParams(savedInstanceState.getString("list_type_key"), savedInstanceState.getString("keyword_key"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("list_type_key", listType);
		outState.putString("keyword_key", keyword);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = new FrameLayout(context);
		listView = new XListView(context);
		rootView.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		progressView = new ProgressBar(context);
		rootView.addView(progressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// A new view hierarchy has no empty view yet, so onLoaded will create and add a fresh one
		// the first time the list is empty.
		shownEmptyView = null;
		initView();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// load and onLoaded check these null fields to tell that no view exists. items is kept, so
		// the next onCreateView shows the old rows without reloading.
		listView = null;
		progressView = null;
		rootView = null;
		adapter = null;
	}

	public void initView() {
		initViews();
	}

	public void initViews() {
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are built from the shared items list, so notifyDataSetChanged in onLoaded
				// is all the adapter needs after a load.
				return getItemView(convertView, items.get(position), position);
			}
		};
		listView.setAdapter(adapter);
		listView.setRefreshListener(new XListView.RefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}

			@Override
			public void onLoadMore() {
				if (hasMore) {
					load(false);
				} else {
					listView.stopRefresh();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count XListView's header rows, so the header count is subtracted
				// first. With one header, position 3 is items.get(2), and taps on headers or
				// footers fall outside 0..size-1 and are ignored.
				int index = position - listView.getHeaderViewsCount();
				if (index >= 0 && index < items.size()) {
					LoadMoreListFragment.this.onItemClick(items.get(index), index);
				}
			}
		});
		// A view recreated over rows kept from before skips the first load and only hides the
		// progress bar.
		if (items.isEmpty()) {
			load(true);
		} else {
			progressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the first page again; its rows replace the shown ones, then onRefreshComplete runs.
	 */
	public void refresh() {
		reset();
		// refreshing is set before load, so if a load is already running, load can stop the pull
		// spinner. Otherwise it lets the first-page result call onRefreshComplete.
		refreshing = true;
		if (listView != null) {
			load(true);
		} else {
			// No view now: the rows are dropped, so the next view loads the first page.
			items.clear();
		}
	}

	/**
	 * Starts paging over: the next load is a first page.
	 */
	public void reset() {
		hasMore = true;
	}

	public void onRefreshComplete() {
		if (listView != null) {
			listView.onRefreshComplete();
		}
	}

	private void load(final boolean firstPage) {
		if (loading) {
			if (firstPage && refreshing && listView != null) {
				// A load is already running; this refresh ends with it.
				listView.stopRefresh();
			}
			return;
		}
		loading = true;
		// A next page starts after the rows already held, so after two full pages the offset is
		// 40. A first page always starts at 0.
		final int offset = firstPage ? 0 : items.size();
		new Thread() {
			@Override
			public void run() {
				Data<T> data = null;
				// Any exception from loadData is carried to the UI thread as failure instead of
				// being thrown on the loader thread.
				Exception error = null;
				try {
					data = loadData(keyword, listType, offset, PAGE_SIZE, firstPage, keyword);
				} catch (Exception e) {
					error = e;
				}
				final Data<T> result = data;
				final Exception failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onLoaded(result, failure, firstPage);
					}
				});
			}
		}.start();
	}

	private void onLoaded(Data<T> data, Exception failure, boolean firstPage) {
		// loading is cleared first, so even a failed load lets the next one start.
		loading = false;
		// A failure leaves items and hasMore as they were, so the user can retry the same page.
		if (failure != null) {
			failure.printStackTrace();
			ToastUtil.showToast("加载失败");
		} else {
			// A null result or a null list counts as an empty page.
			List<T> page = data != null && data.list != null ? data.list : new ArrayList<T>();
			if (firstPage) {
				items.clear();
			}
			items.addAll(page);
			// Only an empty page ends paging. A page of 20 or a short page of 7 both leave hasMore
			// true, so one more request is made.
			hasMore = page.size() > 0;
		}
		// Without a view only the data changes. refreshing is cleared so that a later first-page
		// load does not call onRefreshComplete for this refresh.
		if (listView == null) {
			refreshing = false;
			return;
		}
		adapter.notifyDataSetChanged();
		progressView.setVisibility(View.GONE);
		// The empty view is made once per view hierarchy, the first time the list is empty, and is
		// only shown or hidden after that. The getParent check keeps it from being added to a
		// second parent, which would throw.
		if (shownEmptyView == null && items.isEmpty()) {
			shownEmptyView = getEmptyView(null);
			if (shownEmptyView != null && shownEmptyView.getParent() == null) {
				rootView.addView(shownEmptyView);
			}
		}
		if (shownEmptyView != null) {
			shownEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		}
		listView.stopRefresh();
		if (firstPage && refreshing) {
			refreshing = false;
			onRefreshComplete();
		}
	}

	public View getItemView(View convertView, T item, int position) {
		return bindItemView(convertView, item, position);
	}

	public View bindItemView(View convertView, T item, int position) {
		// convertView is reused only when it is a TextView. The default row shows the item's nid.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setText(item.nid);
		return view;
	}

	/**
	 * The view shown while the list has no rows (null: none); item is null.
	 */
	public View getEmptyView(T item) {
		return bindEmptyView(item);
	}

	public View bindEmptyView(T item) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setText("暂无内容");
		return view;
	}

	/**
	 * This is called only for taps on data rows, with the row's index into items.
	 */
	public boolean onItemClick(T item, int position) {
		return false;
	}

	/**
	 * One page of the list: listType is the list's type, offset the number of rows already
	 * shown, firstPage true when the page replaces them. Runs off the UI thread. Unless
	 * overridden, it hands on the page number (from 1) that starts after those rows.
	 */
	public Data<T> loadData(String url, String listType, int offset, int pageSize, boolean firstPage, String keyword) throws Exception {
		// The offset is rounded up to whole pages. With PAGE_SIZE 20, offset 0 gives page 1, 20
		// gives page 2, and 25 gives (25+19)/20+1 = 3.
		return loadDataByType(url, listType, (offset + pageSize - 1) / pageSize + 1, pageSize, firstPage, keyword);
	}

	public Data<T> loadDataByType(String url, String listType, int page, int pageSize, boolean firstPage, String keyword) throws Exception {
		// The default chain ends in the four-argument loadData, which returns null. So without an
		// override every load yields an empty page and the empty view.
		return loadData(listType, page, pageSize, keyword);
	}

	public Data<T> loadData(String listType, int page, int pageSize, String keyword) throws Exception {
		return null;
	}

	public Data<T> parseData(String json) throws Exception {
		return new Data<T>();
	}
}
