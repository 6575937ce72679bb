/*
 * A row view for a contact-deletion list. It inflates its layout and shows the item's icon, name
 * (user data 0) and phone (user data 1), with the phone text formatted by
 * PhoneNumberFormattingTextWatcher. Each checkbox click writes the checked state into the shared
 * arItem list at position mPos, so the owner must set mPos before the row is used. setCheck
 * changes only the checkbox, not the list.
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

import java.util.ArrayList;

import vn.co.meldatro.R;

public class ContactsDeleteListView extends LinearLayout {

	private ImageView 		mUserIcon;
	private TextView		mUserName;
	private TextView		mUserPhone;
	private TextView		mUserId;
	private CheckBox		mSelect;

	private ContactsItem mUserItem;
	private MyContacts  mMyContact;
	/**
	 * The index of this row in arItem; it starts at 0 and must be set by the owner.
	 */
	public int mPos;
	/**
	 * The caller's list, stored without copying, holding one checked flag per row.
	 */
	public ArrayList<Boolean> arItem;

	public ContactsDeleteListView(Context context, ContactsItem item, ArrayList<Boolean> arItem) {
		super(context);
		this.arItem = arItem;
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		factory.inflate(R.layout.contacts_delete_list_item, this, true);

		mUserIcon = (ImageView)findViewById(R.id.contacts_user_icon);
		mUserIcon.setImageDrawable(item.getUserIcon());

		mUserName = (TextView)findViewById(R.id.contacts_user_name);
		mUserName.setText(item.getUserData(0));

		mUserPhone = (TextView)findViewById(R.id.contacts_user_phone);
		PhoneNumberFormattingTextWatcher digitFormater = new PhoneNumberFormattingTextWatcher();
		// The watcher is attached before setText, so the first number shown is formatted too.
		mUserPhone.addTextChangedListener(digitFormater);
		mUserPhone.setText(item.getUserData(1));

		mSelect = (CheckBox)findViewById(R.id.contacts_select);
		mSelect.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				updateCheck(mSelect.isChecked());
			}
		});

		mUserItem = item;
	}

	public void updateCheck(boolean b) {
		// Throws IndexOutOfBoundsException when mPos is outside arItem.
		arItem.set(mPos, b);
	}

	/**
	 * Index 0 sets the name and 1 sets the phone; any other index is ignored.
	 */
	public void setText(int index, String data)
	{
		if (index == 0) {
			mUserName.setText(data);
		} else if (index == 1) {
			mUserPhone.setText(data);
		}
	}

	public TextView getUserName() 
	{
		return mUserName;
	}

	public TextView getUserPhone() 
	{
		return mUserPhone;
	}

	public ContactsItem getItem() 
	{
		return mUserItem;
	}

	public void setUserIcon(Drawable icon)
	{
		mUserIcon.setImageDrawable(icon);
	}

	public void setCheck(boolean b)
	{
		// setChecked does not fire the OnClickListener, so arItem is left unchanged.
		mSelect.setChecked(b);
	}
}
