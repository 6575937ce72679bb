/*
 * Supplies an adapter view with a fixed set of 64 favorite slots, building one FavoritesItem per
 * slot on demand from rows in a DBManager table. The constructor opens the database, queries a
 * cursor over all favorites and allocates the slot cache with every entry cleared. Each getView or
 * getItem call goes through read, which asks the database for the favorite at that position and
 * either fills the cached item with name, number, ID, identifier and contact photo, or marks the
 * slot empty. The icon chosen depends on the mode set through setAdpaterMode. Insert, update and
 * delete go straight to the database, and the delete paths also blank the cached items.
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

import vn.co.meldatro.R;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.FavoritesData;
import vn.co.meldatro.utils.ContactHelper;

public class FavoritesListAdapter extends BaseAdapter{

	private Context mContext;
	private int mTotalFavorites;

	private Cursor mCursor;
	/**
	 * Fixed slot count. getCount reports it no matter how many favorites are stored, so unused
	 * slots show as placeholders.
	 */
	private static final int FAVORITES_DISPLAY_COUNT = 64;

	private DBManager mDatabase;
	/**
	 * Cache indexed by slot position. read creates entries lazily and then reuses them, and getFid
	 * finds a slot by comparing against these exact objects.
	 */
	private FavoritesItem[] mFavoritesItems;
	
	static String THIS_FILE = "Favorites List Adpater";
	
	
	/**
	 * Holds one of the Favorites mode constants. read picks the slot icon from it, and getView
	 * passes it to recycled views.
	 */
	private int mEditMode;
	
	public FavoritesListAdapter(Context aContext){
		
		mContext = aContext;
		mTotalFavorites = 0;
		mEditMode = Favorites.FAVORITE_VIEW_MODE;
		mCursor = null;
		mDatabase = null;
		mFavoritesItems = null;
		

		if (mDatabase == null) {
			mDatabase = new DBManager(mContext);
		} 
		// open needs mDatabase to be set, so it runs after the DBManager is created.
		open();
	}

	/**
	 * Releases the cursor and database if the owner never called close.
	 */
	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}
	
	private boolean open(){
		
		if(mDatabase != null) 
			mDatabase.open();
		
		// Only the first call builds the cursor and the slot cache. Later calls just reopen the
		// database and return false.
		if(mCursor == null) {
			mCursor = mDatabase.getAllFavorites();
			if(mCursor != null ){
				if(mCursor.moveToFirst()){
					mTotalFavorites = mCursor.getCount();
					Log.i(THIS_FILE, "Total Favorites Count="+ mTotalFavorites);
					
				}
				
				
				Resources res = mContext.getResources();
				if(mFavoritesItems == null){
					mFavoritesItems = new FavoritesItem[FAVORITES_DISPLAY_COUNT];
				}
				// Sets every slot to null, so the next read of each position builds a new
				// FavoritesItem.
				for(int i = 0; i < FAVORITES_DISPLAY_COUNT ; i++){
					mFavoritesItems[i] = null;
				}
				
				return true;
			}
			
		}
		
		return false;
	}
	
	public void close(){

		// The cursor acts as the open flag: the database is closed only when a cursor exists.
		// Afterwards mDatabase is null, so insert, update and delete all return false and read
		// shows every slot empty.
		if(mCursor != null) {
			mCursor.close();
			mCursor = null;
			mDatabase.close();
			mDatabase = null;
		}
	}
	
	/**
	 * Only stores the mode and always returns true. Items pick up the new icon on their next read.
	 */
	public boolean setAdpaterMode(int aMode)
	{
		
		mEditMode = aMode;
		return true;
	}

	private int reloadFavoriteCursor(){
		
		if(mDatabase != null) 
			mDatabase.open();
		
		// The old cursor is closed before it is replaced, so it is not left open.
		if(mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		mCursor = mDatabase.getAllFavorites();
		if(mCursor == null) {
			Log.i(THIS_FILE, "reloadFavoriteCursor Cursor is null!!");
		}else{
			return mCursor.getCount();
		}
		
		// Returns 0 when the query gave no cursor.
		return 0;
	}
	
	public boolean insertFavorite(	int aFavoritesPosition,
									String aDisplayName,
									String aPhoneNumber, 
									String aDataId, 
									String aIdentifier, 
									String aName
									){
		
		if(mDatabase == null) {
			return false;
		}
		FavoritesData fd = new FavoritesData(aFavoritesPosition,
											aDisplayName,
											aPhoneNumber,
											aDataId,
											aIdentifier,
											aName,
											"",
											"",
											""
											);
		// A negative result from insertFavorites counts as failure; zero and above count as
		// success.
		return mDatabase.insertFavorites(fd)>=0;		
	}
	
	public boolean updateFavorite(int aFavoritesPosition, String aDisplayName,String aPhoneNumber){
		
		if(mDatabase == null) {
			return false;
		}
		// Succeeds only when at least one row was changed.
		return mDatabase.updateFavorite(aFavoritesPosition, aDisplayName, aPhoneNumber)>0;		
	}
	
	/**
	 * Returns the slot that caches the given item, so two slots sharing one ID stay apart. Returns
	 * -1 when the item's slot-2 value is null or no cached slot holds it.
	 */
	private int  getFid(
			FavoritesItem aFavoritesItem
			){
		
		String dataId;
		FavoritesItem item;
		int size;
		int id;
		        
		id = -1;
        size = FAVORITES_DISPLAY_COUNT;
        		
        dataId = aFavoritesItem.getUserData()[aFavoritesItem.FAVORITE_ID];
        if(dataId == null) return -1;
        
        
        for(int i = 0; i < size; i++){
        	if(mFavoritesItems[i] == null) continue;
        	
        	dataId = mFavoritesItems[i].getUserData(mFavoritesItems[i].FAVORITE_ID);
        	if(dataId == null) continue;
        	else {
        		item =  mFavoritesItems[i];
        		// Matching is by object identity, so the caller must pass an item this adapter
        		// created. A copy with equal content returns -1.
        		if(item == aFavoritesItem) 
        		{
        			id = i;
        			break;
        		}
        	}
        }
		return id;
	}
	
	public boolean deleteFavorites(FavoritesItem aFavoritesItem)
	{
		int fid;
		
		if(mDatabase == null) return false;
		
		// The slot index from getFid is also the key passed to deleteFavorite.
		fid = getFid(aFavoritesItem);
		if( mDatabase.deleteFavorite(fid) ){
			Resources res = mContext.getResources();
			// On success the cached item is blanked with the empty icon and null data, so the slot
			// renders empty without a reload.
			mFavoritesItems[fid].setUserData( res.getDrawable(R.drawable.favorites_empty), null,null,null,null,null);	
			return true;
		}
		
		return false;
	}
	
	public boolean deleteAllFavorites(){
		
		if(mDatabase == null) return false;
			
		Resources res = mContext.getResources();
        // Cached items are blanked before the database call, so they show empty even if that
        // delete then fails.
        for( int i = 0 ; i < mFavoritesItems.length ; i++)
		{
		      if(mFavoritesItems[i] == null)continue;
		      mFavoritesItems[i].setUserData( res.getDrawable(R.drawable.favorites_empty), null,null,null,null,null);			
		}
		
		return mDatabase.deleteAllFavorites();			
		
	}
		
	private  Cursor getFavoriteData(int aPosition){
		
		if(mDatabase == null) {
			  return  null;
		  }
		  else {	  
			  return mDatabase.getFavorite(aPosition);
		  }
	}
	
	private FavoritesItem read(int position){

		// Out-of-range positions yield null without touching the cache.
		if(position < 0 || position >= FAVORITES_DISPLAY_COUNT) return null;
		
		Resources res = mContext.getResources();
		Cursor c = getFavoriteData(position);
		
		if( c != null){
			
			if(c.moveToFirst())	{

				String displayname = c.getString(c.getColumnIndex(FavoritesData.FIELD_DISPLAYNAME));
				String number = c.getString(c.getColumnIndex(FavoritesData.FIELD_PHONENUMBER));
				String dataId = c.getString(c.getColumnIndex(FavoritesData.FIELD_UID));
				String identifier =  c.getString(c.getColumnIndex(FavoritesData.FIELD_IDENTIFIER));

				Log.i(THIS_FILE, "read DATA phone = [" + number +"] id="+ dataId + " position="+position);
				

				Drawable user_photo = ContactHelper.getPhoto( mContext, dataId, true);
				
				// An existing item is updated in place, with the icon chosen by mode. A new item
				// always starts with the default user icon, whatever the mode.
				if (mFavoritesItems[position] != null) {
					
					if(mEditMode == Favorites.FAVORITE_VIEW_MODE) {
						mFavoritesItems[position].setUserData( 
								res.getDrawable(R.drawable.favorites_user_default),
								user_photo,
								displayname,
								number, 
								dataId,
								identifier
								);						
					}
					else{
						mFavoritesItems[position].setUserData( 
								res.getDrawable(R.drawable.favorites_edit),
								user_photo,
								displayname,
								number, 
								dataId,
								identifier
								);						
						
					}
				} else {
					
					mFavoritesItems[position] = new FavoritesItem (
																res.getDrawable(R.drawable.favorites_user_default),
																user_photo,
																displayname, 
																number,
																dataId,
																identifier
																);
				}

				// The per-position cursor is closed on both the found and not-found paths.
				c.close();
				return mFavoritesItems[position];
			}else{
				Log.i(THIS_FILE, "read DATA Error (moveToNext() offset is " + position);
				c.close();
			}
			
		}

		//empty contact list
		if (mFavoritesItems[position] != null) {
			
			// With no row for this position, a cached slot keeps any old data and only its icon
			// changes: empty in view mode, edit otherwise.
			if(mEditMode==Favorites.FAVORITE_VIEW_MODE){
				mFavoritesItems[position].setUserIcon( res.getDrawable(R.drawable.favorites_empty));
			}else{
				mFavoritesItems[position].setUserIcon(res.getDrawable(R.drawable.favorites_edit));
			}

		} else {
			
			// A new empty item carries only an icon.
			if(mEditMode == Favorites.FAVORITE_VIEW_MODE) {
				mFavoritesItems[position] = new FavoritesItem (	res.getDrawable(R.drawable.favorites_empty));
			}
			else {
				mFavoritesItems[position] = new FavoritesItem (	res.getDrawable(R.drawable.favorites_edit));
			}
		}
	
		return mFavoritesItems[position];
	}
	
	public boolean isSelectable(int aPosition){
		boolean res = false;
		
		try{
			// read also fills the cache, so this check can build an item as a side effect.
			FavoritesItem item = read(aPosition);
			res = item.isSelectable();
		} catch (IndexOutOfBoundsException e){
			//Empty Layout;
		}
		return res ;
	}

	public boolean checkFavorite(String aDataId, String aPhoneNumber){

		Cursor c = mDatabase.getAllFavorites();
		if(c == null) return false;
		// An empty table means no match.
		if(!c.moveToFirst()) {
			c.close();
			return false;
		}
		
		do{
			String phoneNumber = c.getString(c.getColumnIndex(FavoritesData.FIELD_PHONENUMBER));
			String dataId = c.getString(c.getColumnIndex(FavoritesData.FIELD_UID));
			
			// Both the ID and the number must match, ignoring case, and the first match ends the
			// scan.
			if(dataId.equalsIgnoreCase(aDataId) && phoneNumber.equalsIgnoreCase(aPhoneNumber)){
				c.close();
				return true;
			}
		}while(c.moveToNext());

		c.close();
		return false;
	}
	
	/**
	 * Only re-runs the cursor query; the row count it returns is discarded.
	 */
	public void setFavoritesCount(){
		reloadFavoriteCursor();
	}
	
	//
	//   Override methods
	//
	public int getCount() {
		return FAVORITES_DISPLAY_COUNT;
	}

	public Object getItem(int position) {
		return read(position);
	}

	public long getItemId(int position) {
		// The slot position doubles as the item ID.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		FavoritesListView userView;

		// A new view is built from the item. A recycled view is refilled through setUserLayout,
		// which also applies the mode badges.
		if (convertView == null) {
			
			userView = new FavoritesListView(mContext, read(position));
		} else {
			userView = (FavoritesListView) convertView;
			FavoritesItem item = read(position);
			userView.setUserLayout(item, mEditMode);
			
		}
	
		return userView;
	}
}
