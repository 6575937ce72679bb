/*
 * Holds one grid slot: an icon, an optional photo, a selectable flag and four strings (name,
 * phone, id, photo id) at the FAVORITE_ index constants. The icon-only constructor leaves all four
 * strings null, and Favorites treats a null id as an empty slot. getUserData() returns the live
 * array, so writes through it change the item.
 */
package vn.co.meldatro.ui;

import android.graphics.drawable.Drawable;

public class FavoritesItem {
	private Drawable mUserIcon;
	private Drawable mUserPhoto;
	private String[] mUserData;
	private boolean mSelectable;
	
	/**
	 * These are instance fields, so callers read the indexes through an item, as Favorites does.
	 */
	public final int FAVORITE_ITEM_SIZE = 4;
	public final int FAVORITE_DISPLAYNAME = 0;
	public final int FAVORITE_PHONE = 1;
	public final int FAVORITE_ID = 2;
	public final int FAVORITE_PHOTO = 3;
	
	public FavoritesItem(Drawable icon) {
		mSelectable = true;
		mUserIcon = icon;
		mUserPhoto = null;
		mUserData = new String[FAVORITE_ITEM_SIZE];
		mUserData[FAVORITE_DISPLAYNAME] = null;
		mUserData[FAVORITE_PHONE] = null;
		mUserData[FAVORITE_ID] = null;
		mUserData[FAVORITE_PHOTO] = null;
	}
	
	public FavoritesItem(Drawable icon,Drawable photo,String user_name,String user_phone,String user_id,String photo_id) {
		mSelectable = true;
		mUserIcon = icon;
		mUserPhoto = photo;
		mUserData = new String[FAVORITE_ITEM_SIZE];
		mUserData[FAVORITE_DISPLAYNAME] = user_name;
		mUserData[FAVORITE_PHONE] = user_phone;
		mUserData[FAVORITE_ID] = user_id;
		mUserData[FAVORITE_PHOTO] = photo_id;
	}

	public boolean isSelectable() {
		return mSelectable;
	}

	public void setSelectable(boolean selectable) {
		this.mSelectable = selectable;		
	}

	public String []getUserData() {
		return mUserData;
	}

	/**
	 * A null array or an index at or past the end gives null.
	 */
	public String getUserData(int index) {
		if (mUserData != null){
			if (index < mUserData.length)
				return mUserData[index];
		}
		return null;
	}
	
	/**
	 * Replaces the array outright; setUserData with six arguments later writes indexes 0 to 3
	 * directly, so a shorter array would throw there.
	 */
	public void setUserData(String[] object) {
		this.mUserData = object;
		
	}
	
	/**
	 * Overwrites the existing array in place rather than making a new one.
	 */
	public void setUserData(Drawable icon,Drawable photo,String user_name,
			String user_phone,String user_id,String photo_id) {
		this.mUserIcon = icon;
		this.mUserPhoto = photo;
		this.mUserData[FAVORITE_DISPLAYNAME] = user_name;
		this.mUserData[FAVORITE_PHONE] = user_phone;
		this.mUserData[FAVORITE_ID] = user_id;
		this.mUserData[FAVORITE_PHOTO] = photo_id;
	}
	
	public void setUserIcon(Drawable icon) {
		this.mUserIcon = icon;
		
	}

	public void setUserPhoto(Drawable photo) {
		this.mUserPhoto = photo;		
	}
	
	public Drawable getUserIcon() {
		return mUserIcon;
	}
	
	public Drawable getUserPhoto() {
		return mUserPhoto;
	}
	
	/**
	 * Matches on the id string only. It throws IllegalArgumentException when this item has no
	 * array, and calls equals on this item's id, so that id must not be null.
	 */
	public boolean existUser(FavoritesItem item){
		if( this.mUserData == null) {
			throw new IllegalArgumentException();
		}
		String[] other = item.getUserData();
		if (this.mUserData[FAVORITE_ID].equals(other[FAVORITE_ID]))
			return true;
		return false;
	}
}
