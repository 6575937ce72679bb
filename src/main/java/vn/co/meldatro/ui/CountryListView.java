package vn.co.meldatro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import vn.co.meldatro.R;

/**
 * Row view for one country: flag, name, code, local time and the availability icon, inflated
 * into this layout. With a null item the row is left empty until the setters fill it.
 */
public class CountryListView extends LinearLayout {

	private ImageView mFlagIcon;
	private ImageView mAvailableIcon;
	private TextView mName;
	private TextView mCode;
	private TextView mTime;

	public CountryListView(Context context, CountryItem item) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.country_list_item, this, true);

		mFlagIcon = (ImageView) findViewById(R.id.country_flag_icon);
		mAvailableIcon = (ImageView) findViewById(R.id.available_phone);
		mName = (TextView) findViewById(R.id.country_name);
		mCode = (TextView) findViewById(R.id.country_code);
		mTime = (TextView) findViewById(R.id.country_time);

		if (item != null) {
			setFlagIcon(item.Flag);
			setAvailableIcon(item.available);
			setText(0, item.Name);
			setText(1, item.Code);
			setText(2, item.Time);
		}
	}

	public void setFlagIcon(int resId) {
		mFlagIcon.setImageResource(resId);
	}

	public void setAvailableIcon(int resId) {
		mAvailableIcon.setImageResource(resId);
	}

	/**
	 * Index 0 is the name, 1 the code and 2 the local time. Any other index is ignored.
	 */
	public void setText(int index, String data) {
		if (index == 0) {
			mName.setText(data);
		} else if (index == 1) {
			mCode.setText(data);
		} else if (index == 2) {
			mTime.setText(data);
		}
	}
}
