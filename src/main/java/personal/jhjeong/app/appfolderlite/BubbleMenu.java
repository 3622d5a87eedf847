package personal.jhjeong.app.appfolderlite;

import android.view.View;

/**
 * The manager's main menu: the given content in a bubble beside the menu button.
 */
public class BubbleMenu extends CustomPopupWindow {
	public BubbleMenu(View anchor, View content) {
		super(anchor, R.layout.popup_bg, content);
	}

	public void show() {
		showBeside(R.style.Animations_PopUpMenu_Right, R.style.Animations_PopDownMenu_Right);
	}
}
