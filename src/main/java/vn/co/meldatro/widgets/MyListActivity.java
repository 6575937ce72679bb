package vn.co.meldatro.widgets;

import android.app.ListActivity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import vn.co.meldatro.R;

/**
 * Base of the list screens: the same custom title bar with the screen title on the left and the
 * app name on the right. onCreate requests the feature, so a subclass calls super.onCreate before
 * its setContentView. leftTitle is bound once setContentView returns.
 */
public class MyListActivity extends ListActivity {

	protected TextView leftTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		leftTitle = (TextView) findViewById(R.id.left_title);
		TextView rightTitle = (TextView) findViewById(R.id.right_title);
		rightTitle.setText(R.string.app_name);

		leftTitle.setTextColor(Color.WHITE);
		leftTitle.setTypeface(Typeface.DEFAULT_BOLD);

		rightTitle.setTextColor(Color.WHITE);
		rightTitle.setTypeface(Typeface.DEFAULT_BOLD);
	}
}
