package personal.jhjeong.app.appfolderlite;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The folder activities' PIN dialog: the given content in a bubble beside the anchor.
 */
public class BubbleDialog extends CustomPopupWindow {
	/**
	 * True from show() until the dialog is dismissed in any way.
	 */
	public boolean hasFocus = false;

	public BubbleDialog(View anchor, View content) {
		super(anchor);
		View root = LayoutInflater.from(anchor.getContext()).inflate(R.layout.popupdialog, null);
		((ViewGroup) root.findViewById(R.id.tracks)).addView(content);
		setContentView(root);
		setOnDismissListener(null);
	}

	@Override
	public void setOnDismissListener(final PopupWindow.OnDismissListener listener) {
		super.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				hasFocus = false;
				if (listener != null)
					listener.onDismiss();
			}
		});
	}

	public void show() {
		hasFocus = true;
		showBeside(R.style.Animations_PopUpMenu_Center2, R.style.Animations_PopDownMenu_Center2);
	}
}
