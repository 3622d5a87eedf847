package personal.jhjeong.app.appfolderlite;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The manager's main menu: the given content in a bubble beside the menu button.
 */
public class BubbleMenu extends CustomPopupWindow {
	public BubbleMenu(View anchor, View content) {
		super(anchor);
		View root = LayoutInflater.from(anchor.getContext()).inflate(R.layout.popup_bg, null);
		((ViewGroup) root.findViewById(R.id.tracks)).addView(content);
		setContentView(root);
	}

	public void show() {
		showBeside(R.style.Animations_PopUpMenu_Right, R.style.Animations_PopDownMenu_Right);
	}
}
