/*
 * Lists call-log entries whose numbers start with "00", or start with "+" but not "+82", newest
 * first. onCreate runs the query and hands the cursor to an adapter that builds rows from the
 * recent_calls_item layout. The Display menu opens a single-choice dialog, and the pick goes to
 * setChangeCursor, which re-runs the query filtered by call type and swaps the new cursor into the
 * same adapter. newView caches each row's child views in a holder stored as the row tag. bindView
 * fills that holder and stores the raw number and the shown name as tags on the icon and name
 * views, which the item click handler reads back to open MyDialer.
 */
package vn.co.meldatro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vn.co.meldatro.R;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.widgets.MyListActivity;

public class RecentIncomigCalls extends MyListActivity
{

	private static final int RECENT_CALLS_VIEW_MODE = 0;
	private static final int RECENT_CALLS_EDIT_MODE = 1;
	private static final String THIS_FILE = "Recent Call List";

	/**
	 * Created once in onCreate; setChangeCursor later replaces its cursor but keeps the adapter.
	 */
	RecentIncomingCallListAdapter mAdapter = null;
	private Cursor mCursor;
	private Context mContext;
	private ListView mRecentCallsListView;

	private Drawable drawableIncoming;
	private Drawable drawableOutgoing;
	private Drawable drawableMissed;

	public static final int MENU_OPTION_DISPLAY = 21;
	public static final int MENU_OPTION_DELETE = 22;
	
	public static final int MENU_OPTION_VIEW_INCOMING_CALL = 23;
	
