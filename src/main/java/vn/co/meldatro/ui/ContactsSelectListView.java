/*
 * Builds one selectable contact row from the contacts_select_list_item layout and fills the icon,
 * name and phone from a ContactsItem. Tapping the checkbox writes its checked state back into the
 * row's current ContactsItem, and setEnable switches between showing the checkbox and a badge
 * icon.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import vn.co.meldatro.R;

public class ContactsSelectListView extends LinearLayout {
	private ImageView mUserIcon;
	private CheckBox mSelect;
	private TextView mUserName;
	private TextView mUserPhone;
	private ImageView mBadgeIcon;
	private ContactsItem mUserItem;

	public ContactsSelectListView(Context context, ContactsItem item) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.contacts_select_list_item, this, true);

		mUserIcon = (ImageView) findViewById(R.id.contacts_user_icon);
		mUserIcon.setImageDrawable(item.getUserIcon());

		mUserName = (TextView) findViewById(R.id.contacts_user_name);
		mUserName.setText(item.getUserData(0));

		mUserPhone = (TextView) findViewById(R.id.contacts_user_phone);
		// The formatting watcher is attached before the number is set, so the first setText is
		// already formatted as a phone number.
		PhoneNumberFormattingTextWatcher digitFormater = new PhoneNumberFormattingTextWatcher();
		mUserPhone.addTextChangedListener(digitFormater);
		mUserPhone.setText(item.getUserData(1));
		
		mSelect = (CheckBox) findViewById(R.id.contacts_select);
		
		mBadgeIcon = (ImageView) findViewById(R.id.contact_badge_delete);
		
		mUserItem = item;
		setEnable(true);
		mSelect = (CheckBox) findViewById(R.id.contacts_select);
		// The listener reads mUserItem at click time, so after setContactItem the checkbox updates
		// the new item.
		mSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUserItem.setSelectable(mSelect.isChecked());
			}
		});
	}

	/**
	 * Normalizes the number with TFGlobal.NormalizeIntNumber, makes the checkbox visible again and
	 * shows the result in the phone field.
	 */
	public void SetNumber(String Number)
	{
		String NNumber = TFGlobal.NormalizeIntNumber(Number);
		setEnable(true);
		setText(1, NNumber);
	}

	/**
	 * When disabled, the checkbox is made INVISIBLE, so it keeps its space in the row, and the
	 * badge appears; enabling removes the badge with GONE.
	 */
	public void setEnable(Boolean enable) {
    	if( enable )
    	{
    		mSelect.setVisibility(View.VISIBLE);
        	mBadgeIcon.setVisibility(View.GONE);
    	}
    	else
    	{
    		mSelect.setVisibility(View.INVISIBLE);
        	mBadgeIcon.setVisibility(View.VISIBLE);
    	}
	}
	
	public void setCheck(boolean isSelected) {
		mSelect.setChecked(isSelected);
	}

	/**
	 * Index 0 sets the name and 1 sets the phone; any other index is ignored.
	 */
	public void setText(int index, String data) {
		if (index == 0) {
			mUserName.setText(data);
		} else if (index == 1) {
			mUserPhone.setText(data);
		}
	}

	public TextView getUserName() {
		return mUserName;
	}

	public TextView getUserPhone() {
		return mUserPhone;
	}
	
	public ContactsItem getItem() {
		return mUserItem;
	}
	
	public void setUserIcon(Drawable icon) {
		mUserIcon.setImageDrawable(icon);
	}

	public void setContactItem(ContactsItem item) {
		this.mUserItem = item;
	}
}
