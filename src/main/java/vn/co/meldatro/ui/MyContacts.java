/*
 * Shows the stored contact list with a type-to-filter search box and passes a tapped contact's
 * name and number to MyDialer. onCreate picks a view mode from the launching intent's action:
 * ACTION_CREATE_SHORTCUT and ACTION_MAIN give shortcut mode, and any other action gives normal
 * mode. In normal mode a tap opens the dialer. In shortcut mode a tap asks for confirmation and
 * returns a home-screen shortcut intent whose action is ACTION_MAIN, so launching that shortcut
 * comes back here and onResume forwards it to the dialer. The full-list adapter and the search
 * adapter take turns on the one ListView, swapped by doSearch and tracked by mSearchMode, while
 * add, edit, delete and sync screens report back through onActivityResult.
 */
package vn.co.meldatro.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

import vn.co.meldatro.R;
import vn.co.meldatro.db.ContactsData;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.utils.AppPrefs;
import vn.co.meldatro.widgets.MyMainActivity;

public class MyContacts extends MyMainActivity {

	/**
	 * Request codes for startActivityForResult; onActivityResult matches PICKUP, ADD, EDIT and
	 * DELETE.
	 */
	public static final int PICKUP_CONTACT_INFO					= 0;
	public static final int ADD_CONTACT_INFO					= 1;
	public static final int EDIT_CONTACT_INFO			 		= 2;
	public static final int DELETE_CONTACT_INFO					= 3;
	public static final int ADD_HP_CONTACT_INFO					= 4;
	public static final int ADD_FAVORITE_INFO					= 5;

	/**
	 * Menu item ids offset from Menu.FIRST; both menu builders add ADD, DELETE, SYNC and DONE, and
	 * onOptionsItemSelected also has a HELP branch.
	 */
	public static final int MENU_OPTION_ADD      				= Menu.FIRST + 1;
	public static final int MENU_OPTION_DELETE      			= Menu.FIRST + 2;
	public static final int MENU_OPTION_SYNC   					= Menu.FIRST + 3;
	public static final int MENU_OPTION_DONE   					= Menu.FIRST + 4;
	public static final int MENU_OPTION_HELP   					= Menu.FIRST + 5;

	/**
	 * Values of mViewMode; onItemClick uses it to choose between opening the dialer and building a
	 * shortcut.
	 */
	public static final int CONTACTS_NORMAL_MODE = 0;
	public static final int CONTACTS_SHORTCUT_MODE = 1;

	/**
	 * Extra keys shared by the dialer intent and the shortcut intent; onResume reads the same
	 * literal keys "NAME" and "DNID" back.
	 */
	private static final String EXTRA_NAME_KEY = "NAME";
	private static final String EXTRA_DNID_KEY = "DNID";

	private DBManager	mDatabase;

	private InputMethodManager 		mImm;
	private ListView				mContactsListView;
	private EditText				mContactsSearch;
	private ImageButton				mAddContact;
	private MyContactsListAdapter		mContactAdapter;
	private ContactsSearchAdapter	mSearchAdapter;
	private ContactsIntCallAdapter	mAdapter;
	private TextView	mHeaderText;
	private ContactsItem		mContactsItem;
	/**
	 * Current search text; oldSearchKey holds the last text acted on, so doSearch runs only when
	 * the text changes, ignoring case.
	 */
	private String					searchKey;
	private String					oldSearchKey;
	/**
	 * True while the search adapter is on the list; onItemClick reads the tapped position from
	 * whichever adapter this names.
	 */
	private boolean					mSearchMode;
	private AppPrefs mPrefs;
	
	protected TextView leftTitle;
	protected TextView rightTitle;
	/**
	 * Set only when created for ACTION_CREATE_SHORTCUT; onClick then keeps the header tap from
	 * opening the options menu.
	 */
	private Boolean isShortcut = false;

	private int mViewMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();