	/**
	 * Index of the last picked display option (0 all, 1 incoming, 2 outgoing, 3 missed), used to
	 * preselect the matching dialog entry.
	 */
	private int checkedIndex = 0;
	private DBManager mDatabase;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.recent_calls_activity);
		mRecentCallsListView = (ListView) findViewById(android.R.id.list);
		// Row taps read the tags set in bindView: the icon tag holds the raw call-log number and
		// the name tag holds the shown name.
		mRecentCallsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// FIXME: should find a better way of doing this (not using tricks on the tag view)
				
				RecentCallsListItemViews modelView = (RecentCallsListItemViews) v.getTag();
				//dial the number
				String NNumber = TFGlobal.NormalizeIntNumber(modelView.iconView.getTag().toString());
				// When GetNCFromNumber returns -1, the tap shows na_dial_num and stops, so
				// MyDialer is never opened for that number.
				if (TFGlobal.GetNCFromNumber(NNumber) == -1){ //unknow NC
					Toast t = Toast.makeText(RecentIncomigCalls.this, R.string.na_dial_num, Toast.LENGTH_SHORT);
					t.show();	
					return;
				}	
			    Intent intent = new
			    Intent(RecentIncomigCalls.this,
			    		   MyDialer.class);
			    // MyDialer receives the normalized number as DNID and the shown name (cached name
			    // or number) as NAME.
			    intent.putExtra("DNID",NNumber);
			    intent.putExtra("NAME",modelView.nameView.getTag().toString());
			    RecentIncomigCalls.this.startActivity(intent);
			}
		});
		
		// Set title from Intent
		String title = getIntent().getStringExtra("title");
		leftTitle.setText(title);
		
		drawableIncoming = getResources().getDrawable(R.drawable.ic_inbound_call);
		drawableOutgoing = getResources().getDrawable(R.drawable.ic_outbound_call);
		drawableMissed = getResources().getDrawable(R.drawable.ic_missed_call);

		// SQLite 접근 instance 생성
		if (mDatabase == null) {
			// The helper stays open for the activity's lifetime and is closed in onDestroy.
			mDatabase = new DBManager(this);
		}
		
		String type_name = CallLog.Calls.CONTENT_TYPE; 
		String cols []= {type_name, CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE};

		// SQL AND binds tighter than OR, so this reads as number LIKE '00%' OR (number LIKE '+%'
		// AND first three chars != '+82'). For example, "0084..." and "+84..." pass but "+8210..."
		// does not. The null projection returns every column, which bindView relies on for
		// CACHED_NAME and TYPE.
		mCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.NUMBER + " LIKE ? OR " + CallLog.Calls.NUMBER + " LIKE ? AND substr("+CallLog.Calls.NUMBER+",1,3) != ?", 
				new String[] { "00%", "+%", "+82"}, CallLog.Calls.DATE + " DESC");

		// The activity manages this cursor through its lifecycle until setChangeCursor stops
		// managing it.
		startManagingCursor(mCursor);
		mAdapter = new RecentIncomingCallListAdapter(this, mCursor);
		setListAdapter(mAdapter);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		mDatabase.close();
	}

	/**
	 * Option values match the dialog's item positions. Each query repeats the number filter from
	 * onCreate with explicit parentheses and adds a match on call type. Any other value leaves
	 * mCursor unchanged. Always returns true.
	 */
	private boolean setChangeCursor(int option)
	{
		// The current cursor is released from activity management before the field is overwritten,
		// because changeCursor below closes it.
		stopManagingCursor(mCursor);
		checkedIndex = option;
		if (option == 0){ //All
			mCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "number LIKE ? OR number LIKE ? AND substr(number,1,3) != ?", 
					new String[] {"00%", "+%", "+82"}, "date DESC");
		}
		else if (option == 1){ //Incoming
			mCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "(number LIKE ? OR (number LIKE ? AND substr(number,1,3) != ? )) AND (type= ? )", 
					new String[] {"00%", "+%", "+82", String.valueOf(CallLog.Calls.INCOMING_TYPE) }, "date DESC");
		}
		else if (option == 2){ //Out going	
			mCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "(number LIKE ? OR (number LIKE ? AND substr(number,1,3) != ? )) AND (type= ? )", 
					new String[] {"00%", "+%", "+82",String.valueOf(CallLog.Calls.OUTGOING_TYPE) }, "date DESC");
		}
		else if (option == 3){ //Missed call
			mCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "(number LIKE ? OR (number LIKE ? AND substr(number,1,3) != ? )) AND (type= ? )", 
					new String[] {"00%", "+%", "+82",String.valueOf(CallLog.Calls.MISSED_TYPE) }, "date DESC");
		}		
		
		startManagingCursor(mCursor);
		// changeCursor closes the previous cursor and rebinds the list to the new one.
		mAdapter.changeCursor(mCursor);
		mAdapter.notifyDataSetChanged();
		return true;
	}
	
	/**
	 * Returns the user part of a SIP URI only when both the user and host parts are non-empty. It
	 * returns null when the pattern does not match or either part is empty; for "sip:1234@pbx" it
	 * returns "1234".
	 */
	private String getPhoneNumber(String number) {
		String phone_number = null;
		Matcher m = getSipMatcher(number);
		if (m.matches()) {
			if(!TextUtils.isEmpty(m.group(2))&& !TextUtils.isEmpty(m.group(3)))
			{
				phone_number = m.group(2);
			}
		}
		
		return phone_number;
	}

	/**
	 * Group 1 is an optional, optionally quoted display name, group 2 is the text between "sip:"
	 * or "sips:" and "@", and group 3 is the host up to an optional ">". The pattern is compiled
	 * on every call.
	 */
	private Matcher getSipMatcher(String number_with_sip) {

		Pattern sipUriSpliter = Pattern
				.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@([^>]*)(?:>)?");

		return sipUriSpliter.matcher(number_with_sip);
	}

	/**
	 * Splits seconds into whole minutes and a remainder for callDetailsDurationFormat: 125 gives 2
	 * and 5, while 45 skips the division and gives 0 and 45.
	 */
	private String formatDuration(long elapsedSeconds)
	{
		long minutes = 0;
		if (elapsedSeconds >= 60)
		{
			minutes = elapsedSeconds / 60;
			elapsedSeconds -= minutes * 60;
		}
		long seconds = elapsedSeconds;

		return getString(R.string.callDetailsDurationFormat, minutes, seconds);
	}
	
	/*
	 * 메뉴
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		if (menu != null)
		{
			// Display Menu
			menu.add(0, MENU_OPTION_DISPLAY, 0, R.string.opt_menu_display)
					.setIcon(R.drawable.ic_m_selcetview);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		if (menu != null)
		{
			// Clearing first means each time the menu is prepared it holds a single Display item
			// instead of gaining a duplicate.
			menu.clear();

			// Display Menu
			menu.add(0, MENU_OPTION_DISPLAY, 0, R.string.opt_menu_display)
					.setIcon(R.drawable.ic_m_selcetview);
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for any item, including ones not handled here.
		switch (item.getItemId())
		{
		case MENU_OPTION_DISPLAY:
			 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			 builder.setTitle(R.string.opt_menu_display);
			 // The dialog preselects the current checkedIndex. A pick passes its position to
			 // setChangeCursor as the option, then closes the dialog.
			 builder.setSingleChoiceItems(R.array.recent_calls_select_options,
			 checkedIndex,new DialogInterface.OnClickListener(){
			
			 @Override
			 public void onClick(DialogInterface dialog, int which)
			 {
			 setChangeCursor(which);
			
			 dialog.dismiss();
			 }
			
			 });
			 builder.show();

			break;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	public void onClick(View v)
	{
		// Only the header_text view opens the options menu; clicks from any other view are
		// ignored.
		if (findViewById(R.id.header_text) == v)
		{
			openOptionsMenu();
		}
		
	}

	/**
	 * Row view holder created in newView and kept as the row's tag, so bindView and the click
	 * handler avoid repeated findViewById calls.
	 */
	public static final class RecentCallsListItemViews
	{
		TextView nameView;
		TextView numberView;
		TextView durationView;
		TextView dateView;

		ImageView iconView;
	}
	
	/**
	 * Binds rows of the activity's cursor into recent_calls_item views. It uses the activity's
	 * drawables and formatDuration, which is why it is an inner class rather than a static one.
	 */
	class RecentIncomingCallListAdapter extends ResourceCursorAdapter implements View.OnClickListener
	{
		private int mSelectOption;

		public RecentIncomingCallListAdapter(Context context, Cursor cursor)
		{
			super(context, R.layout.recent_calls_item, cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();

			String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
			String cachedName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
			// The duration column is read as a string and parsed, so a null or non-numeric value
			// throws here.
			long duration = Integer.parseInt(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)));
			String phoneNumber = number;

			Log.i(THIS_FILE, "CachedName=" + cachedName + " PhoneNumber=" + number);
			String remoteContact;
			// With no cached contact name, the number itself is shown as the name and is later
			// passed to the dialer as NAME.
			if (cachedName != null)
			{
				remoteContact = cachedName;
			}
			else
			{
				remoteContact = phoneNumber;
			}
			
			// onItemClick reads these tags, so changing them changes what gets dialed and what
			// name is sent.
			views.iconView.setTag(number);

			views.nameView.setTag(remoteContact);
			views.nameView.setText(remoteContact);
			views.numberView.setText(phoneNumber);

			int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
			long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
			
			// Start and end are the same instant, so this prints a single date and a 24-hour time
			// without the year.
			CharSequence dateClause = DateUtils.formatDateRange(context, date, date, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_NO_YEAR|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_24HOUR);
			views.dateView.setText(dateClause);

			// Missed calls and zero-second calls hide the duration instead of showing zero minutes
			// and seconds.
			if (type == CallLog.Calls.MISSED_TYPE || duration == 0)
			{
				views.durationView.setVisibility(View.GONE);
			}
			else
			{
				views.durationView.setVisibility(View.VISIBLE);
				views.durationView.setText(formatDuration(duration));
			}

			// Voicemail shares the missed icon. Other types show no icon.
			switch (type)
			{
				case CallLog.Calls.INCOMING_TYPE:
					views.iconView.setImageDrawable(drawableIncoming);
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					views.iconView.setImageDrawable(drawableOutgoing);
					break;
				case CallLog.Calls.MISSED_TYPE:
				case CallLog.Calls.VOICEMAIL_TYPE:
					views.iconView.setImageDrawable(drawableMissed);
					break;
				default:
					views.iconView.setImageDrawable(null);
					break;
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// super.newView inflates recent_calls_item; the holder is attached before returning so
			// bindView can cast the tag.
			View view = super.newView(context, cursor, parent);
			RecentCallsListItemViews views = new RecentCallsListItemViews();

			views.nameView = (TextView) view.findViewById(R.id.recent_user_name);
			views.numberView = (TextView) view.findViewById(R.id.recent_user_number);
			views.durationView = (TextView) view.findViewById(R.id.recent_duration);
			views.dateView = (TextView) view.findViewById(R.id.recent_date);
			views.iconView = (ImageView) view.findViewById(R.id.ic_call_type);
			view.setTag(views);

			return view;
		}

		@Override
		public void onClick(View v)
		{
		}
		
	}

}
