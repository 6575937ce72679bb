/*
 * Shows the device's contacts in a selectable list and hands the chosen ones back to the calling
 * screen, either as favorites or as contacts depending on the "mode" extra. A background thread
 * fills the main adapter while a handler on the UI thread shows, updates and dismisses a progress
 * dialog. Typing in the search box swaps the list over to a second adapter, and the mSearchMode
 * flag then decides which adapter select-all, save and item taps act on. Tapping an item looks up
 * that contact's distinct phone numbers and sets the activity result from them.
 */
package vn.co.meldatro.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import vn.co.meldatro.widgets.MyActivity;

/**
 * Screen extends MyActivity; leftTitle, set in onCreate, is reached through that superclass.
 */
public class SyncContacts extends MyActivity {
	// request code when get a phone number from pickup
	protected static final int PICKUP_CONTACT_PHONE = 1;

	/**
	 * Message codes for the handler: START opens the progress dialog, END attaches the loaded
	 * adapter, UPDATE rewrites the progress text.
	 */
	private final static int CONTACT_READ_START = 1;
	private final static int CONTACT_READ_END = 2;
	final static int CONTACT_READ_UPDATE = 3;
	/**
	 * Progress counters read by the UPDATE message; with current 12 and total 340 the dialog text
	 * ends in "   (12/340)".
	 */
	public int mContactTotalCount = 0;
	public int mContactCurCount = 0;
	
	private ProgressDialog mProgressDialog;
	/**
	 * Set by cancelling the dialog or by onDestroy; the reader thread checks it after loading so
	 * it skips posting END once the user has cancelled.
	 */
	public boolean isCancel = false;
	private DialogInterface.OnCancelListener ocl;

