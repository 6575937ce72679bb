/*
 * Shows the stored call history from DBManager as a list with one row per call, each with name,
 * number, local time, duration and a call-type icon, and opens MyDialer for the tapped row.
 * onCreate opens the database and gives a managed cursor to the inner ResourceCursorAdapter.
 * newView caches each row's widgets in a RecentCallsListItemViews tag, and bindView fills them and
 * stores the raw number and name as tags, which the item click handler reads back. The options
 * menu leads to RecentCallsEdit, and the back key asks for confirmation before finishing. The
 * database stays open from onCreate until onDestroy.
 */
package vn.co.meldatro.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vn.co.meldatro.R;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.RecentCallsData;

@SuppressWarnings({"unused"})
public class RecentCalls extends ListActivity {

	// Used as the log tag in bindView.
	private static final String THIS_FILE = "Recent Call List";
	
	private static final int RECENT_CALLS_VIEW_MODE=0;
	private static final int RECENT_CALLS_EDIT_MODE=1;
	// Ids matched in onOptionsItemSelected; onCreateOptionsMenu and onPrepareOptionsMenu add only
	// MENU_OPTION_DELETE.
	public static final int MENU_OPTION_DISPLAY = 21;
	public static final int MENU_OPTION_DELETE = 22;
	public static final int MENU_OPTION_HELP = 24;

	private ListView mRecentCallsListView;
	private DBManager mDatabase;
	// Loaded once in onCreate and shared by every bound row, so binding does no resource lookups.
	private Drawable drawableIncoming;
	private Drawable drawableOutgoing;
	private Drawable drawableMissed;
	
 	RecentCallsCursorAdapter mAdapter;
 	private Context mContext;
 	// Holds the exit dialog built by onBackPressed so onPause can dismiss it; stays null until the
 	// first back press.
 	AlertDialog Alert = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		mContext = this;
		setContentView(R.layout.recent_calls_activity);
		
		mRecentCallsListView = (ListView) findViewById(android.R.id.list);			
		mRecentCallsListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tag is the holder created in newView; the number and name come from the tags
                // bindView stored, not from the displayed text.
                RecentCallsListItemViews tagView = (RecentCallsListItemViews) view.getTag();
                
