/*
 * Renders one favorite slot by inflating the favorites_list_item layout into itself and switching
 * between an empty layout and a user layout. The constructor and setUserLayout follow the same
 * rule: a null display name shows the empty layout, and otherwise the name is shown. A non-null
 * photo shows both the photo and the full icon. Only setUserLayout sets the delete and edit badges
 * from the mode, so a freshly built view keeps whatever badge visibility the layout file declares.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import vn.co.meldatro.R;

public class FavoritesListView extends LinearLayout{
	
	private Context mContext;
	
	private LinearLayout mEmptyLinearLayout;
	private LinearLayout mUserLinearLayout;
	
	private TextView mUserName;
	private ImageView mUserIcon;
	private ImageView mUserFullIcon;

	private ImageView mUserPhoto;
	private ImageView mBadgeIcon;
	private ImageView mBadgeLeftIcon;
	
	private FavoritesItem mUserItem;
	
	public FavoritesListView(Context aContext, FavoritesItem item) {
		super(aContext);
		
		this.mContext = aContext;
		LayoutInflater factory = (LayoutInflater) aContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		// Attaching to this view makes the inflated children its descendants, so the findViewById
		// lookups below resolve against them.
		factory.inflate(R.layout.favorites_list_item, this, 
				true);
		
		mEmptyLinearLayout = (LinearLayout) findViewById(R.id.favorites_empty_layout);
		mUserLinearLayout = (LinearLayout) findViewById(R.id.favorites_user_layout);
		
		mUserName = (TextView) findViewById(R.id.favorites_user_name);
		mUserIcon = (ImageView) findViewById(R.id.favorites_user_icon);
		mUserFullIcon = (ImageView) findViewById(R.id.favorites_user_full_icon);
		// Hidden by default and shown only when the item has a photo.
		mUserFullIcon.setVisibility(View.GONE);
		
		mUserPhoto = (ImageView) findViewById(R.id.favorites_user_photo);
		
		
		mBadgeIcon= (ImageView) findViewById(R.id.favorites_badge_delete);
		mBadgeLeftIcon= (ImageView) findViewById(R.id.favorites_badge_edit);
		
		mUserIcon.setImageDrawable(item.getUserIcon());
		
		if(item.getUserData(item.FAVORITE_DISPLAYNAME) != null){
			
			mEmptyLinearLayout.setVisibility(View.GONE);
			mUserLinearLayout.setVisibility(View.VISIBLE);
			
			mUserName.setText(item.getUserData(item.FAVORITE_DISPLAYNAME));
		}else{
			
			mUserLinearLayout.setVisibility(View.GONE);
			mEmptyLinearLayout.setVisibility(View.VISIBLE);
		}
		if(item.getUserPhoto() != null){
			mUserFullIcon.setVisibility(View.VISIBLE);
			mUserPhoto.setImageDrawable(item.getUserPhoto());
			mUserPhoto.setVisibility(View.VISIBLE);
		}else{
			mUserPhoto.setVisibility(View.GONE);
		}
		// Kept so getItem returns the item this view was built with. setUserLayout does not update
		// it.
		mUserItem = item;
	}
	
	public FavoritesItem getItem(){
		return mUserItem;
	}
	
	public void setUserIcon(Drawable icon){
		
		mUserIcon.setImageDrawable(icon);
	}
	
	public void setUserPhoto(Drawable photo){
		
		// A null photo hides the photo view instead of clearing its image.
		if (photo != null){
			mUserPhoto.setVisibility(View.VISIBLE);
			mUserPhoto.setImageDrawable(photo);
		}else{
			mUserPhoto.setVisibility(View.GONE);
		}
	}

	public void setUserLayout(FavoritesItem item, int mode){
		
		if(item == null) return;
		
		mUserIcon.setImageDrawable(item.getUserIcon());
		
	
		
		// Slot 0 holds the display name. A null name selects the empty layout, as in the constructor.
		if(item.getUserData(item.FAVORITE_DISPLAYNAME)== null){
			mUserLinearLayout.setVisibility(View.GONE);
			mEmptyLinearLayout.setVisibility(View.VISIBLE);

			// The empty case hides the photo but leaves the full icon and both badges as they
			// were.
			mUserPhoto.setVisibility(View.GONE);
		}else{

			// A mode that matches none of the three constants leaves both badges unchanged.
			if(mode == Favorites.FAVORITE_VIEW_MODE){
				mBadgeIcon.setVisibility(View.GONE);
				mBadgeLeftIcon.setVisibility(View.GONE);
			}else if(mode == Favorites.FAVORITE_DELETE_MODE){
				mBadgeLeftIcon.setVisibility(View.GONE);
				mBadgeIcon.setVisibility(View.VISIBLE);
			}else if(mode == Favorites.FAVORITE_EDIT_MODE){
				mBadgeIcon.setVisibility(View.GONE);
				mBadgeLeftIcon.setVisibility(View.VISIBLE);
			}
			
			
			mEmptyLinearLayout.setVisibility(View.GONE);
			mUserLinearLayout.setVisibility(View.VISIBLE);
			
			mUserName.setText(item.getUserData(item.FAVORITE_DISPLAYNAME));
			
			if(item.getUserPhoto() != null){
				
				mUserFullIcon.setVisibility(View.VISIBLE);
				setUserPhoto(item.getUserPhoto());
			}else{
				mUserFullIcon.setVisibility(View.GONE);
				setUserPhoto(null);
			}
		}
	}
	

}
