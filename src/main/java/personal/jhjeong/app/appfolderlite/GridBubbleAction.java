package personal.jhjeong.app.appfolderlite;

import android.view.View;

/**
 * A folder's items as a grid of bubbles, three to a row, beside the anchor.
 */
public class GridBubbleAction extends QuickAction {
	public GridBubbleAction(View anchor) {
		super(anchor, R.layout.grid_popup, R.layout.action_item_bubble, 3,
				R.style.Animations_PopCenterMenu_Center, R.style.Animations_PopCenterMenu_Center);
	}
}