                String orgNum = tagView.iconView.getTag().toString();
                // The number is normalized through TFGlobal before it is passed on as the "DNID"
                // extra.
                String NNumber = TFGlobal.NormalizeIntNumber(orgNum);
                Intent intent = new Intent(RecentCalls.this, MyDialer.class);
                intent.putExtra("DNID", NNumber);
                intent.putExtra("NAME", tagView.nameView.getTag().toString());
                startActivity(intent);
            }
        });
		
		drawableIncoming = getResources().getDrawable(R.drawable.ic_inbound_call);
		drawableOutgoing = getResources().getDrawable(R.drawable.ic_outbound_call);
		drawableMissed   = getResources().getDrawable(R.drawable.ic_missed_call);
		
		if (mDatabase == null) 
			mDatabase = new DBManager(this);

		// The database must be open before getAllRecentCalls is queried; the matching close is in
		// onDestroy.
		mDatabase.open();
		Cursor cur = mDatabase.getAllRecentCalls();
		// A managed cursor is deactivated and requeried by the activity along with its lifecycle.
		startManagingCursor(cur);
		mAdapter = new RecentCallsCursorAdapter(this, cur);
		setListAdapter(mAdapter);
		
	}
	  @Override
	  protected void onDestroy() {
	    super.onDestroy();
	    mDatabase.close();		
		
	  }
	//----------------------------------------------------------	
	private boolean setChangeCursor(int option){
		// Swaps in the cursor DBManager returns for the chosen option and refreshes the list;
		// returns false and changes nothing if the database is missing or closed.
		Cursor c;
		boolean ret;
		ret = false;
		if(mDatabase != null){
			if(mDatabase.isOpen()){
				c = mDatabase.getAllRecentCalls(option);	
				// CursorAdapter.changeCursor closes the previous cursor as it installs the new
				// one.
				mAdapter.changeCursor(c);
				ret = true;
				mAdapter.notifyDataSetChanged();
			}
		}
		return ret;
	}
	//----------------------------------------------------------
	public static final class RecentCallsListItemViews{
		/**
		 * Row widgets looked up once in newView and reused on every rebind of a recycled row.
		 */
		TextView nameView;
		TextView numberView;
		TextView dateView;
		TextView durationView;
		ImageView iconView;			
	}
	//----------------------------------------------------------
	class RecentCallsCursorAdapter extends ResourceCursorAdapter
	implements View.OnClickListener
	{
		private int mSelectOption;
		
		//----------------------------------------------------------
		public RecentCallsCursorAdapter(Context context, Cursor c) {
			// super.newView inflates recent_calls_item for each new row.
			super(context, R.layout.recent_calls_item, c);
		}
		//----------------------------------------------------------
		@Override
		public void bindView(View view, Context context, Cursor c) {
			RecentCallsListItemViews tagView = (RecentCallsListItemViews) view.getTag();
			String cachedName = null;			
			String phoneNumber = null;
	
			// Column indexes are looked up by name for every bound row.
			phoneNumber = c.getString(c.getColumnIndex(RecentCallsData.FIELD_PHONENUMBER));	
			cachedName = c.getString(c.getColumnIndex(RecentCallsData.FIELD_COMPOSITE_NAME));
			long duration = c.getLong(c.getColumnIndex(RecentCallsData.FIELD_DURATION));

			android.util.Log.i(THIS_FILE,"CachedName=" + cachedName + " PhoneNumber=" + phoneNumber);
			// Read back by the item click listener in onCreate to build the dialer intent.
			tagView.iconView.setTag(phoneNumber);
			tagView.nameView.setTag(cachedName);
			tagView.nameView.setText(cachedName);
			tagView.numberView.setText(phoneNumber);		

			int type = c.getInt(c.getColumnIndex(RecentCallsData.FIELD_TYPE));
			
			// The date column is in milliseconds and becomes display text through
			// TFGlobal.getLocalTime.
			long milliSeconds = c.getLong(c.getColumnIndex(RecentCallsData.FIELD_DATE));
			
			String datetimeString = TFGlobal.getLocalTime(milliSeconds);
			
			tagView.dateView.setText(datetimeString);
			
			// missed calls (type 3) never show a duration
			if(type == CallLog.Calls.MISSED_TYPE || (duration == 0)) {
				// A zero duration also hides the field; the else branch sets VISIBLE explicitly
				// because a recycled row may have been hidden by an earlier binding.
				tagView.durationView.setVisibility(View.GONE);
			} else {
				tagView.durationView.setVisibility(View.VISIBLE);								
				tagView.durationView.setText(formatDuration(duration));
			}
			
		    // The switch has no default, so a type outside these three leaves the icon from the
		    // view's previous binding.
		    switch(type) {
            case CallLog.Calls.INCOMING_TYPE :
            	tagView.iconView.setImageDrawable(drawableIncoming);
            	break;
            case CallLog.Calls.OUTGOING_TYPE :            
				tagView.iconView.setImageDrawable(drawableOutgoing);
				break;
            case CallLog.Calls.MISSED_TYPE :
				tagView.iconView.setImageDrawable(drawableMissed);
				break;
            }
			
		}
		//----------------------------------------------------------
		public View newView(Context context, Cursor c , ViewGroup parent) {
			// Create a new view.
			View v = super.newView(context, c, parent);

			// Don't have any things here that are different when we rebind the views for different list items.
			RecentCallsListItemViews tagView = new RecentCallsListItemViews();

			tagView.nameView = (TextView) v.findViewById(R.id.recent_user_name);
			tagView.numberView = (TextView) v.findViewById(R.id.recent_user_number);
			tagView.durationView = (TextView) v.findViewById(R.id.recent_duration);
			tagView.dateView = (TextView) v.findViewById(R.id.recent_date);
			tagView.iconView = (ImageView) v.findViewById(R.id.ic_call_type);

			v.setTag(tagView);
			return v;
		}
		//----------------------------------------------------------
		public void onClick(View v) {
			
		}
		//----------------------------------------------------------
	}
	//----------------------------------------------------------
	private String getPhoneNumber(String number) {
		// Returns the user part of a SIP address, or null when the string does not match or the
		// user or host part is empty. For example, "Desk" <sip:1234@pbx> gives group 2 = 1234 and
		// group 3 = pbx, so the result is 1234.
		String phone_number = null;
		// pre-parsing
		Matcher m = getSipMatcher(number);
		// matches() requires the whole string to fit the pattern, so trailing text after the host
		// fails.
		if (m.matches()) {
			// user part and host part must both be present
			if (!TextUtils.isEmpty(m.group(2))) {
				if (!TextUtils.isEmpty(m.group(3))) {
					phone_number = m.group(2);
				}
			}
			
		}
		return phone_number;
	}
	//----------------------------------------------------------
	private Matcher getSipMatcher(String number) {
		// Group 1 is an optional quoted display name, group 2 the user part before '@', and group
		// 3 the host up to an optional '>'. Both sip: and sips: are accepted.
		String regExp = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@([^>]*)(?:>)?";
		// The pattern is compiled again on every call.
		Pattern sipUriSpliter = Pattern.compile(regExp);
		return sipUriSpliter.matcher(number);
	}
	//----------------------------------------------------------
	private String formatDuration(long duration) {
		// Splits a duration in seconds into minutes and the remaining seconds. For example, 125
		// gives 2 and 5, and 45 gives 0 and 45.
		long minutes = 0;
		long seconds = 0;
		
		if (duration >= 60) {
			minutes = duration / 60;
			duration -= minutes * 60;
		}
		seconds = duration;
		
		
		// Minutes and then seconds are passed as format arguments to the callDetailsDurationFormat
		// resource.
		return this.getString(R.string.callDetailsDurationFormat, minutes, seconds );
	}
	//----------------------------------------------------------
	public boolean onCreateOptionsMenu(Menu menu){
		
    	if (menu != null) {    		
            menu.add(0, MENU_OPTION_DELETE, 0, R.string.opt_menu_delete).setIcon(R.drawable.ic_m_del);
    	}    		
		return true;
	}	
  //----------------------------------------------------------
    public boolean onPrepareOptionsMenu(Menu menu){
    	
    	if (menu != null) {
    		 
    		// Clearing first keeps a single delete item, because this runs each time the menu is
    		// shown.
    		menu.clear();
    		menu.add(0, MENU_OPTION_DELETE, 0, R.string.opt_menu_delete).setIcon(R.drawable.ic_m_del);
    	}    		

        
        return true;
    }
  //----------------------------------------------------------
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every id, including ones not handled here.
		switch (item.getItemId()) {

		case MENU_OPTION_DISPLAY: {
		     AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		        builder.setTitle(R.string.opt_menu_display);
		        // -1 preselects nothing; the tapped index is passed straight to setChangeCursor as
		        // the query option.
		        builder.setSingleChoiceItems(R.array.recent_calls_select_options, -1, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		            	setChangeCursor(item);
		            	dialog.dismiss();
		            }
		        });
		        builder.show();
			break;
		}
		case MENU_OPTION_DELETE: {  // Edit item

			Intent intent = new Intent(this, RecentCallsEdit.class);

			String title = this.getString(R.string.title_recents_del);
			// RecentCallsEdit reads this extra into its title in onCreate.
			intent.putExtra("title", title);
			this.startActivity(intent);			
			break;
		}		
		case MENU_OPTION_HELP: {
			Intent intent = new Intent(this, YellowPage.class);			
			String title = this.getString(R.string.settings_help);			
			intent.putExtra("title", title);
			this.startActivity(intent);
			break;
		}
		default:  break;
		}
		return true;
	}
	//----------------------------------------------------------
	@Override
	protected void onPause() {
		// Dismissing here keeps an open exit dialog from outliving the activity's window.
		if (Alert != null) Alert.dismiss();		
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	//----------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {   

		switch (keyCode) {
		// Back is intercepted so onBackPressed can ask before leaving instead of finishing at
		// once.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return true;
		default:
			break;
		}


		return super.onKeyDown(keyCode, event);

	}
	
	public void onBackPressed() {
		Resources res = mContext.getResources();
		// Each back press builds a new dialog and replaces the reference onPause dismisses.
		Alert = new AlertDialog.Builder(mContext).create();
		Alert.setTitle(R.string.app_name);
		Alert.setMessage(res.getString(R.string.exit_question));
		// The "no" button has an empty handler; the dialog's own button handling closes it.
		Alert.setButton2(res.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {			
			}
		});
		Alert.setButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
	            // need cancel the notification
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Cancels the notification with id 100 before the activity finishes.
				nm.cancel(100);
				finish();
			}
		});
		Alert.show();	        
	}
	//----------------------------------------------------------
    public void onClick(View v) { 
    	// Opens the options menu only when the clicked view is the header_text view.
    	View vClick = findViewById(R.id.header_text);    	
    	if (vClick == v) {
    		openOptionsMenu();
    	}    
    }

}
