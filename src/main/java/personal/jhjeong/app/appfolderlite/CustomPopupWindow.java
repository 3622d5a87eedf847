package personal.jhjeong.app.appfolderlite;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A PopupWindow tied to an anchor view. Once shown it closes on a touch outside it and on Back,
 * and its dismiss listener runs then.
 */
public class CustomPopupWindow {
	protected final View anchor;
	protected final PopupWindow window;

	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
	}

	/**
	 * Shows the given content inside the frame layout's R.id.tracks.
	 */
	public CustomPopupWindow(View anchor, int frame, View content) {
		this(anchor);
		View root = LayoutInflater.from(anchor.getContext()).inflate(frame, null);
		((ViewGroup) root.findViewById(R.id.tracks)).addView(content);
		setContentView(root);
	}

	/**
	 * Call before showing. A background and focus are what make the window close on an outside
	 * touch and on Back; the size is left to the content until the caller sets one.
	 */
	protected void preShow() {
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void setContentView(View root) {
		window.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	public void dismiss() {
		window.dismiss();
	}

	/**
	 * Shows the content above the anchor when the anchor's centre is in the lower half of the
	 * screen (with animation upStyle), else below it (downStyle), sized to the room on that side.
	 * Of the content's arrows the one facing the anchor shows, under the anchor's centre.
	 */
	void showBeside(int upStyle, int downStyle) {
		preShow();
		View root = window.getContentView();
		Display display = ((WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int centerX = location[0] + anchor.getWidth() / 2;
		boolean onTop = location[1] + anchor.getHeight() / 2 > screenHeight / 2;
		View arrow = root.findViewById(onTop ? R.id.arrow_down : R.id.arrow_up);
		View other = root.findViewById(onTop ? R.id.arrow_up : R.id.arrow_down);
		if (other != null)
			other.setVisibility(View.GONE);
		int room = onTop ? location[1] : screenHeight - location[1] - anchor.getHeight();
		root.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(room, MeasureSpec.AT_MOST));
		int width = root.getMeasuredWidth();
		int height = root.getMeasuredHeight();
		int x = Math.max(0, Math.min(centerX - width / 2, screenWidth - width));
		if (arrow != null) {
			ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
			l.leftMargin = Math.max(0, Math.min(centerX - x - arrow.getMeasuredWidth() / 2, width - arrow.getMeasuredWidth()));
			arrow.setLayoutParams(l);
		}
		window.setWidth(width);
		window.setHeight(height);
		window.setAnimationStyle(onTop ? upStyle : downStyle);
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, onTop ? location[1] - height : location[1] + anchor.getHeight());
	}
}
