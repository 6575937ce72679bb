/*
 * Robolectric tests that read the phone's contacts into the app. SyncContacts copies them into the
 * app's contacts (mode 1) or into favorite slots (mode 0), and SelectContacts picks one phone
 * contact and returns it. device() writes raw contacts and their name and number data rows through
 * the content resolver, where the activities read them. rows() dumps the app database for
 * comparison. sync() starts SyncContacts and idles the main looper until its reader thread has set
 * the list's adapter.
 */
package vn.co.meldatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import vn.co.meldatro.R;
import vn.co.meldatro.db.ContactsData;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.FavoritesData;
import vn.co.meldatro.stubs.Host;

/** The phone's contacts imported by SyncContacts and picked in SelectContacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsImportTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Runs on the application of each test before any activity is built from it.
		Host.install(app);
	}

	/** A contact of the phone with the given mobile numbers; returns its id. */
	static String device(Context app, String name, String... numbers) {
		ContentResolver cr = app.getContentResolver();
		// Inserting an empty raw contact returns a uri ending in the new id. Every data row below
		// links to it through RAW_CONTACT_ID, and the returned string is what SelectContacts
		// reports as FIELD_UID.
		long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		// The structured-name row alone gives the contact its display name. With no numbers given,
		// this is the only data row, and such a contact is expected not to be listed.
		v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(ContactsContract.Data.CONTENT_URI, v);
		for (String number : numbers) {
			v = new ContentValues();
			v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
			v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			v.put(Phone.NUMBER, number);
			// Every number is stored as a mobile number.
			v.put(Phone.TYPE, Phone.TYPE_MOBILE);
			cr.insert(ContactsContract.Data.CONTENT_URI, v);
		}
		return Long.toString(raw);
	}

	/** The stored contacts, or favorites as "slot:name number;", in their order. */
	private String rows(boolean favorites) {
		DBManager db = new DBManager(app);
		db.open();
		Cursor c = favorites ? db.getAllFavorites() : db.getAllContacts();
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			if (favorites) {
				sb.append(c.getInt(c.getColumnIndex(FavoritesData.FIELD_FID))).append(':');
			}
			sb.append(c.getString(c.getColumnIndex(ContactsData.FIELD_DISPLAYNAME))).append(' ')
					.append(c.getString(c.getColumnIndex(ContactsData.FIELD_PHONENUMBER))).append(';');
		}
		c.close();
		db.close();
		return sb.toString();
	}

	/** Starts SyncContacts and waits for its reader thread to fill the list. */
	private static SyncContacts sync(Intent intent) throws InterruptedException {
		SyncContacts sync = Robolectric.buildActivity(SyncContacts.class, intent).setup().get();
		ListView list = sync.findViewById(R.id.contacts_list_view);
		// Waits up to 10 s. Idling runs whatever the reader posts to the main thread, and the
		// sleep gives the thread time to read. The idle after the loop lays out the rows once the
		// adapter exists. If the deadline passes, the assertion fails.
		long deadline = System.currentTimeMillis() + 10000;
		while (list.getAdapter() == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("the phone's contacts were not read", list.getAdapter());
		return sync;
	}

	private static List<String> shown(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Only laid-out children are read, so rows scrolled out of view are not included.
		for (int i = 0; i < list.getChildCount(); i++) {
			ContactsSelectListView row = (ContactsSelectListView) list.getChildAt(i);
			rows.add(row.getUserName().getText() + " " + row.getUserPhone().getText());
		}
		return rows;
	}

	@Test
	public void importIntoContactsAndFavoritesSkippingDuplicates() throws Exception {
		device(app, "Carol", "010-1234-5678");
		device(app, "Dave", "+84 90 111 2222");
		// A contact with no numbers, which must produce no row.
		device(app, "NoPhone");
		DBManager db = new DBManager(app);
		db.open();
		// Dave is already among the app's contacts, with the number in the form an import stores
		// it. This makes importing Dave hit the duplicate check.
		db.insertContact(new ContactsData(-1, "Dave", "+84901112222", "", "", "", "", "", ""));
		// Favorite slots 0 and 2 are taken, so slot 1 is the lowest free one.
		db.insertFavorites(new FavoritesData(0, "Eve", "+8255", "", "", "", "", "", ""));
		db.insertFavorites(new FavoritesData(2, "Dave", "+84901112222", "", "", "", "", "", ""));
		db.close();

		// Mode 1, from the contacts' menu: into the app's contacts.
		MyContacts my = Robolectric.buildActivity(MyContacts.class).setup().get();
		shadowOf(my).clickMenuItem(MyContacts.MENU_OPTION_SYNC);
		IntentForResult req = shadowOf(my).getNextStartedActivityForResult();
		SyncContacts sync = sync(req.intent);
		ListView list = sync.findViewById(R.id.contacts_list_view);
		assertEquals(Arrays.asList("Carol +82 10-1234-5678", "Dave +84 901 112 222"), shown(list));
		// The search over the adapter returns matching positions: Dave is at index 1.
		assertEquals(Arrays.asList(1), ((ContactsIntCallAdapter) list.getAdapter()).getSearchItem("Dave"));
		// The add button opens the phone's contact editor on an insert, not an import.
		sync.findViewById(R.id.mybtn_add_contact).performClick();
		Intent editor = shadowOf(sync).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, editor.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, editor.getData());
		sync.findViewById(R.id.select_all).performClick();
		// With all rows checked, Dave has the same name and number as a stored row. It is reported
		// in a toast and not stored, so only Carol is appended after the existing Dave.
		sync.findViewById(R.id.ok).performClick();
		assertEquals("Dave(+84901112222) : " + app.getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals("Dave +84901112222;Carol +821012345678;", rows(false));
		assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());

		// Mode 0, from the favorites' menu: into the first free slots.
		Favorites favorites = Robolectric.buildActivity(Favorites.class).setup().get();
		shadowOf(favorites).clickMenuItem(Favorites.MENU_OPTION_SYNC_CONTACT);
		sync = sync(shadowOf(favorites).getNextStartedActivityForResult().intent);
		sync.findViewById(R.id.select_all).performClick();
		sync.findViewById(R.id.ok).performClick();
		// Only Carol is new and takes slot 1. Dave already holds slot 2 with the same number and
		// gets no second row.
		assertEquals("0:Eve +8255;1:Carol +821012345678;2:Dave +84901112222;", rows(true));

		// Searching, select all checks the matched row, which then reads as selected.
		sync = sync(new Intent(app, SyncContacts.class).putExtra("mode", 1));
		list = sync.findViewById(R.id.contacts_list_view);
		((EditText) sync.findViewById(R.id.mycontacts_search)).setText("Dave");
		sync.findViewById(R.id.select_all).performClick();
		assertTrue(((ContactsIntSearchAdapter) list.getAdapter()).isSelectable(0));

		// Leaving the screen (e.g. on rotation) once the reader thread has read the contacts but
		// before the screen has shown them.
		ActivityController<SyncContacts> leaving = Robolectric.buildActivity(SyncContacts.class,
				new Intent(app, SyncContacts.class).putExtra("mode", 1)).create();
		for (int i = 0; i < 500 && !leaving.get().handler.hasMessages(2); i++) {
			Thread.sleep(20);
		}
		leaving.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickDeviceContactWithOneNumber() {
		// With no phone contacts the list is empty.
		SelectContacts select = Robolectric.buildActivity(SelectContacts.class).setup().get();
		ListView list = select.findViewById(R.id.contacts_list_view);
		// No phone contacts, so the adapter is empty.
		assertEquals(0, list.getAdapter().getCount());

		String carol = device(app, "Carol", "010-1234-5678");
		device(app, "Dave", "+84 90 111 2222", "+84 90 333 4444");
		device(app, "김민수", "010-5555-6666");
		select = Robolectric.buildActivity(SelectContacts.class).setup().get();
		list = select.findViewById(R.id.contacts_list_view);
		// Lets the list lay out its rows before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		// Each section shows its own names; names under no Hangul initial fall in the extra
		// section, which comes last.
		assertEquals(5, list.getChildCount());
		// Rows are section headers followed by their names: ㄱ, 김민수, the extra section 기타, Carol,
		// Dave. Position 3 is therefore Carol.
		assertEquals("ㄱ", list.getAdapter().getItem(0));
		assertEquals("김민수", ((ContactsItem) list.getAdapter().getItem(1)).getUserData(0));
		assertEquals("기타", list.getAdapter().getItem(2));
		assertEquals("Dave", ((ContactsItem) list.getAdapter().getItem(4)).getUserData(0));
		shadowOf(list).performItemClick(3);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		Intent result = shadowOf(select).getResultIntent();
		assertEquals("Carol", result.getStringExtra(FavoritesData.FIELD_DISPLAYNAME));
		// The number comes back as written on the phone, not in the +82 form the sync screen
		// shows. The uid is the raw contact id that device() returned.
		assertEquals("010-1234-5678", result.getStringExtra(FavoritesData.FIELD_PHONENUMBER));
		assertEquals(carol, result.getStringExtra(FavoritesData.FIELD_UID));
	}
}
