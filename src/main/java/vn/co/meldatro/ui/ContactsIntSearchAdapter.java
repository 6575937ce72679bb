/*
 * Presents the part of the shared contact list whose names match a search key, and saves checked
 * matches as favorites or contacts. setINTContactAdapter must be called first, since it is the
 * only place arItem is set, taking the very list object the ContactsIntCallAdapter loads.
 * getSearchItem fills mMatchIndex with positions into that list; the caller then passes the match
 * count to setSearchCount, which getCount returns, and each row position is mapped through
 * mMatchIndex to its item. Selection flags live on the shared items, so checks made here are seen
 * by the full-list adapter too.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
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
import vn.co.meldatro.utils.HangulUtils;

public class ContactsIntSearchAdapter extends BaseAdapter {
	private static final int			MAX_FAVORITES_COUNT = 64;

	private ContactsItem[]				mUserItems;

	private List<Integer>				mMatchIndex						= new ArrayList<Integer>();

	private Context						mContext;
	private int							mTotalContacts, mSearchCount;
	private Cursor						mCursor;

	private ArrayList<ContactsItem>		arItem;

	private DBManager mDatabase;

	private ContactsIntCallAdapter INTContactAdapter;
	private boolean						mbSelectAll;

	public ContactsIntSearchAdapter(Context context) {
		super();
		mContext = context;
		mTotalContacts = 0;
		mSearchCount = 0;
		mCursor = null;
		mbSelectAll = false;
		
		mDatabase = null;
		if (mDatabase == null) {mDatabase = new DBManager(mContext);		}   
	}

	public void setINTContactAdapter(ContactsIntCallAdapter adapter) {
		INTContactAdapter = adapter;
		// Shares the list rather than copying it, so a reload in the other adapter, which clears
		// and refills it in place, changes what this one indexes.
		arItem = INTContactAdapter.getIntArray();
	}

	public void destroyAdapter() {
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Builds mMatchIndex from scratch: an item matches when the string HangulUtils.getInitialSound
	 * returns for its name and the key contains the key. The counter only advances on non-null
	 * items.
	 */
	public List<Integer> getSearchItem(String searchKey) {
		String result;

		mMatchIndex.clear();

		int position = 0;
		for (int i = 0; i < arItem.size(); i++) {
			ContactsItem item = arItem.get(i);

			if (item != null) {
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

	@Override
	public int getCount() {
		// This is the value last given to setSearchCount, not mMatchIndex.size(); callers must
		// keep it no larger than the match count, as getView maps each position through
		// mMatchIndex.
		return mSearchCount;
	}

	/**
	 * Maps a row position through mMatchIndex and returns a new item with the default photo,
	 * enabled "1" and no selection, so changes to it do not reach the shared list. Returns null
	 * when the stored item is null.
	 */
	private ContactsItem read(int position) {
		int origin_position = mMatchIndex.get(position);
		ContactsItem item = arItem.get(origin_position);

		Resources res = mContext.getResources();

		if (item != null) {
			String name = item.getUserData(0);
			String phone = item.getUserData(1);
			String id = item.getUserData(2);
			String photo = item.getUserData(3);

			return new ContactsItem(-1, res.getDrawable(R.drawable.default_user_photo), name,
					phone, id, photo, "1");
		}

		return null;
	}

	@Override
	public Object getItem(int position) {
		return read(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean isSelectable(int position) {
		boolean result = false;
		ContactsItem item = null;

		try {
			// The row position is mapped into the shared list; an out-of-range position in either
			// list yields false.
			item = arItem.get(mMatchIndex.get(position));
			result = item.isSelectable();

		} catch (IndexOutOfBoundsException e) {
			result = false;
		}

		return result;
	}

	/**
	 * Only matched items are touched; when selecting, items whose enabled field (index 4) is not
	 * "1" are forced unchecked, so disabled numbers are never selected this way.
	 */
	public void toggleSelect() {
		mbSelectAll = !mbSelectAll;

		ContactsItem item;
		for (int i = 0; i < mMatchIndex.size(); i++) {
			int origin_position = mMatchIndex.get(i);
			item = arItem.get(origin_position);
			if (mbSelectAll) {
				if(item.getUserData(4).equals("1")) {
					item.setSelectable(mbSelectAll);
				} else	item.setSelectable(false);
			} else {
				item.setSelectable(mbSelectAll);
			}
		}
	}

	/**
	 * Same slot search as in ContactsIntCallAdapter: the first fid breaking the run 0,1,2,… in
	 * cursor order, 0 for an empty table, and -1 for a null cursor or a full table.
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
	 * Walks only matched items and saves the checked ones as favorites, each with a fresh slot. A
	 * duplicate name and number is skipped with a toast, and a failed insert closes the database
	 * and stops.
	 */
	public void addFavoriate() {
		if(mDatabase != null) {
			mDatabase.open();
		}

		for(int i=0; i<mMatchIndex.size(); i++ ) {
			int origin_position = mMatchIndex.get(i);
			ContactsItem item = arItem.get(origin_position);

			if(item != null) {
				if(item.isSelectable()) {
					int position = getFavoritePosition();
					// A full table ends the loop, leaving later checked matches unsaved.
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
	 * Works like addContact in ContactsIntCallAdapter but is limited to matched items; the random
	 * position is from 0 to 9.
	 */
	public void addContact() {
		if(mDatabase != null) {
			mDatabase.open();
		}

		for(int i=0; i<mMatchIndex.size(); i++ ) {
			int origin_position = mMatchIndex.get(i);

			ContactsItem item = arItem.get(origin_position);
			if(item != null) {
				if(item.isSelectable()) {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactsSelectListView v, selectedView;
		ContactsItem selectedItem;
		
		if (convertView == null) {
			int origin_position = mMatchIndex.get(position);
			selectedItem = arItem.get(origin_position);

			v = new ContactsSelectListView(mContext, selectedItem);
		} else {

			selectedView = (ContactsSelectListView) convertView;
			int origin_position = mMatchIndex.get(position);
			selectedItem = arItem.get(origin_position);

			if (selectedItem != null) {
				selectedView.setContactItem(selectedItem);
				selectedView.setUserIcon(selectedItem.getUserIcon());
				selectedView.setText(0, selectedItem.getUserData(0));
				selectedView.setText(1, selectedItem.getUserData(1));
				selectedView.setCheck(selectedItem.isSelectable());
			}
			
			v = selectedView;
		}
		return v;
	}
}
