/*
 * Loads every phone number from the device contacts into a list of ContactsItem rows and shows
 * them as checkable ContactsSelectListView rows. It also copies the checked rows into the app
 * database as contacts or favorites. open fills arItem, and getIntArray hands out that same list,
 * so other adapters share the item objects and their selection state. mCursor also serves as a
 * loaded marker: open and getSearchItem both test it, and close resets it so reloadContacts can
 * load again. addContact and addFavoriate each open the DBManager, walk the checked items, and
 * close it at the end of the loop or on a failed insert.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import vn.co.meldatro.R;
import vn.co.meldatro.db.ContactsData;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.FavoritesData;
import vn.co.meldatro.utils.ContactHelper;
import vn.co.meldatro.utils.HangulUtils;

public class ContactsIntCallAdapter extends BaseAdapter {
	public static final int				CONTACT_MODE_VIEW				= 0;
	public static final int				CONTACT_MODE_SELECT				= 1;

	/**
	 * Favorites are limited to this many rows; getFavoritePosition gives -1 once the favorites
	 * table holds this many or more.
	 */
	private static final int			MAX_FAVORITES_COUNT = 64;

	private ContactsItem[]				mUserItems;

	private List<Integer>				mMatchIndex						= new ArrayList<Integer>();

	private Context						mContext;
	private int							mTotalContacts, mSearchCount;
	private Cursor						mCursor;

	public int							mViewMode;
	/**
	 * Loaded contacts in query order; the same list object is returned by getIntArray, so any
	 * change here is seen by adapters sharing it.
	 */
	private ArrayList<ContactsItem>		arItem;
	private DBManager mDatabase;
	/**
	 * Flipped by each toggleSelect call; it is the value applied to all items, not a record of
	 * their current states.
	 */
	private boolean						mbSelectAll;

	public ContactsIntCallAdapter(Context context) {
		super();
		mContext = context;
		mTotalContacts = 0;
		mSearchCount = 0;
		mCursor = null;
		mViewMode = CONTACT_MODE_VIEW;
		mbSelectAll = false;

		arItem = new ArrayList<ContactsItem>();
		
		mDatabase = null;
		if (mDatabase == null) {mDatabase = new DBManager(mContext);		}  
	}

	public ArrayList<ContactsItem> getIntArray() {
		return arItem;
	}

	/**
	 * Returns the first fid not taken, walking the favorites cursor while each row's fid equals
	 * its position: fids 0,1,3 in cursor order give 2, and 0,1,2 give 3. Returns 0 for an empty
	 * table, and -1 when the cursor is null or holds MAX_FAVORITES_COUNT or more rows.
	 */
	private int getFavoritePosition() {
		int rs = -1;
		Cursor c = mDatabase.getAllFavorites();
		if(c != null) {
			if(c.moveToFirst()) {
				if(c.getCount() < MAX_FAVORITES_COUNT) {
					// first free favorite slot
					int position = 0;
					do {
						int fid = c.getInt(c.getColumnIndex(FavoritesData.FIELD_FID));
						if(position != fid) {
							break;
						} else {
							position++;
						}
					} while (c.moveToNext());

					c.close();
					rs = position;
				} else {
					c.close();
				}
			} else {
				rs = 0;
			}
		}

		return rs;
	}

	/**
	 * Writes each checked item into the contacts table as a ContactsData built from name, number,
	 * contact id and photo id, with the number passed again as the sixth argument. Items already
	 * stored under the same name and number are skipped with a toast; the first failed insert
	 * (negative row id) closes the database and stops the loop.
	 */
	public void addContact() {
		if(mDatabase != null) {
			mDatabase.open();
		}

		for(int i=0; i<arItem.size(); i++ ) {
			ContactsItem item = arItem.get(i);
			if(item != null) {
				if(item.isSelectable()) {
					// getUserData(0) is the display name and 1 the number, so duplicates are
					// matched on that pair.
					Cursor c = mDatabase.getContactByUidAndNumber(item.getUserData(0), item.getUserData(1));
					if(c != null) {
						if(c.moveToFirst()) {
							String msg = item.getUserData(0) + "(" + item.getUserData(1) + ") : " + mContext.getString(R.string.already_exists);
							Toast t = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
							t.show();

							if(c != null) {
								c.close();
							}
							continue;
						}
					}

					if(c != null) {
						c.close();
					}

					// Math.random() is in [0,1), so position is a value from 0 to 9.
					int position = (int)(Math.random() * 10);

					ContactsData contacts = new ContactsData(position,
							item.getUserData(0),
							item.getUserData(1),
							item.getUserData(2),
							item.getUserData(3),
							item.getUserData(1),
							"",
							"",
							"");

					long rs = mDatabase.insertContact(contacts);
					if(rs < 0) {
						mDatabase.close();
						return;
					}
				}
			}
		}

		mDatabase.close();
	}

	/**
	 * Same flow as addContact but into favorites, with the slot number from getFavoritePosition
	 * asked afresh for each item, so each insert takes the next free fid.
	 */
	public void addFavoriate() {
		if(mDatabase != null) {
			mDatabase.open();
		}

		for(int i=0; i<arItem.size(); i++ ) {
			ContactsItem item = arItem.get(i);
			if(item != null) {
				if(item.isSelectable()) {
					int position = getFavoritePosition();
					// A negative slot means the favorites table is full; the loop ends there,
					// leaving later checked items unsaved.
					if(position < 0) {
						// map is full
						return;
					} else {
						Cursor c = mDatabase.getFavoriteByUidAndNumber(item.getUserData(0), item.getUserData(1));

						if(c != null) {
							if(c.moveToFirst()) {
								String msg = item.getUserData(0) + "(" + item.getUserData(1) + ") : " + mContext.getString(R.string.already_exists);
								Toast t = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
								t.show();

								if(c != null) {
									c.close();
								}
								continue;
							}
						}

						if(c != null) {
							c.close();
						}

						FavoritesData favorite = new FavoritesData(position,
								item.getUserData(0),
								item.getUserData(1),
								item.getUserData(2),
								item.getUserData(3),
								item.getUserData(1),
								"",
								"",
								"");

						long rs = mDatabase.insertFavorites(favorite);
						if(rs < 0) {
							mDatabase.close();
							return;
						}
					}
				}
			}
		}

		mDatabase.close();
	}

	/**
	 * Each call flips mbSelectAll and applies it to every item, enabled or not, so two calls check
	 * and then uncheck the whole list.
	 */
	public void toggleSelect() {
		mbSelectAll = !mbSelectAll;

		ContactsItem item;
		for (int i = 0; i < arItem.size(); i++) {
			item = arItem.get(i);
			if(mbSelectAll) {
				item.setSelectable(mbSelectAll);
			} else {
				item.setSelectable(mbSelectAll);
			}
		}
	}

	public void destroyAdapter() {
		close();
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * close() first clears mCursor, which open needs to be null before it queries again; arItem is
	 * cleared in place, so adapters holding the same list see the reload.
	 */
	public boolean reloadContacts() {
		close();

		arItem.clear();
		open(null);

		return true;
	}

	/**
	 * Loads the phone numbers of the device contacts into the adapter,
	 * reporting progress to syncContact when given.
	 *
	 * @return always true
	 */
	public boolean open(SyncContacts syncContact) {
		String orderBy;
		// Loading only happens with mCursor null. Each per-contact lookup below leaves mCursor
		// set, so once any row is read, a later open adds nothing until close() is called.
		if (mCursor == null) {
			Resources res = mContext.getResources();

			String[] proj = {
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
			// Rows come sorted by display name with the locale's collation, and arItem keeps that
			// order.
			orderBy = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
					+ " COLLATE LOCALIZED ASC";
			Cursor phone = mContext.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj,
					null, null, orderBy);

			// The progress total is the phone-row count; the current count rises by one per row
			// read, and a CONTACT_READ_UPDATE message is sent only when a handler is set.
			if ( phone != null && syncContact != null) {
				syncContact.mContactTotalCount = syncContact.mContactCurCount = 0;
				syncContact.mContactTotalCount = phone.getCount();
			}

			// Stops early when syncContact.isCancel becomes true, keeping the rows read so far.
			while (phone != null && phone.moveToNext() && (syncContact == null || !syncContact.isCancel)) {
				String phoneNumber, contactId, photoId, contactName, NNumber;

				boolean INT = true;
				String enable = "1";

				phoneNumber = phone
						.getString(phone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				contactId = phone
						.getString(phone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

				NNumber = TFGlobal.NormalizeIntNumber(phoneNumber);
				phoneNumber = NNumber;

				// numbers without a known country code are shown disabled
				int nIndex = TFGlobal.GetNCFromNumber(NNumber);
				if (nIndex == -1) {
					enable = "0";
				}

				if (INT == true) {
					// get photo image and contact name
					Uri uri = ContactsContract.Contacts.CONTENT_URI;
					String[] projection = new String[] {
							ContactsContract.Contacts._ID,
							ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.Contacts.PHOTO_ID };
					String sel = ContactsContract.Contacts._ID + " = ?";
					String[] selectionArgs = new String[] { contactId };
					String sortOrder = null;
					// Looks up the contact row by CONTACT_ID to get its display name and photo id;
					// when the query returns null, the normalized number serves as the name.
					mCursor = mContext.getContentResolver().query(uri,
							projection, sel, selectionArgs, sortOrder);
					if (mCursor != null) {
						mCursor.moveToFirst();
						contactName = mCursor
								.getString(mCursor
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						photoId = mCursor
								.getString(mCursor
										.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
						mCursor.close();
					} else {
						contactName = NNumber;
						photoId = null;
					}

					// A contact with a photo id gets its picture from ContactHelper; otherwise the
					// default user drawable is used. The fid is -1 for every loaded item.
					if (photoId != null) {
						arItem.add(new ContactsItem(-1, ContactHelper.getPhoto(mContext, contactId, true), contactName, phoneNumber, contactId, photoId, enable));
					} else
						arItem.add(new ContactsItem(-1, res.getDrawable(R.drawable.default_user_photo), contactName, phoneNumber, contactId, photoId, enable));
				}  

				if (syncContact != null && syncContact.handler != null) {
					syncContact.mContactCurCount++;
					syncContact.handler.sendEmptyMessage(SyncContacts.CONTACT_READ_UPDATE);
				}
			}

			if (phone != null) {
				phone.close();
			}

			mTotalContacts = arItem.size();
			mUserItems = new ContactsItem[mTotalContacts];
			for (int i = 0; i < mTotalContacts; i++)
				mUserItems[i] = null;
		}

		return true;
	}

	private void close() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	/**
	 * Returns null before anything is loaded. Matches are positions in the loaded list (arItem)
	 * where the key occurs in HangulUtils.getInitialSound of the display name.
	 */
	public List<Integer> getSearchItem(String searchKey) {
		if (mCursor == null) {
			return null;
		}
		// mMatchIndex is reused and cleared on every call, so a caller keeping the returned list
		// sees it change on the next search.
		mMatchIndex.clear();
		String result;
		if (mCursor != null) {
			int position = 0;
			for (ContactsItem item : arItem) {
				String contactName = item.getUserData(0);
				result = HangulUtils.getInitialSound(contactName, searchKey);
				int index = result.indexOf(searchKey);
				if (index >= 0) {
					mMatchIndex.add(new Integer(position));
				}
				position++;
			}
		}
		return mMatchIndex;
	}

	public void setSearchCount(int count) {
		mSearchCount = count;
	}

	/**
	 * With no cursor it loads the contacts instead of moving; otherwise it moves the last-used
	 * cursor.
	 */
	private boolean move(int position) {
		if (mCursor == null) {
			return open(null);
		} else {
			return mCursor.moveToPosition(position);
		}
	}
	
	@Override
	public int getCount() {
		return arItem.size();
	}

	@Override
	public Object getItem(int position) {
		return arItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A position outside arItem is reported as not selectable instead of throwing.
	 */
	public boolean isSelectable(int position) {
		boolean result = false;
		ContactsItem item = null;

		try {
			item = arItem.get(position);
			result = item.isSelectable();
		} catch (IndexOutOfBoundsException e) {
			result = false;
		}

		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactsSelectListView v,selectedView;
		ContactsItem selectedItem;
		
		if (convertView == null) {
			v = new ContactsSelectListView(mContext, arItem.get(position));
		} else {
			selectedView = (ContactsSelectListView) convertView;

			selectedItem = arItem.get(position);
			if (selectedItem != null) {
				selectedView.setContactItem(selectedItem);
				selectedView.setUserIcon(selectedItem.getUserIcon());
				selectedView.setText(0, selectedItem.getUserData(0));
				selectedView.setText(1, selectedItem.getUserData(1));
				selectedView.setEnable(true);
				selectedView.setCheck(selectedItem.isSelectable());
			}
			
			v = selectedView;
		}

		return v;
	}

}
