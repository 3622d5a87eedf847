// Stand-in for the outside wheel widget library's listener (not that library): written from the
// app's callers, told each time a wheel's current item changes.
package widget.wheel;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
