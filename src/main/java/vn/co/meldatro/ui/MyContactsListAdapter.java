/*
 * Backs a contacts list screen with rows from the local contacts table, read through DBManager
 * into one shared cursor, and also reaches into the favorites table. The constructor opens the
 * database and loads that cursor. getView then turns cursor rows into plain rows or checkable
 * rows, depending on mViewMode. A parallel list of checked flags, refilled by toggleSelect,
 * decides which rows delteContact removes. Callers refresh the cursor with setContactsCount after
 * changing data, because getCount and read both go through the cached cursor.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import vn.co.meldatro.R;
import vn.co.meldatro.db.ContactsData;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.FavoritesData;
import vn.co.meldatro.utils.ContactHelper;

public class MyContactsListAdapter extends BaseAdapter {
	
	/**
	 * Tag used for every Log call in this adapter.
	 */
	static String THIS_FILE = "Contacts List Adpater";
	
	//For Model Mode
	private static final int FAVORITE_VIEW_MODE = 0;
	private static final int FAVORITE_EDIT_MODE = 1;
	
	public static final int CONTACT_VIEW_MODE_VIEW = 0;
	public static final int CONTACT_VIEW_MODE_DELETE = 1;
	public static final int CONTACT_VIEW_MODE_SHORTCUT = 2;
	public int mViewMode; 
	
	/**
	 * Number of slots in mFavoritesItems; getFid searches exactly this many.
	 */
	private static final int FAVORITES_DISPLAY_COUNT = 64;
	
	private Context mContext;
	private Cursor mCursor;
	private DBManager mDatabase;
	/**
	 * Slot array indexed by favorite id; open() resets every slot to null, and getFid skips null
	 * slots.
	 */
	private FavoritesItem[] mFavoritesItems;
	private int mTotalContacts;
	private int mEditMode;
	private MyContacts mMyContact;
	/**
	 * One checked flag per contact row, matched to cursor positions; getView and delteContact both
	 * index it by row position.
	 */
	private ArrayList<Boolean> arItem;
	private boolean mbSelectAll;
	private ContactsIntCallAdapter INTContactAdapter;
	
	public MyContactsListAdapter(Context aContext, MyContacts MyContact) {
		
		super();
		mContext = aContext;
		mMyContact =  MyContact;
		mTotalContacts=0;
		mEditMode = FAVORITE_VIEW_MODE;
		mCursor = null;
		mDatabase = null;
		mFavoritesItems = null;
		
		if (mDatabase == null) {
			mDatabase = new DBManager(mContext);
		}
		open();
		arItem = new ArrayList<Boolean>();
		mViewMode = CONTACT_VIEW_MODE_VIEW;
		// Set to true so that the toggleSelect call below flips it to false, which leaves every
		// row unchecked at start.
		mbSelectAll = true;
		toggleSelect();
	}
	

	protected void finalize() throws Throwable{
		close();
		super.finalize();
	}
	
	

	public void toggleSelect()
	{
		// The flag flips before the list is rebuilt, so each call switches between all checked and
		// all unchecked.
		mbSelectAll = !mbSelectAll;
		if (mDatabase != null)
		{
			mDatabase.open();
		}
		Cursor cursor = mDatabase.getAllContacts();
		// When the query returns null, arItem keeps its old contents.
		if (cursor != null)
		{
			int row = cursor.getCount();
			cursor.close();
			arItem.clear();
			// Refills from scratch with one flag per current contact row, so a list of 3 rows
			// gives three copies of mbSelectAll.
			for (int i = 0; i < row; i++)
			{
				arItem.add(i, mbSelectAll);
			}
			return ;
		}
	}
	
	/**
	 * Returns true only when it creates a new cursor. If a cursor already exists it returns false
	 * and leaves it unchanged. An empty cursor fails moveToFirst, so mTotalContacts stays 0.
	 */
	private boolean open() {
		boolean ret = false;
		if (null != mDatabase) {
			mDatabase.open();
		}
		
		if (null != mCursor) {
			return ret;
		}
		
		mCursor = mDatabase.getAllContacts();
		if (null != mCursor) {
			if (mCursor.moveToFirst()) {
				mTotalContacts = mCursor.getCount();
				Log.i(THIS_FILE, "Total Favorites Count="+mTotalContacts );
			}
			
			@SuppressWarnings("unused")
			Resources resources = mContext.getResources();
			if (null == mFavoritesItems) {
				mFavoritesItems = new FavoritesItem[FAVORITES_DISPLAY_COUNT];
			}
			
			//Must set to null
			for (int i = 0; i < FAVORITES_DISPLAY_COUNT; i++) {
				mFavoritesItems[i] = null;
			}
			
			ret = true;
		}
		return ret;
	}
	
	private void close() {
		// The database is closed and dropped only when a cursor exists; afterwards mDatabase is
		// null, so insert, update and delete calls return false.
		if (null != mCursor) {
			mCursor.close();
			mCursor = null;
			
			mDatabase.close();
			mDatabase = null;
		}
	}
	
	public void delteContact(){
		if (null != mDatabase) {
			mDatabase.open();
		}
		
		// Each checked position is read back through the shared cursor, so arItem has to match the
		// rows the cursor held when the boxes were checked.
		for(int i = 0 ; i < arItem.size(); i++){
			boolean del = arItem.get(i);
			if(del){
				ContactsItem fitem = read(i);
				if (fitem != null) {
					// The delete is keyed on the row's first two user data fields, not on its fid.
					mDatabase.deleteContact(fitem.getUserData(0), fitem.getUserData(1));
				}
			}
		}
		// Closes the database at the end, but mDatabase keeps its reference.
		mDatabase.close();
	}
	
	public boolean setAdpaterMode(int mode) {
		mEditMode = mode;
		
		return true;
	}
	
	/**
	 * Swaps in a fresh contacts cursor and returns its row count, or 0 when the query gives null;
	 * mTotalContacts is left unchanged.
	 */
	private int reloadContactCursor() {
		if (null != mDatabase) {
			mDatabase.open();
		}
		
		if (null != mCursor) {
			mCursor.close();
			mCursor = null;
		}
		
		mCursor = mDatabase.getAllContacts();
		
		if (null == mCursor) {
			Log.i(THIS_FILE, "reloadFavoriteCursor Cursor is null!!");
			return 0;
		}
		
		return mCursor.getCount();
	}

	public boolean insertContact(String displayname, String phone) {
		boolean ret = false;
		
		if( null == mDatabase) {
			return ret;
		} else {
			// An id of -1 and empty strings for the remaining fields; success means the insert
			// returned a value above 0.
			ContactsData contact = new ContactsData(-1, displayname, phone, "", "", "","","","");
			ret = (mDatabase.insertContact(contact) > 0);
		}
		
		return ret;
	}
	
	public boolean updateContact(int id, String displayname, String phone) {
		boolean ret = false;
		if( null == mDatabase) {
			return ret;
		} else {
			ret = (mDatabase.updateContact(id, displayname, phone) > 0);
		}
		
		return ret;
	}
	
	
	public boolean insertFavorite(int aPos, String displayname, String phone, String id, String identifier, String field1) {
		boolean ret = false;
		
		if( null == mDatabase) {
			return ret;
		} else {
			FavoritesData favorate = new FavoritesData(aPos, displayname, phone, id, identifier, field1, "","","");
			ret = (mDatabase.insertFavorites(favorate) > 0);
		}
		
		return ret;
	}
	
	/**
	 * Finds the slot whose third user data field matches the item's, ignoring case, and returns
	 * that slot index or -1.
	 */
	private int getFid(FavoritesItem aFitem) {
		
		int i = -1;
		String[] str = aFitem.getUserData();
		if (str[2] == null) {
			return i;
		}
				
		for (i = 0;i <FAVORITES_DISPLAY_COUNT; i++) {
			if( mFavoritesItems[i] == null ){
				continue;
			}else{
				String aPhone = mFavoritesItems[i].getUserData(2);
				if( aPhone == null ){
					continue;
				}else{
					if( mFavoritesItems[i].getUserData(2).equalsIgnoreCase(aFitem.getUserData()[2]) ){
						break;
					}
				}
			}
		}
		
		// With no match the loop runs to i = 64, which is mapped to -1; a match in slot 5 breaks
		// with i = 5.
		if (i >= FAVORITES_DISPLAY_COUNT) {
			i = -1;
		}
		
		return i;
	}
	
	public boolean deleteAllContacts(){
		if (null == mDatabase) {
			return false;
		} else {
			return mDatabase.deleteAllContacts();
		}
	}
	
	public boolean deleteFavorites(FavoritesItem aFItem) {
		boolean ret = false;
		
		if (null == mDatabase) {
			return ret;
		}
		
		int i = getFid(aFItem);
		if (i < 0) {
			return ret;
		}
		
		// The slot index found above is passed to the database as the favorite id.
		ret = mDatabase.deleteFavorite(i);
		if (ret) {
			Resources resources = mContext.getResources();
			Drawable icon = resources.getDrawable(R.drawable.favorites_empty);
			// On success the slot stays in place but is blanked to the empty-favorite icon with
			// null fields.
			mFavoritesItems[i].setUserData(icon, null, null, null,null, null);
		}
		
		return ret;
	}

	private Cursor getContactData(int aPos) {
		if( null == mDatabase) {
			return null;
		} else {
			return mDatabase.getContact(aPos);
		}
	}

	
	/**
	 * With no cursor this returns open()'s result without moving to pos, so the cursor is left
	 * where open() put it, on the first row if there is one.
	 */
	private boolean move(int pos) {
		boolean ret = true;
		if (null == mCursor) {
			return open();
		}
		
		ret = mCursor.moveToPosition(pos);
		
		return ret;
	}
	
	private ContactsItem read(int position) {
		if (!move(position))
			return null;
		Resources resources = mContext.getResources();
		int fid;
		ContactsItem result = null;
		// Column indexes are looked up by name on each read, so the order of the query's columns
		// does not matter.
		fid = mCursor.getInt(mCursor.getColumnIndex(ContactsData.FIELD_FID));
		String aDisplayName =(mCursor.getString(mCursor.getColumnIndex(ContactsData.FIELD_DISPLAYNAME)));
		String aPhone =(mCursor.getString(mCursor.getColumnIndex(ContactsData.FIELD_PHONENUMBER)));
		String aUid =(mCursor.getString(mCursor.getColumnIndex(ContactsData.FIELD_UID)));
		String aPhoto =(mCursor.getString(mCursor.getColumnIndex(ContactsData.FIELD_IDENTIFIER)));
		Log.i(THIS_FILE, "read DATA phone = ["+aPhone+"] id="+aUid+" position="+position);
		
		// Falls back to the bundled default photo when ContactHelper finds no photo for the uid.
		Drawable user_photo = ContactHelper.getPhoto(mContext, aUid, true);
		if( user_photo != null )
			result = new ContactsItem(fid, ContactHelper.getPhoto(mContext, aUid, true), aDisplayName, aPhone, aUid, aPhoto, "1");
		else
			result = new ContactsItem(fid, resources.getDrawable(R.drawable.default_user_photo), aDisplayName, aPhone, aUid, aPhoto, "1");
		
		return result;
	}
	
	public boolean checkFavorite(String aId, String aPhone)
	{
		boolean ret = false;
		Cursor favoriteCursor = null;
		String phone;
        
		favoriteCursor = mDatabase.getAllFavorites();
        // Scans every favorite; a row matches only when both its uid and its phone equal the
        // arguments, ignoring case.
        if (null != favoriteCursor && favoriteCursor.moveToFirst()) {
            do {
            	phone = favoriteCursor.getString(favoriteCursor.getColumnIndex(FavoritesData.FIELD_PHONENUMBER));
            	if( (favoriteCursor.getString(favoriteCursor.getColumnIndex(FavoritesData.FIELD_UID)).equalsIgnoreCase(aId)) && (phone.equalsIgnoreCase(aPhone)) )
            	{
            		ret = true;
            		break;
            	}
            } while (favoriteCursor.moveToNext());
        }
        
        return ret;
		
	}
	
	/**
	 * Use after inserts or deletes so that getCount and read see the new rows.
	 */
	public void setContactsCount(){
		reloadContactCursor();
	}
	
	@Override
	public int getCount() {
		// Assumes a cursor is loaded; the constructor's open() normally provides one.
		return mCursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		return read(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they change when the cursor is reloaded.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactsListView result = null;
		ContactsItem aconItem;
		ContactsDeleteListView aDeletedListView = null;
		if (convertView == null) {
			// The row type depends on the mode: view mode builds ContactsListView, and any other
			// mode builds ContactsDeleteListView sharing arItem.
			if( mViewMode == CONTACT_VIEW_MODE_VIEW )
			{
				result = new ContactsListView(mContext, read(position),mMyContact);	
			}else{
					
				aconItem = read(position);
				aDeletedListView = new ContactsDeleteListView(mContext, aconItem, arItem);
				aDeletedListView.setCheck(arItem.get(position));
				aDeletedListView.mPos = position;
			}
			
		} else {
			// A recycled view is cast to the type for the current mode, so a mode change should be
			// followed by a fresh set of row views.
			if( mViewMode == CONTACT_VIEW_MODE_VIEW )
			{
				result = (ContactsListView) convertView;
				aconItem = read(position);
				result.setUserIcon(aconItem.getUserIcon());
				result.setText(0, aconItem.getUserData(0));
				result.setText(1, aconItem.getUserData(1));
				result.setText(2, aconItem.getUserData(2));
				result.setItem(aconItem);
			}else{
				aDeletedListView = (ContactsDeleteListView) convertView;
				aconItem = read(position);
				aDeletedListView.setUserIcon(aconItem.getUserIcon());
				aDeletedListView.setText(0, aconItem.getUserData(0));
				aDeletedListView.setText(1, aconItem.getUserData(1));
				aDeletedListView.setText(2, aconItem.getUserData(2));
				// The check state comes from arItem by position, so arItem must hold at least
				// getCount() entries.
				aDeletedListView.setCheck(arItem.get(position));
				aDeletedListView.mPos = position;
			}
		}
		
		if( mViewMode != CONTACT_VIEW_MODE_VIEW )
			return aDeletedListView;
		else	
			return result;
	}

}