		// Launcher asking for a shortcut: the custom title feature must be requested before
		// content is set, then the title layout's two labels are filled in.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			mViewMode = CONTACTS_SHORTCUT_MODE;
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(R.layout.scrollable_tabhost);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			leftTitle = (TextView) findViewById(R.id.left_title);
			rightTitle = (TextView) findViewById(R.id.right_title);
			rightTitle.setText(R.string.app_name);
			leftTitle.setTextColor(Color.WHITE);
			leftTitle.setTypeface(Typeface.DEFAULT_BOLD);
			rightTitle.setTextColor(Color.WHITE);
			rightTitle.setTypeface(Typeface.DEFAULT_BOLD);
			leftTitle.setText("전화 바로걸기 설정");
		}
		else if (Intent.ACTION_MAIN.equals(action)) {
			mViewMode = CONTACTS_SHORTCUT_MODE;
			setTheme(R.style.Theme_Transparent);
		}
		else {
			mViewMode = CONTACTS_NORMAL_MODE;
		}

		
		setContentView(R.layout.mycontacts_activity);

		mImm	= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		mContactsListView 	= (ListView)findViewById(R.id.mycontacts_list_view);
		mContactsSearch 	= (EditText)findViewById(R.id.mycontacts_search);
		mAddContact			= (ImageButton)findViewById(R.id.mybtn_add_contact);
		mHeaderText 			= (TextView)findViewById(R.id.header_text);
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			mHeaderText.setText(R.string.contact_shortcut);
			isShortcut = true;
		}

		// The search box starts non-focusable with the keyboard hidden; clicking it enables
		// editing.
		setEditableSearch(false);

		mContactsItem	= null;
		oldSearchKey	= "";
		mSearchMode	= false;
		
		mSearchAdapter	= new ContactsSearchAdapter(this, this);
		mContactAdapter	= new MyContactsListAdapter(this, this);
		mContactsListView.setAdapter(mContactAdapter);


		// DBManager is built on mContext, which comes from MyMainActivity.
		mDatabase		= null; 
		if (mDatabase == null) mDatabase = new DBManager(mContext);

		mAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyContacts.this, AddContact.class);
				intent.putExtra("title", getString(R.string.title_contacts_add));
				// mode 1 tells AddContact to add; editContact passes mode 0 along with the current
				// fields.
				intent.putExtra("mode", 1);
				startActivityForResult(intent, ADD_CONTACT_INFO);
			}
		});
		
		mContactsSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditableSearch(true);
			}
		});

		try {
			mContactsSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}
	        
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
	        
				// Example: after "a", typing over it with "A" matches ignoring case, so no search
				// runs; clearing the box to "" changes the key and doSearch restores the full
				// list.
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						searchKey 	= s.toString();

						if(!oldSearchKey.equalsIgnoreCase(searchKey)) {
							oldSearchKey = searchKey;
							doSearch();
						}
			        }
			        catch(Exception e) {
			        	Log.e("ContactsActivity", e.getMessage(), e);
			        }
				}
			});
		}
		catch(Exception e) {}
		
		mContactsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position counts rows of the adapter currently on the list, so the lookup must
				// follow mSearchMode.
				if(mSearchMode) {
					mContactsItem = (ContactsItem)mSearchAdapter.getItem(position);
				}
				else {
					mContactsItem = (ContactsItem)mContactAdapter.getItem(position);
				}

				// User data: [0] display name, [1] phone number
				if(mContactsItem != null) {
					if (mViewMode == CONTACTS_NORMAL_MODE) {
						Intent intent = new Intent(MyContacts.this, MyDialer.class);
			            intent.putExtra(EXTRA_DNID_KEY, mContactsItem.getUserData()[1]);
			            intent.putExtra(EXTRA_NAME_KEY, mContactsItem.getUserData()[0]);
			            startActivity(intent);
		            }
					else {
						// Shortcut mode: confirm before returning; "No" only dismisses the dialog,
						// leaving the list open for another pick.
						AlertDialog ShortCutAlert = new AlertDialog.Builder(mContext).create();
						ShortCutAlert.setTitle(R.string.shortcut);
						ShortCutAlert.setMessage(getString(R.string.question_apply));
						ShortCutAlert.setButton2(getString(R.string.no), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
								}
						});

						ShortCutAlert.setButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									// The shortcut intent targets this same class with
									// ACTION_MAIN, so launching it re-enters onCreate's
									// ACTION_MAIN branch and then onResume; the label under the
									// icon is "name:number", e.g. "Home:0123".
									Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
									
									shortcutIntent.setClassName(MyContacts.this, MyContacts.this.getClass().getName());
									shortcutIntent.putExtra(EXTRA_NAME_KEY, 
											mContactsItem.getUserData()[0]);
									shortcutIntent.putExtra(EXTRA_DNID_KEY, 
											mContactsItem.getUserData()[1]);
									Intent from = new Intent();
									from.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
									ShortcutIconResource iconResource = ShortcutIconResource.fromContext(MyContacts.this, R.drawable.icon_shortcut);
									from.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
									
									from.putExtra(Intent.EXTRA_SHORTCUT_NAME,
											mContactsItem.getUserData()[0] + ":" +
											mContactsItem.getUserData()[1]);
									// RESULT_OK carrying EXTRA_SHORTCUT_INTENT, icon and name is
									// the reply the launcher reads for ACTION_CREATE_SHORTCUT.
									setResult(RESULT_OK, from);
									finish();
								}
						});
						ShortCutAlert.show();

					}
				}
			}
		});
	}
	
	
	/**
	 * Opens AddContact in edit mode (mode 0); id comes back as the "Position" extra in
	 * onActivityResult and selects the row updateContact changes.
	 */
	public void editContact(int id, String Name, String countryCode, String Number) {
		Intent intent = new Intent(this, AddContact.class);
		intent.putExtra("title", getString(R.string.title_contacts_edit));
		intent.putExtra("mode", 0);
		intent.putExtra("Position", id);
		intent.putExtra("name", Name);
		intent.putExtra("code", countryCode);
		intent.putExtra("number", Number);
		startActivityForResult(intent, EDIT_CONTACT_INFO);
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Hides the keyboard whenever the activity leaves the foreground, using the root view's
		// window token.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(android.R.id.content).
			getRootView().getWindowToken(), 0);		
	}

	/**
	 * Copies preference strings into a JSONObject stored in TFGlobal.mPrefs; each put has its own
	 * try, so one failure drops only that key. mPrefs must be set first, which onResume does just
	 * before calling.
	 */
	private void restoreConfig()
	{
		String		AC			= mPrefs.getPreferenceStringValue("access_code");
		String		CC			= mPrefs.getPreferenceStringValue("callcenter");
		String		CC1			= mPrefs.getPreferenceStringValue("callcenter1");

		String		VERSION		= mPrefs.getPreferenceStringValue("version_url");
		String		UA			= mPrefs.getPreferenceStringValue("agreement_url");
		String		NOTICE		= mPrefs.getPreferenceStringValue("notice_url");
		String		FAQ			= mPrefs.getPreferenceStringValue("faq_url");
		String		QNA			= mPrefs.getPreferenceStringValue("qna_url");
		String		HELP		= mPrefs.getPreferenceStringValue("help_url");

		JSONObject		js		= new JSONObject();

		try { js.put("AC", AC); } catch(Exception e) { }
		try { js.put("CC", CC); } catch(Exception e) { }
		try { js.put("CC1", CC1); } catch(Exception e) { }
		try { js.put("NOTICE", NOTICE); } catch(Exception e) { }
		try { js.put("HELP", HELP); } catch(Exception e) { }
		try { js.put("FAQ", FAQ); } catch(Exception e) { }
		try { js.put("QNA", QNA); } catch(Exception e) { }
		try { js.put("UA", UA); } catch(Exception e) { }
		try { js.put("VERSION", VERSION); } catch(Exception e) { }
	
		TFGlobal.mPrefs 	= js;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		String action = intent.getAction();

		// TFGlobal.mUIupdate is a shared flag; when it is set, the adapter re-reads its count once
		// and the flag is cleared.
		if(mContactAdapter != null && TFGlobal.mUIupdate == true)
		{
			// UI Update
			TFGlobal.mUIupdate = false;
			mContactAdapter.setContactsCount();
			mContactAdapter.notifyDataSetChanged();

		}
		
		// Launched from a shortcut: forward to the dialer

		if (Intent.ACTION_MAIN.equals(action)) {

			// When the global config is unset, it is rebuilt from preferences before the dialer
			// opens.
			if (TFGlobal.mPrefs == null) {
				mPrefs = new AppPrefs(this);
				restoreConfig();
			}

			String NAME = intent.getStringExtra("NAME");
			String DNID = intent.getStringExtra("DNID");

			Intent myintent = new Intent(this, MyDialer.class);
			myintent.putExtra("DNID", DNID);
			myintent.putExtra("NAME", NAME);
			startActivity(myintent);

			// Finishing keeps this activity out of the back stack behind the dialer.
			finish();
		}

	}

	@Override
	protected void onDestroy()
	{
		// The search adapter's own destroyAdapter runs before the reference is dropped and the
		// superclass is destroyed.
		mSearchAdapter.destroyAdapter();
		mSearchAdapter = null;
		mAdapter	= null;
		
		super.onDestroy();
	}
	
	/**
	 * Switches the view mode and puts the full list back under the int_contact header; always
	 * returns true.
	 */
	private boolean doChangeContacts(int viewMode) {
		mViewMode = viewMode;
		mHeaderText.setText(R.string.int_contact);
		mContactsListView.setAdapter(mContactAdapter);
		mContactAdapter.notifyDataSetChanged();

		return true;
	}
	
	private boolean doSearch() {
		// Empty key: keyboard hidden, search off, full list back. Otherwise the count is
		// refreshed, getSearchItem collects the matches, and their number is passed to
		// setSearchCount before the search adapter goes on the list.
		if(searchKey.length() == 0) {
			setEditableSearch(false);
			
			mSearchMode = false;
			mContactsListView.setAdapter(mContactAdapter);
			mContactAdapter.notifyDataSetChanged();
		}
		else {
			mSearchMode = true;
			mSearchAdapter.setContactsCount();
			List<Integer> contactsSearchList = mSearchAdapter.getSearchItem(searchKey);
			mSearchAdapter.setSearchCount(contactsSearchList.size());
			mSearchAdapter.notifyDataSetChanged();
			mContactsListView.setAdapter(mSearchAdapter);
		}
		
		return true;
	}
	
	/**
	 * true: focusable in touch mode, focused, keyboard shown. false: keyboard hidden while the box
	 * still holds its window token, then focus dropped. Long-click follows the mode either way.
	 */
	private void setEditableSearch(boolean mode) {
		if(mode) {
			mContactsSearch.setFocusableInTouchMode(mode);
	    	mContactsSearch.requestFocus();
	    	mImm.showSoftInput(mContactsSearch, 0);      
		}
		else {
			mImm.hideSoftInputFromWindow(mContactsSearch.getWindowToken(), 0);
			mContactsSearch.setFocusableInTouchMode(mode);
			mContactsSearch.setFocusable(mode);
		}
    	
		mContactsSearch.setLongClickable(mode);
    	mContactsSearch.invalidate();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (menu != null)
		{
			menu.add(Menu.NONE, MENU_OPTION_ADD, Menu.NONE, R.string.opt_add_contact).setIcon (R.drawable.ic_m_ad);
			menu.add(Menu.NONE, MENU_OPTION_DELETE, Menu.NONE, R.string.opt_delete_contact).setIcon (R.drawable.ic_m_del);
			menu.add(Menu.NONE, MENU_OPTION_SYNC, Menu.NONE, R.string.opt_menu_sync_contact).setIcon (R.drawable.ic_m_sync);
            menu.add(Menu.NONE, MENU_OPTION_DONE, Menu.NONE, R.string.opt_menu_done).setIcon (R.drawable.ic_m_close);
		}
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		   case MENU_OPTION_ADD:
			{	
				Intent intent = new Intent(this, AddContact.class);
				intent.putExtra("mode", 1);
				intent.putExtra("title", getString(R.string.title_contacts_add));
				startActivityForResult(intent, ADD_CONTACT_INFO);
			}			

		break;

		   case MENU_OPTION_DELETE:
		   {
			   Intent intent = new Intent(this, DeleteContacts.class);
			   intent.putExtra("mode", 1);
			   startActivityForResult(intent, DELETE_CONTACT_INFO);
		   }
		   
		   break;

		    case MENU_OPTION_SYNC:
			{    	
				Intent intent = new Intent(this, SyncContacts.class);
				intent.putExtra("title", getString(R.string.title_contacts_sync_hp));
				intent.putExtra("mode", 1);
				startActivityForResult(intent, PICKUP_CONTACT_INFO);
			}    	
			break;

            case MENU_OPTION_DONE:
            {
				ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
				// Done asks the system to kill background processes for this package.
				am.killBackgroundProcesses(getPackageName());
            }
            	break;
            case MENU_OPTION_HELP:
			{
				Intent intent = new Intent(this, YellowPage.class);
				intent.putExtra("title", getString(R.string.settings_help));
				startActivity(intent );
			}
			break;
			
		}

		return true;
		
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (menu != null)
			{
				// skipCheckEvent is raised while the menu is rebuilt and lowered afterwards; each
				// step checks Tab for null.
				if (TFGlobal.Tab != null)
					TFGlobal.Tab.skipCheckEvent = true;
				
				// Clearing first means each opening shows the same four items rather than adding
				// them again.
				menu.clear();
				menu.add(Menu.NONE, MENU_OPTION_ADD, Menu.NONE, R.string.opt_add_contact).setIcon (R.drawable.ic_m_ad);
				menu.add(Menu.NONE, MENU_OPTION_DELETE, Menu.NONE, R.string.opt_delete_contact).setIcon (R.drawable.ic_m_del);
				menu.add(Menu.NONE, MENU_OPTION_SYNC, Menu.NONE, R.string.opt_menu_sync_contact).setIcon (R.drawable.ic_m_sync);
	            menu.add(Menu.NONE, MENU_OPTION_DONE, Menu.NONE, R.string.opt_menu_done).setIcon (R.drawable.ic_m_close);
	            
				if (TFGlobal.Tab != null)
					TFGlobal.Tab.skipCheckEvent = false;
			}

		return true;
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String		Name		= null;
		String		Number		= null;
		int			id			= -1;
		Cursor		c			= null;

		switch(requestCode)
		{
			case PICKUP_CONTACT_INFO:

			if(resultCode == RESULT_OK)
			{
				mContactAdapter.setContactsCount();
				mContactAdapter.notifyDataSetChanged();
			}
			
			break;

		case ADD_CONTACT_INFO:

			// Clears the shared update flag so onResume does not repeat the refresh done here.
			TFGlobal.mUIupdate = false;

			if(resultCode == RESULT_OK)
			{
				Name			= data.getStringExtra(ContactsData.FIELD_DISPLAYNAME);
				Number			= data.getStringExtra(ContactsData.FIELD_PHONENUMBER);

				if(mDatabase != null)mDatabase.open();
					// Duplicate check: a row with the same name and number gives a toast like
					// "Home(0123) : " plus already_exists. Otherwise the cursor and database are
					// closed before the adapter inserts and recounts.
					c = mDatabase.getContactByUidAndNumber(Name, Number);

				if(c != null && c.moveToFirst())
				{
					String			msg = Name + "(" + Number + ") : ";
				
					msg += mContext.getString(R.string.already_exists);
					
					Toast t = Toast.makeText(mContext, msg,
					Toast.LENGTH_LONG);
					t.show();
					
					if(c != null)c.close();
					mDatabase.close();
				}
				else
				{
					if(c != null)c.close();
					mDatabase.close();
					mContactAdapter.insertContact(Name, Number);
					mContactAdapter.setContactsCount();
					mContactAdapter.notifyDataSetChanged();
				}
			}
			
			break;

		case EDIT_CONTACT_INFO:

			TFGlobal.mUIupdate = false;
			
			if(resultCode == RESULT_OK)
			{
				Name			= data.getStringExtra(ContactsData.FIELD_DISPLAYNAME);
				Number			= data.getStringExtra(ContactsData.FIELD_PHONENUMBER);

				if(mDatabase != null)mDatabase.open();
				// Same duplicate check as for adding; only when no matching row exists is the
				// edited contact written.
				c = mDatabase.getContactByUidAndNumber(Name, Number);
				
				if(c != null && c.moveToFirst())
				{
					String			msg = Name + "(" + Number + ") : ";
				
					msg += mContext.getString(R.string.already_exists);
					
					Toast t = Toast.makeText(mContext, msg,
					Toast.LENGTH_LONG);
					t.show();
					
					if(c != null)c.close();
					mDatabase.close();
				}
				else
				{
					if(c != null)c.close();
					mDatabase.close();
					// Position is the row id sent by editContact; -1 if the extra is absent.
					id = data.getIntExtra("Position", -1);
					mContactAdapter.updateContact(id, Name, Number);
					mContactAdapter.setContactsCount();
					mContactAdapter.notifyDataSetChanged();

					// Reruns the current search so the filtered rows show the edited contact.
					if(mSearchMode)
					{
						doSearch();
					}
				}
			}
			
			break;

		case DELETE_CONTACT_INFO:
			// After deleting or syncing, the adapter re-reads its count and redraws.
			if(resultCode == RESULT_OK)
			{
				mContactAdapter.setContactsCount();
				mContactAdapter.notifyDataSetChanged();
			}
			
			break;
		}
	}


	public void onClick(View v) {
		// Tapping the header text opens the options menu, except when creating a shortcut.
		if (findViewById(R.id.header_text) == v) {
			if (!isShortcut)
				openOptionsMenu();
			
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// On attach the database is opened, counted and closed; an empty table (count <= 0) opens
		// the options menu so the user can add or sync contacts.
		mDatabase.open();
		int count = mDatabase.getContactsCount();
		if (count <= 0) {
			openOptionsMenu();
		}
		mDatabase.close();
	}
}
