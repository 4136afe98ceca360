package com.zh.widget.views;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.zh.widget.adapters.WheelViewAdapter;

/**
 * A picker wheel: shows visibleItems rows around the current item, the current one in the
 * middle. A vertical drag scrolls the rows (finger up moves to later items); on lift the wheel
 * settles on the nearest row.
 */
public class WheelView extends LinearLayout {

	private static final String TAG = "WheelView";

	private WheelViewAdapter viewAdapter;
	private int visibleItems = 5;
	private boolean isCyclic = false;
	private int currentItem = 0;
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	// Touch state
	private float downY;
	private float startY;
	private boolean isScrollingPerformed = false;

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
	}

	public void setVisibleItems(int count) {
		visibleItems = count > 0 ? count : 1;
		rebuildRows();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		rebuildRows();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		int count = getItemsCount();
		if (count > 0) {
			currentItem = normalize(currentItem, count);
		} else {
			currentItem = 0;
		}
		rebuildRows();
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	// There is no animation: the wheel moves straight to the item.
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count <= 0) {
			return;
		}
		currentItem = normalize(index, count);
		scrollTo(0, 0);
		rebuildRows();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		if (listener != null) {
			scrollingListeners.add(listener);
		}
	}

	private int getItemsCount() {
		return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
	}

	// Wraps when cyclic, clamps otherwise. count must be > 0.
	private int normalize(int index, int count) {
		if (isCyclic) {
			return ((index % count) + count) % count;
		}
		if (index < 0) {
			return 0;
		}
		if (index >= count) {
			return count - 1;
		}
		return index;
	}

	private int getRowHeight() {
		int h = getHeight();
		if (h > 0 && visibleItems > 0) {
			int rh = h / visibleItems;
			if (rh > 0) {
				return rh;
			}
		}
		return (int) (40 * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Rebuilds every row from the adapter. The current item is built first so that it always
	 * gets its own view, even when the adapter hands out one cached view per index.
	 */
	private void rebuildRows() {
		removeAllViews();
		int count = getItemsCount();
		if (viewAdapter == null || count <= 0) {
			return;
		}
		int rows = visibleItems;
		int center = rows / 2;
		View[] views = new View[rows];
		views[center] = makeRow(currentItem + 0, count, views);
		for (int r = 0; r < rows; r++) {
			if (r != center) {
				views[r] = makeRow(currentItem + r - center, count, views);
			}
		}
		for (int r = 0; r < rows; r++) {
			addView(views[r], new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		}
	}

	private View makeRow(int position, int count, View[] used) {
		View v = null;
		if (isCyclic) {
			v = viewAdapter.getItem(normalize(position, count), null, this);
		} else if (position >= 0 && position < count) {
			v = viewAdapter.getItem(position, null, this);
		} else {
			v = viewAdapter.getEmptyItem(null, this);
		}
		if (v == null) {
			return new View(getContext());
		}
		// The same view cannot sit in two rows: a repeated one gets a blank row.
		for (int i = 0; i < used.length; i++) {
			if (used[i] == v) {
				return new View(getContext());
			}
		}
		ViewParent parent = v.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(v);
		}
		return v;
	}

	// Whether the current item can step by dir (+1 / -1).
	private boolean canStep(int dir) {
		int count = getItemsCount();
		if (count <= 0) {
			return false;
		}
		if (isCyclic) {
			return true;
		}
		int next = currentItem + dir;
		return next >= 0 && next < count;
	}

	private void notifyStarted() {
		for (int i = 0; i < scrollingListeners.size(); i++) {
			scrollingListeners.get(i).onScrollingStarted(this);
		}
	}

	private void notifyFinished() {
		for (int i = 0; i < scrollingListeners.size(); i++) {
			scrollingListeners.get(i).onScrollingFinished(this);
		}
	}

	// Rows never take the touch from the wheel.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isEnabled() && viewAdapter != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null || getItemsCount() <= 0) {
			return false;
		}
		float y = event.getY();
		int rowHeight = getRowHeight();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downY = y;
			startY = y;
			isScrollingPerformed = false;
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			return true;

		case MotionEvent.ACTION_MOVE: {
			if (!isScrollingPerformed) {
				isScrollingPerformed = true;
				notifyStarted();
			}
			// offset > 0: finger moved up, towards later items
			float offset = downY - y;
			boolean changed = false;
			while (offset >= rowHeight && canStep(1)) {
				currentItem = normalize(currentItem + 1, getItemsCount());
				downY -= rowHeight;
				offset -= rowHeight;
				changed = true;
			}
			while (offset <= -rowHeight && canStep(-1)) {
				currentItem = normalize(currentItem - 1, getItemsCount());
				downY += rowHeight;
				offset += rowHeight;
				changed = true;
			}
			if (changed) {
				rebuildRows();
			}
			// Rows follow the finger, at most one row past the end of a non-cyclic wheel.
			if (offset > rowHeight) {
				offset = rowHeight;
			} else if (offset < -rowHeight) {
				offset = -rowHeight;
			}
			scrollTo(0, (int) offset);
			return true;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			float offset = downY - y;
			int steps = Math.round(offset / rowHeight);
			int count = getItemsCount();
			currentItem = normalize(currentItem + steps, count);
			scrollTo(0, 0);
			rebuildRows();
			// A plain tap (no move, no distance) notifies nobody.
			boolean moved = isScrollingPerformed || y != startY;
			if (moved && !isScrollingPerformed) {
				notifyStarted();
			}
			isScrollingPerformed = false;
			if (moved) {
				Log.e(TAG, "settled on " + currentItem);
				notifyFinished();
			}
			return true;
		}
		}
		return super.onTouchEvent(event);
	}
}
