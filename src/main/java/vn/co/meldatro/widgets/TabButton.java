package vn.co.meldatro.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.RadioButton;

/**
 * One tab of ScrollableTab's radio group. The whole button is drawn by its background: a
 * RadioStateDrawable with the on icon when checked and one with the off icon otherwise, each
 * drawing the label under its icon. The radio circle is replaced by a transparent drawable.
 */
public class TabButton extends RadioButton {

	public TabButton(Context context) {
		super(context);
	}

	/**
	 * The icons must be bitmap resources, since RadioStateDrawable decodes them. The label is
	 * drawn by the drawables, so it is kept as the content description rather than as text.
	 */
	public void setState(String label, int onIcon, int offIcon) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_checked },
				new RadioStateDrawable(getContext(), onIcon, label));
		drawable.addState(new int[] { -android.R.attr.state_checked },
				new RadioStateDrawable(getContext(), offIcon, label));
		setBackgroundDrawable(drawable);
		setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentDescription(label);
	}
}
