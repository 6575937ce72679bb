/*
 * Stands in for the device's contacts provider (authority com.android.contacts, ContactsContract),
 * which Robolectric does not have. A small in-memory SQLite store: one table of raw contacts, each
 * also being its own aggregated contact (contact _id = raw contact _id), and one data table (names,
 * phone numbers, photos), read through views that carry the real ContactsContract column names so
 * the app's own selection and sort strings work. Serves the URIs the app uses: Contacts.CONTENT_URI
 * (and contacts/#, contacts/#/photo), RawContacts.CONTENT_URI, Data.CONTENT_URI,
 * CommonDataKinds.Phone.CONTENT_URI; insert, update and delete through them and applyBatch.
 */
package vn.co.meldatro.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

public class ContactsProviderStub extends ContentProvider {
	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_ID_PHOTO = 3;
	private static final int RAW_CONTACTS = 4;
	private static final int RAW_CONTACTS_ID = 5;
	private static final int DATA = 6;
	private static final int DATA_ID = 7;
	private static final int PHONES = 8;
	private static final int PHONES_ID = 9;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(a, "contacts/#/" + ContactsContract.Contacts.Photo.CONTENT_DIRECTORY, CONTACTS_ID_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/#", PHONES_ID);
	}

	private static final String DATA_COLUMNS;
	static {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 14; i++) {
			sb.append(", data").append(i).append(" TEXT");
		}
		DATA_COLUMNS = sb.append(", data15 BLOB").toString();
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// raw_contacts is also the contacts table: display_name, has_phone_number and photo_id
		// are kept up to date from the data rows (refresh), as the real provider aggregates them.
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " account_name TEXT, account_type TEXT, display_name TEXT,"
				+ " has_phone_number INTEGER NOT NULL DEFAULT 0, photo_id INTEGER,"
				+ " starred INTEGER NOT NULL DEFAULT 0, in_visible_group INTEGER NOT NULL DEFAULT 1,"
				+ " times_contacted INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
				+ " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0"
				+ DATA_COLUMNS + ")");
		// Here each contact is exactly one raw contact with the same _id, lookup is that _id as
		// text and sort_key is display_name, unlike the real provider, which can join several raw
		// contacts into one contact with its own _id, gives opaque lookup keys and builds sort
		// keys per locale.
		db.execSQL("CREATE VIEW view_contacts AS SELECT _id, display_name,"
				+ " display_name AS display_name_primary, display_name AS display_name_alt,"
				+ " display_name AS sort_key, has_phone_number, photo_id, CAST(_id AS TEXT) AS lookup,"
				+ " starred, in_visible_group, times_contacted, _id AS name_raw_contact_id"
				+ " FROM raw_contacts WHERE deleted = 0");
		StringBuilder cols = new StringBuilder();
		for (int i = 1; i <= 15; i++) {
			cols.append(", d.data").append(i).append(" AS data").append(i);
		}
		db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
				+ " r._id AS contact_id, d.mimetype AS mimetype, d.is_primary AS is_primary,"
				+ " d.is_super_primary AS is_super_primary" + cols
				+ ", r.display_name AS display_name, r.display_name AS display_name_primary,"
				+ " r.display_name AS display_name_alt, r.has_phone_number AS has_phone_number,"
				+ " r.photo_id AS photo_id, CAST(r._id AS TEXT) AS lookup, r.starred AS starred,"
				+ " r.in_visible_group AS in_visible_group, r.times_contacted AS times_contacted"
				+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0");
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return ContactsContract.Contacts.CONTENT_TYPE;
		case CONTACTS_ID:
			return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
		case CONTACTS_ID_PHOTO:
			return "image/jpeg";
		case RAW_CONTACTS:
			return ContactsContract.RawContacts.CONTENT_TYPE;
		case RAW_CONTACTS_ID:
			return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
		case DATA:
			return ContactsContract.Data.CONTENT_TYPE;
		case PHONES:
			return Phone.CONTENT_TYPE;
		case PHONES_ID:
			return Phone.CONTENT_ITEM_TYPE;
		case DATA_ID:
			return mimetypeOf(ContentUris.parseId(uri));
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Where w = new Where(selection, selectionArgs);
		String table;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			table = "view_contacts";
			break;
		case CONTACTS_ID:
			table = "view_contacts";
			w.and("_id = ?", uri.getPathSegments().get(1));
			break;
		case CONTACTS_ID_PHOTO:
			// The contact's photo row (photo_id), whose data15 holds the image bytes.
			table = "view_data";
			w.and("mimetype = ?", Photo.CONTENT_ITEM_TYPE);
			w.and("_id = (SELECT photo_id FROM raw_contacts WHERE _id = ?)", uri.getPathSegments().get(1));
			break;
		case RAW_CONTACTS:
			table = "raw_contacts";
			w.and("deleted = ?", "0");
			break;
		case RAW_CONTACTS_ID:
			table = "raw_contacts";
			w.and("_id = ?", uri.getLastPathSegment());
			break;
		case DATA:
			table = "view_data";
			break;
		case DATA_ID:
			table = "view_data";
			w.and("_id = ?", uri.getLastPathSegment());
			break;
		case PHONES:
			table = "view_data";
			w.and("mimetype = ?", Phone.CONTENT_ITEM_TYPE);
			break;
		case PHONES_ID:
			table = "view_data";
			w.and("mimetype = ?", Phone.CONTENT_ITEM_TYPE);
			w.and("_id = ?", uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = db.query(table, projection, w.sql(), w.args(), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
		// Here an insert through Contacts.CONTENT_URI creates a raw contact, while the real
		// provider refuses inserts into the aggregated contacts table because it creates those
		// rows itself.
		case CONTACTS: {
			ContentValues v = new ContentValues(values);
			long id = db.insertOrThrow("raw_contacts", "account_name", v);
			result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
			break;
		}
		case DATA:
		case PHONES: {
			ContentValues v = new ContentValues(values);
			if (MATCHER.match(uri) == PHONES) {
				v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			}
			Long raw = v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
			if (raw == null || !exists(raw)) {
				throw new IllegalArgumentException("raw_contact_id required: " + v);
			}
			long id = db.insertOrThrow("data", null, v);
			refresh(raw);
			result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
			break;
		}
		default:
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		notifyChange();
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Where w = new Where(selection, selectionArgs);
		int count;
		switch (MATCHER.match(uri)) {
		case DATA_ID:
		case PHONES_ID:
			w.and("_id = ?", uri.getLastPathSegment());
			// fall through
		case DATA:
		case PHONES: {
			if (MATCHER.match(uri) == PHONES || MATCHER.match(uri) == PHONES_ID) {
				w.and("mimetype = ?", Phone.CONTENT_ITEM_TYPE);
			}
			// Selected through the view, so the selection may name contact columns too.
			List<Long> raws = longs("SELECT DISTINCT raw_contact_id FROM view_data WHERE " + w.sqlOrTrue(), w.args());
			List<Long> ids = longs("SELECT _id FROM view_data WHERE " + w.sqlOrTrue(), w.args());
			count = 0;
			for (long id : ids) {
				count += db.update("data", values, "_id = ?", new String[] { Long.toString(id) });
			}
			if (values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID) != null) {
				raws.add(values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
			}
			for (long raw : raws) {
				refresh(raw);
			}
			break;
		}
		case RAW_CONTACTS_ID:
		case CONTACTS_ID:
			w.and("_id = ?", uri.getLastPathSegment());
			// fall through
		case RAW_CONTACTS:
		case CONTACTS:
			count = db.update("raw_contacts", values, w.sql(), w.args());
			break;
		default:
			throw new IllegalArgumentException("Cannot update " + uri);
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Where w = new Where(selection, selectionArgs);
		int count = 0;
		switch (MATCHER.match(uri)) {
		case DATA_ID:
		case PHONES_ID:
			w.and("_id = ?", uri.getLastPathSegment());
			// fall through
		case DATA:
		case PHONES: {
			if (MATCHER.match(uri) == PHONES || MATCHER.match(uri) == PHONES_ID) {
				w.and("mimetype = ?", Phone.CONTENT_ITEM_TYPE);
			}
			List<Long> raws = longs("SELECT DISTINCT raw_contact_id FROM view_data WHERE " + w.sqlOrTrue(), w.args());
			List<Long> ids = longs("SELECT _id FROM view_data WHERE " + w.sqlOrTrue(), w.args());
			for (long id : ids) {
				count += db.delete("data", "_id = ?", new String[] { Long.toString(id) });
			}
			for (long raw : raws) {
				refresh(raw);
			}
			break;
		}
		case RAW_CONTACTS_ID:
		case CONTACTS_ID:
			w.and("_id = ?", uri.getLastPathSegment());
			// fall through
		case RAW_CONTACTS:
		case CONTACTS: {
			String table = MATCHER.match(uri) == CONTACTS || MATCHER.match(uri) == CONTACTS_ID
					? "view_contacts" : "raw_contacts";
			List<Long> ids = longs("SELECT _id FROM " + table + " WHERE " + w.sqlOrTrue(), w.args());
			for (long id : ids) {
				String[] arg = new String[] { Long.toString(id) };
				// Rows and their data are removed at once here; for callers that are not sync
				// adapters, the real provider only marks the raw contact deleted and leaves the
				// removal to the sync adapter.
				db.delete("data", "raw_contact_id = ?", arg);
				count += db.delete("raw_contacts", "_id = ?", arg);
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Cannot delete " + uri);
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/** Recomputes the contact's display name, phone flag and photo id from its data rows. */
	private void refresh(long rawId) {
		String raw = Long.toString(rawId);
		String name = null;
		Cursor c = db.rawQuery("SELECT data1, data4, data2, data5, data3, data6 FROM data"
				+ " WHERE raw_contact_id = ? AND mimetype = ? ORDER BY _id LIMIT 1",
				new String[] { raw, StructuredName.CONTENT_ITEM_TYPE });
		try {
			if (c.moveToFirst()) {
				name = c.getString(0);
				if (name == null || name.length() == 0) {
					// prefix, given, middle, family, suffix
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i < 6; i++) {
						String part = c.getString(i);
						if (part != null && part.length() > 0) {
							if (sb.length() > 0) {
								sb.append(' ');
							}
							sb.append(part);
						}
					}
					name = sb.length() > 0 ? sb.toString() : null;
				}
			}
		} finally {
			c.close();
		}
		List<String> phones = strings("SELECT data1 FROM data WHERE raw_contact_id = ? AND mimetype = ? ORDER BY _id",
				new String[] { raw, Phone.CONTENT_ITEM_TYPE });
		if (name == null && !phones.isEmpty()) {
			// Without a name the real provider shows the number.
			name = phones.get(0);
		}
		List<Long> photos = longs("SELECT _id FROM data WHERE raw_contact_id = ? AND mimetype = ?"
				+ " AND data15 IS NOT NULL ORDER BY _id LIMIT 1", new String[] { raw, Photo.CONTENT_ITEM_TYPE });
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("has_phone_number", phones.isEmpty() ? 0 : 1);
		if (photos.isEmpty()) {
			v.putNull("photo_id");
		} else {
			v.put("photo_id", photos.get(0));
		}
		db.update("raw_contacts", v, "_id = ?", new String[] { raw });
	}

	private boolean exists(long rawId) {
		return !longs("SELECT _id FROM raw_contacts WHERE _id = ?", new String[] { Long.toString(rawId) }).isEmpty();
	}

	private String mimetypeOf(long dataId) {
		List<String> m = strings("SELECT mimetype FROM data WHERE _id = ?", new String[] { Long.toString(dataId) });
		return m.isEmpty() ? null : m.get(0);
	}

	private List<Long> longs(String sql, String[] args) {
		List<Long> out = new ArrayList<Long>();
		Cursor c = db.rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				out.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return out;
	}

	private List<String> strings(String sql, String[] args) {
		List<String> out = new ArrayList<String>();
		Cursor c = db.rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				out.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return out;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}

	/** The caller's selection and arguments, with the URI's own conditions added in front. */
	static final class Where {
		private final List<String> parts = new ArrayList<String>();
		private final List<String> args = new ArrayList<String>();
		private final String selection;
		private final String[] selectionArgs;

		Where(String selection, String[] selectionArgs) {
			this.selection = selection == null || selection.trim().length() == 0 ? null : selection;
			this.selectionArgs = selectionArgs;
		}

		void and(String clause, String arg) {
			parts.add(clause);
			args.add(arg);
		}

		String sql() {
			StringBuilder sb = new StringBuilder();
			for (String p : parts) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append('(').append(p).append(')');
			}
			if (selection != null) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append('(').append(selection).append(')');
			}
			return sb.length() == 0 ? null : sb.toString();
		}

		String sqlOrTrue() {
			String s = sql();
			return s == null ? "1" : s;
		}

		String[] args() {
			List<String> all = new ArrayList<String>(args);
			if (selectionArgs != null) {
				for (String a : selectionArgs) {
					all.add(a);
				}
			}
			return all.isEmpty() ? null : all.toArray(new String[0]);
		}
	}
}
