/*
 * Robolectric tests of the recent-calls screens: RecentCalls lists the app's own call records,
 * RecentCallsEdit deletes the checked ones, and RecentIncomigCalls lists the device call log. Each
 * test starts from YellowPagesTest.fresh() and seeds rows through DBManager or the call-log
 * provider. It then starts the screen and drives rows, menu and dialogs through the shared
 * helpers. The main looper only runs when the test calls idle() or runOneTask(), so work a click
 * posts happens only then. savedNames() reads the table back to check what a delete really
 * removed.
 */
package vn.co.meldatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.co.meldatro.ui.YellowPagesTest.click;
import static vn.co.meldatro.ui.YellowPagesTest.rows;
import static vn.co.meldatro.ui.YellowPagesTest.start;
import static vn.co.meldatro.ui.YellowPagesTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.co.meldatro.R;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.RecentCallsData;

@RunWith(RobolectricTestRunner.class)
public class RecentCallsTest {
	/**
	 * Fixed once per class load, and every seeded call date is an offset from it, so the expected
	 * date text in the first test is computed from the same value the row holds.
	 */
	private static final long NOW = System.currentTimeMillis();
	/**
	 * One hour in milliseconds (3600 * 1000).
	 */
	private static final long HOUR = 3600000L;

	private Context app;

	@Before
	public void setUp() {
		// Resets app state before each test, so rows from an earlier test do not show up in the
		// lists.
		YellowPagesTest.fresh();
		app = RuntimeEnvironment.getApplication();
	}

	/** Three calls in the app's own list, as MyDialer records them: Bob (newest), Carol, Alice. */
	private void addRecentCalls() {
		DBManager db = new DBManager(app);
		db.open();
		// Inserted out of date order (Alice, Bob, Carol), so a newest-first list shows the screen
		// sorts by date and not by insertion; types 2, 1 and 3 with 125, 30 and 0 seconds drive
		// the icon and duration checks in the first test.
		db.insertRecentCalls(recent("Alice", "+84912345678", 2, 125, NOW - 3 * HOUR));
		db.insertRecentCalls(recent("Bob", "0084987654321", 1, 30, NOW - HOUR));
		db.insertRecentCalls(recent("Carol", "+821012345678", 3, 0, NOW - 2 * HOUR));
		db.close();
	}

	/**
	 * Builds one row of the app's own table from the given column values.
	 */
	private static ContentValues recent(String name, String number, int type, long duration, long date) {
		ContentValues cv = new ContentValues();
		cv.put(RecentCallsData.FIELD_COMPOSITE_NAME, name);
		cv.put(RecentCallsData.FIELD_PHONENUMBER, number);
		cv.put(RecentCallsData.FIELD_TYPE, type);
		cv.put(RecentCallsData.FIELD_DURATION, duration);
		cv.put(RecentCallsData.FIELD_DATE, date);
		return cv;
	}

