/*
 * Robolectric tests of the Settings tab and the screens it opens, plus helpers that WebViewTest
 * reuses. start() installs a fresh app, seeds preferences, runs the intro until it starts the main
 * window and then selects the fifth tab. settings() fetches the Setting activity hosted there, and
 * click() drives its preference rows. settle() waits out background work by polling the main
 * looper and the live app threads against the snapshot fresh() took, so fresh() must run before
 * any settle(). Results are checked through started intents, toasts, row titles and stored
 * preferences.
 */
package vn.co.meldatro.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import vn.co.meldatro.R;
import vn.co.meldatro.stubs.Host;
import vn.co.meldatro.stubs.StubServer;

/** Settings, Refill and CompanyIntro. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingTest {
	/**
	 * Threads alive when fresh() ran; settle() ignores these, so only threads started since then
	 * count as busy. The field is static, so all tests and WebViewTest share it.
	 */
	private static Set<Thread> before;

	/** A new app process (Host.install). */
	static Application fresh() {
		// Taken before the app is touched, so threads the install starts count as the app's.
		before = Thread.getAllStackTraces().keySet();
		Application app = RuntimeEnvironment.getApplication();
		Host.install(app);
		return app;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until no thread of the app's classes (started by this test) is left and done() holds. */
	static void settle(Callable<Boolean> done) throws Exception {
		// Fails the test after 30 seconds of polling.
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Only threads whose own class lies in the app's package count, so a plain Thread
				// running an app Runnable is not waited for.
				busy |= t.isAlive() && t.getClass().getName().startsWith("vn.co.meldatro.") && !before.contains(t);
			}
			// done is called only once nothing is busy and the looper is idle, so it sees the
			// state after all posted work.
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && done.call()) {
				return;
			}
			assertTrue("the app's threads did not finish", System.currentTimeMillis() < deadline);
			// Sleeps between polls so background threads can progress; 30 s at 20 ms per round
			// allows about 1500 rounds.
			Thread.sleep(20);
		}
	}

	static void settle() throws Exception {
		// Waits only for threads and the looper.
		settle(() -> true);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static JSONObject dealer(String name) throws Exception {
		// Reads the dealer file as UTF-8 from the stub server's data folder.
		String text = new String(Files.readAllBytes(StubServer.dataDir().toPath().resolve("dealers/" + name + ".json")), "UTF-8");
		// Blanks every line that starts with #, since multiline mode makes ^ and $ match at each
		// line, so comment lines do not break the JSON parser.
		return new JSONObject(text.replaceAll("(?m)^#.*$", ""));
	}

	static Intent next(Activity a, Class<?> c) {
		// Pops the next started intent, so each call consumes one; it fails when there is none or
		// when it targets another class.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Launches the app (prefs: key, value, ... as an earlier run left them) and taps the Settings tab. */
	static SudaMain start(String... earlier) throws Exception {
		Application app = fresh();
		// Every start has an own number, and the key, value pairs in earlier are written on top,
		// so an odd count throws ArrayIndexOutOfBoundsException.
		SharedPreferences.Editor e = prefs().edit().putString("mynumber", "0101234567");
		for (int i = 0; i < earlier.length; i += 2) {
			e.putString(earlier[i], earlier[i + 1]);
		}
		// commit() writes synchronously, so the intro reads these values.
		e.commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity intro = Robolectric.buildActivity(SudaIntro.class, launch).setup().get();
		// A one-element array, because the lambda can only assign through an effectively final
		// holder; it keeps the intent the intro started.
		Intent[] next = new Intent[1];
		// Waits until the intro has started its next activity, which must be SudaMain.
		settle(() -> (next[0] = shadowOf(intro).getNextStartedActivity()) != null);
		assertEquals(SudaMain.class.getName(), next[0].getComponent().getClassName());
		SudaMain main = Robolectric.buildActivity(SudaMain.class, next[0]).setup().get();
		// The main window is ready once its top view is hidden.
		settle(() -> main.findViewById(R.id.top_suda_main).getVisibility() == View.GONE);
		((RadioGroup) main.findViewById(R.id.tab_menu)).getChildAt(4).performClick();
		idle();
		return main;
	}

	static Setting settings(SudaMain main) {
		// Settings runs as a child activity whose id is the tab_setting string, so it is found
		// only after start() has selected that tab.
		return (Setting) main.getLocalActivityManager().getActivity(main.getString(R.string.tab_setting));
	}

	static void click(Setting s, String key) {
		ListView list = s.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches the adapter item to the preference by identity and clicks that position as
			// the list would; a key with no row fails the test.
			if (list.getAdapter().getItem(i) == s.findPreference(key)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no row " + key);
	}

	static Intent opens(Setting s, String key, Class<?> c) {
		click(s, key);
		return next(s, c);
	}

	/** Picks item of the list row key; checks the title and the stored value. */
	static void choose(Setting s, String key, int item, int title, int choices, int values) {
		// The title becomes "<title> - <choice>" and the stored value is the values-array entry at
		// the same index; for example, item 2 of phone_dial stores phone_dial_values[2].
		click(s, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		assertEquals(s.getString(title) + " - " + s.getResources().getStringArray(choices)[item],
				s.findPreference(key).getTitle().toString());
		assertEquals(s.getResources().getStringArray(values)[item], prefs().getString(key, null));
	}

	static RefillActivity refill(Setting s, int item) {
		click(s, "refill");
		// The refill row's dialog is read as a plain AlertDialog list, where item picks the refill
		// mode that RefillActivity then gets through the intent next() checks.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
		idle();
		return Robolectric.buildActivity(RefillActivity.class, next(s, RefillActivity.class)).setup().get();
	}

	@Test
	public void rowsOpenPagesNumbersAndScreens() throws Exception {
		// dealer2 is stored as if by an earlier run, so every checked value comes from its file.
		Setting s = settings(start("dealer", "dealer2"));
		JSONObject cfg = dealer("dealer2");
		// The call-centre rows list the dealer's numbers from the start on.
		String[] centres = { "cc", "CC", "cc1", "CC1" };
		// centres holds pairs: the preference key, then the config field that lists that row's
		// numbers separated by |.
		for (int i = 0; i < centres.length; i += 2) {
			click(s, centres[i]);
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			// split takes a regex, hence the escaped |.
			assertArrayEquals(cfg.getString(centres[i + 1]).split("\\|"), shadowOf(list).getItems());
			// Choosing the second number dials it with the CC flag set.
			shadowOf(list).clickOnItem(1);
			Intent dial = next(s, MyDialer.class);
			assertTrue(dial.getBooleanExtra("CC", false));
			assertEquals(cfg.getString(centres[i + 1]).split("\\|")[1], dial.getStringExtra("DNID"));
		}
		// Pairs again: the preference key, then the config field holding the page address; the
		// page also receives the row's title.
		String[] pages = { "notice", "NOTICE", "faq", "FAQ", "qna", "QNA", "help", "HELP", "about", "UA" };
		for (int i = 0; i < pages.length; i += 2) {
			Intent page = opens(s, pages[i], MyWebView.class);
			assertEquals(cfg.getString(pages[i + 1]), page.getStringExtra("start_url"));
			assertEquals(s.findPreference(pages[i]).getTitle(), page.getStringExtra("title"));
		}
		assertEquals("http://dealer.example/provision/SBIDealer.php",
				opens(s, "callreport", MyWebView.class).getStringExtra("start_url"));
		click(s, "version");
		Intent update = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals(cfg.getString("VERSION"), update.getDataString());
		click(s, "order");
		Intent sms = shadowOf(s).getNextStartedActivity();
		assertEquals("sms:8200", sms.getDataString());
		assertEquals("DK service\n", sms.getStringExtra("sms_body"));
		assertEquals("*101", opens(s, "balance", MyDialer.class).getStringExtra("DNID"));
		assertEquals("*1021", opens(s, "ivrlang", MyDialer.class).getStringExtra("DNID"));
		// Asking with default 1 shows the extra is present and set to 0.
		assertEquals(0, opens(s, "service_list", CountryList.class).getIntExtra("mode", 1));

		// Clearing callcenter makes the reload show that it stored the number again.
		prefs().edit().putString("callcenter", "").commit();
		click(s, "getcofing");
		// Waits for the reload's background work and its toast.
		settle();
		assertEquals(s.getString(R.string.save_config), ShadowToast.getTextOfLatestToast());
		assertEquals(cfg.getString("CC"), prefs().getString("callcenter", null));
	}

	@Test
	public void choicesAreStoredAndShownAndLanguageAsksThenQuits() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SudaMain main = start("dealer", "nosuchdealer");
		Setting s = settings(main);
		// Back on the settings list asks once whether to exit; No stays.
		s.getListView().requestFocus();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(1, Launch.exitQuestions(s));
		// No dismisses the question and keeps the main window.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.isFinishing());
		click(s, "mynumber");
		// The number row asks through a dialog whose content view is the text field.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("0987654321");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("0987654321", prefs().getString("mynumber", null));
		// The title ends with the stored number after " - ".
		assertTrue(s.findPreference("mynumber").getTitle().toString().endsWith(" - 0987654321"));
		choose(s, "start_screen", 0, R.string.prefs_start, R.array.start_screen_choices, R.array.start_screen_choices_values);
		choose(s, "phone_dial", 2, R.string.phone_dial, R.array.phone_dial_choices, R.array.phone_dial_values);

		// An unknown dealer: reloading the configuration fails with a toast.
		click(s, "getcofing");
		settle();
		assertEquals(s.getString(R.string.loading_notok), ShadowToast.getTextOfLatestToast());

		// Own photo: the dialer tab opens the picture chooser.
		choose(s, "phone_background", 1, R.string.phone_background, R.array.phone_background_choices, R.array.phone_background_values);
		assertEquals(s.getString(R.string.move_select_photo), ShadowToast.getTextOfLatestToast());
		// Picking the own-photo choice moves to the dialer tab.
		assertEquals(s.getString(R.string.tab_dialer), main.getLocalActivityManager().getCurrentId());
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a request for any image type.
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		((RadioGroup) main.findViewById(R.id.tab_menu)).getChildAt(4).performClick();
		idle();
		// Settings is fetched again after switching back, instead of reusing the earlier
		// reference.
		s = settings(main);
		String english = s.findPreference("start_lang").getTitle().toString();
		// No first, then Yes: each round picks language item 0 and answers the confirmation.
		for (int answer : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			click(s, "start_lang");
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
			settle();
			if (answer == AlertDialog.BUTTON_NEGATIVE) {
				// After No, the title and the stored "1" stay as before and the app keeps running.
				assertEquals(english, s.findPreference("start_lang").getTitle().toString());
				assertEquals("1", prefs().getString("start_lang", null));
				assertFalse(main.isFinishing());
			}
		}
		assertEquals(s.getString(R.string.prefs_start_lang) + " - " + s.getResources().getStringArray(R.array.start_lang_choices)[0],
				s.findPreference("start_lang").getTitle().toString());
		// After Yes, item 0's value "0" is stored, the title shows it and the main window
		// finishes.
		assertEquals("0", prefs().getString("start_lang", null));
		assertTrue(main.isFinishing());
	}

	@Test
	public void refillDialsThePinOrSendsTheCardSms() throws Exception {
		// No dealer is seeded, so the PIN call uses dealer1's access code.
		Setting s = settings(start());
		// SMS prefixes per mode; mode 0 places a call instead, so it has none.
		String[] sms = { null, "MBI ", "VINA ", "VTEL " };
		for (int mode = 0; mode < 4; mode++) {
			RefillActivity r = refill(s, mode);
			assertEquals(r.getIntent().getStringExtra("title"), ((TextView) r.findViewById(R.id.title)).getText().toString());
			// Only mode 0 shows the refill_sbivn panel and reads its own PIN field.
			assertEquals(mode == 0 ? View.VISIBLE : View.INVISIBLE, r.findViewById(R.id.refill_sbivn).getVisibility());
			((EditText) r.findViewById(mode == 0 ? R.id.pin_number_sbivn : R.id.pin_number)).setText("1234");
			((EditText) r.findViewById(R.id.serial_number)).setText("5678");
			// btn_prev sends: mode 0 calls "<AC>,*1234#", and the other modes text
			// "<prefix>1234*5678" to 8100, e.g. mode 2 gives "VINA 1234*5678".
			r.findViewById(R.id.btn_prev).performClick();
			Intent sent = shadowOf(r).getNextStartedActivity();
			if (mode == 0) {
				assertEquals(Intent.ACTION_CALL, sent.getAction());
				assertEquals(dealer("dealer1").getString("AC") + ",*1234#", sent.getData().getSchemeSpecificPart());
			} else {
				assertEquals("sms:8100", sent.getDataString());
				assertEquals(sms[mode] + "1234*5678", sent.getStringExtra("sms_body"));
			}
		}
	}

	@Test
	public void refillSmsNeedsPinAndSerial() throws Exception {
		Setting s = settings(start());
		RefillActivity r = refill(s, 2);
		// With both fields empty, the PIN is asked for first.
		r.findViewById(R.id.btn_prev).performClick();
		assertEquals(r.getString(R.string.input_pin), ShadowToast.getTextOfLatestToast());
		((EditText) r.findViewById(R.id.pin_number)).setText("1234");
		r.findViewById(R.id.btn_prev).performClick();
		assertEquals(r.getString(R.string.input_serial), ShadowToast.getTextOfLatestToast());
		// Missing input starts nothing.
		assertNull(shadowOf(r).getNextStartedActivity());
		// btn_next closes the screen.
		r.findViewById(R.id.btn_next).performClick();
		assertTrue(r.isFinishing());
	}

	@Test
	public void companyIntroOpens() {
		// Only the install step is needed, and no preferences are set.
		fresh();
		CompanyIntro c = Robolectric.buildActivity(CompanyIntro.class).setup().get();
		assertFalse(c.isFinishing());
		assertTrue(c.getWindow().getDecorView().isShown());
	}
}
