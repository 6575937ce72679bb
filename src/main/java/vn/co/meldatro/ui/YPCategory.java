/*
 * Lists the yellow-page contacts of one category from the SBIVNYPDB database, dials a chosen
 * contact and filters the list by name. onCreate opens the database, reads the category id, name
 * and an optional search key from the launching intent, and binds a cursor to
 * YPCategoryCursorAdapter. That adapter fills the row views held in YPCategoryListItemViews and
 * stores the contact id and name as view tags. The row click listener reads those tags back to
 * load the contact's phones. Text typed in the search field runs doSearch, which swaps in a new
 * cursor and adapter; onDestroy closes the database.
 */
package vn.co.meldatro.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vn.co.meldatro.R;
import vn.co.meldatro.db.SBIVNYPDB;
import vn.co.meldatro.db.YPContactData;
import vn.co.meldatro.db.YPPhoneData;

public class YPCategory extends ListActivity {
    private static final String THIS_FILE = "YellowPage";
    
    private static final int RECENT_CALLS_VIEW_MODE = 0;
    private static final int RECENT_CALLS_EDIT_MODE = 1;
    public static final int MENU_OPTION_DISPLAY = 21;
    public static final int MENU_OPTION_DELETE = 22;

    private ListView mListView;
        
    private Drawable drawableIncoming;
    private Drawable drawableOutgoing;
    private Drawable drawableMissed;
    private Drawable drawableContact;
    
    /**
     * Created and opened once in onCreate and closed in onDestroy; every contact and phone query
     * in this activity goes through it.
     */
    private SBIVNYPDB mDatabase; 
    
    private Context mContext;
    YPCategoryCursorAdapter mAdapter;
    
    /**
     * Kept as the string from the intent and parsed with Integer.parseInt on each query, so a
     * missing or non-numeric extra makes those queries throw.
     */
    private String categoryID;  
	private EditText mContactsSearch;
	 /**
	  * Holds the last key searched; it is compared case-insensitively, so only a change beyond
	  * letter case runs a new query.
	  */
	 private String oldSearchKey;
	 private String searchKey;
    
