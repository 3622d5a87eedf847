package personal.jhjeong.app.appfolderlite;

import android.view.View;

/**
 * A folder's items as a dock: one scrolling row of icons on a shelf, beside the anchor.
 */
public class MacAction extends QuickAction {
	public MacAction(View anchor) {
		super(anchor, R.layout.mac, R.layout.action_item_g, Integer.MAX_VALUE,
				R.style.Animations_PopUpMenu_Reflect, R.style.Animations_PopDownMenu_Reflect);
	}
}
