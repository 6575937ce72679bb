/*
 * Lets the user pick a contact and returns its details to the calling activity as a result. The
 * list shows a full contact adapter until the search box holds text. Then doSearch swaps in a
 * search adapter, and mSearchMode records which adapter is on screen so a tapped position is read
 * from the right one. A tap queries the contacts provider for that contact's phone numbers and
 * drops repeats. With no number an alert is shown and the screen stays open; with exactly one the
 * item's data is returned with RESULT_OK; otherwise the activity finishes.
 */
package vn.co.meldatro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import vn.co.meldatro.R;
import vn.co.meldatro.db.FavoritesData;
import vn.co.meldatro.utils.ContactHelper;

public class SelectContacts extends Activity{
	private Context mContext;
	private EditText		mContactsSearch;
	private ContactsSearchAdapter mSearchAdapter;
	/**
	 * Current text of the search box; oldSearchKey holds the last text a search was run for.
	 */
	private String			searchKey;
	private String			oldSearchKey;
	/**
	 * True while the search adapter is attached to the list, false while the full list is.
	 */
	private boolean			mSearchMode;
	private int				mFavoritesPosition;
	private Button mbtnSave;
	private Button mbtnCancel;
	private CheckBox mSelectAll;
	
	private ContactsListAdapter mAdapter;
	private InputMethodManager 		mImm;
	private ContactsItem			mContactsItem;
	/**
	 * Request code that onActivityResult matches.
	 */
	protected static final int 		PICKUP_CONTACT_PHONE = 1;
	private ImageButton            mAddContact;
    private ListView               mContactsListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_select_activity);
		mContext = this;
		mImm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        mContactsListView   = (ListView)findViewById(R.id.contacts_list_view);
        mAddContact  = (ImageButton)findViewById(R.id.btn_add_contact);
        mAddContact.setVisibility(View.GONE);
        mSearchAdapter = new ContactsSearchAdapter(this, null);
        mAdapter = new ContactsListAdapter(this);

        mContactsListView.setAdapter(mAdapter);
        
        mContactsSearch     = (EditText)findViewById(R.id.contacts_search);
        mContactsItem = null;
        // Starting from the empty string means a box that starts empty never triggers a search.
        oldSearchKey = "";
        mSearchMode = false;
        // Holds -1 when the caller passes no Position extra.
        mFavoritesPosition = getIntent().getIntExtra("Position", -1);
        // The search box starts unfocusable with the keyboard hidden; a click on the box enables
        // typing.
        setEditableSearch(false);
        
   	 	mContactsSearch.setOnClickListener(new View.OnClickListener(){
   	 	
			@Override
			public void onClick(View view) {
				setEditableSearch(true);				
			}
   	   });
   	 	
   	 try {
		mContactsSearch.addTextChangedListener(new TextWatcher(){
			
			@Override
			public void afterTextChanged(Editable text) {
			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
		    		   searchKey = s.toString();
		    		   // The comparison ignores case, so changing "an" to "AN" runs no second
		    		   // search.
		    		   if(!oldSearchKey.equalsIgnoreCase(searchKey)) {
		    			   oldSearchKey = searchKey;
		    			   doSearch();
		    		   }
		    	   } catch(Exception e)	 {
						Log.e("ContactsActivity", e.getMessage(), e);
					}
		}});
	}catch(Exception e) {
		
	}
	mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // Positions index whichever adapter is attached, so the lookup must use the adapter
            // the list is showing.
            if(mSearchMode == true) {
                mContactsItem = (ContactsItem) mSearchAdapter.getItem(position);
            }
            else {
                mContactsItem = (ContactsItem)mAdapter.getItem(position);

            }
            
            
            if(mContactsItem != null) {
                ArrayList<ContactsPhoneList> mPhoneList = new ArrayList<ContactsPhoneList>();
                ContentResolver 	contentResolver = mContext.getContentResolver();
                Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                // Index 2 of the item's user data is taken as the contact id that limits the rows
                // to this contact.
                String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + mContactsItem.getUserData()[2] ;
                
                Cursor cursor = contentResolver.query(uri, null, selection, null, null);
                while(cursor != null && cursor.moveToNext()) {
                    int phoneType   = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    String contactPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    boolean bExist = false;
                    // Linear scan that compares numbers ignoring case, so the first row seen for a
                    // number keeps its type label; two rows with the same number, typed mobile
                    // then home, give one entry labelled mobile.
                    for(int i = 0; i < mPhoneList.size(); i++) {
                        if(mPhoneList.get(i).getPhoneNumber().equalsIgnoreCase(contactPhone)) {
                            bExist = true;
                        }
                    }
                    if(bExist == false) {
                    	String       contactId   = mContactsItem.getUserData()[2];
                        // A null or non-numeric TYPE value reads as 0.
                        String strPhoneType = ContactHelper.getPhoneTypeName(phoneType);
                        ContactsPhoneList item = new ContactsPhoneList(contactId, strPhoneType, contactPhone);
                        mPhoneList.add(item);
                    }
                }
                // The query may return no cursor, so it is closed only when one exists.
                if(cursor != null) {
                    cursor.close();
                }
            	// With no number the alert stays up and the return skips finish, so the user
            	// remains on this screen.
            	if(mPhoneList.size() == 0) {
            		AlertDialog	noNumberAlert = new AlertDialog.Builder(mContext).create();
                    noNumberAlert.setTitle(R.string.opt_add_contact);
                    noNumberAlert.setMessage(getString(R.string.no_contacts));
                    noNumberAlert.setButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    
                    noNumberAlert.show();
            		setResult(RESULT_CANCELED);
            		return;
            	}
                // The extras come from the item's user data, not from the queried number: index 0
                // as display name, 1 as phone number and field1, 2 as uid, 3 as identifier and
                // PhotoId. With more than one number, no result is set before finish.
                if(mPhoneList.size() == 1) {
                    Intent intent = new Intent();
                    intent.putExtra(FavoritesData.FIELD_DISPLAYNAME, mContactsItem.getUserData()[0]);
                    intent.putExtra(FavoritesData.FIELD_PHONENUMBER, mContactsItem.getUserData()[1]);
                    intent.putExtra(FavoritesData.FIELD_UID, mContactsItem.getUserData()[2]);
                    intent.putExtra(FavoritesData.FIELD_IDENTIFIER, mContactsItem.getUserData()[3]);
                    intent.putExtra(FavoritesData.FIELD_FIELD1, mContactsItem.getUserData()[1]);
                    intent.putExtra("PhotoId", mContactsItem.getUserData()[3]);
                    
                    setResult(RESULT_OK, intent);
                }
            }
            else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
        
	});
	}
	
	/**
	 * Empty text restores the full list and locks the search box again. Any other text asks the
	 * search adapter for matches, passes their count to it and attaches it. Always returns true.
	 */
	private boolean doSearch() {
		if(searchKey.length() == 0) {
			mSearchMode = false;
			setEditableSearch(false);
			mContactsListView .setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
		}
		else {
			mSearchMode = true;
			List<Integer> contactsSearchList = mSearchAdapter.getSearchItem(searchKey);
			mSearchAdapter.setSearchCount(contactsSearchList.size());
			mSearchAdapter.notifyDataSetChanged();
			
			mContactsListView .setAdapter(mSearchAdapter);
		}
       
		return true;     
	}

	/**
	 * Enabling sets focusable-in-touch-mode before requestFocus, because a view that cannot take
	 * focus in touch mode refuses the request. Disabling hides the keyboard through the field's
	 * window token first, then removes focusability. Long-click follows the same flag.
	 */
	private void setEditableSearch(boolean en) {
		if(en) {
			mContactsSearch.setFocusableInTouchMode(en);
			mContactsSearch.requestFocus();
			mImm.showSoftInput(mContactsSearch, 0);
		} else {			
			mImm.hideSoftInputFromWindow(mContactsSearch.getWindowToken(), 0);
			mContactsSearch.setFocusableInTouchMode(en);
			mContactsSearch.setFocusable(en);
		}
		mContactsSearch.setLongClickable(en);
		mContactsSearch.invalidate();
	}
	
	@Override
	protected void onDestroy() {
		// Each adapter is released and its field cleared, so nothing uses it after destroy.
		if(mSearchAdapter != null) {
			mSearchAdapter.destroyAdapter();
			mSearchAdapter = null;
		}
		if(mAdapter != null) {
			mAdapter.destroyAdapter();
			mAdapter = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// For a PICKUP_CONTACT_PHONE result, the returned extras are copied under the favorites
		// field keys with an empty identifier. The activity is not finished here.
		switch(requestCode) {
			case PICKUP_CONTACT_PHONE:
				if(resultCode == RESULT_OK) {
					Intent intent = new Intent();
					String phone = data.getStringExtra("PhoneNumber");
					intent.putExtra(FavoritesData.FIELD_DISPLAYNAME, data.getStringExtra("DisplayName"));
					intent.putExtra(FavoritesData.FIELD_PHONENUMBER, data.getStringExtra("PhoneNumber"));
					intent.putExtra(FavoritesData.FIELD_UID, data.getStringExtra("Uid"));
					intent.putExtra(FavoritesData.FIELD_IDENTIFIER, "");
					intent.putExtra(FavoritesData.FIELD_FIELD1, data.getStringExtra("Field1"));
					
					setResult(RESULT_OK, intent);
				}
		}
	}

}
