/*
 * Stand-in for the outside pull-to-refresh widget library (eu.erikw.PullToRefreshListView),
 * written from the app's callers only: a header row at list position 0 that shows when the list
 * is pulled down past its top; released far enough, it asks the listener to refresh and shows a
 * spinner until onRefreshComplete().
 */
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevan.R;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int IDLE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private View _header;
	private ImageView _image;
	private View _spinner;
	private TextView _text;
	private int _headerHeight;
	private int _headerTop;
	private int _state;
	private float _startY;
	private OnRefreshListener _listener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOverScrollMode(OVER_SCROLL_NEVER);

		_header = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header, this, false);
		_image = (ImageView)_header.findViewById(R.id.image);
		_spinner = _header.findViewById(R.id.spinner);
		_text = (TextView)_header.findViewById(R.id.text);

		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		_header.measure(unspecified, unspecified);
		_headerHeight = _header.getMeasuredHeight();
		_headerTop = _header.getPaddingTop();

		addHeaderView(_header, null, false);
		setState(IDLE);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		_listener = listener;
	}

	public void onRefreshComplete() {
		setState(IDLE);
	}

	/**
	 * offset is how far the header is pulled out: -height hides it, 0 shows it whole.
	 */
	private void setHeaderOffset(int offset) {
		_header.setPadding(_header.getPaddingLeft(), _headerTop + offset, _header.getPaddingRight(), _header.getPaddingBottom());
	}

	private void setState(int state) {
		_state = state;
		_image.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		_image.setImageResource(state == RELEASE ? R.drawable.arrow_up : R.drawable.arrow_down);
		_spinner.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		_text.setText(state == REFRESHING ? R.string.ptr_refreshing
				: state == RELEASE ? R.string.ptr_release_to_refresh : R.string.ptr_pull_to_refresh);

		if (state == IDLE) setHeaderOffset(-_headerHeight);
		else if (state == REFRESHING) setHeaderOffset(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A row may take the press, so the pull starts where the finger went down
		if (ev.getAction() == MotionEvent.ACTION_DOWN) _startY = ev.getY();
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (_state != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_startY = ev.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				// The pull is measured from where the list reached its top
				if (getFirstVisiblePosition() != 0) {
					_startY = ev.getY();
					break;
				}
				int pull = (int)(ev.getY() - _startY) / 2;
				if (pull > 0) {
					setHeaderOffset(pull - _headerHeight);
					int state = pull >= _headerHeight ? RELEASE : PULL;
					if (state != _state) setState(state);
				} else if (_state != IDLE) {
					setState(IDLE);
				}
				break;

			case MotionEvent.ACTION_UP:
				if (_state == RELEASE) {
					setState(REFRESHING);
					if (_listener != null) _listener.onRefresh();
				} else if (_state == PULL) {
					setState(IDLE);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				setState(IDLE);
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