    /** Called with the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        mContext = this;
        
        setContentView(R.layout.yp_category_activity);        
        
        mListView = (ListView) findViewById(android.R.id.list);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the holder set in newView, and its idView and nameView tags were
                // filled in bindView, so this depends on the row having been bound.
                final YPCategoryListItemViews info = (YPCategoryListItemViews) view.getTag();
                String contactID = info.idView.getTag().toString();
                
                //CALL
                String contactName = info.nameView.getTag().toString();
				final ArrayList<PhoneItem> phones = new ArrayList<PhoneItem>();
				Cursor phone = mDatabase.getAllPhonebyContact(Integer.parseInt(contactID));            
				if (phone != null) {
					while (phone.moveToNext()) {
					    String contactPhone = phone.getString(phone.getColumnIndex(YPPhoneData.FIELD_PHONE));	
					    // The number is passed as both arguments; only PhoneNumber is read
					    // afterwards.
					    PhoneItem item = new PhoneItem(contactPhone, contactPhone);
				    	phones.add(item);						
					}
					phone.close();
				}

				// Any count other than one goes through a picker dialog, including zero, which
				// shows a dialog with no entries; for example two numbers give two entries, and
				// tapping entry 1 dials the second number.
				if (phones.size() != 1 ) {
					int size = phones.size();
					final CharSequence[] items = new CharSequence[size];		
					
					for (int i = 0; i <size; i++) {
						PhoneItem phoneItem  = phones.get(i);
						items[i] = phoneItem.PhoneNumber;
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(YPCategory.this);
					
					builder.setTitle(contactName + "- "+getString(R.string.tab_contacts));
					builder.setItems(items, new DialogInterface.OnClickListener() {
					
						public void onClick(DialogInterface dialog, int item) {
						    // The dialog's item index maps straight back into items, which was
						    // filled in the same order as phones.
						    Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", items[item].toString(), null));
						    startActivity(intent);		
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					// Returning here means the code below runs only when exactly one phone was
					// found, so phones.get(0) cannot be out of range.
					return;										
										
				}
								
				PhoneItem phoneItem  = phones.get(0);
				    
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneItem.PhoneNumber, null));
				startActivity(intent);	            
            }
        });
        // Load drawables       
        drawableIncoming = getResources().getDrawable(R.drawable.ic_inbound_call);
        drawableOutgoing = getResources().getDrawable(R.drawable.ic_outbound_call);
        drawableMissed = getResources().getDrawable(R.drawable.ic_missed_call);      
        drawableContact = getResources().getDrawable(R.drawable.help_phonebook);    
            
    	// init runs before the instance is built, then createDataBase before openDataBase; a
    	// failure in either is only logged, so the queries below still run.
    	SBIVNYPDB.init();
        if (mDatabase == null){
        	mDatabase = new SBIVNYPDB(this);
        }
        try{
    		mDatabase.createDataBase();
    		mDatabase.openDataBase();
    	}catch (Exception ex){
    		android.util.Log.e(THIS_FILE, "Cannot open the yellow pages database", ex);
    	}  
        
        Intent intent = getIntent();        
        categoryID = intent.getStringExtra("CategoryID");
        String categoryName = intent.getStringExtra("CategoryName");
        String searchKeyTemp = intent.getStringExtra("searchKey");
        
        CharSequence title = this.getTitle();
		// For a current title X and category Y this gives "X - " plus the yellowpage string plus "
		// : Y".
		String mytitle =  title + " - "+ getString(R.string.yellowpage) + " : "+ categoryName ;
		this.setTitle(mytitle);
    	
		Cursor cursor = mDatabase.getAllContactbyCategory(Integer.parseInt(categoryID));    	
        // The activity now owns the cursor's lifecycle; doSearch later releases it with
        // stopManagingCursor before closing it.
        startManagingCursor(cursor);
        mAdapter = new YPCategoryCursorAdapter(this, cursor);
        setListAdapter(mAdapter); 
        
        // Both start empty so the first text that is not empty differs from oldSearchKey and
        // triggers a search.
        oldSearchKey = "";
        searchKey = "";
        mContactsSearch = (EditText)findViewById(R.id.contacts_search);
        mContactsSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        try {
            mContactsSearch.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        searchKey = mContactsSearch.getText().toString();
                        // For example changing "abc" to "ABC" runs no query, while "abc" to "abd"
                        // does.
                        if (oldSearchKey.equalsIgnoreCase(searchKey) == false) {
                            oldSearchKey = searchKey;
                            doSearch();
                        }
                    } catch (Exception e) {
                        android.util.Log.e("ContactsActivity", e.getMessage(), e);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        } catch (Exception e) {
        }

		// setText also fires the watcher above, which sets oldSearchKey to this key before the
		// explicit search below.
		if ( searchKeyTemp != null && searchKeyTemp.equals("") == false) {
			mContactsSearch.setText(searchKeyTemp);
			searchKey = searchKeyTemp;
			doSearch();
		}
		        
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		mDatabase.close();
	}
    
    /**
     * split sip uri
     */
	private String getPhoneNumber(String number){
		String phone_number = null;
        Matcher m = getSipMatcher(number);
        if (m.matches() && !TextUtils.isEmpty(m.group(2)) && !TextUtils.isEmpty(m.group(3))) {
        	phone_number = m.group(2);
        }
        return phone_number;		
	}
   
    private  Matcher getSipMatcher(String number) {
        // Allows an optional quoted display name (group 1), optional angle brackets and the sip or
        // sips scheme, then captures the user before "@" (group 2) and the host after it (group
        // 3).
        Pattern sipUriSpliter = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@([^>]*)(?:>)?");

        return sipUriSpliter.matcher(number);
    }

    
	/**
	 * Splits seconds into whole minutes and the rest, for example 125 gives 2 minutes and 5
	 * seconds; values under 60 keep minutes at 0.
	 */
	private String formatDuration ( long elapsedSeconds ) {		
		long minutes = 0;
		long seconds = elapsedSeconds;
		
		if (seconds >= 60) {
			minutes = seconds / 60;
			seconds -= minutes * 60;
		}
		
		return this.getString(R.string.callDetailsDurationFormat, minutes, seconds);
	}
    
    
    
    /**
     * Inflates yp_category_item for each row; newView builds the view holder once, and bindView
     * fills it from the current cursor row each time a row is shown or reused.
     */
    class YPCategoryCursorAdapter extends ResourceCursorAdapter implements View.OnClickListener {

        private int mSelectOption;
                
        public YPCategoryCursorAdapter(Context context, Cursor c) {
            super(context, R.layout.yp_category_item, c);           
        }
                        
