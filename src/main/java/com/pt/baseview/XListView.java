/*
 * Tracks a finger pull from onTouchEvent in pullDistance, shown as extra top padding on the header
 * text, and starts a refresh through RefreshListener when the finger is released past
 * refreshDistance. Refreshing and loading more exclude each other through the refreshing and
 * loadingMore flags. The host calls stopRefresh when either one finishes, which clears both flags.
 * The header's text is rebuilt from the state and the last refresh time on every change.
 */
package com.pt.baseview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、加载更多的列表。
 * The header (refresh state and last refresh time) is added in the constructor, before any
 * adapter, so list positions start at 1. The footer "加载更多" asks for the next page when it is
 * tapped or when the list is scrolled to its end. Both sit in a container so they can collapse.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface RefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	private RefreshListener refreshListener;
	private TextView headerText;
	private TextView footerText;
	private String refreshTime;
	private boolean refreshing;
	private boolean loadingMore;
	private boolean loadMoreEnabled = true;
	/**
	 * -1 means no finger is down; the first ACTION_MOVE then takes its own point as the start.
	 */
	private float lastY = -1;
	private int pullDistance;
	/* 松开即刷新的下拉距离 */
	private int refreshDistance;
	private int padding;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// At density 2.0, refreshDistance is 120 px and padding is 20 px; because pulls are
		// halved, the finger travels 240 px to reach "松开刷新".
		refreshDistance = (int) (60 * density);
		padding = (int) (10 * density);

		LinearLayout header = new LinearLayout(context);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		headerText.setTextColor(Color.GRAY);
		headerText.setVisibility(View.GONE);
		header.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Not selectable, so a tap on the header gives no item click.
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footerText = new TextView(context);
		footerText.setGravity(Gravity.CENTER);
		footerText.setTextColor(Color.DKGRAY);
		footerText.setPadding(padding, padding, padding, padding);
		footerText.setText("加载更多");
		footerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(footerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);

		// The list listens to its own scroll state for the load-more check in
		// onScrollStateChanged.
		super.setOnScrollListener(this);
	}

	public void setRefreshListener(RefreshListener listener) {
		this.refreshListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		loadMoreEnabled = enable;
		// Hiding the footer text also removes its tap; the scroll check still calls startLoadMore,
		// but loadMoreEnabled turns it away.
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setLoadMoreEnabled(boolean enable) {
		setPullLoadEnable(enable);
	}

	/**
	 * Ends a refresh or a load of more items: the header collapses and the footer reads
	 * "加载更多" again.
	 */
	public void stopRefresh() {
		refreshing = false;
		loadingMore = false;
		// The flags are cleared first, so setPullDistance can hide the header, which it keeps
		// visible while refreshing.
		setPullDistance(0);
		footerText.setText("加载更多");
	}

	public void onRefreshComplete() {
		stopRefresh();
	}

	public void setRefreshTime(String time) {
		refreshTime = time;
		updateHeaderText();
	}

	public void setLastUpdateTime(String time) {
		setRefreshTime(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move without a down before it counts as zero movement.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Pulling down at the top of the list opens the header by half the finger's way.
			if (!refreshing && getFirstVisiblePosition() == 0 && (pullDistance > 0 || deltaY > 0)) {
				// For example, a finger moving down 50 px adds 25 px; moving back up shrinks the
				// pull, and at 0 the list scrolls normally again.
				setPullDistance(pullDistance + (int) (deltaY / 2));
				if (pullDistance > 0) {
					// While the header is open, the event is consumed so the list itself does not
					// scroll.
					return true;
				}
			}
			break;
		default:
			// Up, cancel and every other action end the pull: a release at or past refreshDistance
			// starts a refresh, and anything shorter just closes the header.
			lastY = -1;
			if (!refreshing && pullDistance > 0) {
				if (pullDistance >= refreshDistance && refreshListener != null) {
					// refreshing is set before the header collapses, so the header stays visible
					// with "正在刷新..." while the listener works.
					refreshing = true;
					setPullDistance(0);
					refreshListener.onRefresh();
				} else {
					setPullDistance(0);
				}
				// A pull ends in no item click.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setPullDistance(int distance) {
		// Negative distances clamp to 0.
		pullDistance = Math.max(0, distance);
		headerText.setVisibility(refreshing || pullDistance > 0 ? View.VISIBLE : View.GONE);
		headerText.setPadding(padding, padding + pullDistance, padding, padding);
		updateHeaderText();
	}

	private void updateHeaderText() {
		String state = refreshing ? "正在刷新..." : (pullDistance >= refreshDistance ? "松开刷新" : "下拉刷新");
		headerText.setText(refreshTime == null ? state : state + "\n最后更新：" + refreshTime);
	}

	private void startLoadMore() {
		// Only one request runs at a time: a load is turned away during a refresh, during another
		// load, or when there is no listener.
		if (loadMoreEnabled && !loadingMore && !refreshing && refreshListener != null) {
			loadingMore = true;
			footerText.setText("正在加载...");
			refreshListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scrolled until the footer shows: load the next page.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
				&& getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
