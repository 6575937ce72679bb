/*
 * Presents the device's contacts that have a phone number as a sectioned list, with one section
 * per Hangul initial consonant and a final section for all other names. open() queries the
 * contacts sorted by display name and then builds each section in display order. Each build scans
 * the whole cursor, appends the matching cursor rows to mCursorPositions, and records the
 * section's label and count in mHeaders and mSectionsInfo. getCount, getItem, getItemViewType and
 * getView all walk mSectionsInfo to turn a list position into either a header or an item index.
 * read() turns that item index into a cached ContactsItem through mCursorPositions.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import vn.co.meldatro.R;
import vn.co.meldatro.utils.ContactHelper;
import vn.co.meldatro.utils.HangulUtils;

/**
 * adapter which loads the system contacts that have a phone number and
 * displays them sectioned by name initial
 *
 */
public class ContactsListAdapter extends BaseAdapter {
	private static final String INITIAL_EXTRA_SECTION = "기타";
	/**
	 * Section labels in the order their sections are built and shown; a name whose initial sound
	 * is none of these falls into the extra section.
	 */
	private static final String[] INITIAL_HANGUL_SECTION = { "ㄱ", "ㄴ", "ㄷ", "ㄹ",
			"ㅁ", "ㅂ", "ㅅ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ" };
	private static final String THIS_FILE = "CotactsListAdapter";
	//
	private Context mContext;
	private Cursor mCursor;
	/**
	 * Cache of built rows, indexed by item position (the list position without header rows);
	 * entries start null and read() fills them on first use.
	 */
	private ContactsItem[] mUserItems;
	// cursor row of each contact, in the order the sections show them
	private int[] mCursorPositions;
	//
	private int mContactsCount;
	/**
	 * Number of header rows. open() resets it to the number of non-empty sections, so the value
	 * set in the constructor holds only if the query fails.
	 */
	private int mHeaderCount;
	public final ArrayAdapter<String> mHeaders;
	/**
	 * Maps a section label to {label, item count, "1" for the extra section else "0"}. The
	 * LinkedHashMap keeps insertion order, which is the display order that every position walk
	 * depends on.
	 */
	public Map<String, String[]> mSectionsInfo = new LinkedHashMap<>();
	private int mViewMode;
	private static final int CONTACT_VIEW_ALL = 0;
	private static final int CONTACT_VIEW_INT = 1;
	public static final int TYPE_SECTION_HEADER = 0;
	/**
	 * Next free slot in mCursorPositions while sections are being built; each section scan writes
	 * from here.
	 */
	private int mCursorIndex;

	/**
	 * construct {@link Adapter}
	 *
	 * @param context
	 *            the context
	 */
	public ContactsListAdapter(Context context) {
		mContext = context;
		mHeaderCount = INITIAL_HANGUL_SECTION.length + 1;// initiial ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎ +
															// 기타
		mContactsCount = 0;
		mCursorIndex = 0;
		mCursor = null;
		mUserItems = null;
		mHeaders = new ArrayAdapter<String>(context, R.layout.contacts_list_header);
		mViewMode = CONTACT_VIEW_INT;

		// The query and all section counting run here, synchronously, before the adapter can be
		// handed to a list.
		open();
	}

	/**
	 * Closes the cursor. A later read() through move() reopens it, which rebuilds every section
	 * and clears the item cache.
	 */
	public void destroyAdapter() {
		close();
	}

