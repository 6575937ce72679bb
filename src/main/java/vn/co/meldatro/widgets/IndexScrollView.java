/*
 * Builds a vertical index strip and reports which index label the finger is over. init inflates
 * the layout and adds one bold, centred, white TextView per label from
 * TFGlobal.getCountrySection(), each row mTextHeight pixels tall. onTouchEvent passes every event
 * to a GestureDetector, which calls onDown and then onScroll. Both map the touch y to a row, paint
 * that row blue, send its text to the OnScrollChangeListener, and show the bordered background.
 * Each touch cancels the pending FadingWindow and posts it again 2000 ms later, and when it runs
 * it makes the background transparent and the text dark gray.
 */
package vn.co.meldatro.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import vn.co.meldatro.R;
import vn.co.meldatro.ui.TFGlobal;

public class IndexScrollView extends LinearLayout implements OnGestureListener {

	// constant
	private static final int DEFAULT_TEXT_HEIGHT = 20;
	private static final int DEFAULT_TEXT_SIZE = 10;

	// private data
	private static float mDensity;
	/**
	 * These are static, so every instance shares the pixel row height and text size set by the
	 * most recent init.
	 */
	private static int mTextHeight;
	private static int mTextSize;
	/**
	 * init overwrites this with the number of labels it builds.
	 */
	private static int DefaultSectionCount = 11;

	private List<TextView> mTextViewList = new ArrayList<TextView>();
	private String[] mSection;
	private TextView mCurrentTextView;
	private TextView mOldTextView;
	private Context mContext;

	// touch event handling
	private GestureDetector gestureScanner;
	/**
	 * A single runnable instance lets removeCallbacks cancel the fade that is already queued
	 * before a new one is posted.
	 */
	private FadingWindow mFadingWindow = new FadingWindow();
	/**
	 * The Handler is created without a looper argument, so it posts to the looper of the thread
	 * that builds the view.
	 */
	Handler mHandler = new Handler();
	OnScrollChangeListener onScrollChangeListener;

	public interface OnScrollChangeListener {
		public void onTrigger(String cur_section);
	}

	// //////////////////////////////////////////////////////////////////////////////

	public IndexScrollView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public IndexScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	void init() {
		mSection = null;
		mOldTextView = null;
		gestureScanner = new GestureDetector(this);

		// create section list
		mTextViewList.clear();

		LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
		layoutInflater.inflate(R.layout.index_scrollview, this, true);

		// set the container setup
		setGravity(Gravity.CENTER);
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.index_scrollview_border);

		// calculate visible view's width and height
		mDensity = mContext.getResources().getDisplayMetrics().density;
		// The values are dp scaled to pixels and rounded. At density 2.0 the row is (int)(40.5) =
		// 40 px and the text is 20. At density 3.0 the row is 60 px and the text would be 30, but
		// the check below caps it at 20.
		mTextHeight = (int) (DEFAULT_TEXT_HEIGHT * mDensity + 0.5f);
		mTextSize = (int) (DEFAULT_TEXT_SIZE * mDensity + 0.5f);

		// control textsize maximum size
		if (mTextSize > 20) {
			// maximum 20
			mTextSize = 20;
		}

