/*
 * Robolectric tests of the yellow-pages screens: browsing from YellowPageMain through YellowPage
 * sub-categories to YPCategory entry lists, searching, calling an entry's number, the back-key
 * exit question, and updating the directory database, both to a complete newer version and after a
 * cut download. Before every test, fresh hands the new Robolectric application to Host.install.
 * Each screen is built with start, and the next screen is opened with follow, which takes the
 * intent the current screen recorded and builds that activity itself. Lists are read and tapped
 * through their child row views (rows, click), and background results are awaited with waitFor,
 * which drains the main looper and polls a condition for up to 30 seconds.
 */
package vn.co.meldatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.co.meldatro.R;
import vn.co.meldatro.stubs.Host;
import vn.co.meldatro.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class YellowPagesTest {
	/**
	 * Top-level category names as YellowPageMain lists them in the default language; the browse
	 * test shows that start_lang "0" gives Korean names instead.
	 */
	private static final List<String> MAIN = Arrays.asList("Restaurants", "Hospitals", "Embassies", "Travel agencies");

	@Before
	public void setUp() {
		fresh();
	}

	/** Shared, like the helpers below, with RecentCallsTest. */
	static void fresh() {
		Host.install(RuntimeEnvironment.getApplication());
	}

	/**
	 * setup() creates, starts and resumes the activity; the looper is then idled so work it
	 * posted, such as filling its list, runs before the caller reads the screen.
	 */
	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Starts the activity that the given one has just started, after checking its class. */
	private static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Robolectric records started intents instead of launching them, so the next one is taken
		// from the shadow; if nothing was started it is null and the next line throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	/**
	 * Collects the text of the textId view in each child row, in screen order; only rows laid out
	 * as children are seen, so a full count needs ListView.getCount instead.
	 */
	static List<String> rows(Activity a, int textId) {
		ListView list = a.findViewById(android.R.id.list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return out;
	}

	/**
	 * position serves both as child index and as adapter position, which agree only while the list
	 * is scrolled to its top.
	 */
	static void click(Activity a, int position) {
		ListView list = a.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/**
	 * Each round first drains the main looper so results posted back from other threads are
	 * delivered, then checks done, then sleeps 20 ms; after 30 s the assertion fails with what as
	 * its message.
	 */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue(what, System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	@Test
	public void browseOpensSubCategoriesOrEntries() {
		YellowPageMain main = start(YellowPageMain.class, null);
		assertEquals(MAIN, rows(main, R.id.category_name));

		// Restaurants has sub-categories, so it opens YellowPage; Embassies, tapped next, has none
		// and opens YPCategory directly with CategoryID "301".
		click(main, 0);
		YellowPage sub = follow(main, YellowPage.class);
		assertEquals(Arrays.asList("Korean food", "Vietnamese noodles", "Cafes"), rows(sub, R.id.category_name));
		click(sub, 2);
		YPCategory cafes = follow(sub, YPCategory.class);
		assertEquals(Arrays.asList("Hanoi Cafe"), rows(cafes, R.id.contact_name));

		click(main, 2);
		YPCategory embassies = follow(main, YPCategory.class);
		assertEquals("301", embassies.getIntent().getStringExtra("CategoryID"));
		assertEquals(Arrays.asList("Korean Embassy", "Consulate General"), rows(embassies, R.id.contact_name));

		// The new language is checked on a newly started YellowPageMain, not on the one already
		// built.
		TFGlobal.MyPrefs.setPreferenceStringValue("start_lang", "0");
		assertEquals("음식점", rows(start(YellowPageMain.class, null), R.id.category_name).get(0));
	}

	@Test
	public void searchOpensEntriesAndFiltersLive() {
		YellowPageMain main = start(YellowPageMain.class, null);
		((EditText) main.findViewById(R.id.contacts_search)).setText("hospital");
		main.findViewById(R.id.btn_yp_search).performClick();
		YPCategory found = follow(main, YPCategory.class);
		// A search result is shown as a YPCategory whose CategoryID is "0", not the id of a real
		// category.
		assertEquals("0", found.getIntent().getStringExtra("CategoryID"));
		assertEquals(Arrays.asList("Korea Hospital", "Saigon International Hospital"), rows(found, R.id.contact_name));

		// The first cursor is kept so the test can check it is closed once the filter replaces it
		// with a new one.
		Cursor shown = ((CursorAdapter) found.getListAdapter()).getCursor();
		((EditText) found.findViewById(R.id.contacts_search)).setText("saigon");
		// The filtered list is only there after the looper runs the work queued by the text
		// change.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Saigon International Hospital"), rows(found, R.id.contact_name));
		assertTrue("the replaced search cursor is released", shown.isClosed());
		((EditText) found.findViewById(R.id.contacts_search)).setText("");
		shadowOf(Looper.getMainLooper()).idle();
		// An empty filter brings back every entry; getCount reads the adapter, so all 11 are
		// counted even if not all are laid out.
		assertEquals(11, ((ListView) found.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void callOneNumberDirectlyOrPickOneOfSeveral() {
		Intent korean = new Intent().putExtra("CategoryID", "101").putExtra("CategoryName", "Korean food");
		YPCategory entries = start(YPCategory.class, korean);
		assertEquals(Arrays.asList("Seoul Restaurant", "Busan Galbi"), rows(entries, R.id.contact_name));

		// Busan Galbi has one number, so the tap starts ACTION_CALL at once; Seoul Restaurant has
		// several and first shows a picker with three items.
		click(entries, 1);
		Intent call = shadowOf(entries).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02839104567", call.getDataString());

		click(entries, 0);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, picker.getListView().getAdapter().getCount());
		// Choosing the second item calls that item's number, 0903123456.
		shadowOf(picker).clickOnItem(1);
		call = shadowOf(entries).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0903123456", call.getDataString());
	}

	/** Back on the yellow-pages tab: the key goes to YellowPageMain, whose exit question shows once. */
	@Test
	public void backOnYellowPagesTabAsksOnceToExit() {
		Application app = Launch.app("mynumber", "0101234567", "start_screen", "0");
		SudaMain main = Launch.main(Launch.intro(app)).get();
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(tab instanceof YellowPageMain);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Launch.settle();
		assertEquals(1, Launch.exitQuestions(app));
	}

	@Test
	public void updateDownloadsNewerDirectoryThenHeaderStaysHidden() throws Exception {
		final YellowPageMain main = start(YellowPageMain.class, null);
		final View header = main.findViewById(R.id.header);
		// The header appears only after an asynchronous version check, so a single idle is not
		// enough.
		waitFor("update header", () -> header.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.yp_new), ((TextView) main.findViewById(R.id.yp_text)).getText().toString());

		main.findViewById(R.id.update_yp).performClick();
		// The stored version changes before the list reloads, so the list is polled separately
		// until the new database's fifth category shows.
		waitFor("switched", () -> "1.1.0".equals(TFGlobal.MyPrefs.getPreferenceStringValue("wc_yp_version")));
		waitFor("new directory listed", () -> rows(main, R.id.category_name).size() == 5);
		assertEquals("New category", rows(main, R.id.category_name).get(4));
		assertEquals("WCYP-1.1.0", TFGlobal.MyPrefs.getPreferenceStringValue("yp_name"));
		assertEquals("1.1.0", TFGlobal.MyPrefs.getPreferenceStringValue("wc_yp_version"));
		assertEquals(View.GONE, header.getVisibility());

		// A screen started after the update checks the version again; it must answer up to date,
		// keep the header hidden and list the downloaded five categories.
		final YellowPageMain again = start(YellowPageMain.class, null);
		final TextView text = again.findViewById(R.id.yp_text);
		waitFor("version answer", () -> text.getText().toString().equals(again.getString(R.string.yp_uptodate)));
		assertEquals(View.GONE, again.findViewById(R.id.header).getVisibility());
		assertEquals(5, rows(again, R.id.category_name).size());
	}

	/**
	 * The download ends short of the size reqNewWCYP.php announced (the connection drops): both
	 * screens keep the directory they have, close the progress and tell the user.
	 */
	@Test
	public void cutDownloadKeepsDirectoryAndTellsUser() throws Exception {
		// Copies the first half of WCYP.db from StubServer.dataDir() into a temporary directory; a
		// 40000-byte file, for example, gives a 20000-byte copy.
		byte[] db = Files.readAllBytes(new File(StubServer.dataDir(), "WCYP.db").toPath());
		File cut = Files.createTempDirectory("wcyp").toFile();
		Files.write(new File(cut, "WCYP.db").toPath(), Arrays.copyOf(db, db.length / 2));
		final YellowPageMain main = start(YellowPageMain.class, null);
		waitFor("update header", () -> main.findViewById(R.id.header).getVisibility() == View.VISIBLE);
		// Both screens wait for their own update header before the data directory is switched, so
		// each has already been offered the newer version.
		click(main, 1);
		final YellowPage hospitals = follow(main, YellowPage.class);
		waitFor("update header", () -> hospitals.findViewById(R.id.header).getVisibility() == View.VISIBLE);

		// Cleared in finally so the cut directory does not outlast this test, even when an
		// assertion fails.
		System.setProperty("stubs.data", cut.getPath());
		try {
			for (Activity screen : new Activity[] { main, hospitals }) {
				List<String> before = rows(screen, R.id.category_name);
				// Reset before each screen's click so the toast check sees only the toast from
				// that screen's update.
				ShadowToast.reset();
				screen.findViewById(R.id.update_yp).performClick();
				Launch.settle();
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
				assertEquals(screen.getString(R.string.network_notok), ShadowToast.getTextOfLatestToast());
				assertEquals("WCYP.db", TFGlobal.MyPrefs.getPreferenceStringValue("yp_name"));
				assertEquals("1.0.0", TFGlobal.MyPrefs.getPreferenceStringValue("wc_yp_version"));
				assertEquals(before, rows(screen, R.id.category_name));
			}
		} finally {
			System.clearProperty("stubs.data");
			// The file goes first because File.delete does not remove a directory that still has
			// entries.
			new File(cut, "WCYP.db").delete();
			cut.delete();
		}
	}

	@Test
	public void updateFromSubCategoriesKeepsThatScreensSubCategories() throws Exception {
		YellowPageMain main = start(YellowPageMain.class, null);
		click(main, 1);
		final YellowPage hospitals = follow(main, YellowPage.class);
		final View header = hospitals.findViewById(R.id.header);
		waitFor("update header", () -> header.getVisibility() == View.VISIBLE);

		// The adapter from before the update; a different adapter object shows the screen has
		// reloaded from the new database.
		final ListAdapter bundled = hospitals.getListAdapter();
		hospitals.findViewById(R.id.update_yp).performClick();
		waitFor("switched", () -> "1.1.0".equals(TFGlobal.MyPrefs.getPreferenceStringValue("wc_yp_version")));
		waitFor("new directory listed", () -> hospitals.getListAdapter() != bundled);
		// After the reload the screen still shows Hospitals' sub-categories, now from the new
		// database, not the main categories.
		assertEquals(Arrays.asList("General hospitals", "Dental clinics", "Pharmacies"), rows(hospitals, R.id.category_name));
	}
}
