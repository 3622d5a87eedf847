package personal.jhjeong.app.appfolderlite;

import android.view.View;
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
		super(anchor, R.layout.popupdialog, content);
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
