/*
 * Forwards each onScrollChanged call of a horizontal scroller to one optional listener, passing
 * the new and previous x offsets and dropping the vertical ones.
 */
package vn.co.meldatro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that reports each change of its horizontal scroll position to a
 * listener.
 */
public class SbHorizontalScrollView extends HorizontalScrollView {

	private OnScrollChangeListener onScrollChangeListener;

	public interface OnScrollChangeListener {
		void onTrigger(int x, int old_x);
	}

	public SbHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		onScrollChangeListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The base class handles the change first; the listener is then skipped while none is set,
		// and setting another replaces it.
		if (onScrollChangeListener != null)
			onScrollChangeListener.onTrigger(l, oldl);
	}
}
