/*
 * Holds one contact row for the list adapters: an icon, a selection flag, an fid, and a string
 * array indexed by the CONTACT_* constants for name, phone, contact id, photo id and an enabled
 * flag of "1" or "0". The array passed to the two-argument constructor or to setUserData is stored
 * as given, so its layout is the caller's to keep.
 */
package vn.co.meldatro.ui;

import android.graphics.drawable.Drawable;

public class ContactsItem {
    private Drawable 				mUserIcon;
    
	public final int				CONTACT_ITEM_SIZE				= 5;
	public final int				CONTACT_DISPLAYNAME		= 0;
	public final int				CONTACT_PHONE			= 1;
	public final int 				CONTACT_ID				= 2;
	public final int 				CONTACT_PHOTO			= 3;
	public final int 				CONTACT_ENABLED			= 4;
   
   private String[]				mUserData;
   
   private boolean 				mSelectable	= false;
   
   /**
    * Set from the first constructor argument; the adapters pass -1, and the other constructors
    * leave it 0.
    */
   public int mfid;
   
   public ContactsItem(int fid, Drawable icon, String user_name, String user_phone, String user_id, String photo_id, String enabled){
       this.mfid = fid;
       this.mUserIcon = icon;
       
       mUserData = new String[CONTACT_ITEM_SIZE];
       mUserData[CONTACT_DISPLAYNAME] = user_name;
       mUserData[CONTACT_PHONE] = user_phone;
       mUserData[CONTACT_ID] = user_id;
       mUserData[CONTACT_PHOTO] = photo_id;
       mUserData[CONTACT_ENABLED] = enabled;
       
   }
   
   public ContactsItem(Drawable icon, String[] obj){
       this.mUserIcon = icon;
       this.mUserData = obj;
   }
   
   /**
    * Only the name is set; the other slots, including enabled, stay null.
    */
   public ContactsItem(String string) {
		this.mUserIcon = null;
		
		mUserData = new String[CONTACT_ITEM_SIZE];
		mUserData[CONTACT_DISPLAYNAME] = string;
		mUserData[CONTACT_PHONE] = null;
		mUserData[CONTACT_ID] = null;
		mUserData[CONTACT_PHOTO] = null;
	}
   
   public boolean isSelectable() {
		return mSelectable;
	}
	
	public void setSelectable(boolean selectable) {
		mSelectable = selectable;
	}
   
   public String[] getUserData(){
       return this.mUserData;
   }
   
   public String getUserData(int index){
	   // Returns null for a missing array or for an index at or past its length, instead of
	   // throwing.
	   return mUserData != null && index < mUserData.length ? mUserData[index] : null;
   }
   
   public void setUserData(String[] obj){
       this.mUserData = obj;
   }
   
   public void setUserIcon(Drawable icon){
       this.mUserIcon = icon;
   }
   
   public Drawable getUserIcon(){
       return this.mUserIcon;
   }
}
