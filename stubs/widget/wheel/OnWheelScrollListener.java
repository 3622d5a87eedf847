// Stand-in for the outside wheel widget library's listener (not that library): written from the
// app's callers, told when a turn (drag, fling or scroll) starts and when it has settled.
package widget.wheel;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);
	void onScrollingFinished(WheelView wheel);
}
