/*
 * Stand-in for the outside horizontal list widget (com.devsmart.android.ui.HorizontalListView),
 * written from the app's callers only: it lays out all of the adapter's views in a row, scrolls
 * them sideways by drag or fling, and reports a tapped item with its adapter position.
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays out every adapter item side by side, shifts them all by a scroll offset that drags and
 * flings change, and reports taps through performItemClick with the child index as position.
 * setAdapter, or a data change, flags the list so the next onMeasure drops all children and builds
 * one fresh view per item with no convertView, so no view is reused. onLayout clamps the offset to
 * 0.._maxOffset, places the children, and keeps posting layouts while a fling runs.
 * getSelectedView gives null and setSelection does nothing.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter _adapter;
	private boolean _dataChanged;
	private int _offset;
	private int _maxOffset;
	private Scroller _scroller;
	private GestureDetector _gestureDetector;

	private DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			_dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_scroller = new Scroller(context);
		_gestureDetector = new GestureDetector(context, _gestureListener);
	}

	@Override
	public ListAdapter getAdapter() {
		return _adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (_adapter != null) _adapter.unregisterDataSetObserver(_observer);
		_adapter = adapter;
		if (_adapter != null) _adapter.registerDataSetObserver(_observer);
		_offset = 0;
		_observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// No selection in this list
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (_dataChanged) {
			_dataChanged = false;
			removeAllViewsInLayout();
			int count = _adapter == null ? 0 : _adapter.getCount();
			for (int i = 0; i < count; i++) {
				View child = _adapter.getView(i, null, this);
				LayoutParams lp = child.getLayoutParams();
				if (lp == null) lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				addViewInLayout(child, -1, lp, true);
			}
		}

		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (_scroller.computeScrollOffset()) _offset = _scroller.getCurrX();

		int total = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) total += getChildAt(i).getMeasuredWidth();
		_maxOffset = Math.max(0, total - getWidth());
		_offset = Math.max(0, Math.min(_offset, _maxOffset));

		int x = getPaddingLeft() - _offset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}

		if (!_scroller.isFinished()) {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		return _gestureDetector.onTouchEvent(ev) || handled;
	}

	private GestureDetector.OnGestureListener _gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			_scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Keeps an enclosing list from taking over a sideways drag
			getParent().requestDisallowInterceptTouchEvent(true);
			_offset += (int)distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			_scroller.fling(_offset, 0, (int)-velocityX, 0, 0, _maxOffset, 0, 0);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
					performItemClick(child, i, _adapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
	};
}
