// Stand-in for the outside wheel widget library's WheelView (not that library): written from the
// app's callers. A drum of text items: it draws the current item and its neighbours, turns under a
// drag or fling (wrapping when cyclic, stopping at the ends otherwise) and by scroll(items, ms),
// and tells its listeners of every change of the current item and of each turn's start and end.
package widget.wheel;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class WheelView extends View {
	static final int VISIBLE_ITEMS = 3;
	static final int FRAME_MS = 16;
	static final int SETTLE_MS = 200;

	private NumericWheelAdapter mAdapter;
	private int mItem;
	private boolean mCyclic;
	private boolean mTurning;
	// The drum's position in pixels: item i sits at the centre when mPos == i * mItemHeight.
	private int mPos;
	private final int mItemHeight;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Scroller mScroller;
	private final Handler mHandler = new Handler();
	private VelocityTracker mVelocity;
	private float mLastY;
	private final List<OnWheelChangedListener> mChangedListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
				context.getResources().getDisplayMetrics()));
		mPaint.setTextAlign(Paint.Align.CENTER);
		mItemHeight = (int) (mPaint.getTextSize() * 1.6f);
		mScroller = new Scroller(context);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		mAdapter = adapter;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mItem;
	}

	/** Shows the item at once; a turn in progress ends there. */
	public void setCurrentItem(int index) {
		boolean wasTurning = stopAnimation();
		int count = mAdapter.getItemsCount();
		index = mCyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
		mPos = index * mItemHeight;
		setItem(index);
		if (wasTurning)
			finishTurn();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	/** The interpolator of scroll(); a fling slows down on its own. */
	public void setInterpolator(Interpolator interpolator) {
		stopAnimation();
		mScroller = new Scroller(getContext(), interpolator);
	}

	/** Turns the wheel by that many items (negative: backwards) over timeMs. */
	public void scroll(int items, int timeMs) {
		stopAnimation();
		startTurn();
		mScroller.startScroll(0, mPos, 0, items * mItemHeight, timeMs);
		mHandler.post(mStep);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangedListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollListeners.add(listener);
	}

	// One animation frame: follow the scroller, and when it is done bring the nearest item to
	// the centre.
	private final Runnable mStep = new Runnable() {
		public void run() {
			mScroller.computeScrollOffset();
			moveTo(mScroller.getCurrY());
			if (!mScroller.isFinished())
				mHandler.postDelayed(this, FRAME_MS);
			else
				settle();
		}
	};

	private void settle() {
		// Off the nearest item by; mPos may be any number of turns round when cyclic.
		int rest = mPos - Math.round((float) mPos / mItemHeight) * mItemHeight;
		if (rest != 0) {
			mScroller.startScroll(0, mPos, 0, -rest, SETTLE_MS);
			mHandler.post(mStep);
		} else {
			mPos = mItem * mItemHeight;
			finishTurn();
		}
	}

	/** Stops a running animation; returns whether a turn was in progress. */
	private boolean stopAnimation() {
		mHandler.removeCallbacks(mStep);
		mScroller.forceFinished(true);
		return mTurning;
	}

	private void moveTo(int pos) {
		int count = mAdapter.getItemsCount();
		if (!mCyclic)
			pos = Math.max(0, Math.min(pos, (count - 1) * mItemHeight));
		mPos = pos;
		int item = Math.round((float) pos / mItemHeight);
		setItem(((item % count) + count) % count);
		invalidate();
	}

	private void setItem(int item) {
		if (item == mItem)
			return;
		int old = mItem;
		mItem = item;
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(mChangedListeners))
			l.onChanged(this, old, item);
	}

	private void startTurn() {
		if (mTurning)
			return;
		mTurning = true;
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(mScrollListeners))
			l.onScrollingStarted(this);
	}

	private void finishTurn() {
		mTurning = false;
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(mScrollListeners))
			l.onScrollingFinished(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null || !isEnabled())
			return false;
		if (mVelocity == null)
			mVelocity = VelocityTracker.obtain();
		mVelocity.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stopAnimation();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int dy = (int) (mLastY - event.getY());
			if (dy != 0) {
				startTurn();
				moveTo(mPos + dy);
				mLastY -= dy;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocity.computeCurrentVelocity(1000);
			int velocity = (int) -mVelocity.getYVelocity();
			mVelocity.recycle();
			mVelocity = null;
			if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
				startTurn();
				int max = mCyclic ? Integer.MAX_VALUE / 2 : (mAdapter.getItemsCount() - 1) * mItemHeight;
				mScroller.fling(0, mPos, 0, velocity, 0, 0, mCyclic ? -max : 0, max);
				mHandler.post(mStep);
			} else if (mTurning) {
				settle();
			}
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = mItemHeight;
		for (int i = 0; mAdapter != null && i < mAdapter.getItemsCount(); i++)
			width = Math.max(width, (int) mPaint.measureText(mAdapter.getItemText(i)) + mItemHeight);
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(VISIBLE_ITEMS * mItemHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mAdapter == null)
			return;
		int count = mAdapter.getItemsCount();
		float centreX = getWidth() / 2f;
		float centreY = getHeight() / 2f;
		mPaint.setColor(0x30808080);
		canvas.drawRect(0, centreY - mItemHeight / 2f, getWidth(), centreY + mItemHeight / 2f, mPaint);
		// How far the drum stands off the centred item, in pixels.
		int nearest = Math.round((float) mPos / mItemHeight);
		int offset = mPos - nearest * mItemHeight;
		float baseline = (mPaint.descent() + mPaint.ascent()) / 2f;
		for (int k = -VISIBLE_ITEMS / 2 - 1; k <= VISIBLE_ITEMS / 2 + 1; k++) {
			int index = mItem + k;
			if (mCyclic)
				index = ((index % count) + count) % count;
			else if (index < 0 || index >= count)
				continue;
			mPaint.setColor(k == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(mAdapter.getItemText(index), centreX, centreY + k * mItemHeight - offset - baseline, mPaint);
		}
	}
}
