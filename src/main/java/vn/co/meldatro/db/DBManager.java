package vn.co.meldatro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;

/**
 * The app's own database: saved contacts, favorites and recent calls. It is a separate file from
 * the yellow-pages database, and every instance is its own helper with its own handle, so closing
 * one instance leaves the cursors of another usable.
 */
public class DBManager extends SQLiteOpenHelper {
  private static final String DB_NAME = "myphone.db";
  private static final int DB_VERSION = 1;

  // table name
  private static final String CONTACTS_TABLE_NAME = "my_contacts";
  private static final String FAVORITES_TABLE_NAME = "my_favorites";
  private static final String RECENT_CALLS_TABLE_NAME = "recent_calls";

  private static final String FAVORITES_PK = "_id";

  private SQLiteDatabase myDataBase;

  public DBManager(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The contact's fid is its own autoincrement key; the value a ContactsData carries is not used.
    db.execSQL("CREATE TABLE " + CONTACTS_TABLE_NAME + " ("
        + ContactsData.FIELD_FID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + ContactsData.FIELD_DISPLAYNAME + " TEXT, "
        + ContactsData.FIELD_PHONENUMBER + " TEXT, "
        + ContactsData.FIELD_UID + " TEXT, "
        + ContactsData.FIELD_IDENTIFIER + " TEXT)");
    // A favorite's fid is its grid slot, so one slot holds at most one row. The row id is a
    // separate key, so the first insert returns 1 even for slot 0.
    db.execSQL("CREATE TABLE " + FAVORITES_TABLE_NAME + " ("
        + FAVORITES_PK + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + FavoritesData.FIELD_FID + " INTEGER UNIQUE, "
        + FavoritesData.FIELD_DISPLAYNAME + " TEXT, "
        + FavoritesData.FIELD_PHONENUMBER + " TEXT, "
        + FavoritesData.FIELD_UID + " TEXT, "
        + FavoritesData.FIELD_IDENTIFIER + " TEXT, "
        + FavoritesData.FIELD_FIELD1 + " TEXT)");
    db.execSQL("CREATE TABLE " + RECENT_CALLS_TABLE_NAME + " ("
        + RecentCallsData.FIELD_PK + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + RecentCallsData.FIELD_COMPOSITE_NAME + " TEXT, "
        + RecentCallsData.FIELD_DATE + " INTEGER, "
        + RecentCallsData.FIELD_PHONENUMBER + " TEXT, "
        + RecentCallsData.FIELD_TYPE + " INTEGER, "
        + RecentCallsData.FIELD_UID + " INTEGER, "
        + RecentCallsData.FIELD_IDENTIFIER + " INTEGER, "
        + RecentCallsData.FIELD_DURATION + " INTEGER DEFAULT 0, "
        + RecentCallsData.FIELD_FLAG + " TEXT, "
        + RecentCallsData.FIELD_FIELD1 + " TEXT, "
        + RecentCallsData.FIELD_FIELD2 + " TEXT, "
        + RecentCallsData.FIELD_FIELD3 + " TEXT, "
        + RecentCallsData.FIELD_FIELD4 + " TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // There is only version 1.
  }

  /**
   * Must be called before any query method. Calling it again while open keeps the same handle.
   */
  public void open() {
    myDataBase = getWritableDatabase();
  }

  // close() is SQLiteOpenHelper's: it closes only this instance's handle and does nothing when
  // open never ran.

  public boolean isOpen() {
    return myDataBase != null && myDataBase.isOpen();
  }

  // contacts

  public Cursor getAllContacts() {
    return myDataBase.query(CONTACTS_TABLE_NAME,
        null,
        null,
        null,
        null,
        null,
        ContactsData.FIELD_FID + " ASC");
  }

  public int getContactsCount() {
    return (int) DatabaseUtils.queryNumEntries(myDataBase, CONTACTS_TABLE_NAME);
  }

  public Cursor getContact(int fid) {
    return myDataBase.query(CONTACTS_TABLE_NAME,
        null,
        ContactsData.FIELD_FID + "=?",
        new String[] { String.valueOf(fid) },
        null,
        null,
        null);
  }

  /**
   * Matches the display name and the number exactly.
   */
  public Cursor getContactByUidAndNumber(String name, String phone) {
    return myDataBase.query(CONTACTS_TABLE_NAME,
        null,
        ContactsData.FIELD_DISPLAYNAME + "=? AND " + ContactsData.FIELD_PHONENUMBER + "=?",
        new String[] { name, phone },
        null,
        null,
        ContactsData.FIELD_FID + " ASC");
  }

  /**
   * Returns the new row's fid, or -1 on failure.
   */
  public long insertContact(ContactsData contact) {
    ContentValues cv = new ContentValues();
    cv.put(ContactsData.FIELD_DISPLAYNAME, contact.getDisplayName());
    cv.put(ContactsData.FIELD_PHONENUMBER, contact.getPhoneNumber());
    cv.put(ContactsData.FIELD_UID, contact.getUid());
    cv.put(ContactsData.FIELD_IDENTIFIER, contact.getIdentifier());
    return myDataBase.insert(CONTACTS_TABLE_NAME, null, cv);
  }

  /**
   * Returns the number of rows changed.
   */
  public int updateContact(int fid, String name, String phone) {
    ContentValues cv = new ContentValues();
    cv.put(ContactsData.FIELD_DISPLAYNAME, name);
    cv.put(ContactsData.FIELD_PHONENUMBER, phone);
    return myDataBase.update(CONTACTS_TABLE_NAME, cv,
        ContactsData.FIELD_FID + "=?",
        new String[] { String.valueOf(fid) });
  }

  /**
   * Deletes every contact with this display name and number.
   */
  public boolean deleteContact(String name, String phone) {
    return myDataBase.delete(CONTACTS_TABLE_NAME,
        ContactsData.FIELD_DISPLAYNAME + "=? AND " + ContactsData.FIELD_PHONENUMBER + "=?",
        new String[] { name, phone }) > 0;
  }

  public boolean deleteAllContacts() {
    return myDataBase.delete(CONTACTS_TABLE_NAME, "1", null) > 0;
  }

  // favorites

  /**
   * Ordered by slot, lowest first.
   */
  public Cursor getAllFavorites() {
    return myDataBase.query(FAVORITES_TABLE_NAME,
        null,
        null,
        null,
        null,
        null,
        FavoritesData.FIELD_FID + " ASC");
  }

  public Cursor getFavorite(int fid) {
    return myDataBase.query(FAVORITES_TABLE_NAME,
        null,
        FavoritesData.FIELD_FID + "=?",
        new String[] { String.valueOf(fid) },
        null,
        null,
        null);
  }

  /**
   * Matches the display name and the number exactly.
   */
  public Cursor getFavoriteByUidAndNumber(String name, String phone) {
    return myDataBase.query(FAVORITES_TABLE_NAME,
        null,
        FavoritesData.FIELD_DISPLAYNAME + "=? AND " + FavoritesData.FIELD_PHONENUMBER + "=?",
        new String[] { name, phone },
        null,
        null,
        FavoritesData.FIELD_FID + " ASC");
  }

  public int getFavoritesCount() {
    return (int) DatabaseUtils.queryNumEntries(myDataBase, FAVORITES_TABLE_NAME);
  }

  /**
   * Stores the favorite in its slot. Returns the row id (1 or more), or -1 on failure, which
   * includes a slot that is already taken.
   */
  public long insertFavorites(FavoritesData favorite) {
    ContentValues cv = new ContentValues();
    cv.put(FavoritesData.FIELD_FID, favorite.getFid());
    cv.put(FavoritesData.FIELD_DISPLAYNAME, favorite.getDisplayName());
    cv.put(FavoritesData.FIELD_PHONENUMBER, favorite.getPhoneNumber());
    cv.put(FavoritesData.FIELD_UID, favorite.getUid());
    cv.put(FavoritesData.FIELD_IDENTIFIER, favorite.getIdentifier());
    cv.put(FavoritesData.FIELD_FIELD1, favorite.getField1());
    return myDataBase.insert(FAVORITES_TABLE_NAME, null, cv);
  }

  /**
   * Returns the number of rows changed.
   */
  public int updateFavorite(int fid, String name, String phone) {
    ContentValues cv = new ContentValues();
    cv.put(FavoritesData.FIELD_DISPLAYNAME, name);
    cv.put(FavoritesData.FIELD_PHONENUMBER, phone);
    return myDataBase.update(FAVORITES_TABLE_NAME, cv,
        FavoritesData.FIELD_FID + "=?",
        new String[] { String.valueOf(fid) });
  }

  public boolean deleteFavorite(int fid) {
    return myDataBase.delete(FAVORITES_TABLE_NAME,
        FavoritesData.FIELD_FID + "=?",
        new String[] { String.valueOf(fid) }) > 0;
  }

  public boolean deleteAllFavorites() {
    return myDataBase.delete(FAVORITES_TABLE_NAME, "1", null) > 0;
  }

  // recent calls

  /**
   * Newest first; calls with the same date keep the order they were added in, newest first.
   */
  public Cursor getAllRecentCalls() {
    return myDataBase.query(RECENT_CALLS_TABLE_NAME,
        null,
        null,
        null,
        null,
        null,
        RecentCallsData.FIELD_DATE + " DESC, " + RecentCallsData.FIELD_PK + " DESC");
  }

  /**
   * option 0 gives every call; 1, 2 and 3 give the calls of that type (incoming, outgoing,
   * missed).
   */
  public Cursor getAllRecentCalls(int option) {
    if (option == 0) {
      return getAllRecentCalls();
    }
    return myDataBase.query(RECENT_CALLS_TABLE_NAME,
        null,
        RecentCallsData.FIELD_TYPE + "=?",
        new String[] { String.valueOf(option) },
        null,
        null,
        RecentCallsData.FIELD_DATE + " DESC, " + RecentCallsData.FIELD_PK + " DESC");
  }

  public long insertRecentCalls(ContentValues cv) {
    return myDataBase.insert(RECENT_CALLS_TABLE_NAME, null, cv);
  }

  public boolean deleteRecentCalls(int id) {
    return myDataBase.delete(RECENT_CALLS_TABLE_NAME,
        RecentCallsData.FIELD_PK + "=?",
        new String[] { String.valueOf(id) }) > 0;
  }

  /**
   * Outgoing calls whose date lies between start and end, both in milliseconds and
   * inclusive, newest first.
   */
  public Cursor getIntOutgoningRecentCalls(long start, long end) {
    return myDataBase.query(RECENT_CALLS_TABLE_NAME,
        null,
        RecentCallsData.FIELD_TYPE + "=? AND " + RecentCallsData.FIELD_DATE + " BETWEEN ? AND ?",
        new String[] { String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(start), String.valueOf(end) },
        null,
        null,
        RecentCallsData.FIELD_DATE + " DESC");
  }
}
