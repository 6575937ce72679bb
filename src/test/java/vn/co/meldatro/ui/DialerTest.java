/*
 * Robolectric tests of the Dialer screen: keypad input with tones and vibration, the country name,
 * flag and time shown for the typed code, and the contact key's two paths. It also tests the
 * background-image option and the call key. setUp resets TFGlobal.MyPrefs and builds a fresh
 * Dialer for each test. press() clicks keys and then idles the main looper, and digits() reads the
 * number without separators. The background flow writes the picker's output file itself, then
 * polls with sleep and idle until the screen has finished with it.
 */
package vn.co.meldatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import vn.co.meldatro.R;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.stubs.Host;
import vn.co.meldatro.utils.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
	private Application app;
	private Dialer dialer;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.install(app);
		// TFGlobal keeps its prefs in a static that outlives the test's application.
		TFGlobal.MyPrefs = new AppPrefs(app);
		dialer = Robolectric.buildActivity(Dialer.class).setup().get();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the cropped file as a device does
	public void dialer() throws Exception {
		// Long-press 0 gives +, digits follow with a tone and a vibration.
		dialer.findViewById(R.id.dial_0).performLongClick();
		// The long-press gives "+" and the four presses add 8219.
		press(R.id.dial_8, R.id.dial_2, R.id.dial_1, R.id.dial_9);
		assertEquals("+8219", digits());
		// Index 3 is the fourth recorded tone. With 8, 2 and 1 before 9, the long-press of 0
		// recorded none.
		assertEquals(ToneGenerator.TONE_DTMF_9, ShadowToneGenerator.getPlayedTones().get(3).type());
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		// Country name, flag and local time of +82.
		assertEquals("Korea", text(R.id.user_balance));
		assertEquals(View.VISIBLE, dialer.findViewById(R.id.img_coutry_flag).getVisibility());
		assertTrue(text(R.id.country_time).matches(".*: .*\\d.*"));
		// Delete removes a digit, long-press delete clears.
		press(R.id.dial_delete);
		assertEquals("+821", digits());
		dialer.findViewById(R.id.dial_delete).performLongClick();
		assertEquals("", digits());
		assertEquals("", text(R.id.user_balance));

		// +1 shows the USA (with a notice once); the flag toggles Canada and back.
		dialer.findViewById(R.id.dial_0).performLongClick();
		press(R.id.dial_1);
		assertEquals("United States of America", text(R.id.user_balance));
		// +1 shows the USA with a toast about Canada. Each tap on the flag switches between the
		// two.
		assertEquals(app.getString(R.string.change_canada), ShadowToast.getTextOfLatestToast());
		dialer.findViewById(R.id.img_coutry_flag).performClick();
		assertEquals("Canada", text(R.id.user_balance));
		dialer.findViewById(R.id.img_coutry_flag).performClick();
		assertEquals("United States of America", text(R.id.user_balance));

		// The GSM key picks a country in CountryList; its code replaces the digits.
		press(R.id.dial_gsm);
		IntentForResult pick = shadowOf(dialer).getNextStartedActivityForResult();
		CountryList cl = Robolectric.buildActivity(CountryList.class, pick.intent).setup().get();
		ListView list = (ListView) cl.findViewById(R.id.country_list_view);
		// The list is searched for Japan by name, so the test does not depend on its position. The
		// picked code then replaces the whole number.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof CountryItem && ((CountryItem) item).Name.equals("Japan")) {
				list.performItemClick(null, i, i);
				break;
			}
		}
		shadowOf(dialer).receiveResult(pick.intent, shadowOf(cl).getResultCode(), shadowOf(cl).getResultIntent());
		assertEquals("+81", digits());
		assertEquals("Japan", text(R.id.user_balance));
		press(R.id.dial_3, R.id.dial_1, R.id.dial_2);
		assertEquals("+81312", digits());

		// The contact key's menu: the app's contacts (AddContact with the number) ...
		press(R.id.dial_contact);
		// Item 0 of the contact key's dialog starts AddContact with the current number. The row is
		// stored once the dialer receives AddContact's result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult add = shadowOf(dialer).getNextStartedActivityForResult();
		assertEquals("+81312", add.intent.getStringExtra("number"));
		AddContact ac = Robolectric.buildActivity(AddContact.class, add.intent).setup().get();
		((EditText) ac.findViewById(R.id.contact_name)).setText("Tokyo office");
		ac.findViewById(R.id.btn_prev).performClick();
		shadowOf(dialer).receiveResult(add.intent, shadowOf(ac).getResultCode(), shadowOf(ac).getResultIntent());
		DBManager db = new DBManager(app);
		db.open();
		Cursor c = db.getContactByUidAndNumber("Tokyo office", "+81312");
		assertEquals(1, c.getCount());
		c.close();
		db.close();
		// ... or the device's contact editor for the number.
		press(R.id.dial_contact);
		// Item 1 opens the phone's show-or-create action on a uri whose scheme-specific part is
		// the number.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent editor = shadowOf(dialer).getNextStartedActivity();
		assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", editor.getAction());
		assertEquals("+81312", editor.getData().getSchemeSpecificPart());

		// Options: an own background image (picked and cropped to the temp file), then the default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A crop that wrote no picture: the wait ends and the default background stays.
		shadowOf(dialer).clickMenuItem(Dialer.MENU_OPTION_BACKGROUND);
		IntentForResult picker = shadowOf(dialer).getNextStartedActivityForResult();
		// The started intent wraps a GET_CONTENT intent, whose EXTRA_OUTPUT names the file the
		// crop result is read from.
		Intent get = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri out = get.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// An empty file holds no picture. The wait dialog must still close, and the preference
		// must stay "0".
		new FileOutputStream(out.getPath()).close();
		shadowOf(dialer).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("x", 1));
		Dialog wait = ShadowDialog.getLatestDialog();
		long deadline = System.currentTimeMillis() + 10000;
		while (wait.isShowing() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
		}
		assertFalse(wait.isShowing());
		assertEquals("0", TFGlobal.MyPrefs.getPreferenceStringValue("phone_background"));

		shadowOf(dialer).clickMenuItem(Dialer.MENU_OPTION_BACKGROUND);
		picker = shadowOf(dialer).getNextStartedActivityForResult();
		get = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		out = get.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			// A real 40×60 PNG, which NATIVE graphics decodes. The preference turns "1" and the
			// dialer's top area gets a bitmap background.
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		shadowOf(dialer).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("x", 1));
		deadline = System.currentTimeMillis() + 10000;
		while (!TFGlobal.MyPrefs.getPreferenceStringValue("phone_background").equals("1")
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("1", TFGlobal.MyPrefs.getPreferenceStringValue("phone_background"));
		assertTrue(dialer.findViewById(R.id.top_digit_dialer).getBackground() instanceof BitmapDrawable);
		// The default option sets the preference back to "0" at once.
		shadowOf(dialer).clickMenuItem(Dialer.MENU_OPTION_DEFAULT_BACKGROUND);
		assertEquals("0", TFGlobal.MyPrefs.getPreferenceStringValue("phone_background"));

		// The call key hands the number to MyDialer.
		press(R.id.dial_sip);
		// The call key passes the typed number to MyDialer in DNID.
		Intent call = shadowOf(dialer).getNextStartedActivity();
		assertEquals(MyDialer.class.getName(), call.getComponent().getClassName());
		assertEquals("+81312", call.getStringExtra("DNID"));
	}

	@Test
	public void noNumberAndNoStorage() {
		// The device contact editor needs a number: a notice instead.
		press(R.id.dial_contact);
		// With no digits typed, item 1 starts nothing and shows a toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertNull(shadowOf(dialer).getNextStartedActivity());
		assertEquals(app.getString(R.string.no_dial_num), ShadowToast.getTextOfLatestToast());
		// An own background needs the removable storage for the cropped picture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(dialer).clickMenuItem(Dialer.MENU_OPTION_BACKGROUND);
		assertNull(shadowOf(dialer).getNextStartedActivity());
		assertEquals(app.getString(R.string.use_removable_disk), ShadowToast.getTextOfLatestToast());
		assertEquals("0", TFGlobal.MyPrefs.getPreferenceStringValue("phone_background"));
	}

	private void press(int... ids) {
		for (int id : ids) {
			dialer.findViewById(id).performClick();
		}
		// One idle after all clicks runs the work they posted before any assertion.
		idle();
	}

	private String digits() {
		// Without the formatter's separators.
		return ((EditText) dialer.findViewById(R.id.digitsText)).getText().toString().replaceAll("[ -]", "");
	}

	private String text(int id) {
		return ((TextView) dialer.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
