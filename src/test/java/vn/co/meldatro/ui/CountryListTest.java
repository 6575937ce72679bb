/*
 * Tests CountryList in its two modes. Opened from AddContact's country row, it lists countries
 * under section headers with a touchable index strip and returns the tapped country's name, code
 * and flag. Opened from Settings, it is a view-only list searchable by name, Hangul initials or
 * calling code, each row showing local time. SettingTest's helpers prepare the preferences and
 * start the screens. names() turns the adapter's items into country names for comparison.
 */
package vn.co.meldatro.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import vn.co.meldatro.R;
import vn.co.meldatro.widgets.IndexScrollView;

/** CountryList in select mode (from AddContact) and view mode (from Settings). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CountryListTest {
	private static List<String> names(ListView list) {
		ListAdapter a = list.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// A null item is written as "-"; none of the filtered lists compared below contain
			// one.
			out.add(a.getItem(i) == null ? "-" : ((CountryItem) a.getItem(i)).Name);
		}
		return out;
	}

	@Test
	public void selectModeJumpsToASectionAndReturnsTheCountry() {
		SettingTest.fresh();
		AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
		add.findViewById(R.id.lay_country).performClick();
		Intent pick = SettingTest.next(add, CountryList.class);
		CountryList c = Robolectric.buildActivity(CountryList.class, pick).setup().get();
		ListView list = (ListView) c.findViewById(R.id.country_list_view);
		assertEquals(17 + 30, list.getAdapter().getCount());

		// Touch the strip where its label "I" is drawn: it lights up and the list shows section I.
		IndexScrollView strip = (IndexScrollView) c.findViewById(R.id.indexscrollview);
		// Child 7 of the strip is the label "I". The touch lands at x = 5 on the label's vertical
		// centre.
		TextView label = (TextView) strip.getChildAt(7);
		assertEquals("I", label.getText().toString());
		long t = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, label.getTop() + label.getHeight() / 2f, 0));
		SettingTest.idle();
		// The touched label turns blue, and the list scrolls so that section I's header is the
		// first visible row.
		assertEquals(Color.BLUE, label.getCurrentTextColor());
		int header = list.getFirstVisiblePosition();
		assertEquals("I", ((TextView) list.getChildAt(0)).getText().toString());

		// Tapping the header leaves the screen open. The row after it, India, finishes the screen
		// with name, code and flag resource.
		shadowOf(list).performItemClick(header);
		assertFalse(c.isFinishing());
		shadowOf(list).performItemClick(header + 1);
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		Intent result = shadowOf(c).getResultIntent();
		assertEquals("India", result.getStringExtra("COUNTRY_NAME"));
		assertEquals("+91", result.getStringExtra("COUNTRY_CODE"));
		assertEquals(R.drawable.flag_india, result.getIntExtra("COUNTRY_FLAG", 0));
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, result);
		assertEquals("India", ((TextView) add.findViewById(R.id.txt_country_name)).getText().toString());
		assertEquals("+91", ((TextView) add.findViewById(R.id.txt_country_code)).getText().toString());

		// A number given to the screen picks its country: Puerto Rico's +1787 before the USA's +1.
		add = Robolectric.buildActivity(AddContact.class, new Intent().putExtra("number", "+17875551234")).setup().get();
		assertEquals("PuertoRico", ((TextView) add.findViewById(R.id.txt_country_name)).getText().toString());
		assertEquals("+1787", ((TextView) add.findViewById(R.id.txt_country_code)).getText().toString());
		assertEquals("5551234", ((EditText) add.findViewById(R.id.etxt_phone_number)).getText().toString());
	}

	@Test
	public void viewModeSearchesByNameInitialOrCode() throws Exception {
		// With start_lang set to "0", the country names below are the Korean ones.
		Setting s = SettingTest.settings(SettingTest.start("start_lang", "0"));
		SettingTest.click(s, "service_list");
		CountryList c = Robolectric.buildActivity(CountryList.class, SettingTest.next(s, CountryList.class)).setup().get();
		assertEquals(s.getString(R.string.settings_view_country), ((TextView) c.findViewById(R.id.left_title)).getText().toString());
		ListView list = (ListView) c.findViewById(R.id.country_list_view);
		assertEquals(11 + 30, list.getAdapter().getCount());
		EditText search = (EditText) c.findViewById(R.id.country_search);

		search.setText("베트");
		assertEquals(Arrays.asList("베트남"), names(list));
		search.setText("ㅅ");
		assertEquals(Arrays.asList("스웨덴", "스위스", "스페인", "싱가포르"), names(list));
		search.setText("ㅂㅌ");
		assertEquals(Arrays.asList("베트남"), names(list));
		// A code prefix matches every country whose code starts with "+8".
		search.setText("+8");
		assertEquals(Arrays.asList("베트남", "일본", "중국", "타이완(대만)", "한국", "홍콩"), names(list));
		// Scrolled down, every row shows its own country's local time.
		search.setText("+");
		list.setSelection(list.getAdapter().getCount() - 1);
		SettingTest.idle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			CountryItem item = (CountryItem) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
			assertEquals(item.Name, ((TextView) list.getChildAt(i).findViewById(R.id.country_name)).getText().toString());
			assertEquals(item.Name, item.Time, ((TextView) list.getChildAt(i).findViewById(R.id.country_time)).getText().toString());
		}

		// In view mode a tap does nothing, and clearing the search brings back the full list.
		shadowOf(list).performItemClick(0);
		assertFalse(c.isFinishing());
		search.setText("");
		assertEquals(11 + 30, list.getAdapter().getCount());
	}
}
