// Stand-in for the kankan wheel widget's scroll listener: told when a scroll starts and finishes.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
