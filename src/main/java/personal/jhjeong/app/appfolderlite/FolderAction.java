/*
 * Popup that shows the queued action items as icon-and-title cells in a grid of table rows inside
 * a scroll view. Callers add items with addActionItem and may call setLabel or setSettings, then
 * call show(). show() builds the rows through createActionList and addView, limits the scroll
 * height to the screen, picks an animation from where the anchor sits, and sizes the window width
 * to one full row. The column count and cell width come from the first item added, and every later
 * item is placed on that grid.
 */
package personal.jhjeong.app.appfolderlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Popup window, shows action list as icon and text.
 * 
 */
public class FolderAction extends CustomPopupWindow {
	static final String TAG = "FolderAction";
	private final Context context;
	private TableLayout mTrack;
	private ScrollView scroller;
	private final LayoutInflater inflater;
	private final View root;

	protected static final int ANIM_GROW_FROM_LEFT = 1;
	protected static final int ANIM_GROW_FROM_RIGHT = 2;
	protected static final int ANIM_GROW_FROM_CENTER = 3;
	protected static final int ANIM_REFLECT = 4;
	protected static final int ANIM_AUTO = 5;

	private int animStyle;
	private ArrayList<ActionItem> actionList;
	private boolean mLightTheme;

	private float mDensity;
	/**
	 * Most cells per row: the screen width less 8dp, divided by the first item's width, set when
	 * the first item is added.
	 */
	private int mRowCount;
	/**
	 * Measured width in pixels of the first item; it serves as the cell width in the column count
	 * and the window width.
	 */
	private int mItemX;
	private int mScreenWidth;
	private int mScreenHeight;

	/**
	 * Constructor
	 * 
	 * @param anchor
	 *            anchor view
	 * @param light
	 *            use the light theme layout
	 */
	public FolderAction(View anchor, boolean light) {
		super(anchor);
		actionList = new ArrayList<ActionItem>();
		context = anchor.getContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLightTheme = light;

		if (light)
			root = (ViewGroup) inflater.inflate(R.layout.folder, null);
		else
			root = (ViewGroup) inflater.inflate(R.layout.folder_g, null);

		this.setContentView(root);

		mTrack = (TableLayout) root.findViewById(R.id.tableLayout);
		scroller = (ScrollView) root.findViewById(R.id.scrollView);

		animStyle = ANIM_AUTO;
	}

	/**
	 * Set animation style
	 * 
	 * @param animStyle
	 *            animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	/**
	 * Add action item
	 * 
	 * @param action
	 *            {@link ActionItem}
	 */
	public void addActionItem(ActionItem action) {
		actionList.add(action);
	}

