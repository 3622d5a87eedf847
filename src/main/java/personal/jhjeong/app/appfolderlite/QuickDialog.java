package personal.jhjeong.app.appfolderlite;

import android.view.View;

/**
 * The manager's small dialogs (rename, PIN, icon): the given content in a frame beside the anchor
 * or dropped down under it.
 */
public class QuickDialog extends CustomPopupWindow {
	public QuickDialog(View anchor, View content) {
		super(anchor, R.layout.quickdialog, content);
	}

	public void show() {
		showBeside(R.style.Animations_PopUpMenu_Left, R.style.Animations_PopDownMenu_Left);
	}

	/**
	 * Under the anchor, left edges aligned, the up arrow near the anchor's left end.
	 */
	public void showAsDropDown() {
		preShow();
		window.getContentView().findViewById(R.id.arrow_down).setVisibility(View.GONE);
		window.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
		window.showAsDropDown(anchor);
	}
}
