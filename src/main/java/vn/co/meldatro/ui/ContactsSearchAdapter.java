/*
 * Lists the contacts that match a search key and lets the user mark some of them for deletion. One
 * cursor over all contacts from DBManager is the shared source. getSearchItem walks that cursor
 * and records the cursor row of each match in mMatchIndex, and read maps a list position back
 * through that index to a cursor row to build a ContactsItem. The caller must pass the match count
 * to setSearchCount, because getCount returns that value and not the size of the index. Selection
 * flags in arItem are kept per cursor row, not per list position, so delteContact can walk them
 * against the same cursor.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import vn.co.meldatro.R;
import vn.co.meldatro.db.ContactsData;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.utils.ContactHelper;
import vn.co.meldatro.utils.HangulUtils;

public class ContactsSearchAdapter extends BaseAdapter {

	private ContactsItem[] mUserItems;
	private List<Integer> mMatchIndex = new ArrayList<Integer>();
	private MyContacts mMyContact;
	/**
	 * Holds one flag per contact row, in cursor order, sized by initSelect; getView hands this
	 * same list to each delete row.
	 */
	private ArrayList<Boolean> arItem;
	private boolean mbSelectAll;
	/**
	 * Tells getView whether to build plain rows or checkbox rows; it holds CONTACT_VIEW_MODE_VIEW
	 * or CONTACT_VIEW_MODE_DELETE.
	 */
	public int mViewMode;

	public static final int CONTACT_VIEW_MODE_VIEW = 0;
	public static final int CONTACT_VIEW_MODE_DELETE = 1;

	private Context mContext;
	private int mSearchCount;
	private int mTotalContacts;
	private Cursor mCursor;
	private DBManager mDatabase;

	public ContactsSearchAdapter(Context ctx, MyContacts MyContact) {
		mContext = ctx;
		mMyContact = MyContact;
		mTotalContacts = 0;
		mSearchCount = 0;
		mCursor = null;
		if (mDatabase == null) {
			mDatabase = new DBManager(mContext);
		}
		// Opens the database and the shared cursor before initSelect counts the rows.
		this.open();

		arItem = new ArrayList<Boolean>();
		this.mViewMode = CONTACT_VIEW_MODE_VIEW;
		this.mbSelectAll = false;
		this.initSelect();
	}

	/**
	 * Appends one false flag per contact row, counting the rows through a separate cursor that it
	 * closes at once. It appends and does not replace, so arItem must be empty first, which
	 * toggleSelect ensures by clearing it.
	 */
	public void initSelect() {

		if (mDatabase != null)
			mDatabase.open();

		Cursor c = mDatabase.getAllContacts();
		if (c == null)
			return;
		int cnt = c.getCount();
		c.close();
		for (int i = 0; i < cnt; i++) {
			arItem.add(i, false);
		}
	}

	/**
	 * Flips the select-all state and applies it only to contacts in the current search result;
	 * every other row is reset to false. Example: with matches at rows 1 and 3 out of five,
	 * turning select-all on gives false, true, false, true, false.
	 */
	public void toggleSelect() {
		this.mbSelectAll = !mbSelectAll;
		this.arItem.clear();
		this.initSelect();
		for(int i=0;i<mMatchIndex.size();i++) {
			int origin_position = mMatchIndex.get(i);
			this.arItem.set(origin_position, mbSelectAll);
		}
	}

	public void destroyAdapter() {
		this.close();
		mDatabase.close();
	}

	@Override
	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}

	/**
	 * Each true flag in arItem is a cursor row, so the contact is read with readContact rather
	 * than read, because no search mapping applies here. It is then deleted by its first two data
	 * fields, and the database is closed at the end.
	 */
	public void delteContact() {
		if (mDatabase != null)
			mDatabase.open();

		for (int i = 0; i < arItem.size(); i++) {
			boolean del = arItem.get(i);

			if (del) {
				ContactsItem del_it = this.readContact(i);
				if (del_it != null) {
					this.mDatabase.deleteContact(del_it.getUserData(0),
							del_it.getUserData(1));
				}
			}
		}
		this.mDatabase.close();
	}

	/**
	 * Returns true only when this call created the cursor; if a cursor is already held it returns
	 * false.
	 */
	private boolean open() {
		boolean ret = false;

		if (mDatabase != null)
			mDatabase.open();

		if (mCursor == null) {
			mCursor = mDatabase.getAllContacts();
			if (mCursor != null)
				ret = true;
		}
		return ret;
	}

	private void close() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	/**
	 * Returns null when no cursor is held. Otherwise it rebuilds mMatchIndex by walking every row
	 * in cursor order and keeps a row when the key occurs in the string that
	 * HangulUtils.getInitialSound builds from the row's display name and the key. The list
	 * returned is the adapter's own index, so the next search changes it.
	 */
	public List<Integer> getSearchItem(String search_key) {
		int position = 0;
		if (mCursor == null)
			return null;

		this.mMatchIndex.clear();
		String strSearchName;
		if (mCursor.moveToFirst()) {

			do {
				strSearchName = mCursor.getString(mCursor
						.getColumnIndex(ContactsData.FIELD_DISPLAYNAME));
				String findName = HangulUtils.getInitialSound(strSearchName,
						search_key);

				if (findName.indexOf(search_key) >= 0) {
					this.mMatchIndex.add(new Integer(position));
				}
				++position;
			} while (mCursor.moveToNext());
		}
		return mMatchIndex;
	}

	public void setSearchCount(int cnt) {
		mSearchCount = cnt;
	}

	/**
	 * With no cursor held, it reopens one and returns whether that worked, without moving to the
	 * requested row; otherwise it returns whether the cursor reached that row.
	 */
	private boolean move(int position) {
		return (mCursor == null) ? this.open() : mCursor.moveToPosition(position);
	}

	/**
	 * Takes a position in the search result, not a cursor row. Example: with mMatchIndex [1, 3],
	 * position 1 reads cursor row 3. A position past the end of the index throws
	 * IndexOutOfBoundsException, which isSelectable depends on.
	 */
	private ContactsItem read(int position) {
		ContactsItem ci = null;
		int origin_position = mMatchIndex.get(position);

		if (this.move(origin_position) == false)
			ci = null;
		else {

			Resources res = mContext.getResources();
			int fid = mCursor.getInt(mCursor
					.getColumnIndex(ContactsData.FIELD_FID));
			String dispName = mCursor.getString(mCursor
					.getColumnIndex(ContactsData.FIELD_DISPLAYNAME));
			String dispPhonenumber = mCursor.getString(mCursor
					.getColumnIndex(ContactsData.FIELD_PHONENUMBER));
			String user_id = mCursor.getString(mCursor
					.getColumnIndex(ContactsData.FIELD_UID));
			String photo = mCursor.getString(mCursor.getColumnIndex(ContactsData.FIELD_IDENTIFIER));

			// The photo is looked up by user id; when none is found, the default_user_photo
			// drawable is used instead.
			Drawable user_photo = ContactHelper.getPhoto(mContext, user_id, true);

			if (user_photo != null) {
				ci = new ContactsItem(fid, ContactHelper.getPhoto(mContext,
						user_id, true), dispName, dispPhonenumber, user_id, photo, "1");
			} else {
				ci = new ContactsItem(fid, res
						.getDrawable(R.drawable.default_user_photo), dispName,
						dispPhonenumber, user_id, photo, "1");
			}
		}
		return ci;
	}

	/**
	 * Works like read but takes a raw cursor row, which is how delteContact walks arItem.
	 */
	private ContactsItem readContact(int position) {
		ContactsItem ci = null;

		if (this.move(position) == false)
			ci = null;
		else {

			Resources res = mContext.getResources();
			int fid = mCursor.getInt(mCursor
					.getColumnIndex(ContactsData.FIELD_FID));
			String dispName = mCursor.getString(mCursor
					.getColumnIndex(ContactsData.FIELD_DISPLAYNAME));
			String dispPhonenumber = mCursor.getString(mCursor
					.getColumnIndex(ContactsData.FIELD_PHONENUMBER));
			String user_id = mCursor.getString(mCursor
					.getColumnIndex(ContactsData.FIELD_FID));
			String photo = mCursor.getString(mCursor.getColumnIndex(ContactsData.FIELD_IDENTIFIER));

			Drawable user_photo = ContactHelper.getPhoto(mContext, user_id,
					true);

			if (user_photo != null) {
				ci = new ContactsItem(fid, ContactHelper.getPhoto(mContext,
						user_id, true), dispName, dispPhonenumber, user_id, photo, "1");
			} else {
				ci = new ContactsItem(fid, res
						.getDrawable(R.drawable.default_user_photo), dispName,
						dispPhonenumber, user_id, photo, "1");
			}
		}
		return ci;
	}

	@Override
	public int getCount() {
		return mSearchCount;
	}

	@Override
	public Object getItem(int position) {
		return read(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A position outside the search result counts as not selectable instead of throwing.
	 */
	public boolean isSelectable(int position) {
		boolean result = false;
		try {
			ContactsItem ci = read(position);
			result = ci.isSelectable();
		} catch (IndexOutOfBoundsException ex) {
			result = false;
		}
		return result;
	}

	// create or reuse a row view for each search result
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only one of listView or delListView is built, depending on mViewMode, and the final
		// return picks the matching one.
		LinearLayout listView = null;
		ContactsDeleteListView delListView = null;

		int origin_position;
		if (convertView == null) {
			if (mViewMode == CONTACT_VIEW_MODE_VIEW) {
				listView = new ContactsListView(mContext, this
						.read(position), this.mMyContact);
			} else {
				// Delete rows are keyed by cursor row: the checkbox state comes from arItem at
				// that row and mPos stores the row, so the flag stays with the contact whatever
				// its place in the results.
				origin_position = mMatchIndex.get(position);
				ContactsItem item = this.read(position);
				delListView = new ContactsDeleteListView(mContext,
						item, arItem);
				delListView.setCheck(arItem.get(origin_position));
				delListView.mPos = origin_position;
			}
		} else { // Re-use the old View
			if (mViewMode == CONTACT_VIEW_MODE_VIEW) {
				// The cast assumes that recycled rows were built in the same view mode.
				ContactsListView view = (ContactsListView) convertView;
				listView = view;
				ContactsItem item = this.read(position);
				view.setUserIcon(item.getUserIcon());
				view.setText(0, item.getUserData(0));
				view.setText(1, item.getUserData(1));
				view.setText(2, item.getUserData(2));
				view.setItem(item);
			} else {
				delListView = (ContactsDeleteListView) convertView;
				origin_position = mMatchIndex.get(position);
				ContactsItem item = this.read(position);
				delListView.setUserIcon(item.getUserIcon());
				delListView.setText(0, item.getUserData(0));
				delListView.setText(1, item.getUserData(1));
				delListView.setText(2, item.getUserData(2));
				delListView.setCheck(arItem.get(origin_position));
				delListView.mPos = origin_position;
			}
		}

		return (mViewMode != CONTACT_VIEW_MODE_VIEW) ? delListView : listView;
	}

	/**
	 * Replaces the shared cursor with a fresh query and returns its row count, or 0 when no cursor
	 * comes back. Entries in mMatchIndex keep pointing at the old row numbers until the next
	 * search.
	 */
	private int reloadContactCursor() {
		int count = 0;
		if (mDatabase != null)
			mDatabase.open();

		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		mCursor = mDatabase.getAllContacts();

		if (mCursor != null)
			count = mCursor.getCount();
		return count;
	}

	/**
	 * Only reloads the cursor; the count it returns is dropped and mSearchCount is left unchanged.
	 */
	public void setContactsCount() {
		this.reloadContactCursor();
	}
};
