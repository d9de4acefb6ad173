/*
 * A ListView with a pull-down header that triggers refresh and a footer that triggers load-more by
 * tap or by dragging up at the bottom. onTouchEvent resizes the header during a drag and decides
 * on release. The owner gets onRefresh or onLoadMore and must call stopRefresh or stopLoadMore
 * when done. refreshing and loading keep a second request from starting while one is running.
 */
package com.obdera.jianshe.bbs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdera.jianshe.bbs.R;
import com.obdera.jianshe.bbs.helper.Preference;
import com.obdera.lib.util.DateUtil;

import java.util.Date;

/**
 * 下拉刷新, 点击或上拉底部加载更多的列表. 头部是第0行.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 下拉超过此高度松手即刷新 */
	private static final int REFRESH_HEIGHT = 60;
	/** 在底部上拉超过此距离松手即加载 */
	private static final int LOAD_MORE_DISTANCE = 50;

	private IXListViewListener listener;
	private View header, headerContent, footer, footerContent;
	private TextView headerHint, headerTime, footerHint;
	private ProgressBar headerProgress, footerProgress;
	/**
	 * lastY tracks the previous move for per-event deltas; downY keeps the touch-down point to
	 * measure the whole drag on release.
	 */
	private float lastY = -1, downY;
	/**
	 * pulled records that this gesture resized the header, so the release must not act as a tap on
	 * a row.
	 */
	private boolean refreshing, loading, pullLoadEnable, pulled;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = inflate(context, R.layout.xlistview_header, null);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		// Heights are kept at 1 or more, so a height above 1 means the header is pulled open.
		setHeaderHeight(0);
		// Not selectable, so taps on it are ignored; it is always row 0.
		addHeaderView(header, null, false);

		footer = inflate(context, R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		footerContent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// The footer starts hidden and only showFootView can reveal it, and only when pull-load is
		// enabled.
		hideFootView();
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (!enable) {
			hideFootView();
		}
	}

	public void hideFootView() {
		footerContent.setVisibility(View.GONE);
		stopLoadMore();
	}

	public void showFootView() {
		if (pullLoadEnable) {
			footerContent.setVisibility(View.VISIBLE);
		}
	}

	public void stopRefresh() {
		refreshing = false;
		headerProgress.setVisibility(View.GONE);
		headerHint.setText(R.string.xlistview_header_hint_normal);
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	/** 显示上次刷新的时间 */
	public void setRefreshTime() {
		long time = Preference.getInstance().getTopLastUpdateTime();
		headerTime.setText(time == 0 ? "" : DateUtil.getString(new Date(time)));
	}

	private void setHeaderHeight(int height) {
		// A height of 0 or less becomes 1, so headerHeight never returns less than 1.
		headerContent.getLayoutParams().height = Math.max(height, 1);
		headerContent.requestLayout();
	}

	private int headerHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void startLoadMore() {
		// Load-more starts only when idle, not refreshing, with a listener set and the footer
		// showing; hidden footer means no load.
		if (!loading && !refreshing && listener != null
				&& footerContent.getVisibility() == View.VISIBLE) {
			loading = true;
			footerProgress.setVisibility(View.VISIBLE);
			footerHint.setText(R.string.xlistview_header_hint_loading);
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = downY = ev.getRawY();
			pulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// The y distance since the previous event; positive means the finger moved down.
			float delta = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header follows the finger only when row 0 is visible and the finger is pulling
			// down or the header is already open, so pushing up closes an open header before the
			// list scrolls.
			if (!refreshing && getFirstVisiblePosition() == 0
					&& (headerHeight() > 1 || delta > 0)) {
				pulled = true;
				// Dividing by 1.8 adds drag resistance: a 90 px move grows the header by 50 px.
				int height = headerHeight() + (int) (delta / 1.8f);
				setHeaderHeight(height);
				headerHint.setText(height > REFRESH_HEIGHT ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				// The event is consumed so the list does not also scroll.
				return true;
			}
			break;
		// Covers release, cancel and any other action, ending the gesture.
		default:
			// Released above 60 px, for example at 70, starts a refresh and leaves the header open
			// until stopRefresh; at 40 it collapses.
			if (!refreshing && headerHeight() > REFRESH_HEIGHT && listener != null) {
				refreshing = true;
				headerProgress.setVisibility(View.VISIBLE);
				headerHint.setText(R.string.xlistview_header_hint_loading);
				listener.onRefresh();
			} else if (!refreshing) {
				setHeaderHeight(0);
			}
			// The footer is the last row, so this fires when it is visible and the finger ended
			// more than 50 px above where it went down.
			if (getLastVisiblePosition() == getCount() - 1
					&& downY - ev.getRawY() > LOAD_MORE_DISTANCE) {
				startLoadMore();
			}
			lastY = -1;
			if (pulled) {
				// ListView never saw the pull, so it would take the lift for a tap on the row
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