	/**
	 * Releases the cursor when the adapter is garbage collected without destroyAdapter() having
	 * been called.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Returns true when the cursor is already open. Each section scans the whole cursor, as the
	 * name order does not follow the section order (e.g. Latin names come before Hangul ones).
	 */
	private boolean open() {
		// make cursor query
		if (mCursor != null) {
			return true;
		} else {
			//
			// make query
			String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1' ";

			// A null result makes open() return false and leaves the adapter with no sections.
			mCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
					selection, null, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " ASC");

			if (mCursor != null) {
				// read cursor
				if (mCursor.moveToFirst()) {
					// An empty result leaves mContactsCount at its previous value, which is 0 on
					// the first open.
					mContactsCount = mCursor.getCount();
				}

				// read cache
				if (mUserItems == null) {
					mUserItems = new ContactsItem[mContactsCount];
					mCursorPositions = new int[mContactsCount];
				}

				// Clears the item cache so that no row built from an earlier cursor is returned.
				for (int iReadIdx = 0; iReadIdx < mContactsCount; iReadIdx++) {
					mUserItems[iReadIdx] = null;// not set contact item
				}

				// Restarting at slot 0 and clearing the headers and sections lets a reopen rebuild
				// the layout instead of appending to it.
				mCursorIndex = 0;
				mHeaders.clear();
				mSectionsInfo.clear();
				for (int iSectionIdx = 0; iSectionIdx < INITIAL_HANGUL_SECTION.length; iSectionIdx++) {
					addSection(INITIAL_HANGUL_SECTION[iSectionIdx], false, null);
				}
				// The extra section is built last so that getExtraSectionItemCount can subtract
				// the totals of every Hangul section already in mSectionsInfo.
				addSection(INITIAL_EXTRA_SECTION, true, null);// 기타
				Log.i(THIS_FILE, "Intitialize Complete! Totlal Contacts=" + mContactsCount);
				// total header count
				mHeaderCount = mHeaders.getCount();
			} else {
				return false;
			}
			return true;
		}
	}

	private void close() {
		// close cursor
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	/**
	 * Adds a header and a mSectionsInfo entry only for a section that has items; an empty section
	 * gets no header row at all.
	 */
	private void addSection(String section, boolean bExtra, Adapter adapter) {
		String[] sectionDetail = new String[3];
		int sectionCount = 0;

		sectionCount = getSectionItemCount(section, bExtra, mCursorIndex);
		// For the extra section the scan still fills mCursorPositions, but the stored count comes
		// from getExtraSectionItemCount instead of from the scan.
		if (sectionCount != 0 || bExtra == true) {
			if (bExtra == true) {
				sectionCount = getExtraSectionItemCount();
				if (sectionCount == 0) {// no extra data
					return;
				}
			}
			sectionDetail[0] = section;
			if (bExtra == true) {
				sectionDetail[1] = Integer.toString(getExtraSectionItemCount());
			} else {
				sectionDetail[1] = Integer.toString(sectionCount);
			}
			sectionDetail[2] = bExtra == true ? "1" : "0";
			mHeaders.add(section);
			mSectionsInfo.put(section, sectionDetail);
		}
	}

	/**
	 * Scans the whole cursor. It counts rows whose initial sound contains the section (for the
	 * extra section, rows under no initial section), keeps their cursor rows in mCursorPositions
	 * from mCursorIndex on, then advances mCursorIndex by that count. A matched row whose
	 * HAS_PHONE_NUMBER is not 1 lowers mContactsCount.
	 */
	private int getSectionItemCount(String section, boolean bExtra, int cursorPos) {
		int matches = 0;

		if (mCursor != null) {
			if (mCursor.moveToFirst()) {// first
				do {
					String compareName = mCursor.getString(mCursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
					HangulUtils.getInitialSound(compareName, section);
					// For the extra section, a row matches when the name's initial sound, taken
					// with the first label as argument, is not one of the Hangul labels; otherwise
					// it matches when the initial sound returned for this section contains the
					// section label.
					if (bExtra ? !Arrays.asList(INITIAL_HANGUL_SECTION)
							.contains(HangulUtils.getInitialSound(compareName, INITIAL_HANGUL_SECTION[0]))
							: HangulUtils.getInitialSound(
							mCursor.getString(mCursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)), section)
							.indexOf(section) >= 0) {
						if (Integer.parseInt(mCursor.getString(mCursor
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) == 1) {
							// Slots are filled in section order, so a contact's slot index is its
							// item position; for example, with ㄱ holding 3 rows, the first ㄴ row
							// goes to slot 3.
							mCursorPositions[mCursorIndex + matches] = mCursor.getPosition();
							matches++;
						} else {
							mContactsCount--;
						}
					}
				} while (mCursor.moveToNext());
			}
			Log.i(THIS_FILE, "Intitialize Section[" + HangulUtils.getHangulInitialSound(section) + "] Item Count="
					+ Integer.toString(matches));
			mCursorIndex = mCursorIndex + matches;
		}

		return matches;

	}

	/**
	 * Derives the extra count as mContactsCount minus the counts of all entries flagged "0"; for
	 * example, 10 contacts with ㄱ at 3 and ㄴ at 2 give 10 - 5 = 5.
	 */
	private int getExtraSectionItemCount() {
		int itemCount = 0;
		for (String key : mSectionsInfo.keySet()) {
			String[] value = mSectionsInfo.get(key);
			if (value[2].equalsIgnoreCase("0")) {
				itemCount = itemCount + Integer.parseInt(value[1]);
			}
		}

		Log.i(THIS_FILE, "Intitialize Section[Extra] Item Count=" + Integer.toString(mContactsCount - itemCount));
		// contacts not counted in any initial section
		return (mContactsCount - itemCount);
	}

	/**
	 * With a closed cursor this reopens it, then moves to iPosition.
	 */
	private boolean move(int iPosition) {
		// Returns false when the query fails on reopening or when the row does not exist.
		if (mCursor == null) {
			return open() && mCursor.moveToPosition(iPosition);
		} else {
			return mCursor.moveToPosition(iPosition);
		}

	}// move func.

	/**
	 * Returns the contact at item position iPosition, building it from the mapped cursor row on
	 * the first request and caching it. Returns null for a position outside 0..mContactsCount-1,
	 * when there is no cache, or when the cursor cannot move there.
	 */
	private ContactsItem read(int iPosition) {
		ContactsItem ci = null;
		Resources res;

		// iPosition < 0 Invliad or iPosition >= count 범위를 벗어난다.
		Log.i(THIS_FILE, "read position =" + iPosition);
		if (iPosition < 0 || iPosition >= mContactsCount) {
			return ci;
		}
		if (mUserItems == null) {
			return ci;
		}
		// cache
		if (mUserItems[iPosition] != null) {
			// get cache
			ci = mUserItems[iPosition];
		} else {

			// iPosition counts items in section order while the cursor is in name order, so the
			// mapping is needed to reach the right row.
			if (this.move(mCursorPositions[iPosition]) == false) {
				return ci;
			}
			res = mContext.getResources();

			String contactId = "";
			String contactPhoneNo = "";

			contactId = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts._ID));

			String userName = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			String photoUri = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

			Log.i(THIS_FILE, "CONTACT ID=" + contactId + " PHOTO ID=" + photoUri);

			// get the first phone number
			if (Integer.parseInt(mCursor
					.getString(mCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
				contactId = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts._ID));
				// Looks up this contact's rows in the phone table by CONTACT_ID and keeps the
				// NUMBER of the first row returned; with no rows the number stays the empty
				// string.
				Cursor pCursor = mContext.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
				if (pCursor.moveToNext()) {
					contactPhoneNo = pCursor.getString(pCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
				pCursor.close();
			}

			// A contact with a PHOTO_ID gets its photo through ContactHelper.getPhoto; otherwise
			// the default_user_photo drawable is used.
			if (photoUri != null) {
				mUserItems[iPosition] = new ContactsItem(-1, ContactHelper.getPhoto(mContext, contactId, true),
						userName, contactPhoneNo, contactId, photoUri, "1");
			} else {
				mUserItems[iPosition] = new ContactsItem(-1, res.getDrawable(R.drawable.default_user_photo), userName,
						contactPhoneNo, contactId, photoUri, "1");
			}

			ci = mUserItems[iPosition];

		}
		return ci;
	}// read func

	/**
	 * For example, sections ㄱ with 3 contacts and ㄴ with 2 give 2 + 5 = 7 rows.
	 */
	@Override
	public int getCount() {
		// header rows + contact rows
		return mHeaderCount + mContactsCount;
	}

	/**
	 * Walks the sections in order, subtracting each one's header and items from position, so that
	 * position becomes relative to the current section: 0 is its header and 1..size are its items.
	 * oldPos is the list position minus the headers up to this section, which is the item index.
	 * With ㄱ at 3 and ㄴ at 2, position 5 is past ㄱ (5 > 3) and becomes 1; in ㄴ it gives oldPos 5 -
	 * 2 = 3, the first ㄴ item. Returns a header label String, a ContactsItem, or null past the
	 * end.
	 */
	@Override
	public Object getItem(int position) {
		int originPosition = position;
		int oldPos = 0;
		int sectionnum = 0;

		for (String key : mSectionsInfo.keySet()) {
			String[] value = mSectionsInfo.get(key);
			int size = Integer.parseInt(value[1]);
			sectionnum++;
			if (size > 0) {
				// item index without the header rows so far
				oldPos = originPosition - sectionnum;
			}
			if (position == 0) {
				Log.i(THIS_FILE, "getItem Header sectionnum = [" + Integer.toString(sectionnum - 1) + "] size="
						+ Integer.toString(size));
				return value[0];// header
			}
			if (position <= size) {
				Log.i(THIS_FILE, "getItem DATA sectionnum = [" + Integer.toString(sectionnum - 1) + "] size="
						+ Integer.toString(size));
				return read(oldPos); // item
			}
			if (size == 0) {
				position--;
			} else {
				position -= size + 1;
			}
		}
		return null;
	}

	/**
	 * Uses the same walk as getItem and returns 0 for a header, 1 for a contact, and -1 for a
	 * position past the last section.
	 */
	@Override
	public int getItemViewType(int position) {
		int sectionnum = 0;
		for (String key : mSectionsInfo.keySet()) {
			String[] value = mSectionsInfo.get(key);
			int size = Integer.parseInt(value[1]);
			sectionnum++;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position <= size) {
				return 1;
			}
			if (size == 0) {
				position--;
			} else {
				position -= size + 1;
			}
		}
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;// header, contact
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Header rows cannot be selected or clicked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	/**
	 * Uses the same position walk as getItem. Headers come from mHeaders at index sectionnum - 1,
	 * which lines up because addSection adds to mHeaders and mSectionsInfo together and in the
	 * same order.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		int originPosition = position;
		int oldPos = 0;
		int sectionnum = 0;

		for (String key : mSectionsInfo.keySet()) {
			String[] value = mSectionsInfo.get(key);
			int size = Integer.parseInt(value[1]);
			sectionnum++;
			if (size > 0) {
				// item index without the header rows so far
				oldPos = originPosition - sectionnum;
			}
			if (position == 0) {
				return mHeaders.getView(sectionnum - 1, convertView, parent);// header
			} else if (position > size) {
				if (size == 0) {
					position--;
				} else {
					position -= size + 1;
				}
				continue;
			} else if (position <= size) {
				// ListView passes back only a recycled view of the same type from getItemViewType,
				// so a non-null convertView here is a ContactsListView that can be cast and
				// refilled instead of created again.
				if (convertView == null) {
					convertView =new ContactsListView(mContext, read(oldPos), null);
				} else {
					ContactsListView ccv = (ContactsListView) convertView;
					ContactsItem ud = read(oldPos);
					ccv.setUserIcon(ud.getUserIcon());
					ccv.setText(0, ud.getUserData(0));// name
					ccv.setText(1, ud.getUserData(1));// phone
					ccv.setText(2, ud.getUserData(2));// contact id
				}
				return convertView;
			}
		}	
		return null;
	}
}
