/*
 * Robolectric tests of the app's own contact screens. MyContacts lists the contacts in the app
 * database, filters them by a search box, dials on a tap, and opens AddContact, DeleteContacts and
 * a shortcut flow. Each activity is built on its own, so returnResult hands a callee's result code
 * and intent to the caller's onActivityResult by hand. What the caller does with the result is
 * checked through rows() on the database and shown() on the laid-out list. save() writes rows
 * straight through DBManager.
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
import android.widget.EditText;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import vn.co.meldatro.R;
import vn.co.meldatro.db.ContactsData;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.FavoritesData;
import vn.co.meldatro.stubs.Host;

/** The app's own contacts in MyContacts, AddContact, DeleteContacts, ContactsSearchActivity. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.install(app);
	}

	private void save(String name, String number) {
		// Contacts saved by hand carry an empty uid.
		save(name, number, "");
	}

	/** uid: the phone's contact id of a contact imported from the phone, "" for one saved by hand. */
	private void save(String name, String number, String uid) {
		DBManager db = new DBManager(app);
		db.open();
		// Only name, number and uid are set; the other fields are empty.
		db.insertContact(new ContactsData(-1, name, number, uid, "", "", "", "", ""));
		db.close();
	}

	/** The stored contacts as "name number;" in id order. */
	private String rows() {
		DBManager db = new DBManager(app);
		db.open();
		Cursor c = db.getAllContacts();
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(c.getColumnIndex(ContactsData.FIELD_DISPLAYNAME))).append(' ')
					.append(c.getString(c.getColumnIndex(ContactsData.FIELD_PHONENUMBER))).append(';');
		}
		c.close();
		db.close();
		return sb.toString();
	}

	private static List<String> shown(ListView list) {
		// Idles first so a filter or refresh posted to the looper has run and the rows are laid
		// out again. Only visible children are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((ContactsListView) list.getChildAt(i)).getUserName().getText().toString());
		}
		return names;
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views and adapters
		// exist on return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void returnResult(Activity caller, IntentForResult request, Activity callee) {
		// Passes the original request intent, so the caller sees the same request it started.
		// Calling this twice delivers the same result twice.
		shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	@Test
	public void listSearchDialAndRefreshOnReturn() {
		// No contacts: the options menu opens by itself, a window beside the activity's own.
		ActivityController<MyContacts> empty = Robolectric.buildActivity(MyContacts.class).setup();
		ShadowWindowManagerImpl windows = Shadow.extract(empty.get().getWindowManager());
		assertEquals(2, windows.getViews().size());
		empty.destroy();

		save("Alice", "+821011112222");
		save("홍길동", "+84901234567");
		ActivityController<MyContacts> tab = Robolectric.buildActivity(MyContacts.class).setup();
		MyContacts my = tab.get();
		ListView list = my.findViewById(R.id.mycontacts_list_view);
		EditText search = my.findViewById(R.id.mycontacts_search);
		assertEquals(Arrays.asList("Alice", "홍길동"), shown(list));
		// Hangul initials match syllable by syllable: 홍 starts with ㅎ and 길 with ㄱ.
		search.setText("ㅎㄱ");
		assertEquals(Arrays.asList("홍길동"), shown(list));
		// Lower-case "ali" matches Alice, so the search ignores case.
		search.setText("ali");
		assertEquals(Arrays.asList("Alice"), shown(list));
		// Tapping a row dials through MyDialer, with the number in DNID and the name in NAME.
		shadowOf(list).performItemClick(0);
		Intent dial = shadowOf(my).getNextStartedActivity();
		assertEquals(MyDialer.class.getName(), dial.getComponent().getClassName());
		assertEquals("+821011112222", dial.getStringExtra("DNID"));
		assertEquals("Alice", dial.getStringExtra("NAME"));
		search.setText("");
		assertEquals(Arrays.asList("Alice", "홍길동"), shown(list));

		// A contact added from the dialer's contact key shows when the contacts tab comes back.
		tab.pause();
		Dialer dialer = start(Dialer.class, null);
		for (char d : "84912345678".toCharArray()) {
			// Each key's id is looked up by its resource name, "dial_" followed by the digit.
			dialer.findViewById(app.getResources().getIdentifier("dial_" + d, "id", app.getPackageName())).performClick();
		}
		// The dialer's contact menu item opens AddContact with the typed number. The contact is
		// stored once the dialer gets AddContact's result back.
		dialer.onContextItemSelected(new RoboMenuItem(Dialer.MENU_OPTION_CONTACTS));
		IntentForResult addReq = shadowOf(dialer).getNextStartedActivityForResult();
		AddContact add = start(AddContact.class, addReq.intent);
		((EditText) add.findViewById(R.id.contact_name)).setText("Bob");
		add.findViewById(R.id.btn_prev).performClick();
		returnResult(dialer, addReq, add);
		tab.resume();
		// The new contact is last, following the stored order.
		assertEquals(Arrays.asList("Alice", "홍길동", "Bob"), shown(list));

		// The search runs over the contacts as they are now: the added one is found, a deleted one is not.
		search.setText("bob");
		assertEquals(Arrays.asList("Bob"), shown(list));
		search.setText("");
		shadowOf(my).clickMenuItem(MyContacts.MENU_OPTION_DELETE);
		IntentForResult delReq = shadowOf(my).getNextStartedActivityForResult();
		DeleteContacts del = openDelete(delReq);
		// Row 0 is Alice, the contact the "ali" search must no longer find.
		tick(del, 0);
		del.findViewById(R.id.ok).performClick();
		returnResult(my, delReq, del);
		search.setText("ali");
		assertEquals(Arrays.asList(), shown(list));
	}

	@Test
	public void addWithCountryRefuseDuplicateAndEdit() {
		save("Alice", "+821011112222");
		MyContacts my = start(MyContacts.class, null);
		my.findViewById(R.id.mybtn_add_contact).performClick();
		IntentForResult addReq = shadowOf(my).getNextStartedActivityForResult();
		AddContact add = start(AddContact.class, addReq.intent);
		add.findViewById(R.id.lay_country).performClick();
		IntentForResult countryReq = shadowOf(add).getNextStartedActivityForResult();
		CountryList country = start(CountryList.class, countryReq.intent);
		((EditText) country.findViewById(R.id.country_search)).setText("Vietnam");
		shadowOf(Looper.getMainLooper()).idle();
		// After the search, the first row is the country picked. Its result sets AddContact's
		// country code.
		shadowOf((ListView) country.findViewById(R.id.country_list_view)).performItemClick(0);
		returnResult(add, countryReq, country);
		((EditText) add.findViewById(R.id.contact_name)).setText("Bob");
		((EditText) add.findViewById(R.id.etxt_phone_number)).setText("901234567");
		add.findViewById(R.id.btn_prev).performClick();
		returnResult(my, addReq, add);
		assertEquals("Alice +821011112222;Bob +84901234567;", rows());

		// The same name and number again: a toast, nothing stored.
		returnResult(my, addReq, add);
		assertEquals("Bob(+84901234567) : " + app.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals("Alice +821011112222;Bob +84901234567;", rows());

		// Edit opens the editor on that row, country split off; saving changes only that row.
		ListView list = my.findViewById(R.id.mycontacts_list_view);
		assertEquals(Arrays.asList("Alice", "Bob"), shown(list));
		// The edit button on row 1 opens AddContact for that contact. The stored "+84901234567"
		// comes back split into country code "+84" and local part "901234567".
		list.getChildAt(1).findViewById(R.id.mycontact_edit).performClick();
		IntentForResult editReq = shadowOf(my).getNextStartedActivityForResult();
		AddContact edit = start(AddContact.class, editReq.intent);
		assertEquals("+84", ((TextView) edit.findViewById(R.id.txt_country_code)).getText().toString());
		assertEquals("901234567", ((EditText) edit.findViewById(R.id.etxt_phone_number)).getText().toString());
		((EditText) edit.findViewById(R.id.contact_name)).setText("Bobby");
		edit.findViewById(R.id.btn_prev).performClick();
		returnResult(my, editReq, edit);
		// Saving the edit changes the name of the existing row in place. No row is added, and the
		// row keeps its position.
		assertEquals("Alice +821011112222;Bobby +84901234567;", rows());
		assertEquals(Arrays.asList("Alice", "Bobby"), shown(list));
	}

	private DeleteContacts openDelete(IntentForResult request) {
		DeleteContacts del = start(DeleteContacts.class, request.intent);
		// Lets the list fill before rows are ticked.
		shadowOf(Looper.getMainLooper()).idle();
		return del;
	}

	private static void tick(DeleteContacts del, int row) {
		ListView list = del.findViewById(R.id.contacts_list_view);
		shadowOf(Looper.getMainLooper()).idle();
		// row counts laid-out children, so under a search it indexes the filtered rows.
		list.getChildAt(row).findViewById(R.id.contacts_select).performClick();
	}

	@Test
	public void deleteCheckedSearchedOrAll() {
		save("Alice", "+8211");
		save("Bob", "+8222");
		save("Carol", "+8233");
		save("Dave", "+8244");
		MyContacts my = start(MyContacts.class, null);
		shadowOf(my).clickMenuItem(MyContacts.MENU_OPTION_DELETE);
		IntentForResult req = shadowOf(my).getNextStartedActivityForResult();

		DeleteContacts del = openDelete(req);
		tick(del, 1);
		// Cancel finishes the screen, and the ticked row survives.
		del.findViewById(R.id.cancel).performClick();
		assertTrue(del.isFinishing());
		assertEquals("Alice +8211;Bob +8222;Carol +8233;Dave +8244;", rows());

		del = openDelete(req);
		tick(del, 1);
		// Ticking row 1 and pressing ok removes Bob. After the result is returned, MyContacts'
		// list also drops him.
		del.findViewById(R.id.ok).performClick();
		returnResult(my, req, del);
		assertEquals("Alice +8211;Carol +8233;Dave +8244;", rows());
		assertEquals(Arrays.asList("Alice", "Carol", "Dave"), shown((ListView) my.findViewById(R.id.mycontacts_list_view)));

		del = openDelete(req);
		((EditText) del.findViewById(R.id.mycontacts_search)).setText("car");
		tick(del, 0);
		del.findViewById(R.id.ok).performClick();
		assertEquals("Alice +8211;Dave +8244;", rows());

		del = openDelete(req);
		del.findViewById(R.id.select_all).performClick();
		del.findViewById(R.id.ok).performClick();
		assertEquals("", rows());
	}

	@Test
	public void deleteScreenTapReturnsTheTappedContact() {
		save("Alice", "+8211");
		// Carol's uid is the id of a phone contact with two numbers. The app row keeps a number in
		// +82 form.
		save("Carol", "+821011112222", ContactsImportTest.device(app, "Carol", "010-1111-2222", "010-3333-4444"));
		MyContacts my = start(MyContacts.class, null);
		shadowOf(my).clickMenuItem(MyContacts.MENU_OPTION_DELETE);
		IntentForResult req = shadowOf(my).getNextStartedActivityForResult();

		// A contact saved by hand has no phone contact: an alert, and the screen stays.
		DeleteContacts del = openDelete(req);
		// Row 0 has an empty uid: an alert with no_contacts is shown, and the screen stays open.
		shadowOf((ListView) del.findViewById(R.id.contacts_list_view)).performItemClick(0);
		assertFalse(del.isFinishing());
		assertEquals(app.getString(R.string.no_contacts), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A phone contact with two numbers: the tapped row's contact and number come back.
		del = openDelete(req);
		shadowOf((ListView) del.findViewById(R.id.contacts_list_view)).performItemClick(1);
		assertTrue(del.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(del).getResultCode());
		assertEquals("Carol", shadowOf(del).getResultIntent().getStringExtra(FavoritesData.FIELD_DISPLAYNAME));
		// The number returned is the one on the tapped app row, "+821011112222". It is not one of
		// the phone contact's own numbers.
		assertEquals("+821011112222", shadowOf(del).getResultIntent().getStringExtra(FavoritesData.FIELD_PHONENUMBER));
	}

	@Test
	public void searchScreenShowsMatches() {
		save("Alice", "+8211");
		save("Bob", "+8222");
		save("Albert", "+8233");
		ContactsSearchActivity screen = start(ContactsSearchActivity.class, null);
		((EditText) screen.findViewById(R.id.contacts_search_text)).setText("Al");
		// "Al" keeps Alice and Albert in saved order and drops Bob.
		assertEquals(Arrays.asList("Alice", "Albert"), shown((ListView) screen.findViewById(R.id.contacts_search_list_view)));
	}

	@Test
	public void shortcutForwardsToDialer() {
		save("Alice", "+821011112222");
		// When asked to create a shortcut, tapping a contact asks for confirmation. The positive
		// button sets the result to a name "name:number" plus a launch intent.
		MyContacts my = start(MyContacts.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		// Called for its idle, so the rows exist before the tap.
		shown((ListView) my.findViewById(R.id.mycontacts_list_view));
		shadowOf((ListView) my.findViewById(R.id.mycontacts_list_view)).performItemClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(my).getResultCode());
		Intent result = shadowOf(my).getResultIntent();
		assertEquals("Alice:+821011112222", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Launching MyContacts with the shortcut's intent goes straight to MyDialer with that
		// contact and finishes the screen.
		MyContacts launched = start(MyContacts.class, shortcut);
		Intent dial = shadowOf(launched).getNextStartedActivity();
		assertEquals(MyDialer.class.getName(), dial.getComponent().getClassName());
		assertEquals("+821011112222", dial.getStringExtra("DNID"));
		assertEquals("Alice", dial.getStringExtra("NAME"));
		assertTrue(launched.isFinishing());
	}
}