		// common layout param
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
				mTextHeight);

		String[] Section = TFGlobal.getCountrySection();
		DefaultSectionCount = Section.length;
		// Every row has the same height, mTextHeight, and the touch-to-row arithmetic in
		// setCurrentTextView and getCurrentTextView depends on that.
		for (int i = 0; i < DefaultSectionCount; i++) {
			TextView section = new TextView(getContext());
			section.setBackgroundColor(Color.TRANSPARENT);
			section.setText(Section[i]);
			section.setTextColor(Color.WHITE);
			section.setTextSize(mTextSize);
			section.setTypeface(Typeface.DEFAULT_BOLD);
			section.setGravity(Gravity.CENTER);
			addView(section, param);
			mTextViewList.add(section);
		}
	}

	// //////////////////////////////////////////////////////////////////////////

	private final class FadingWindow implements Runnable {
		public void run() {
			fadingWindow();
		}
	}

	private void fadingWindow() {
		// translucent the background
		setFade(true);
	}

	// //////////////////////////////////////////////////////////////////////////

	public void setSections(String[] sections) {
		if (mSection == null) {
			// alloc memory
			mSection = new String[sections.length];
		}
		mSection = sections.clone();
	}

	private void setTextColor(int color) {
		for (int i = 0; i < mTextViewList.size(); i++) {
			TextView section = mTextViewList.get(i);
			section.setTextColor(color);
		}
	}

	/**
	 * Passing false restores the border and turns every row white, which also removes the blue
	 * highlight, so callers paint the selected row again afterwards.
	 */
	private void setFade(boolean fade) {
		if (fade) {
			setBackgroundColor(Color.TRANSPARENT);
			setTextColor(Color.DKGRAY);
		} else {
			setBackgroundResource(R.drawable.index_scrollview_border);
			setTextColor(Color.WHITE);
		}
	}

	/**
	 * The loop counts how many whole row heights lie above y, using a strict comparison. With
	 * mTextHeight 40, y = 95 becomes 55 and then 15, which gives index 2. y = 40 gives index 0, a
	 * y of zero or less also gives 0, and a y past the last row is clamped to the last index. The
	 * method always repaints, so it suits the first touch of a gesture.
	 */
	private TextView setCurrentTextView(int y) {
		// get current selection
		int index = 0;
		while (index < mTextViewList.size() && y > mTextHeight) {
			y -= mTextHeight;
			index++;
		}
		if (index >= mTextViewList.size()) {
			index = mTextViewList.size() - 1;
		}

		// change the color of old position
		if (mOldTextView != null) {
			mOldTextView.setTextColor(Color.WHITE);
		}

		// create next position
		mOldTextView = mTextViewList.get(index);
		mCurrentTextView = mOldTextView;
		mCurrentTextView.setTextColor(Color.BLUE);
		return mCurrentTextView;
	}

	/**
	 * Uses the same y-to-row mapping as setCurrentTextView but leaves colours alone when the row
	 * is unchanged. It expects mOldTextView to have been set already, which onDown does through
	 * setCurrentTextView at the start of each gesture.
	 */
	private TextView getCurrentTextView(int y) {
		// get current selection
		int index = 0;
		while (index < mTextViewList.size() && y > mTextHeight) {
			y -= mTextHeight;
			index++;
		}

		if (index >= mTextViewList.size()) {
			index = mTextViewList.size() - 1;
		}

		// skip if we are on the same textview
		if (mOldTextView == mTextViewList.get(index)) {
			return mOldTextView;
		}

		// change the color of old position
		mOldTextView.setTextColor(Color.WHITE);

		// create next position
		mOldTextView = mTextViewList.get(index);
		mCurrentTextView = mOldTextView;
		mCurrentTextView.setTextColor(Color.BLUE);
		return mCurrentTextView;
	}

	// //////////////////////////////////////////////////////////////////////////

	public boolean onDown(MotionEvent e) {

		TextView section = this.setCurrentTextView((int) e.getY());
		if (onScrollChangeListener != null) {
			String text = section.getText().toString();
			onScrollChangeListener.onTrigger(text);
		}
		// setFade(false) turns every row white, so the selected row is painted blue again on the
		// next line.
		this.setFade(false);
		section.setTextColor(Color.BLUE);

		// discard any fading
		mHandler.removeCallbacks(mFadingWindow);
		mHandler.postDelayed(mFadingWindow, 2000);

		// Returning true on the down event keeps the later move events arriving, which is what
		// lets the GestureDetector call onScroll.
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		TextView section = this.getCurrentTextView((int) e2.getY());
		if (onScrollChangeListener != null) {
			onScrollChangeListener.onTrigger(section.getText().toString());
		}
		this.setFade(false);
		section.setTextColor(Color.BLUE);
		mHandler.removeCallbacks(mFadingWindow);
		mHandler.postDelayed(mFadingWindow, 2000);

		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is passed to the detector, and its return value decides whether this view
		// keeps receiving the gesture.
		return gestureScanner.onTouchEvent(event);
	}

	// //////////////////////////////////////////////////////////////////////////

	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		onScrollChangeListener = listener;
	}
}
