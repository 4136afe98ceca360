package com.zh.widget.views;

/**
 * Told when a drag on a WheelView starts and when the wheel has settled after it.
 */
public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
