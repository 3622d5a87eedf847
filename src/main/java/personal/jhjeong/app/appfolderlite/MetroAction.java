/*
 * Builds and shows a tile-style popup of up to sixteen launchable items, anchored on a view. The
 * constructor picks a layout from the expected item count. Callers then add ActionItems, and show
 * binds them into the layout's numbered slots, sizes the window from the same count and centers
 * it. In non-folder mode a scrolling table layout is inflated instead, and show skips binding and
 * sizing.
 */
package personal.jhjeong.app.appfolderlite;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MetroAction extends CustomPopupWindow {
	static final String TAG = "FolderAction";
	protected static final int ANIM_GROW_FROM_LEFT = 1;
	protected static final int ANIM_GROW_FROM_RIGHT = 2;
	protected static final int ANIM_GROW_FROM_CENTER = 3;
	protected static final int ANIM_REFLECT = 4;
	protected static final int ANIM_AUTO = 5;

	/**
	 * Slot container ids, index-aligned with mViews. Binding walks the first 5, 7, 11 or 16
	 * entries, so with more than sixteen items only the first sixteen are bound.
	 */
	static int[] mLayouts = {R.id.layoutFavor0, R.id.layoutFavor1, R.id.layoutFavor2, R.id.layoutFavor3,
			R.id.layoutFavor4, R.id.layoutFavor5, R.id.layoutFavor6, R.id.layoutFavor7,
			R.id.layoutFavor8, R.id.layoutFavor9, R.id.layoutFavor10, R.id.layoutFavor11,
			R.id.layoutFavor12, R.id.layoutFavor13, R.id.layoutFavor14, R.id.layoutFavor15,
	};
	static int[] mViews = {R.id.imageFavor0, R.id.imageFavor1, R.id.imageFavor2, R.id.imageFavor3,
			R.id.imageFavor4, R.id.imageFavor5, R.id.imageFavor6, R.id.imageFavor7,
			R.id.imageFavor8, R.id.imageFavor9, R.id.imageFavor10, R.id.imageFavor11,
			R.id.imageFavor12, R.id.imageFavor13, R.id.imageFavor14, R.id.imageFavor15,
	};
	/**
	 * Only the first four slots have a title view, so items past index three show an icon without
	 * text.
	 */
	static int[] mTexts = {R.id.textFavor0, R.id.textFavor1, R.id.textFavor2, R.id.textFavor3};
	
	private final Context context;
	private final LayoutInflater inflater;
	private int animStyle;
	private boolean mLightTheme = true;
	private int mScreenWidth, mScreenHeight;
	private float mDensity;
	private int mRowCount;
	private int mItemX;
	private ScrollView scroller;
	private ArrayList<ActionItem> actionList;
	private TableLayout mTrack;
	private boolean mFolderType;

	private final View root;

	/**
	 * items selects one of four layouts using the same thresholds as bindActionList. It should
	 * equal the number of items added before show, so that the inflated layout holds every slot
	 * that binding looks up.
	 */
	public MetroAction(View anchor, boolean folder, int items) {
		super(anchor);
		actionList = new ArrayList<ActionItem>();
		context = anchor.getContext();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFolderType = folder;
		
		if(mFolderType) {
			// For example, 4 items inflate metro5, 7 inflate metro7, 10 inflate metro11, and 12 or
			// more inflate metro.
			if (items < 6) {
				root = (ViewGroup) inflater.inflate(R.layout.metro5, null);
			} else 
			if (items < 8) {
				root = (ViewGroup) inflater.inflate(R.layout.metro7, null);
			} else 
			if (items < 12) {
				root = (ViewGroup) inflater.inflate(R.layout.metro11, null);
			} else {
				root = (ViewGroup) inflater.inflate(R.layout.metro, null);
			}
			setContentView(root);

			// Alpha 192 of 255 makes the face about three-quarters opaque white, and 153 makes the
			// edges sixty percent black.
			root.findViewById(R.id.imageFace).setBackgroundColor(Color.argb(192, 255, 255, 255));
			root.findViewById(R.id.imageRight).setBackgroundColor(Color.argb(153, 0, 0, 0));
			root.findViewById(R.id.imageBottom).setBackgroundColor(Color.argb(153, 0, 0, 0));

			RelativeLayout.LayoutParams rightLp = (RelativeLayout.LayoutParams)root.findViewById(R.id.rightShadow).getLayoutParams();
			// Doubles the right shadow's thickness and its offset from the top as given in the
			// layout. The bottom shadow below gets the same doubling along its own axis.
			rightLp.width *= 2;
			rightLp.topMargin *= 2;
			root.findViewById(R.id.rightShadow).setLayoutParams(rightLp);
			RelativeLayout.LayoutParams bottomLp = (RelativeLayout.LayoutParams)root.findViewById(R.id.bottomShadow).getLayoutParams();
			bottomLp.height *= 2;
			bottomLp.leftMargin *= 2;
			root.findViewById(R.id.bottomShadow).setLayoutParams(bottomLp);
			
		} else {
			root = (ViewGroup) inflater.inflate(mLightTheme ? R.layout.folder : R.layout.folder_g, null);
			setContentView(root);
			mTrack = (TableLayout) root.findViewById(R.id.tableLayout);
			scroller = (ScrollView) root.findViewById(R.id.scrollView);
		}
		animStyle = ANIM_GROW_FROM_CENTER;
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}
	
	public void addActionItem(ActionItem action) {
		actionList.add(action);
	}

	public void show () {
		preShow();
		
		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		// Only folder mode binds items and sets an explicit size. The other mode shows its content
		// as inflated.
		if(mFolderType) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			DisplayMetrics outMetrics = new DisplayMetrics();
			// Height in density-independent units: up to 7 items get 200, 8 to 11 get 240, and
			// more get 250.
			int height = actionList.size() <= 7 ? 200 : actionList.size() <= 11 ? 240 : 250;

			bindActionList();
			display.getMetrics(outMetrics);
			setAnimationStyle(0, 0, false);
			// Converts to pixels with the display density. At density 1.5 the popup is 480 px
			// wide, and with 10 items it is 360 px high.
			window.setWidth((int)(320 * outMetrics.density));
			window.setHeight((int)(height * outMetrics.density));
		}

		// Centers the popup in the anchor's window with no offset.
		window.showAtLocation(this.anchor, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Applies the centered pop animation whatever arguments are passed.
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
			window.setAnimationStyle(R.style.Animations_PopCenterMenu_Center2);
	}

	void bindActionList() {
		// Picks the slot count with the same thresholds the constructor used to choose the layout.
		if (actionList.size() < 6){
			bindActionList5(actionList);
		} else
		if (actionList.size() < 8){
			bindActionList7(actionList);
		} else
		if (actionList.size() < 12){
			bindActionList11(actionList);
		} else {
			bindActionList16(actionList);
		}
	}
	
	void bindActionList5(List<ActionItem> applications) {
		bindActionListX(applications, 5);
	}
	
	void bindActionList7(List<ActionItem> applications) {
		bindActionListX(applications, 7);
	}
	
	void bindActionList11(List<ActionItem> applications) {
		bindActionListX(applications, 11);
	}
	
	void bindActionList16(List<ActionItem> applications) {
		bindActionListX(applications, 16);
	}
	
	/**
	 * Fills slots 0 to count-1 from the list in order. A slot with no matching item is hidden, and
	 * a filled slot gets the item's icon, its title for the first four slots, and its click
	 * listener.
	 */
	void bindActionListX(List<ActionItem> applications, int count) {
		for (int x = 0; x < count; x++) {
			View ll = (View) root.findViewById(mLayouts[x]);
			ImageView im = (ImageView) root.findViewById(mViews[x]);
			ActionItem ai = x >= applications.size() ? null : applications.get(x);

			if (ai == null) {
				// INVISIBLE rather than GONE keeps the empty slot's space, so the tile grid does
				// not shift. For example, 3 items in metro5 show slots 0 to 2 and leave 3 and 4
				// blank.
				ll.setVisibility(View.INVISIBLE);
			} else {
				ll.setVisibility(View.VISIBLE);
				im.setImageBitmap(ai.getIcon());
				if (x < mTexts.length) {
					((TextView)root.findViewById(mTexts[x])).setText(ai.getTitle());
				}
				// The whole slot container is the touch target, not just the icon.
				ll.setOnClickListener(ai.getListener());
			} 
		}
	}
	
	/**
	 * Wires the folder's own settings tile, separate from the item slots.
	 */
	void setSettingListener(View.OnClickListener listener) {
		root.findViewById(R.id.imageMyself).setOnClickListener(listener);
	}
	
	public void setLabel(String label) {
		((TextView)root.findViewById(R.id.textFolderName)).setText(label);
	}
}
