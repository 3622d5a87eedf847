package personal.jhjeong.app.appfolderlite;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Popup beside the anchor, pointing at it with an arrow, that lists its action items (icon over
 * title) in rows. A click runs the item's listener; closing is left to the listener.
 */
public class QuickAction extends CustomPopupWindow {
	private final ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
	private final int itemLayout;
	private final int perRow;
	private final int upStyle;
	private final int downStyle;
	private int animStyle = 3;

	/**
	 * No caller gives a header, so icon, title and text (null, "", "") are not shown. Mode 0 lists
	 * the items in one column, any other mode in rows of four; light picks the light or the dark
	 * look.
	 */
	public QuickAction(View anchor, Bitmap icon, String title, String text, int mode, boolean light) {
		this(anchor, light ? R.layout.quickaction : R.layout.quickaction_g, light ? R.layout.action_item : R.layout.action_item_g,
				mode == 0 ? 1 : 4, R.style.Animations_PopUpMenu_Center, R.style.Animations_PopDownMenu_Center);
	}

	/**
	 * layout holds the tracks container (and may hold arrow_up and arrow_down); itemLayout holds
	 * icon and title.
	 */
	QuickAction(View anchor, int layout, int itemLayout, int perRow, int upStyle, int downStyle) {
		super(anchor);
		setContentView(LayoutInflater.from(anchor.getContext()).inflate(layout, null));
		this.itemLayout = itemLayout;
		this.perRow = perRow;
		this.upStyle = upStyle;
		this.downStyle = downStyle;
	}

	public void addActionItem(ActionItem action) {
		actionList.add(action);
	}

	/**
	 * Style 0 shows and hides without animation; any other grows from the anchor's side.
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show() {
		ViewGroup tracks = (ViewGroup) window.getContentView().findViewById(R.id.tracks);
		LinearLayout row = null;
		for (int i = 0; i < actionList.size(); i++) {
			if (i % perRow == 0) {
				row = new LinearLayout(anchor.getContext());
				tracks.addView(row);
			}
			row.addView(getActionItem(actionList.get(i)));
		}
		showBeside(animStyle == 0 ? 0 : upStyle, animStyle == 0 ? 0 : downStyle);
	}

	/**
	 * The background is drawn behind the icon (a contact's photo behind the call or SMS frame); a
	 * null title leaves the icon alone.
	 */
	private View getActionItem(ActionItem action) {
		View container = LayoutInflater.from(anchor.getContext()).inflate(itemLayout, null);
		ImageView img = (ImageView) container.findViewById(R.id.icon);
		TextView text = (TextView) container.findViewById(R.id.title);
		if (action.getBG() != null)
			img.setBackgroundDrawable(new BitmapDrawable(anchor.getResources(), action.getBG()));
		img.setImageBitmap(action.getIcon());
		if (action.getTitle() == null)
			text.setVisibility(View.GONE);
		else
			text.setText(action.getTitle());
		container.setOnClickListener(action.getListener());
		return container;
	}
}