	// private view
	private ListView mContactsListView;
	private EditText mContactsSearch;
	private ImageButton mAddContact;
	private Context mContext;
	private InputMethodManager mImm;
	private String oldSearchKey;
	private String searchKey;
	/**
	 * Created during construction on the UI thread, so the no-argument Handler binds to that
	 * thread's looper and all dialog and list work here runs on the UI thread.
	 */
	public Handler handler = new Handler(){
			public void handleMessage(Message msg) {
		    	String msgStr;
		        switch (msg.what){ 
		        case CONTACT_READ_START:  //Start Read Contact
		        	ocl = new DialogInterface.OnCancelListener() {
		    			public void onCancel(DialogInterface arg0) {
		    				isCancel = true;
		    				mProgressDialog.dismiss();
		    			}
		    		};
		    		isCancel = false;
		    		
        	        // Arguments false and true make the dialog not indeterminate and cancelable,
        	        // so the back key runs ocl.
        	        mProgressDialog = ProgressDialog.show(
        	        						mContext
        	        						, mContext.getString(R.string.title_contacts_sync_hp)
        	        						, mContext.getString( R.string.please_wait)
        	        						, false, true, ocl);
		        	
		        	break;
		        case CONTACT_READ_END: // END READ CONTACT
		            // The list gets its adapter only after loading ends, so it stays empty while
		            // the dialog is up.
		            mContactsListView.setAdapter(mAdapter);
		            mAdapter.notifyDataSetChanged();
		            mProgressDialog.dismiss();
		        	break;
		        case CONTACT_READ_UPDATE:
		        	msgStr = mContext.getString(R.string.please_wait) + "   ("+String.valueOf(mContactCurCount)+"/"+String.valueOf(mContactTotalCount)+")";
		        	mProgressDialog.setMessage(msgStr);
		        	break;
		        }
			}
		};	
		// private adapter
	private ContactsIntCallAdapter mAdapter;
	private ContactsIntSearchAdapter mSearchAdapter;
	private Button mbtnSave;
	private ContactsItem mContactsItem;
	private Button mbtnCancel;
	private int mode; // mode = 0 -> favorites
	private int mFavoritesPosition;
	/**
	 * True while the search box holds text; it picks between mSearchAdapter and mAdapter in every
	 * handler below.
	 */
	private boolean mSearchMode;
	private CheckBox mSelectAll;
	private Thread mReader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_sync_activity);
		// Must be set before the reader thread starts, because the handler builds the dialog from
		// mContext.
		mContext = this;

		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mContactsListView = (ListView) findViewById(R.id.contacts_list_view);
		mAddContact = (ImageButton)findViewById(R.id.mybtn_add_contact);
		mAddContact.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setData(Uri.parse("content://com.android.contacts/contacts"));
				// Request code 4 matches the case in onActivityResult that reloads the list after
				// a contact is inserted.
				startActivityForResult(intent, 4);
			}
		});
		mSearchAdapter = new ContactsIntSearchAdapter(this);
		mAdapter = new ContactsIntCallAdapter(mContext);
		mContactsSearch = (EditText) findViewById(R.id.mycontacts_search);

		// The search adapter gets a reference to the full-list adapter.
		mSearchAdapter.setINTContactAdapter(mAdapter);
		mContactsItem = null;
		// Starting from "" means any non-empty first keystroke differs and runs a search, while an
		// empty text change is ignored.
		oldSearchKey = "";
		mSearchMode = false;

		// get mode and position from parents screen
		Intent intent = getIntent();
		mode = intent.getIntExtra("mode", 0);
		if (mode == 0) {
			intent.getIntExtra("Position", -1);
		}

		// set title screen for choose contact
		String title = intent.getStringExtra("title");
		leftTitle.setText(title);

		// The field starts with the keyboard hidden and without touch focus; a tap on it turns
		// editing on.
		setEditableSearch(false);

		mContactsSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setEditableSearch(true);
			}
		});
		
		
		mSelectAll = (CheckBox) findViewById(R.id.select_all);
		// Toggles selection on whichever adapter is currently shown, then redraws it.
		mSelectAll.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (mSearchMode == false) {
					mAdapter.toggleSelect();
					mAdapter.notifyDataSetChanged();
				} else {
					mSearchAdapter.toggleSelect();
					mSearchAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// Close button
		mbtnCancel = (Button) findViewById(R.id.cancel);
		mbtnCancel.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				finish();

			}
		});

		// Save button
		mbtnSave = (Button) findViewById(R.id.ok);
		mbtnSave.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// for mode = 0 is add favorites
				if (mode == 0) {
					if (mSearchMode == false) {
						mAdapter.addFavoriate();
					} else {
						mSearchAdapter.addFavoriate();
					}
				}
				// otherwise add contacts
				else {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					if (mSearchMode == false) {
						mAdapter.addContact();
					} else {
						mSearchAdapter.addContact();
					}
				}
				// This result replaces the one set in the else branch, so the caller gets an empty
				// OK intent in both modes.
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();

			}

		});

		try {
			mContactsSearch.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {

						searchKey = s.toString();
						// The compare ignores case, so changing "ann" to "Ann" runs no new search.
						if (!oldSearchKey.equalsIgnoreCase(searchKey)) {
							oldSearchKey = searchKey;
							doSearch();
						}

					}

					catch (Exception e) {
						Log.e("ContactsActivity", e.getMessage(), e);
					}
				}

			});
		} catch (Exception e) {

		}

		mContactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mSearchMode) {
					mContactsItem = (ContactsItem) mSearchAdapter.getItem(position);
				} else {
					mContactsItem = (ContactsItem) mAdapter.getItem(position);
				}

				// check Item
				if (mContactsItem != null) {
					ArrayList<ContactsPhoneList> phone_list = new ArrayList<ContactsPhoneList>();

					ContentResolver cr = mContext.getContentResolver();
					// Entry 2 of the item's user data is used as the contact id and joined
					// straight into the selection text.
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + mContactsItem.getUserData()[2],
							null, null);
					while (pCur != null && pCur.moveToNext()) {

						int phone_type = pCur.getInt(pCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));						
						String contactNumber = pCur.getString(pCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						
						// A number already in the list is skipped, ignoring case, so one number
						// stored under two phone types gives a single entry.
						boolean bExist = false;
						for(int i = 0; i < phone_list.size(); i++){
							if(phone_list.get(i).getPhoneNumber().equalsIgnoreCase(contactNumber)){
								bExist = true;
							}
						}

						if (bExist == false) {
							ContactsPhoneList contactsPhone = new ContactsPhoneList(
									mContactsItem.getUserData()[2], ContactHelper
											.getPhoneTypeName(phone_type),
									contactNumber);
							phone_list.add(contactsPhone);
						}
					}
					if (pCur != null) {
						pCur.close();
					}
					// No numbers shows an alert and cancels the result, exactly one fills the
					// result intent, and two or more leave the result untouched.
					if (phone_list.size() == 0) {
						AlertDialog noNumberAlert = new AlertDialog.Builder(mContext).create();
						noNumberAlert.setTitle(getString(R.string.add_favorite));
						noNumberAlert.setMessage(getString(R.string.no_contact));
						noNumberAlert.setButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						noNumberAlert.show();
						setResult(RESULT_CANCELED);
					} else if (phone_list.size() == 1) {

						Intent intent = new Intent();
						// The extras take entries 0 to 3 of the user data as name, number, id and
						// identifier; the number also goes into FIELD1 and entry 3 also into
						// PhotoId.
						intent.putExtra(FavoritesData.FIELD_DISPLAYNAME,
								mContactsItem.getUserData()[0]);
						intent.putExtra(FavoritesData.FIELD_PHONENUMBER,
								mContactsItem.getUserData()[1]);
						intent.putExtra(FavoritesData.FIELD_UID,
								mContactsItem.getUserData()[2]);
						intent.putExtra(FavoritesData.FIELD_IDENTIFIER,
								mContactsItem.getUserData()[3]);
						intent.putExtra(FavoritesData.FIELD_FIELD1,
								mContactsItem.getUserData()[1]);
						intent.putExtra("PhotoId", mContactsItem.getUserData()[3]);
						setResult(RESULT_OK, intent);

					}
				} else {
					setResult(RESULT_CANCELED);
				}

			}

		});

		// START is posted before open so the dialog is showing during the load.
		mReader = new Thread() {
           
            public void run() {
            	handler.sendEmptyMessage(CONTACT_READ_START);
                mAdapter.open(SyncContacts.this);
                
                if(!isCancel){
                	// END READ CONTACTS
	               handler.sendEmptyMessage(CONTACT_READ_END);
                }
            }
        };
        mReader.start();
	}

	private boolean doSearch() {
		// An empty key goes back to the full list and hides the keyboard.
		if (searchKey.length() == 0) {
			mSearchMode = false;
			setEditableSearch(false);
			mContactsListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		} else {
			mSearchMode = true;
			// Only the number of matches is passed on, as the search adapter's count.
			List<Integer> contactsSearchList = mSearchAdapter.getSearchItem(searchKey);
			mSearchAdapter.setSearchCount(contactsSearchList.size());
			mSearchAdapter.notifyDataSetChanged();
			mContactsListView.setAdapter(mSearchAdapter);
		}
		return true;
	}

	/**
	 * True gives the field touch focus and shows the keyboard; false hides the keyboard first,
	 * while the field still holds its window token, then drops focusability.
	 */
	private void setEditableSearch(boolean val) {
		if (val) {
			mContactsSearch.setFocusableInTouchMode(val);
			mContactsSearch.requestFocus();

			mImm.showSoftInput(mContactsSearch, 0);
		}
		else {
			mImm.hideSoftInputFromWindow(mContactsSearch.getWindowToken(), 0);

			mContactsSearch.setFocusableInTouchMode(val);
			mContactsSearch.setFocusable(val);
		}
		// Long clicks, and so text selection menus, follow the same editable state.
		mContactsSearch.setLongClickable(val);
		mContactsSearch.invalidate();
	}

	/**
	 * The reader thread is stopped and awaited, its pending messages dropped and the progress
	 * dialog dismissed; then both adapters are released and nulled before the superclass teardown.
	 */
	protected void onDestroy() {
		isCancel = true;
		try {
			mReader.join();
		} catch (InterruptedException e) {
		}
		handler.removeCallbacksAndMessages(null);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if(mSearchAdapter != null){
			mSearchAdapter.destroyAdapter();
			mSearchAdapter = null;
		}
		if(mAdapter != null){
			mAdapter.destroyAdapter();
			mAdapter = null;
		}
		
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		// Copies the picked contact's name, number, id and Field1 into the result with an empty
		// identifier; a cancelled pick leaves the result as it was.
		case PICKUP_CONTACT_PHONE:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				data.getStringExtra("PhoneNumber");
				intent
						.putExtra(FavoritesData.FIELD_DISPLAYNAME, data
								.getStringExtra("DisplayName"));
				intent
						.putExtra(FavoritesData.FIELD_PHONENUMBER, data
								.getStringExtra("PhoneNumber"));
				intent.putExtra(FavoritesData.FIELD_UID, data.getStringExtra("Uid"));
				intent.putExtra(FavoritesData.FIELD_IDENTIFIER, "");
				intent.putExtra(FavoritesData.FIELD_FIELD1, data.getStringExtra("Field1"));
				setResult(RESULT_OK, intent);
			}

			break;
			
		// After the insert screen returns OK, the main adapter reloads so the new contact appears.
		case 4:
			if (resultCode == RESULT_OK) {
				mAdapter.reloadContacts();
				mAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

}
