package vn.co.meldatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vn.co.meldatro.R;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.FavoritesData;
import vn.co.meldatro.stubs.Host;
import vn.co.meldatro.utils.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	private Application app;
	private Favorites fav;
	private GridView grid;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.install(app);
		// TFGlobal keeps its prefs in a static that outlives the test's application.
		TFGlobal.MyPrefs = new AppPrefs(app);
	}

	@Test
	public void favoritesGrid() throws Exception {
		ContactsImportTest.device(app, "Anna", "+84901234567", "+84909876543");
		open();

		// An empty slot: its menu "by hand" -> AddContact fills that slot.
		addByHand(5, "Bob", "1012345678");
		assertEquals("+821012345678", slot(5)[1]);
		assertEquals("Bob", slot(5)[0]);

		// Options menu "from phone contacts": SyncContacts (mode 0) fills the first free slot.
		shadowOf(fav).clickMenuItem(Favorites.MENU_OPTION_SYNC_CONTACT);
		IntentForResult sync = next();
		SyncContacts sc = Robolectric.buildActivity(SyncContacts.class, sync.intent).setup().get();
		ListView list = (ListView) sc.findViewById(R.id.contacts_list_view);
		long deadline = System.currentTimeMillis() + 10000;
		while (list.getAdapter() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
		}
		sc.findViewById(R.id.select_all).performClick();
		sc.findViewById(R.id.ok).performClick();
		result(sc, sync);
		assertEquals("Anna", slot(0)[0]);
		assertEquals("+84901234567", slot(0)[1]);
		// Anna's second number takes the next free slot, under the same contact ID.
		assertEquals("+84909876543", slot(1)[1]);
		assertEquals(slot(0)[2], slot(1)[2]);

		// Edit mode: a filled slot opens AddContact with its data; the new name updates that slot.
		shadowOf(fav).clickMenuItem(Favorites.MENU_OPTION_EDIT);
		tap(5);
		IntentForResult edit = next();
		assertEquals("Bob", edit.intent.getStringExtra("name"));
		addContact(edit, "Bobby", null);
		assertEquals("Bobby", slot(5)[0]);
		assertEquals("+821012345678", slot(5)[1]);

		// Delete one: asks, removes only that slot, also where two slots share one contact ID.
		shadowOf(fav).clickMenuItem(Favorites.MENU_OPTION_DELETE);
		tap(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(slot(1)[2]);
		assertEquals("+84901234567", slot(0)[1]);
		tap(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(slot(0)[2]);
		assertEquals("Bobby", slot(5)[0]);

		// View mode: a tap calls the slot's number with its name.
		fav.findViewById(R.id.ok).performClick();
		tap(5);
		Intent call = shadowOf(fav).getNextStartedActivity();
		assertEquals(MyDialer.class.getName(), call.getComponent().getClassName());
		assertEquals("+821012345678", call.getStringExtra("DNID"));
		assertEquals("Bobby", call.getStringExtra("NAME"));
		// The options menu's add after that tap fills the first free slot, not the tapped one.
		shadowOf(fav).clickMenuItem(Favorites.MENU_OPTION_ADD);
		addContact(next(), "Carl", "1099999999");
		assertEquals("Carl", slot(0)[0]);
		assertEquals("Bobby", slot(5)[0]);

		// Help opens the help page.
		shadowOf(fav).clickMenuItem(Favorites.MENU_OPTION_HELP);
		Intent help = shadowOf(fav).getNextStartedActivity();
		assertEquals(MyWebView.class.getName(), help.getComponent().getClassName());
		assertEquals(AppPrefs.DEFACUT_HELP, help.getStringExtra("start_url"));

		// Delete all empties the grid.
		shadowOf(fav).clickMenuItem(Favorites.MENU_OPTION_DELETE_ALL);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		for (int i = 0; i < 64; i++) {
			assertNull(slot(i)[2]);
		}
	}

	@Test
	public void duplicatesAndFullGridAreRefused() throws Exception {
		open();
		addByHand(0, "Bob", "1012345678");
		addByHand(1, "Carl", "1099999999");
		// The same name and number again: a notice, the chosen slot stays empty.
		addByHand(2, "Bob", "1012345678");
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.already_exists)));
		assertNull(slot(2)[2]);
		// An edit into an existing name and number: a notice, the slot keeps its data.
		shadowOf(fav).clickMenuItem(Favorites.MENU_OPTION_EDIT);
		tap(1);
		ShadowToast.reset();
		addContact(next(), "Bob", "1012345678");
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.already_exists)));
		assertEquals("Carl", slot(1)[0]);

		// All 64 slots taken: an add from the menu finds no slot and stores nothing.
		DBManager db = new DBManager(app);
		db.open();
		for (int i = 2; i < 64; i++) {
			db.insertFavorites(new FavoritesData(i, "N" + i, "+8210" + i, "u" + i, "", "", "", "", ""));
		}
		open();
		shadowOf(fav).clickMenuItem(Favorites.MENU_OPTION_ADD);
		addContact(next(), "Dave", "1077777777");
		assertEquals(64, db.getFavoritesCount());
		db.close();
	}

	private void open() {
		fav = Robolectric.buildActivity(Favorites.class).setup().get();
		grid = (GridView) fav.findViewById(R.id.favorites_list_view);
		idle();
	}

	private void addByHand(int pos, String name, String number) {
		tap(pos);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		addContact(next(), name, number);
	}

	private IntentForResult next() {
		return shadowOf(fav).getNextStartedActivityForResult();
	}

	/** Runs AddContact for the request, types name (and number, if given) and saves. */
	private void addContact(IntentForResult req, String name, String number) {
		assertEquals(AddContact.class.getName(), req.intent.getComponent().getClassName());
		AddContact a = Robolectric.buildActivity(AddContact.class, req.intent).setup().get();
		((EditText) a.findViewById(R.id.contact_name)).setText(name);
		if (number != null) {
			((EditText) a.findViewById(R.id.etxt_phone_number)).setText(number);
		}
		a.findViewById(R.id.btn_prev).performClick();
		result(a, req);
	}

	private void result(Activity a, IntentForResult req) {
		assertTrue(a.isFinishing());
		shadowOf(fav).receiveResult(req.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		idle();
	}

	private void tap(int pos) {
		grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
		idle();
	}

	private String[] slot(int pos) {
		return ((FavoritesItem) grid.getAdapter().getItem(pos)).getUserData();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
