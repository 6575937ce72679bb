/*
 * Shows a grid of favorite slots, each a FavoritesItem supplied by FavoritesListAdapter, and lets
 * the user dial, add, edit or delete them. A tap on a slot whose id is null opens a context menu
 * to add a contact by hand or by sync. A tap on a filled slot dials, opens the editor or asks to
 * delete, depending on mEditMode. The tapped grid position is kept in mFavoriteIndex until
 * AddContact or SyncContacts returns to onActivityResult. After every change the adapter recounts
 * with setFavoritesCount and then notifyDataSetChanged. DBManager is opened and closed around each
 * query.
 */
package vn.co.meldatro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Date;

import vn.co.meldatro.R;
import vn.co.meldatro.db.ContactsData;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.FavoritesData;
import vn.co.meldatro.widgets.MyMainActivity;

public class Favorites extends MyMainActivity {

	/**
	 * Owns the slot data; onDestroy closes it and sets it to null, which is why onActivityResult
	 * and onResume test it for null.
	 */
	private FavoritesListAdapter mAdapter;
	private DBManager mDatabase; 
	/**
	 * Item of the last tapped slot; the delete dialog's Yes button reads this field when pressed,
	 * not when the dialog is built.
	 */
	private FavoritesItem  mFavoritesItem;
	/**
	 * Grid position of the last tapped slot, or -1 when none; it must be set before AddContact
	 * starts so the request-code-1 result knows which slot to fill.
	 */
	private int mFavoriteIndex;
	private GridView mFavoritesListView;
	private LinearLayout mFooter;	
	private Button mExitButton;
	private Context mContext;
	/**
	 * One of FAVORITE_VIEW_MODE, FAVORITE_EDIT_MODE or FAVORITE_DELETE_MODE; it picks what a click
	 * on a filled slot does.
	 */
	private int mEditMode;
	/**
	 * Upper bound used by getFavoritePosition: at 64 or more rows it finds no free slot and
	 * returns -1.
	 */
	private static final int MAX_FAVORITES_COUNT = 64 ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;		
		setContentView(R.layout.favorites_activity);
		mFavoriteIndex = -1;
		mFavoritesItem = null;
		mEditMode = FAVORITE_VIEW_MODE;
		mFavoritesListView = (GridView)findViewById(R.id.favorites_list_view);
		// Needed so that openContextMenu on an empty slot shows the add menu built in
		// onCreateContextMenu.
		registerForContextMenu(mFavoritesListView);							
		mFooter = (LinearLayout)findViewById(R.id.favorites_footer);
		mExitButton = (Button)findViewById(R.id.ok);
		// The footer button ends edit or delete mode: it hides the footer and returns to view
		// mode, which also reloads the grid.
		mExitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFooter.setVisibility(View.GONE);
				setFavoriteMode(FAVORITE_VIEW_MODE);
			}});
		mAdapter = new FavoritesListAdapter(this);
		mFavoritesListView.setAdapter(mAdapter);
	
		mDatabase = null;
		if (mDatabase == null) {
			mDatabase = new DBManager(mContext);
		}
		// A long press opens the editor for a filled slot in any mode; on an empty slot it returns
		// false, so the press is not consumed.
		mFavoritesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
				boolean exit = false;
				mFavoriteIndex = position;
				mFavoritesItem = (FavoritesItem)mAdapter.getItem(position);						
				String[] userdata = mFavoritesItem.getUserData();
				int i=mFavoritesItem.FAVORITE_ID;
				// A null id marks an empty slot.
				if(userdata[i] != null){			
					Intent intent = new Intent(Favorites.this,
							AddContact.class);
					intent.putExtra("title", getString(R.string.title_favorites_edit));
					// 0 = edit an existing contact
					intent.putExtra("mode", 0);
				    // A grid position is never -1, so the slot, name and number are always
				    // attached here.
				    if (mFavoriteIndex != -1) {
						mFavoritesItem = (FavoritesItem)mAdapter.getItem(mFavoriteIndex);						
						intent.putExtra("Position", mFavoriteIndex);
						String[] userdata1 = mFavoritesItem.getUserData();
						i=mFavoritesItem.FAVORITE_DISPLAYNAME;
						intent.putExtra("name", userdata1[i]);
						String[] userdata2 = mFavoritesItem.getUserData();
						i=mFavoritesItem.FAVORITE_PHONE;
						intent.putExtra("number", userdata2[i]);					
					}
					// The result comes back under request code MENU_OPTION_EDIT; returning true
					// consumes the press, so no click follows.
					startActivityForResult(intent, Favorites.MENU_OPTION_EDIT); 
					exit = true;
				}
				return exit;
			}						
		});
		mFavoritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mFavoriteIndex = position;
				mFavoritesItem = (FavoritesItem)mAdapter.getItem(position);						
				String[] userdata = mFavoritesItem.getUserData();
				int i=mFavoritesItem.FAVORITE_ID;
				// An empty slot shows the add menu whatever the mode is.
				if(userdata[i] == null){			
					openContextMenu(v);
				}
				else if(mEditMode == FAVORITE_EDIT_MODE){
					Intent intent = new Intent(Favorites.this,
							AddContact.class);
					intent.putExtra("title", getString(R.string.title_favorites_edit));
					// 0 = edit an existing contact
					intent.putExtra("mode", 0);
				    if (mFavoriteIndex != -1) {
						mFavoritesItem = (FavoritesItem)mAdapter.getItem(mFavoriteIndex);						
						intent.putExtra("Position", mFavoriteIndex);
						String[] userdata1 = mFavoritesItem.getUserData();
						i=mFavoritesItem.FAVORITE_DISPLAYNAME;
						intent.putExtra("name", userdata1[i]);
						String[] userdata2 = mFavoritesItem.getUserData();
						i=mFavoritesItem.FAVORITE_PHONE;
						intent.putExtra("number", userdata2[i]);					
					}
					// The result returns to the MENU_OPTION_EDIT case, which reads the slot back
					// from the "Position" extra.
					startActivityForResult(intent, Favorites.MENU_OPTION_EDIT); 
				} else if (mEditMode ==  FAVORITE_DELETE_MODE) {
		        	// ok/cancel warning
		        	final AlertDialog deleteAlert = new AlertDialog.Builder(mContext).create();
		        	// Pressing No does nothing and leaves delete mode on, so further taps keep
		        	// asking to delete.
		        	deleteAlert.setTitle(R.string.delete_question);
		            deleteAlert.setMessage(getString(R.string.delete_question));
		            deleteAlert.setButton2(getString(R.string.no),
		              new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		        		}
		            });
		            deleteAlert.setButton(getString(R.string.yes),
		              new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	deleteFavorite(mFavoritesItem);
		                }});
		            deleteAlert.show();
				} else {
	            	// View mode: dial the slot's number, passing its name for display.
	            	Intent intent = new Intent(Favorites.this,MyDialer.class);
					String[] userdata2 = mFavoritesItem.getUserData();
					i=mFavoritesItem.FAVORITE_PHONE;
					intent.putExtra("DNID", userdata2[i]);
					String[] userdata1 = mFavoritesItem.getUserData();
					i=mFavoritesItem.FAVORITE_DISPLAYNAME;
					intent.putExtra("NAME", userdata1[i]);											
					startActivity(intent);            	
	            }
	        }
		});
	
	}
	
	@Override
	protected void onDestroy(){
		// Releases the adapter; later callbacks see the null and skip their refresh.
		mAdapter.close();
		mAdapter = null;
		super.onDestroy();	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Sync result: the grid reloads only on RESULT_OK, but the slot index is cleared either
		// way.
		case 0: // contacts synced
			if (resultCode == RESULT_OK && mAdapter != null) {
				mAdapter.setFavoritesCount();
				mAdapter.notifyDataSetChanged();
			}
			mFavoriteIndex = -1;
			break;
		case 1: // contact added manually
			// Clearing the shared flag stops onResume from reloading the grid a second time after
			// this result.
			TFGlobal.mUIupdate = false;			
			if (resultCode == RESULT_OK) {
				String Name = data.getStringExtra(ContactsData.FIELD_DISPLAYNAME);
				String Number = data.getStringExtra(ContactsData.FIELD_PHONENUMBER);
				if (mDatabase != null)
					mDatabase.open();		
				// If a favorite with this name and number already exists, a toast is shown and
				// nothing is inserted.
				Cursor phone = mDatabase.getFavoriteByUidAndNumber(Name, Number);
				if ((phone != null) && phone.moveToFirst()) {//存在了
					String msg = Name + "(" + Number + ") : "
							+ mContext.getString(R.string.already_exists);
					Toast t = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
					t.show();
					if (phone != null) phone.close();
					mDatabase.close();					
					break;
				}
				if (phone != null) phone.close();
				mDatabase.close();
				// The slot chosen when the add started, either the tapped empty slot or the first
				// free one; addFavorite rejects -1.
				int Position = mFavoriteIndex;
				Date curDate = new Date();
				// The label is "At" plus Date.toString(); it is passed as both the id and the
				// photoid arguments, with an empty string as the label argument.
				String label =  "At"+ curDate.toString();
				// Whether or not the insert succeeds, the index is reset to -1, so the next add
				// chooses its slot again.
				if(addFavorite(Position,Name,Number,label,label,"")){
					mFavoriteIndex = -1;
				}
				else
					mFavoriteIndex = -1;
			}
			else 
				mFavoriteIndex = -1;
			break;		
		case Favorites.MENU_OPTION_EDIT:
			TFGlobal.mUIupdate = false;			
			if (resultCode == RESULT_OK) {
				int Id = data.getIntExtra("id", -1);				
				String Name = data.getStringExtra(ContactsData.FIELD_DISPLAYNAME);
				String Number = data.getStringExtra(ContactsData.FIELD_PHONENUMBER);
				if (mDatabase != null)
					mDatabase.open();		
				Cursor phone = mDatabase.getFavoriteByUidAndNumber(Name, Number);
				if ((phone != null) && phone.moveToFirst()) {//存在了
					String msg = Name + "(" + Number + ") : "
							+ mContext.getString(R.string.already_exists);
					Toast t = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
					t.show();
					if (phone != null) phone.close();
					mDatabase.close();					
					break;
				}
				if (phone != null) phone.close();
				mDatabase.close();
				// The slot comes from the "Position" extra the tap handler put on the request; a
				// missing extra gives -1, which updateFavorite rejects.
				int Position = data.getIntExtra("Position", -1);
				updateFavorite(Position,Name,Number);
			}
			break;	
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		// Reload only when the shared flag asks for it, clearing the flag first so it fires once.
		if (mAdapter != null && TFGlobal.mUIupdate){
			TFGlobal.mUIupdate = false;	
			mAdapter.setFavoritesCount();
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
		

	/**
	 * Stores the mode, hands it to the adapter and reloads the grid. Only edit mode shows the
	 * footer here; for MENU_OPTION_DELETE the caller shows it. Always returns true.
	 */
	private boolean setFavoriteMode(int mode) {
		mEditMode = mode;
		mAdapter.setAdpaterMode(mEditMode);
		if (mEditMode == FAVORITE_VIEW_MODE) {
			mAdapter.setFavoritesCount();
			mAdapter.notifyDataSetChanged();
		} else  if (mEditMode == FAVORITE_EDIT_MODE) {
			mFooter.setVisibility(View.VISIBLE);
			mAdapter.setFavoritesCount();
			mAdapter.notifyDataSetChanged();
		} else  if (mEditMode ==  FAVORITE_DELETE_MODE) {
			mAdapter.setFavoritesCount();
			mAdapter.notifyDataSetChanged();					
		}
		return true;
	}
		
	/**
	 * Steps run in order: reject a negative position, reject a pair that checkFavorite already
	 * reports, then insert. The grid refreshes only after a successful insert, and any failure
	 * returns false.
	 */
	public boolean addFavorite(int position,String displayname, String phone, String id,
			String photoid,String label){
		if (position < 0)
			return false;
		if(mAdapter.checkFavorite(id,phone)){
			return false;
		}			
		if(!mAdapter.insertFavorite(position,displayname,phone,id,photoid,label)){
			return false;
		}
	    mAdapter.setFavoritesCount();
		mAdapter.notifyDataSetChanged();
		return true;
	}
	
	/**
	 * Same order as addFavorite: position check, adapter update, then refresh only on success.
	 */
	public boolean updateFavorite(int position,String Name, String Number){
		if (position < 0)
			return false;
		if(!mAdapter.updateFavorite(position,Name,Number)){
			return false;
		}
		mAdapter.setFavoritesCount();
			mAdapter.notifyDataSetChanged();
		return true;
	}
	/**
	 * Returns false without refreshing when the adapter reports no deletion.
	 */
	private boolean deleteFavorite(FavoritesItem item){
		boolean success = false;
		if(!mAdapter.deleteFavorites(item)){
			return false;
		}
		else success = true;
		mAdapter.setFavoritesCount();
		mAdapter.notifyDataSetChanged();
		return success;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// These items share ids with the options menu's add submenu, and onContextItemSelected
		// handles them.
		menu.setHeaderTitle(R.string.favorite_add_contact);
		menu.add(0, Favorites.MENU_OPTION_ADD, 0,R.string.manual_write);
		menu.add(0, Favorites.MENU_OPTION_SYNC_CONTACT, 0,R.string.opt_menu_sync_contact);
	
	}
	/**
	 * Built once here; onPrepareOptionsMenu rebuilds the menu on every opening and also adds Help.
	 */
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 if (menu != null) {
			SubMenu add = menu.addSubMenu(R.string.favorite_add_contact);
			add.setIcon(R.drawable.ic_m_ad);
			add.add(0, Favorites.MENU_OPTION_ADD, 0,R.string.manual_write);
			add.add(0, Favorites.MENU_OPTION_SYNC_CONTACT, 0,R.string.opt_menu_sync_contact);
			
			SubMenu delete = menu.addSubMenu(R.string.favorite_menu_delete);
			delete.setIcon(R.drawable.ic_m_del);
			delete.add(0,Favorites.MENU_OPTION_DELETE_ALL,0, R.string.delete_all);
			delete.add(0,Favorites.MENU_OPTION_DELETE,0, R.string.delete_select);			
			
			MenuItem opt_menu_edit = menu.add(0, Favorites.MENU_OPTION_EDIT, 0,R.string.favorite_menu_edit);
			opt_menu_edit.setIcon(R.drawable.ic_m_edit);
					
			MenuItem opt_menu_done = menu.add(0, Favorites.MENU_OPTION_DONE, 0,R.string.opt_menu_done);
			opt_menu_done.setIcon(R.drawable.ic_m_close);
		 } 
		 return true;
	 }
		
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 case Favorites.MENU_OPTION_ADD:
	     {
			 // Keeps the tapped empty slot. Only when no slot is held does it look up the first
			 // free one; a full list gives -1, and the later addFavorite then fails.
			 if (mFavoriteIndex == -1) {
				 mFavoriteIndex = getFavoritePosition();
			 }
			 Intent intent = new Intent(this, AddContact.class);
			 intent.putExtra("title", getString(R.string.title_favorites_add));
			 // 1 = add a new contact
			 intent.putExtra("mode", 1);					
			 // Request code 1 returns to the manual-add case of onActivityResult.
			 startActivityForResult(intent, 1);		                    
	    	 break;
	     }			
		 case Favorites.MENU_OPTION_SYNC_CONTACT:{
			 Intent intent = new Intent(this, SyncContacts.class);
			 intent.putExtra("title", getString(R.string.title_favorites_sync_hp));
			 // Request code 0 returns to the sync case, which reloads the grid on success.
			 startActivityForResult(intent, 0);		                    
			 break;
		 }
		 default:
			 break;
		 }
		 return true;
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {

		 case Favorites.MENU_OPTION_ADD:
	     {
			 // No slot is tapped for the options menu: an index left by an earlier tap may be a
			 // filled slot, so the first free one is picked.
			 mFavoriteIndex = getFavoritePosition();
			 Intent intent = new Intent(this, AddContact.class);
			 // 1 = add a new contact
			 intent.putExtra("mode", 1);
			 intent.putExtra("title", getString(R.string.title_favorites_add));
			 startActivityForResult(intent, 1);		                    
	    	 break;
	     }			
		 case Favorites.MENU_OPTION_SYNC_CONTACT:{
			 Intent intent = new Intent(this, SyncContacts.class);
			 intent.putExtra("title", getString(R.string.title_favorites_sync_hp));
			 startActivityForResult(intent, 0);		                    
			 break;
		 }
		 case Favorites.MENU_OPTION_EDIT:
			 setFavoriteMode(FAVORITE_EDIT_MODE);
			 break;

		 case Favorites.MENU_OPTION_DELETE:
			 mFooter.setVisibility(View.VISIBLE);
			 setFavoriteMode(FAVORITE_DELETE_MODE);
			 break;
		 case Favorites.MENU_OPTION_DELETE_ALL:
		 {			
			 // The grid switches to delete mode while the dialog is open; both buttons switch it
			 // back to view mode.
			 setFavoriteMode(FAVORITE_DELETE_MODE);
			 Resources res = mContext.getResources();	
			 // ok/cancel
	         final AlertDialog deleteAlert = new AlertDialog.Builder(mContext).create();
	         deleteAlert.setTitle(R.string.delete_favirites_all);
	         deleteAlert.setMessage(res.getString(R.string.delete_question));
	         deleteAlert.setButton2(res.getString(R.string.no),
	           new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int which) {
	            	 setFavoriteMode(FAVORITE_VIEW_MODE);
	         		}});
	         deleteAlert.setButton(res.getString(R.string.yes),
	           new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int which) {
	            	 // Deletes every favorite; the switch to view mode then recounts and redraws
	            	 // the grid.
	            	 mAdapter.deleteAllFavorites();
	            	 setFavoriteMode(FAVORITE_VIEW_MODE);
	             }});
	         deleteAlert.show();
	         break;			
		 }
		 case Favorites.MENU_OPTION_DONE:{ 
			 mFooter.setVisibility(View.GONE);
			 setFavoriteMode(FAVORITE_VIEW_MODE);
			 break;
		 }
		 case Favorites.MENU_OPTION_HELP :
			 Intent intent = new Intent(this, MyWebView.class);
			 // The help page address is read from the stored preferences under "help_url".
			 intent.putExtra("start_url", TFGlobal.MyPrefs.getPreferenceStringValue("help_url"));
			 intent.putExtra("title", getString(R.string.settings_help));
			 startActivity(intent);
			 break;
		 default:
			 break;
		 }
		 return true;
	 }
	 
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
		 if (menu != null) {
			// Clearing first keeps the items from piling up, because this runs each time the menu
			// opens.
			menu.clear();
			
			SubMenu add = menu.addSubMenu(R.string.favorite_add_contact);
			add.setIcon(R.drawable.ic_m_ad);
			add.add(0, Favorites.MENU_OPTION_ADD, 0,R.string.manual_write);
			add.add(0, Favorites.MENU_OPTION_SYNC_CONTACT, 0,R.string.opt_menu_sync_contact);
			
			SubMenu delete = menu.addSubMenu(R.string.favorite_menu_delete);
			delete.setIcon(R.drawable.ic_m_del);
			delete.add(0,Favorites.MENU_OPTION_DELETE_ALL,0, R.string.delete_all);
			delete.add(0,Favorites.MENU_OPTION_DELETE,0, R.string.delete_select);						
			
			MenuItem opt_menu_edit = menu.add(0, Favorites.MENU_OPTION_EDIT, 0,R.string.favorite_menu_edit);
			opt_menu_edit.setIcon(R.drawable.ic_m_edit);
			
			MenuItem opt_menu_help = menu.add(0, Favorites.MENU_OPTION_HELP, 0,R.string.help);
			opt_menu_help.setIcon(R.drawable.set_help);
					
			MenuItem opt_menu_done = menu.add(0, Favorites.MENU_OPTION_DONE, 0,R.string.opt_menu_done);
			opt_menu_done.setIcon(R.drawable.ic_m_close);
		 } 
		 return true;
	 }		
	 public void onClick(View v) {
			// A tap on the header text opens the options menu.
			if (findViewById(R.id.header_text) == v)	
				openOptionsMenu();		   
	 }
	 
	@Override
	 public void onAttachedToWindow() {
		 super.onAttachedToWindow();
		    // When no favorites are stored, the options menu opens as soon as the window is
		    // attached, so the user can start adding.
		    mDatabase.open();
		    if (mDatabase.getFavoritesCount() <= 0) {
		    	openOptionsMenu();
		    }			 
		    mDatabase.close();
	}
	
	// Returns the first free favorite slot, or -1 when the list is full or unavailable
	private int getFavoritePosition(){
		// Stays -1 when the cursor is null or the list already holds MAX_FAVORITES_COUNT rows.
		int rs = -1;
		mDatabase.open();
		Cursor c = mDatabase.getAllFavorites();
		if (c!=null && c.moveToFirst()){
			// Walks the rows in cursor order and stops at the first fid that differs from its row
			// index. For example, fids 0, 1, 3 match at 0 and 1, then 3 differs from 2, so the
			// result is 2. Fids 0, 1, 2 have no gap, so the loop ends with position 3.
			if (c.getCount() < MAX_FAVORITES_COUNT){
				int position = 0;
				int fid = 0;
				do {
					fid = c.getInt(c.getColumnIndex(FavoritesData.FIELD_FID));
					if (position != fid)
						break;
					position++;
				} while(c.moveToNext());
				c.close();
				rs = position;
			}
			else
				c.close();
		}else{
			// An empty but valid cursor means no favorites yet, so slot 0 is free.
			if (c != null) {
				rs = 0;
				c.close();
			}
		}
		mDatabase.close();
		return rs;
	}
	
	 /**
	  * Menu item ids; MENU_OPTION_EDIT is also the request code for the editor, while adding and
	  * syncing use the literal codes 1 and 0.
	  */
	 public static final int MENU_OPTION_EDIT = 2;
	 public static final int MENU_OPTION_ADD = 3;
	 public static final int MENU_OPTION_SYNC_CONTACT = 4;
	 public static final int MENU_OPTION_DELETE_ALL = 6;
	 public static final int MENU_OPTION_DELETE = 7;	
	 public static final int MENU_OPTION_DONE = 5;
	 public static final int MENU_OPTION_HELP = 8;
	 /**
	  * The modes stored in mEditMode and passed to the adapter's setAdpaterMode.
	  */
	 public static final int FAVORITE_VIEW_MODE = 0;
	 public static final int FAVORITE_EDIT_MODE = 1;
	 public static final int FAVORITE_DELETE_MODE = 2;
}
