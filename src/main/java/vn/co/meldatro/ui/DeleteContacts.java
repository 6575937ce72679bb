/*
 * Activity for choosing contacts to delete, with a search field that swaps the list between the
 * full contacts adapter and a search adapter, both set to delete mode. mSearchMode records which
 * adapter is showing, and select-all, save and row taps all act on that one. Save deletes only
 * when the starting intent carries a nonzero "mode" extra. A row tap instead looks up the
 * contact's phone numbers and returns the contact's fields as the activity result, or shows an
 * alert when none are found.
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

public class DeleteContacts extends Activity {
	
	private MyContactsListAdapter mAdapter;
	private ContactsItem mContactsItem;
	private int mFavoritesPosition;
	private Context mContext;
    
	private ListView mContactsListView;
	
    private InputMethodManager mImm;
    private EditText mContactsSearch;
    private CheckBox mSelectAll;
    private Button mbtnCancel, mbtnSave;

    private String searchKey;
    private ContactsSearchAdapter mSearchAdapter;
    private String oldSearchKey;
    /**
     * Request code that onActivityResult answers by copying the picked contact into this
     * activity's result.
     */
    protected static final int PICKUP_CONTACT_PHONE = 1;
	private ImageButton mAddContact;
	private int mode;
    private boolean mSearchMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.contacts_delete_activity);
        mContext = this;

        mImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        mContactsListView = (ListView)findViewById(R.id.contacts_list_view);
        
        mSearchAdapter = new ContactsSearchAdapter(DeleteContacts.this, null);
		mSearchAdapter.mViewMode = ContactsSearchAdapter.CONTACT_VIEW_MODE_DELETE;
         
        mAdapter = new MyContactsListAdapter(DeleteContacts.this, null);
		mAdapter.mViewMode = MyContactsListAdapter.CONTACT_VIEW_MODE_DELETE;

		mContactsListView.setAdapter(mAdapter);
		
		mContactsSearch = (EditText)findViewById(R.id.mycontacts_search);
		mContactsItem = null;
		// Starts empty so that the first non-empty key differs from it and triggers a search.
		oldSearchKey = "";
        mSearchMode = false;
        
        // A zero or absent "mode" extra makes Save close without deleting and without setting a
        // result.
        mode = getIntent().getIntExtra("mode", 0);
		// The search field starts neither focusable nor long-clickable; tapping it turns editing
		// on.
		setEditableSearch(false);
		
		mContactsSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditableSearch(true);
			}
		});
		
		mSelectAll = (CheckBox)findViewById(R.id.select_all);
		mSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Select-all toggles the selection of whichever adapter is currently attached,
				// then refreshes it.
				if (mSearchMode == false) {
					mAdapter.toggleSelect();
					mAdapter.notifyDataSetChanged();
				}
				else {
					mSearchAdapter.toggleSelect();
					mSearchAdapter.notifyDataSetChanged();
				}
			}
		});
		
		
		
		mbtnCancel = (Button)findViewById(R.id.cancel);
		mbtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mbtnSave = (Button)findViewById(R.id.ok);
		mbtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The OK result is set first; delteContact then runs on the adapter currently
				// shown.
				if (mode !=0) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
	
					if (mSearchMode == false)
						mAdapter.delteContact();					
					else
						mSearchAdapter.delteContact();
					
				}

				finish();
			}
		});
		
        try {
            mContactsSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {  
					
	                try {
	                    searchKey = s.toString();
	                    
	                    // A key that differs from the previous one only in letter case does not
	                    // search again, e.g. "ab" followed by "AB".
	                    if (oldSearchKey.equalsIgnoreCase(searchKey) != true) {
	                    	oldSearchKey = searchKey;
	                    	doSearch();
	                    }
	                } catch (Exception e) {
	                    android.util.Log.e("ContactsActivity", e.getMessage(), e);
	                }
				}
            });
            
        } catch (Exception e) {

        	
        }
        

        
		mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (mSearchMode == true) {
					mContactsItem = (ContactsItem)mSearchAdapter.getItem(position);
				}
				else {
					mContactsItem = (ContactsItem)mAdapter.getItem(position);
				}
				
				if (mContactsItem != null) {
					ArrayList<ContactsPhoneList> phoneList = new ArrayList<ContactsPhoneList>();
					ContentResolver contentResolver = mContext.getContentResolver();
					// Phone rows are selected by the contact id in user-data slot 2, passed as a
					// selection argument; a contact saved by hand has an empty one and matches none.
					Uri contactPbUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
					// user data: 0 = display name, 1 = phone number, 2 = contact uid, 3 = identifier
					Cursor phone = contentResolver.query(contactPbUri,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
							new String[] { mContactsItem.getUserData()[2] },
							null);

					// A number already collected is skipped when it matches ignoring case, so a
					// number stored twice on the contact appears once.
					while(phone != null && phone.moveToNext()) {
						String phonetypestr = "";
						String phoneType = phone.getString(phone.getColumnIndex(
								ContactsContract.CommonDataKinds.Phone.TYPE));
						String contactPhone = phone.getString(phone.getColumnIndex(
								ContactsContract.CommonDataKinds.Phone.NUMBER));

						boolean bExist = false;
						for (int i=0; i<phoneList.size(); i++) {
							if (phoneList.get(i).getPhoneNumber().equalsIgnoreCase(contactPhone) == true)
								bExist = true;
						}
						if (bExist == false)
						{
							// The TYPE column is parsed as an integer and mapped to a display name
							// by ContactHelper.
							phonetypestr = ContactHelper.getPhoneTypeName(Integer.parseInt(phoneType));
							ContactsPhoneList item = new ContactsPhoneList(
									mContactsItem.getUserData()[2],
									phonetypestr, contactPhone);
							phoneList.add(item);
						}
					}
					if (phone != null)
						phone.close();
					
					
					// With no numbers, the alert is shown and RESULT_CANCELED is set, and the
					// method returns before finish, so the activity stays open.
					if (phoneList.size() == 0) {
						AlertDialog noNumberAlert = new AlertDialog.Builder(mContext).create();
						noNumberAlert.setTitle(R.string.favorite_add_contact);
						noNumberAlert.setMessage(getString(R.string.no_contacts));
						noNumberAlert.setButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
									}
								});
						noNumberAlert.show();
						setResult(RESULT_CANCELED);
						return;						
					}
					else {
						// With one number or more, the tapped row's own contact and number are
						// returned. FIELD1 repeats slot 1 and "PhotoId" repeats slot 3.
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
				else
				{
					// When the adapter gives no item, the result is canceled and the activity
					// still closes.
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});

	}
	
	/**
	 * An empty key restores list mode: the keyboard is hidden, the field is made non-editable and
	 * the full adapter is reattached. Any other key fills the search adapter's matches, sets its
	 * count to their number and shows that adapter. The return value is always true.
	 */
	private boolean doSearch() {
        if (searchKey.length() == 0) {
        	mSearchMode = false;
        	
    		setEditableSearch(false);
    		mContactsListView.setAdapter(mAdapter);             		
    		mAdapter.notifyDataSetChanged();
        }
        else {
        	mSearchMode = true;
        	
            List<Integer> contactsSearchList = mSearchAdapter.getSearchItem(searchKey);
            mSearchAdapter.setSearchCount(contactsSearchList.size());
           	mSearchAdapter.notifyDataSetChanged();
            
            mContactsListView.setAdapter(mSearchAdapter);             
        }
		return true;
	}
	
    /**
     * Turning editing on makes the field focusable in touch mode, focuses it and shows the
     * keyboard. Turning it off hides the keyboard through the field's window token before removing
     * focusability. Long-click follows the same flag in both cases.
     */
    private void setEditableSearch(boolean bEditMode) {
        if (bEditMode) {
            mContactsSearch.setFocusableInTouchMode(bEditMode);
            mContactsSearch.requestFocus();
            mImm.showSoftInput(mContactsSearch, 0);
        }
        else {
            mImm.hideSoftInputFromWindow(mContactsSearch.getWindowToken(), 0);
            mContactsSearch.setFocusableInTouchMode(bEditMode);
            mContactsSearch.setFocusable(bEditMode);
        }

        mContactsSearch.setLongClickable(bEditMode);        
        mContactsSearch.invalidate();
    }
    
	@Override
    protected void onDestroy() {

        // Only the search adapter is destroyed here and its field nulled; mAdapter is left as it
        // is.
        if (mSearchAdapter != null) {
            mSearchAdapter.destroyAdapter();
            mSearchAdapter = null;
        }
        
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Key presses go straight to the default handling.
    	return super.onKeyDown(keyCode, event);
    }
    
    
    @Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
    	// Only PICKUP_CONTACT_PHONE is handled. A picked contact's extras are copied under
    	// FavoritesData keys, with an empty identifier, and set as the OK result. The activity is
    	// not finished here.
    	switch (requestcode) {
			case PICKUP_CONTACT_PHONE:
				if (resultcode == RESULT_OK) {
					Intent intent = new Intent();
					String phoneNumber = data.getStringExtra("PhoneNumber");
					
					intent.putExtra(FavoritesData.FIELD_DISPLAYNAME, 
							data.getStringExtra("DisplayName"));
					intent.putExtra(FavoritesData.FIELD_PHONENUMBER, 
							data.getStringExtra("PhoneNumber"));
					intent.putExtra(FavoritesData.FIELD_UID, 
							data.getStringExtra("Uid"));
					intent.putExtra(FavoritesData.FIELD_IDENTIFIER, "");
					intent.putExtra(FavoritesData.FIELD_FIELD1, 
							data.getStringExtra("Field1"));					
					setResult(RESULT_OK, intent);
				}
				break;
			default :
				break;
    	}
	}
}