	/**
	 * Show popup window
	 */
	public void show() {
		int[] location = new int[2];
		preShow();

		// anchor view position
		anchor.getLocationOnScreen(location);

		createActionList();

		// Height is checked only when the items spill past one row. If one more row would overflow
		// the screen, the scroller is cut to whole rows with one row to spare. With a screen 800
		// px high and rows 120 px high: 800/120 = 6, minus 1 gives 5 rows, so 600 px.
		if (actionList.size() > mRowCount) {
			mTrack.getChildAt(0).measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int oneRowHeight = mTrack.getChildAt(0).getMeasuredHeight();
			mTrack.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int totalHeight = mTrack.getMeasuredHeight();
			if (totalHeight + oneRowHeight > mScreenHeight) {
				ViewGroup.LayoutParams l = scroller.getLayoutParams();
				l.height = (mScreenHeight / oneRowHeight - 1) * oneRowHeight;
				scroller.setLayoutParams(l);
			}
		}

		// True when the anchor's vertical center lies below the middle of the screen. With a
		// screen 800 px high, an anchor at y=500 and 100 px tall gives 550 > 400, so true.
		boolean onTop = (mScreenHeight / 2 < location[1] + anchor.getHeight() / 2) ? true : false;

		setAnimationStyle(0, 0, onTop);

		// With no items the table has no rows, so there is no first row to measure.
		if (actionList.size() == 0) {
			window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			// Width is the cell count of the first row times the cell width, plus 8dp, rounded up.
			// For 4 cells of 150 px at density 2: 600 + 16 = 616.
			float f = ((TableRow) mTrack.getChildAt(0)).getChildCount() * mItemX;
			f += 8 * mDensity;
			int i = (int) (f + 0.999);
			window.setWidth(i);
		}

		// The popup is always centered on screen; the anchor only supplies the window to attach
		// to.
		window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param requestedX
	 *            distance from left edge
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set TRUE
	 *            if displayed on top of anchor view and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// Only animStyle and onTop affect the result. A value that matches no case leaves the
		// window's animation as it was.
		switch (animStyle) {
		case ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			window.setAnimationStyle(R.style.Animations_PopCenterMenu_Center);
			break;

		case ANIM_REFLECT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);

			break;
		}
	}

	/**
	 * Create action list
	 */
	private void createActionList() {
		View view;
		String title;
		Bitmap icon;
		Bitmap bg;
		View.OnClickListener listener;

		// Items are turned into views and appended in the order they were added.
		for (int i = 0; i < actionList.size(); i++) {
			title = actionList.get(i).getTitle();
			icon = actionList.get(i).getIcon();
			bg = actionList.get(i).getBG();
			listener = actionList.get(i).getListener();

			view = getActionItem(title, icon, bg, listener);

			view.setFocusable(true);
			view.setClickable(true);

			addView(view, false);
		}
	}

	void setLabel(String strLabel) {
		TextView textView = (TextView) root.findViewById(R.id.textLabel);
		textView.setText(strLabel);
	}

	void setSettings(View.OnClickListener ol, int res) {
		ImageView imageView = (ImageView) root.findViewById(R.id.imageSettings);
		// INVISIBLE hides the settings icon but keeps its space in the layout.
		if (ol == null) {
			imageView.setVisibility(View.INVISIBLE);
		} else {
			imageView.setOnClickListener(ol);
			imageView.setImageResource(res);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	void addView(View child, boolean indexChild) {
		// The last row of the table, or null while the table is still empty.
		TableRow row = (TableRow) mTrack.getChildAt(mTrack.getChildCount() - 1);

		// The first child fixes the grid. For a screen 720 px wide at density 2 and an item 140 px
		// wide: (720 − 16) / 140 = 5.03, which truncates to 5 columns.
		if (mTrack.getChildCount() == 0) {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			mDensity = displayMetrics.density;
			mScreenWidth = display.getWidth();
			mScreenHeight = display.getHeight();
			child.measure(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			mItemX = child.getMeasuredWidth();
			int i = (int) ((mScreenWidth - (8 * mDensity)) / mItemX);
			mRowCount = (int) i;
		}

		if (row == null) {
			row = new TableRow(context);
			mTrack.addView(row);
		}

		// When the current row already holds mRowCount cells, a new row is started.
		if (row.getChildCount() >= mRowCount) {
			row = new TableRow(context);
			mTrack.addView(row);
		}
		row.addView(child);
	}

	/**
	 * Get action item {@link View}
	 * 
	 * @param title
	 *            action item title
	 * @param icon
	 *            {@link Bitmap} action item icon
	 * @param bg
	 *            {@link Bitmap} action item icon background
	 * @param listener
	 *            {@link android.view.View.OnClickListener} action item listener
	 * @return action item {@link View}
	 */
	private View getActionItem(String title, Bitmap icon, Bitmap bg, View.OnClickListener listener) {
		LinearLayout container = (LinearLayout) inflater.inflate(R.layout.action_item_window, null);
		ImageView img = (ImageView) container.findViewById(R.id.icon);
		TextView text = (TextView) container.findViewById(R.id.title);

		// The background bitmap is applied only together with an icon; with no icon the image
		// stays empty.
		if (icon != null) {
			if (bg != null)
				img.setBackgroundDrawable(new BitmapDrawable(bg));
			img.setImageBitmap(icon);
		}

		// Black text on the light layout and white text on the other, to match the inflated theme.
		text.setTextColor(mLightTheme ? Color.BLACK : Color.WHITE);

		if (title != null) {
			text.setText(title);
		} else {
			// A null title is shown as empty text.
			text.setText("");
		}

		if (listener != null) {
			container.setOnClickListener(listener);
		}

		return container;
	}

}
