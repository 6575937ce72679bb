/*
 * Stands in for the device's call log (authority call_log, CallLog.Calls.CONTENT_URI), which
 * Robolectric does not have: an in-memory SQLite table "calls" with the real CallLog.Calls column
 * names (_id, number, date, duration, type, new, name, numbertype, numberlabel, is_read), so the
 * app's own selections (MyDialer, RecentIncomigCalls, Setting, SudaMain) work. Tests fill it with
 * ContentResolver.insert(CallLog.Calls.CONTENT_URI, values).
 */
package vn.co.meldatro.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProviderStub extends ContentProvider {
	private static final int CALLS = 1;
	private static final int CALLS_ID = 2;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
		MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The table lives in memory and belongs to this provider instance, so it starts empty and
		// its rows are lost with it, unlike the device call log, which keeps calls in storage.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
				+ " date INTEGER NOT NULL DEFAULT (CAST(strftime('%s','now') AS INTEGER) * 1000),"
				+ " duration INTEGER NOT NULL DEFAULT 0, type INTEGER NOT NULL DEFAULT 1,"
				+ " new INTEGER NOT NULL DEFAULT 1, name TEXT, numbertype INTEGER, numberlabel TEXT,"
				+ " is_read INTEGER NOT NULL DEFAULT 0)");
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CALLS:
			return CallLog.Calls.CONTENT_TYPE;
		case CALLS_ID:
			return CallLog.Calls.CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ContactsProviderStub.Where w = where(uri, selection, selectionArgs);
		if (sortOrder == null) {
			sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
		}
		Cursor c = db.query("calls", projection, w.sql(), w.args(), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != CALLS) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = db.insertOrThrow("calls", "number", new ContentValues(values));
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ContactsProviderStub.Where w = where(uri, selection, selectionArgs);
		int count = db.update("calls", values, w.sql(), w.args());
		if (count > 0) {
			getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		ContactsProviderStub.Where w = where(uri, selection, selectionArgs);
		int count = db.delete("calls", w.sql(), w.args());
		if (count > 0) {
			getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		}
		return count;
	}

	private static ContactsProviderStub.Where where(Uri uri, String selection, String[] selectionArgs) {
		ContactsProviderStub.Where w = new ContactsProviderStub.Where(selection, selectionArgs);
		switch (MATCHER.match(uri)) {
		case CALLS:
			break;
		case CALLS_ID:
			w.and("_id = ?", uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return w;
	}
}
