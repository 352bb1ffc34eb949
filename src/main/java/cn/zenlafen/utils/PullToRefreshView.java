/*
 * Keeps a header view as child 0 with a negative top margin equal to its measured height, which
 * hides it above the content; changing that margin is how the header slides. A downward drag past
 * the touch slop, made while the list child is scrolled to its top, is intercepted. onTouchEvent
 * then moves the header by half the finger's travel and, on a release at or beyond the header
 * height, pins it open and calls the listener. The refreshing flag blocks new pulls until
 * onHeaderRefreshComplete hides the header again.
 */
package cn.zenlafen.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import cn.zenlafen.tryapp.R;

/**    下拉刷新容器：列表在顶部时下拉，超过头部高度松开即刷新
 */
public class PullToRefreshView extends LinearLayout {
	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	OnHeaderRefreshListener listener;
	View header, arrow, progress;
	TextView tv_text, tv_updated;
	/**
	 * headerHeight is measured once in the constructor; touchSlop is the platform's minimum
	 * distance before a move counts as a drag.
	 */
	int headerHeight, touchSlop;
	float downY;
	boolean pulling, refreshing;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		arrow = header.findViewById(R.id.pull_to_refresh_image);
		progress = header.findViewById(R.id.pull_to_refresh_progress);
		tv_text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		tv_updated = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		// Measuring with unspecified specs gives the header's natural height before any layout
		// pass, so it can be hidden from the start.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		addView(header, 0);
		setHeaderTop(-headerHeight);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		this.listener = listener;
	}

	/** 刷新结束：隐藏头部，记录更新时间 */
	public void onHeaderRefreshComplete() {
		refreshing = false;
		setHeaderTop(-headerHeight);
		progress.setVisibility(View.GONE);
		arrow.setVisibility(View.VISIBLE);
		tv_text.setText(R.string.pull_to_refresh_pull_label);
		tv_updated.setText("更新于 " + new SimpleDateFormat("HH:mm").format(new Date()));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Once canPull holds, returning true takes the rest of the gesture from the child, so the
		// list stops scrolling while the header is pulled.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
			pulling = false;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			pulling = canPull(e);
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
			pulling = false;
			// Consuming DOWN keeps the MOVE and UP events coming here when no child took the
			// touch.
			return true;
		}
		// When events arrive here without an earlier intercept, a pull can still begin on a later
		// MOVE.
		if (!pulling) pulling = action == MotionEvent.ACTION_MOVE && canPull(e);
		if (!pulling) return true;
		// For example, a 300 px drag moves the header 150 px; with a 100 px header its top margin
		// becomes 50 and the release label shows.
		int dist = (int) (e.getY() - downY) / 2;// 头部移动手指距离的一半
		if (action == MotionEvent.ACTION_MOVE) {
			setHeaderTop(dist - headerHeight);
			tv_text.setText(dist >= headerHeight ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			pulling = false;
			// CANCEL always hides the header, even past the threshold, so only a real release
			// starts a refresh.
			if (action == MotionEvent.ACTION_UP && dist >= headerHeight) {
				refreshing = true;
				setHeaderTop(0);
				arrow.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				tv_text.setText(R.string.pull_to_refresh_refreshing_label);
				if (listener != null) listener.onHeaderRefresh(this);
			} else {
				setHeaderTop(-headerHeight);
				tv_text.setText(R.string.pull_to_refresh_pull_label);
			}
		}
		return true;
	}

	/** 下拉且列表显示在顶部时才可拉出头部 */
	private boolean canPull(MotionEvent e) {
		// Requires a downward move of more than touchSlop; upward moves give a negative difference
		// and never pull.
		if (refreshing || e.getY() - downY <= touchSlop) return false;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) getChildAt(i);
				View first = list.getChildAt(0);
				// Only the first AdapterView child decides; an empty list can always be pulled,
				// otherwise position 0 must be shown with its top not scrolled above the list.
				// Without any AdapterView child, any qualifying drag pulls.
				return first == null || list.getFirstVisiblePosition() == 0 && first.getTop() >= 0;
			}
		}
		return true;
	}

	/**
	 * The cast holds because the header was inflated with this LinearLayout as parent and added to
	 * it.
	 */
	private void setHeaderTop(int top) {
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.topMargin = top;
		header.setLayoutParams(lp);
	}
}
