package personal.jhjeong.app.appfolderlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. The owner starts a drag from a long press
 * with enterDrag() and initDraging(); the finger then carries a picture of the pressed row, and on
 * release the list calls drop(from, to) with the adapter positions the row was taken from and is
 * put at. The owner reorders its data and calls leaveDrag().
 */
public class DragDropSortListView extends ListView {
	public interface DropListener {
		void drop(DragDropSortListView view, int from, int to);
	}

	private DropListener mDropListener;
	private boolean mDragMode;
	private int mX, mY;
	private int mDragFrom, mDragTo;
	private int mDragOffset;
	private Bitmap mDragBitmap;
	private final Paint mPaint = new Paint();

	public DragDropSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAlpha(160);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void enterDrag() {
		mDragMode = true;
	}

	/**
	 * Takes the row under the last touch down, the one the long press is on. With no row there,
	 * the drop comes back with both positions INVALID_POSITION.
	 */
	public void initDraging() {
		mDragFrom = mDragTo = pointToPosition(mX, mY);
		View row = getChildAt(mDragFrom - getFirstVisiblePosition());
		if (row == null)
			return;
		mDragOffset = mY - row.getTop();
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		invalidate();
	}

	public void leaveDrag() {
		mDragMode = false;
		mDragBitmap = null;
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mX = (int) ev.getX();
			mY = (int) ev.getY();
		}
		return mDragMode || super.onInterceptTouchEvent(ev);
	}

	/**
	 * While dragging, the row follows the finger and the list scrolls near its ends. The place is
	 * the row under the finger (the last one when below the rows, else the last row passed); an
	 * up drops there, a cancel drops back where the row came from.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragMode)
			return super.onTouchEvent(ev);
		mY = (int) ev.getY();
		int position = pointToPosition((int) ev.getX(), mY);
		View last = getChildAt(getChildCount() - 1);
		if (position != INVALID_POSITION)
			mDragTo = position;
		else if (last != null && mY >= last.getBottom())
			mDragTo = getLastVisiblePosition();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mY < getHeight() / 8)
				smoothScrollBy(-getHeight() / 8, 100);
			else if (mY > getHeight() * 7 / 8)
				smoothScrollBy(getHeight() / 8, 100);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragBitmap = null;
			invalidate();
			if (mDropListener != null)
				mDropListener.drop(this, mDragFrom,
						ev.getAction() == MotionEvent.ACTION_UP && mDragFrom != INVALID_POSITION ? mDragTo : mDragFrom);
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null)
			canvas.drawBitmap(mDragBitmap, 0, mY - mDragOffset, mPaint);
	}
}
