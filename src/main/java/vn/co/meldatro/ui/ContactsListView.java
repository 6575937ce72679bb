/*
 * Row view for one contact: it inflates contacts_list_item into itself and shows the item's icon,
 * name and phone, with the phone text formatted as a phone number. Its edit button hands the
 * item's mfid, name and phone to the given MyContacts, and does nothing when that is null.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import vn.co.meldatro.R;

public class ContactsListView extends LinearLayout {

	private ImageView mUserIcon;
	private TextView mUserName;
	private TextView mUserPhone;
	private ContactsItem mUserItem;
	private TextView mUserId;
	private MyContacts mMyContact;
	private Button mbtnEdit;

	public ContactsListView(Context context, ContactsItem data, MyContacts MyContact) {
		super(context);

		this.mMyContact = MyContact;

		LayoutInflater.from(context).inflate(R.layout.contacts_list_item, this, true);

		mUserIcon = (ImageView) findViewById(R.id.contacts_user_icon);
		mUserIcon.setImageDrawable(data.getUserIcon());

		mUserName = (TextView) findViewById(R.id.contacts_user_name);
		mUserName.setText(data.getUserData(0));

		mUserPhone = (TextView) findViewById(R.id.contacts_user_phone);
		// The watcher is attached before setText so that the initial number is formatted too.
		PhoneNumberFormattingTextWatcher digitFormater = new PhoneNumberFormattingTextWatcher();
		mUserPhone.addTextChangedListener(digitFormater);
		mUserPhone.setText(data.getUserData(1));

		this.mbtnEdit = (Button) findViewById(R.id.mycontact_edit);
		// A focusable button inside a ListView row would take focus from the row and block the
		// row's own click; turning focus off keeps both clickable.
		this.mbtnEdit.setFocusable(false);
		this.mbtnEdit.setFocusableInTouchMode(false);
		this.mbtnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMyContact == null) {
					return;
				}
				// mUserItem is read at click time, so it refers to the item set last through the
				// constructor or setItem. The phone text is passed as both the third and the
				// fourth argument.
				mMyContact.editContact(mUserItem.mfid, mUserName.getText().toString(), mUserPhone.getText()
						.toString(), mUserPhone.getText().toString());

			}
		});

		mUserItem = data;
	}

	/**
	 * Index 0 sets the name and 1 sets the phone, which the watcher reformats; any other index is
	 * ignored.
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

	public void setItem(ContactsItem item) {
		mUserItem = item;
	}

	public void setUserIcon(Drawable icon) {
		mUserIcon.setImageDrawable(icon);
	}

}
