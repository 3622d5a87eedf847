package personal.jhjeong.app.appfolderlite;

import android.view.View;

/**
 * A folder's items as a column of bubbles beside the anchor, over a bar that closes the list.
 */
public class BubbleAction extends QuickAction {
	public BubbleAction(View anchor) {
		super(anchor, R.layout.popup, R.layout.action_item_bubble, 1,
				R.style.Animations_PopUpMenu_Center2, R.style.Animations_PopDownMenu_Center2);
	}

	/**
	 * The activity hides the bar when there is no settings item.
	 */
	public void setBarVisibility(int visibility) {
		window.getContentView().findViewById(R.id.imageBar).setVisibility(visibility);
	}
}