        public void bindView(View view, Context context, Cursor cursor) {
            final YPCategoryListItemViews views = (YPCategoryListItemViews) view.getTag();
            
            cursor.getString(cursor.getColumnIndex(YPContactData.FIELD_PK));
            cursor.getString(cursor.getColumnIndex(YPContactData.FIELD_ID));
            String ContactID = cursor.getString(cursor.getColumnIndex(YPContactData.FIELD_CONTACT_ID));
            String ContactNames = cursor.getString(cursor.getColumnIndex(YPContactData.FIELD_NAME));
            // The stored name holds two language variants separated by "====="; index 0 is used
            // for "kr" and index 1 otherwise, so a name without the separator has one element and
            // throws outside "kr".
            String[] data = ContactNames.split("=====");
            String ContactName ="";
            if (TFGlobal.getCurrentLanguage().equals("kr")){
            	ContactName =data[0];
            }else{
            	ContactName=data[1];
            }
            
            String ContactPhone =cursor.getString(cursor.getColumnIndex(YPContactData.FIELD_PHONE));                    
            int position = cursor.getPosition();
            // Backgrounds alternate by cursor position, so row 0 is even, row 1 odd, row 2 even.
            if (position % 2 == 0) {
            	view.setBackgroundResource(R.drawable.list_item_even_background);
            } else {
            	view.setBackgroundResource(R.drawable.list_item_odd_background);
            }            
            
            // These tags carry the contact id and name to the row click listener in onCreate,
            // which has only the view to go on.
            views.idView.setTag(ContactID);            
            views.nameView.setTag(ContactName);
            views.phoneView.setTag(ContactPhone);
            
            views.nameView.setText(ContactName);
            views.phoneView.setText(ContactPhone);   
            views.iconView.setImageDrawable(drawableContact);   
            
        }
                 
        
        public void onClick(View view) {
            
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The inflated view keeps the holder as its tag so bindView can reach the child views
            // without looking them up again.
            View view = super.newView(context, cursor, parent);

            final YPCategoryListItemViews views = new YPCategoryListItemViews();
            views.nameView = (TextView) view.findViewById(R.id.contact_name);   
            views.phoneView = (TextView) view.findViewById(R.id.contact_phone);   
            views.idView = (TextView) view.findViewById(R.id.contact_id);  
            views.iconView = (ImageView) view.findViewById(R.id.ic_category);
            
            view.setTag(views);
            
            return view;
        }
       
    }
    
 
    
    /**
     * Holds a row's child views, found once in newView; the tags on idView and nameView also carry
     * data for the click listener.
     */
    public static final class YPCategoryListItemViews {
    	  TextView nameView;
    	  TextView phoneView;
    	  TextView idView;
    	  ImageView iconView;
    }
    
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;   
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	  // The menu is emptied each time before it is shown, so no options appear even though
    	  // onCreateOptionsMenu allows a menu.
    	  if (menu != null) {
        menu.clear();  
    	  }      

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        
        // Only MENU_OPTION_DELETE starts anything, opening RecentCallsEdit with a title extra;
        // every item, handled or not, returns true.
        switch (item.getItemId()) {            
            case MENU_OPTION_DELETE:
            	intent = new Intent(this, RecentCallsEdit.class);
            	intent.putExtra("title", getString(R.string.title_recents_del));               
                this.startActivity(intent);
                break;
        }
        
        return true;
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();

    }
    
    @Override
    protected void onResume() {
        super.onResume();

    }
    
    public void onClick(View v) {
    	// Opens the options menu only when the clicked view is the header_text view itself.
    	if (findViewById(R.id.header_text) == v) {
			openOptionsMenu();
		}
    }   
    /**
     * An empty key reloads the category list; any other key queries by name through
     * getAllContactByName with 0 as the first argument. Each call creates a new cursor and adapter,
     * hands the cursor to the activity to manage and releases the previous one.
     */
    private boolean doSearch() {
    	// Taken before the adapter is replaced, so the cursor that was on screen can be released
    	// once the new one is in place.
    	Cursor oldCursor = mAdapter.getCursor();
    	if (searchKey.length() == 0) {
			Cursor cursor = mDatabase.getAllContactbyCategory(Integer.parseInt(categoryID));    
	        startManagingCursor(cursor);  
	        mAdapter = new YPCategoryCursorAdapter(this, cursor);
	        
	        setListAdapter(mAdapter);	
	        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
	        
		} else {
	        Cursor cursor = mDatabase.getAllContactByName(0, searchKey);
	        startManagingCursor(cursor);  
	        mAdapter = new YPCategoryCursorAdapter(this, cursor);
	        setListAdapter(mAdapter);	
	        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		}
    	// The list no longer shows the previous cursor: release it now, not at destroy
    	stopManagingCursor(oldCursor);
    	// Closed only after stopManagingCursor, so the activity no longer tracks a cursor that has
    	// already been closed.
    	oldCursor.close();
    	
    	return true;
    }


    
}
