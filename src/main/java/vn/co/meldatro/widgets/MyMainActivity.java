package vn.co.meldatro.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of the tab screens. It adds no window feature: the tab host draws the title bar. mContext
 * is set in onCreate.
 */
public class MyMainActivity extends Activity {

	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}
}