	/**
	 * Reads every stored name in cursor order, and the delete test expects that order to be newest
	 * first too; both cursor and DB are closed, so each check opens its own connection.
	 */
	private List<String> savedNames() {
		DBManager db = new DBManager(app);
		db.open();
		Cursor c = db.getAllRecentCalls();
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex(RecentCallsData.FIELD_COMPOSITE_NAME)));
		}
		c.close();
		db.close();
		return names;
	}

	/** Opens the options menu as the framework does and picks its only item. */
	private static void menu(Activity a) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		// Any screen passed here must offer exactly one menu item, or the test fails before
		// selecting it.
		assertEquals(1, menu.size());
		a.onOptionsItemSelected(menu.getItem(0));
		// Runs whatever the selection posted, such as starting an activity or showing a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(Activity a, int position) {
		// Child index equals list position only while every row is on screen, which holds for the
		// few rows these tests show.
		return ((ListView) a.findViewById(android.R.id.list)).getChildAt(position);
	}

	private static String text(View row, int id) {
		TextView t = row.findViewById(id);
		// Returns null for a view that is GONE or INVISIBLE, so assertNull means the field is
		// hidden, not merely empty.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	@Test
	public void listNewestFirstRedialsAndOpensDelete() {
		addRecentCalls();
		RecentCalls calls = start(RecentCalls.class, null);
		// Newest first: Bob (now - 1h), Carol (now - 2h), Alice (now - 3h).
		assertEquals(Arrays.asList("Bob", "Carol", "Alice"), rows(calls, R.id.recent_user_name));
		assertEquals(Arrays.asList("0084987654321", "+821012345678", "+84912345678"), rows(calls, R.id.recent_user_number));
		assertEquals(TFGlobal.getLocalTime(NOW - HOUR), text(row(calls, 0), R.id.recent_date));
		// Durations show as minutes and seconds: 30 s gives "0 min 30 sec" and 125 s gives "2 min
		// 5 sec".
		assertEquals("0 min 30 sec", text(row(calls, 0), R.id.recent_duration));
		// Carol's missed call with 0 seconds shows no duration.
		assertNull(text(row(calls, 1), R.id.recent_duration));
		assertEquals("2 min 5 sec", text(row(calls, 2), R.id.recent_duration));
		// Ordered by row: Bob's type 1 call is inbound, Carol's type 3 is missed and Alice's type
		// 2 is outbound.
		int[] icons = { R.drawable.ic_inbound_call, R.drawable.ic_missed_call, R.drawable.ic_outbound_call };
		for (int i = 0; i < 3; i++) {
			ImageView icon = row(calls, i).findViewById(R.id.ic_call_type);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}

		click(calls, 0);
		Intent dial = shadowOf(calls).getNextStartedActivity();
		assertEquals(MyDialer.class.getName(), dial.getComponent().getClassName());
		// The stored 0084987654321 is dialled as +84987654321, with the leading 00 turned into +.
		assertEquals("+84987654321", dial.getStringExtra("DNID"));
		assertEquals("Bob", dial.getStringExtra("NAME"));

		// The only menu item opens RecentCallsEdit with the delete title.
		menu(calls);
		Intent edit = shadowOf(calls).getNextStartedActivity();
		assertEquals(RecentCallsEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(app.getString(R.string.title_recents_del), edit.getStringExtra("title"));

		// One press of Back asks once whether to exit.
		calls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		calls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Runs anything the key events posted before the questions are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Launch.exitQuestions(app));
	}

	private RecentCallsEdit edit() {
		// Starts the delete screen with the same title extra that RecentCalls passes, as the first
		// test checks.
		return start(RecentCallsEdit.class, new Intent().putExtra("title", app.getString(R.string.title_recents_del)));
	}

	private static void delete(RecentCallsEdit edit, int button) {
		// Each delete press opens a new confirmation, so the latest dialog is the one this press
		// opened.
		edit.findViewById(R.id.btn_recent_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deleteCheckedRowsOrAllAfterConfirmation() throws Exception {
		addRecentCalls();
		final RecentCallsEdit one = edit();
		// Nothing is checked yet, so delete starts disabled.
		assertFalse(one.findViewById(R.id.btn_recent_delete).isEnabled());
		// Row 1 is Carol, the middle of the newest-first list.
		click(one, 1);
		assertTrue(((CheckBox) row(one, 1).findViewById(R.id.cb_select_item)).isChecked());
		delete(one, AlertDialog.BUTTON_NEGATIVE);
		// No keeps all three rows.
		assertEquals(3, savedNames().size());
		delete(one, AlertDialog.BUTTON_POSITIVE);
		// The screen finishes itself once the delete is done, so isFinishing() serves as the
		// completion signal.
		waitFor("delete done", () -> one.isFinishing());
		// Carol is gone, and Bob and Alice stay in newest-first order.
		assertEquals(Arrays.asList("Bob", "Alice"), savedNames());

		RecentCallsEdit cancelled = edit();
		// The select-all box checks every row, here both remaining ones.
		cancelled.findViewById(R.id.check_all_item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) row(cancelled, 1).findViewById(R.id.cb_select_item)).isChecked());
		cancelled.findViewById(R.id.btn_recent_cancel).performClick();
		assertTrue(cancelled.isFinishing());
		// Cancel finishes the screen without touching the table.
		assertEquals(2, savedNames().size());

		final RecentCallsEdit all = edit();
		// A click on the all-items row checks the select-all box itself.
		all.findViewById(R.id.allitem).performClick();
		assertTrue(((CheckBox) all.findViewById(R.id.check_all_item)).isChecked());
		delete(all, AlertDialog.BUTTON_POSITIVE);
		waitFor("delete all done", () -> all.isFinishing());
		// Delete all removed both remaining rows.
		assertEquals(0, savedNames().size());

		// The screen is destroyed (as by a rotation) while its delete still runs: every checked
		// row is deleted all the same, and the progress dialog goes with the screen.
		DBManager db = new DBManager(app);
		db.open();
		// 300 rows, dated an hour apart, are seeded for the delete to work through.
		for (int i = 0; i < 300; i++) {
			db.insertRecentCalls(recent("Caller " + i, "+8490000" + i, 2, i, NOW - i * HOUR));
		}
		db.close();
		// Built through a controller so the test can drive pause, stop and destroy itself.
		ActivityController<RecentCallsEdit> rotated = Robolectric.buildActivity(RecentCallsEdit.class,
				new Intent().putExtra("title", app.getString(R.string.title_recents_del))).setup();
		rotated.get().findViewById(R.id.allitem).performClick();
		rotated.get().findViewById(R.id.btn_recent_delete).performClick();
		// Shows the confirmation the delete button posted.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the Yes button: the delete starts
		// Captured right after the delete starts, so its state can be checked once the screen is
		// destroyed.
		Dialog progress = ShadowDialog.getLatestDialog();
		rotated.pause().stop().destroy();
		assertFalse(progress.isShowing());
		assertEquals(0, savedNames().size());
	}

	/**
	 * Writes one entry into the device call log through the content resolver; unlike recent(), the
	 * number comes first, and the name is last and may be null.
	 */
	private void addCall(String number, int type, long duration, long date, String name) {
		ContentValues cv = new ContentValues();
		cv.put(CallLog.Calls.NUMBER, number);
		cv.put(CallLog.Calls.TYPE, type);
		cv.put(CallLog.Calls.DURATION, duration);
		cv.put(CallLog.Calls.DATE, date);
		cv.put(CallLog.Calls.CACHED_NAME, name);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, cv);
	}

	/**
	 * Opens the filter dialog from the single menu item, picks an option by index and returns the
	 * numbers listed after the looper runs.
	 */
	private static List<String> filter(RecentIncomigCalls calls, int option) {
		menu(calls);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		shadowOf(Looper.getMainLooper()).idle();
		return rows(calls, R.id.recent_user_number);
	}

	@Test
	public void deviceLogShowsInternationalCallsFiltersAndDialsKnownCodes() {
		addCall("+84901234567", CallLog.Calls.INCOMING_TYPE, 65, NOW - HOUR, "Minh");
		addCall("0084123456", CallLog.Calls.MISSED_TYPE, 0, NOW - 2 * HOUR, null);
		addCall("+999123", CallLog.Calls.OUTGOING_TYPE, 10, NOW - 3 * HOUR, null);
		addCall("+82212345678", CallLog.Calls.OUTGOING_TYPE, 20, NOW - 4 * HOUR, null);
		addCall("0912345678", CallLog.Calls.INCOMING_TYPE, 30, NOW - 5 * HOUR, null);
		// Of the five entries, only the first three are listed, newest first; neither 0912345678
		// nor +82212345678 appears.
		RecentIncomigCalls calls = start(RecentIncomigCalls.class, null);
		List<String> international = Arrays.asList("+84901234567", "0084123456", "+999123");
		assertEquals(international, rows(calls, R.id.recent_user_number));
		// With no cached name, the row shows the number in the name field.
		assertEquals(Arrays.asList("Minh", "0084123456", "+999123"), rows(calls, R.id.recent_user_name));

		// The options map to call types: 1 keeps the incoming call (Minh), 2 the outgoing +999123,
		// 3 the missed 0084123456, and 0 shows all three again.
		assertEquals(Arrays.asList("+84901234567"), filter(calls, 1));
		assertEquals(Arrays.asList("+999123"), filter(calls, 2));
		assertEquals(Arrays.asList("0084123456"), filter(calls, 3));
		assertEquals(international, filter(calls, 0));

		click(calls, 0);
		Intent dial = shadowOf(calls).getNextStartedActivity();
		assertEquals(MyDialer.class.getName(), dial.getComponent().getClassName());
		assertEquals("+84901234567", dial.getStringExtra("DNID"));
		assertEquals("Minh", dial.getStringExtra("NAME"));

		click(calls, 2);
		// Tapping +999123 starts no dialer and shows the na_dial_num toast instead.
		assertNull(shadowOf(calls).getNextStartedActivity());
		assertEquals(app.getString(R.string.na_dial_num), ShadowToast.getTextOfLatestToast());
	}
}
