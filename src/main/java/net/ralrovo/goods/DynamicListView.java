/*
 * Extends ListView with a text header for pull-to-refresh and a text footer for loading more.
 * onTouchEvent measures the pull from the down position and calls doRefresh on release past
 * mPullDistance. A footer tap, or onScroll reaching the end when enabled, calls doMore. Each
 * action has a busy flag that blocks repeats until its listener returns true or the owner calls
 * doneRefresh or doneMore.
 */
package net.ralrovo.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 带下拉刷新头部和“更多”底部的 ListView。
 * 下拉超过一定距离松开即刷新，点“更多”（或设置了 setDoMoreWhenBottom 时滚动到底）即加载更多；
 * 两者都交给 DynamicListViewListener 处理，返回 true 表示已完成，否则等 doneRefresh / doneMore。
 * 点击事件的 position 不计头部，与数据下标一致。
 */
public class DynamicListView extends ListView implements AbsListView.OnScrollListener {

	public interface DynamicListViewListener {
		boolean onRefreshOrMore(DynamicListView dynamicListView, boolean isRefresh);
	}

	private static final String TEXT_PULL = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";
	private static final String TEXT_MORE = "更多";

	private TextView mHeader;
	private TextView mFooter;
	private DynamicListViewListener onRefreshListener;
	private DynamicListViewListener onMoreListener;
	private boolean doMoreWhenBottom = false;
	private boolean isRefreshing = false;
	private boolean isMoreing = false;
	/**
	 * -1 means no press is being tracked; it is set on ACTION_DOWN and reset on ACTION_UP.
	 */
	private float mDownY = -1;
	private float mPullDistance;

	public DynamicListView(Context context) {
		this(context, null);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Padding is 12 dp in pixels and the pull threshold is five times that; for example,
		// density 2 gives 24 px of padding and 120 px to pull.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		mPullDistance = 5 * padding;

		mHeader = new TextView(context);
		mHeader.setText(TEXT_PULL);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(0, padding, 0, padding);
		// Header and footer are added as not selectable, so taps on them never reach the item
		// click listener; the footer handles its own click.
		addHeaderView(mHeader, null, false);

		mFooter = new TextView(context);
		mFooter.setText(TEXT_MORE);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setPadding(0, padding, 0, padding);
		mFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doMore();
			}
		});
		addFooterView(mFooter, null, false);

		setOnScrollListener(this);
	}

	public void setDoMoreWhenBottom(boolean doMoreWhenBottom) {
		this.doMoreWhenBottom = doMoreWhenBottom;
	}

	public void setOnRefreshListener(DynamicListViewListener listener) {
		this.onRefreshListener = listener;
	}

	public void setOnMoreListener(DynamicListViewListener listener) {
		this.onMoreListener = listener;
	}

	@Override
	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Shifts the position by the header count: with the one header here, the first
				// data row arrives as 0 instead of 1.
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// At top means the header row is the first visible position, so a pull only counts when
		// the list cannot scroll further up.
		boolean atTop = getFirstVisiblePosition() == 0;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isRefreshing && atTop && mDownY >= 0) {
				mHeader.setText(ev.getY() - mDownY > mPullDistance ? TEXT_RELEASE : TEXT_PULL);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (atTop && mDownY >= 0 && ev.getY() - mDownY > mPullDistance) {
				doRefresh();
			}
			mDownY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void doRefresh() {
		if (isRefreshing || onRefreshListener == null) {
			return;
		}
		isRefreshing = true;
		mHeader.setText("正在刷新……");
		// true means the listener finished synchronously; otherwise it must call doneRefresh
		// later, or further pulls are ignored.
		if (onRefreshListener.onRefreshOrMore(this, true)) {
			doneRefresh();
		}
	}

	private void doMore() {
		if (isMoreing || onMoreListener == null) {
			return;
		}
		isMoreing = true;
		mFooter.setText("正在加载……");
		if (onMoreListener.onRefreshOrMore(this, false)) {
			doneMore();
		}
	}

	public void doneRefresh() {
		isRefreshing = false;
		mHeader.setText(TEXT_PULL);
	}

	public void doneMore() {
		isMoreing = false;
		mFooter.setText(TEXT_MORE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the header and footer. For example, 12 rows with the first at 5
		// and 7 visible gives 5 + 7 = 12, which triggers doMore; isMoreing stops repeats during
		// later scroll callbacks.
		if (doMoreWhenBottom && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			doMore();
		}
	}
}
