// Stand-in for the outside wheel widget library's numeric adapter (not that library): written
// from the app's callers, the numbers min..max as the items of a WheelView.
package widget.wheel;

import android.content.Context;

public class NumericWheelAdapter {
	private final int mMin, mMax;

	// The context is taken for the callers' form; the numbers need nothing from it.
	public NumericWheelAdapter(Context context, int min, int max) {
		mMin = min;
		mMax = max;
	}

	int getItemsCount() {
		return mMax - mMin + 1;
	}

	String getItemText(int index) {
		return String.valueOf(mMin + index);
	}
}
