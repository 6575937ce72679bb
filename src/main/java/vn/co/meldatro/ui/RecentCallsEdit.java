/*
 * Lets the user tick recent-call rows and delete them from the DBManager table. A Boolean list,
 * arItem, holds one entry per cursor position: a row click flips one entry, the select-all box or
 * its row rewrites every entry through toggleSelect, and bindView sets each row's checkbox from
 * its entry. Delete asks for confirmation, then a background thread removes each ticked row by
 * primary key while a progress dialog shows. The thread then posts mDeleteResults to the
 * main-thread handler, which dismisses the dialog and finishes. onCreate fills arItem before
 * setting the adapter so bindView finds an entry for each position.
 */
package vn.co.meldatro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import vn.co.meldatro.R;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.RecentCallsData;
import vn.co.meldatro.widgets.MyListActivity;

/**
 * leftTitle, used in onCreate, is inherited from MyListActivity.
 */
public class RecentCallsEdit extends MyListActivity {
	private static final String THIS_FILE = "Recent Call List Edit";

	/**
	 * Created on the main thread with the activity, so runnables the delete thread posts to it run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();	

	private CheckBox mCheckBoxAllItem;
	private ListView mListView;
	private Button mDelete;
	private Button mCancel;
	private ProgressDialog mProgressDialog;
	private Thread mDeleteThread;
	
	private DBManager mDatabase;
	private Drawable drawableIncoming;
	private Drawable drawableOutgoing;
	private Drawable drawableMissed;
	/**
	 * Indexed by cursor position; true means the row is ticked for deletion.
	 */
	public ArrayList<Boolean> arItem;
	RecentCallsCursorAdapter mAdapter;
	/**
	 * Kept so deleteSelectItems can map ticked positions to primary keys.
	 */
	private Cursor mCursor;
	private LinearLayout mSelectAllItem; 
	
 	private Context mContext;
 	
 	/**
 	 * Mirrors the select-all checkbox; toggleSelect reads it to decide what to write into arItem.
 	 */
 	private boolean mAllItemChecked;
 	private boolean mSelectAll;
 	private boolean mItemChecked;
 	/**
 	 * The parent activity when this one is embedded in another, otherwise this activity.
 	 */
 	private Activity contextToBindTo = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getParent() != null) {
			contextToBindTo = getParent();
		}		
		
		arItem = new ArrayList<Boolean>();
		mContext = this;
		setContentView(R.layout.recent_calls_edit_activity);
		mAllItemChecked = false;
		mSelectAll = false; 
		
		mItemChecked = false;
		mListView = (ListView) findViewById(android.R.id.list);
		
		String title = this.getIntent().getStringExtra("title");
		leftTitle.setText(title);
		
		mDelete = (Button) findViewById(R.id.btn_recent_delete);
		// Delete starts disabled; a row click or ticking select-all enables it.
		mDelete.setEnabled(false);
		mDelete.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Resources res = mContext.getResources();
				AlertDialog deleteAlert;
	            deleteAlert = new AlertDialog.Builder(mContext).create();
	            deleteAlert.setTitle(R.string.delete_recent_calls);
	            deleteAlert.setMessage(res.getString(R.string.delete_question));
	            // The "no" handler is empty, so that button only closes the dialog.
	            deleteAlert.setButton2(res.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					public void onClick(DialogInterface dialog,
							int whichButton) {
				
					}
				});

	            deleteAlert.setButton(res.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Only the "yes" button starts the deletion.
						deleteRecentCalls();
					}

				});

	            deleteAlert.show();
	        
			}
		});
		mCancel = (Button) findViewById(R.id.btn_recent_cancel);
		
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});		
		mListView.setClickable(true);
		mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// Any row click enables Delete and clears the select-all box, whether the row ends
    			// up ticked or not.
    			mDelete.setEnabled(true);
    			mItemChecked = true;
				mCheckBoxAllItem.setChecked(false);            	
            	
                RecentCallsListItemViews tagView = (RecentCallsListItemViews) view.getTag();
                // arItem gets the inverse of the current box before the box is flipped, so both
                // end equal. For example, an unticked row sets its entry to true, then its box is
                // ticked.
                arItem.set(tagView.pos, !tagView.checkSelect.isChecked());
                tagView.checkSelect.setChecked(!tagView.checkSelect.isChecked());
            }
        });

		mSelectAllItem = (LinearLayout)findViewById(R.id.allitem);
		mCheckBoxAllItem = (CheckBox) findViewById(R.id.check_all_item);
		mCheckBoxAllItem.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mItemChecked = false;
				// Read after the click has already toggled the box, so it holds the new state.
				mAllItemChecked = mCheckBoxAllItem.isChecked();
				mDelete.setEnabled(mAllItemChecked);
				// The list rebinds on a later layout pass, after toggleSelect has rewritten arItem
				// in this same handler, so the rows show the new values.
				mAdapter.notifyDataSetChanged();
				toggleSelect();
			}
		});
		mSelectAllItem.setClickable(true);
		mSelectAllItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mItemChecked = false;
				// Clicking the row around the box flips the box in code, then repeats the checkbox
				// handler's steps.
				mCheckBoxAllItem.setChecked(!mCheckBoxAllItem.isChecked());
				mAllItemChecked = mCheckBoxAllItem.isChecked();
				mDelete.setEnabled(mAllItemChecked);
				mAdapter.notifyDataSetChanged();		
				toggleSelect();
			}
		});
		
		drawableIncoming = getResources().getDrawable(R.drawable.ic_inbound_call);
		drawableOutgoing = getResources().getDrawable(R.drawable.ic_outbound_call);
		drawableMissed   = getResources().getDrawable(R.drawable.ic_missed_call);
		
		if (mDatabase == null) 
			mDatabase = new DBManager(this);
		
		mDatabase.open();		
		// Must run before the adapter is set, so arItem already has an entry when bindView first
		// runs.
		initSelect();
		mCursor = mDatabase.getAllRecentCalls();
		startManagingCursor(mCursor);
		mAdapter = new RecentCallsCursorAdapter(this, mCursor);
		setListAdapter(mAdapter);

	}
	/**
	 * Shows a progress dialog, then runs deleteSelectItems off the UI thread so the window keeps
	 * drawing during a long delete.
	 */
	private void deleteRecentCalls() {
        Resources res = mContext.getResources();
        String title = res.getString(R.string.delete_select_item);
        String description = res.getString(R.string.delete_select_item_desc);		
		mProgressDialog = ProgressDialog.show(this, title, description,
				false);
        // Start lengthy operation in a background thread
        mDeleteThread = new Thread() {
            public void run() {
            	deleteSelectItems();

            	// Dismissing the dialog and finishing must happen on the UI thread, so the result
            	// runnable is posted to the handler.
            	handler.post(mDeleteResults);

            }

	};

	mDeleteThread.start();

}
	//----------------------------------------------------------
	private boolean deleteSelectItems(){
		// Walks arItem, moves mCursor to each ticked position, reads that row's primary key and
		// deletes it. Returns false without deleting if the database is missing or closed.
		boolean ret;
		int id;
		boolean del;
		ret = false;
		if(mDatabase != null){
			if(mDatabase.isOpen()){
				
				for(int i = 0; i < arItem.size(); i++){
					del = arItem.get(i).booleanValue();
					if(del == true)
					{
						// i is the same position bindView stored as tagView.pos, so the ticked
						// entry and the cursor row refer to the same call.
						mCursor.moveToPosition(i);
						id = mCursor.getInt(mCursor.getColumnIndex(RecentCallsData.FIELD_PK));
						mDatabase.deleteRecentCalls(id);
					}
				}
				

				ret = true;

			}
		}
		return ret;

	}
	final Runnable mDeleteResults = new Runnable() {
		public void run() {
			// Runs on the main thread through handler and ends the screen once the deletes are
			// done.
			mProgressDialog.dismiss();
			finish();
		}
	};	
	/**
	 * Sizes arItem to the current row count with every entry false, using its own cursor, which it
	 * closes afterwards.
	 */
	public void initSelect(){
		Cursor c;
		int count;
		if(mDatabase == null)
			mDatabase.open();
		c = mDatabase.getAllRecentCalls();
		if(c != null){
			count = c.getCount();
			
			// Clearing first keeps repeated calls from growing the list beyond the row count.
			arItem.clear();
			for(int i = 0; i < count; i++){
				arItem.add(i, false);
			}
			c.close();
		}
	}
	//----------------------------------------------------------
	public void toggleSelect(){
		// With select-all ticked, every entry becomes true; otherwise mSelectAll flips. For
		// example, ticking sets it to true, and unticking afterwards flips it back to false, which
		// clears every row.
		Cursor c;
		int count;
		if (mAllItemChecked)
			mSelectAll = true;
		else 
			mSelectAll = !mSelectAll;
		if(mDatabase == null)
			mDatabase.open();
		c = mDatabase.getAllRecentCalls();
		if(c != null){
			count = c.getCount();
			
			// Rebuilt from a fresh count rather than reset in place, so the size tracks the
			// current table.
			arItem.clear();
			for(int i = 0; i < count; i++){
				arItem.add(i, mSelectAll);
			}
			c.close();
		}
	}
	//----------------------------------------------------------
	@Override
	protected void onDestroy() {
		// A delete still running uses mDatabase and mCursor, which close below: it ends first, and
		// its posted result, meant for a live window, is dropped with the dialog.
		if (mDeleteThread != null) {
			try {
				mDeleteThread.join();
			} catch (InterruptedException e) {}
			handler.removeCallbacks(mDeleteResults);
			mProgressDialog.dismiss();
		}
		super.onDestroy();
		// Closes the database opened in onCreate, after any running delete has been joined above.
		mDatabase.close();

	}
	//----------------------------------------------------------

	public static final class RecentCallsListItemViews{
		TextView nameView;
		TextView numberView;
		TextView dateView;
		TextView durationView;
		ImageView iconView;
		CheckBox checkSelect;
		/**
		 * Set in bindView to the row's cursor position and read by the item click listener to
		 * index arItem.
		 */
		int pos;
	}
	//----------------------------------------------------------
	class RecentCallsCursorAdapter extends ResourceCursorAdapter
	{
		//----------------------------------------------------------
		public RecentCallsCursorAdapter(Context context, Cursor c) {
			// recent_calls_edit_item is the row layout that includes the selection checkbox.
			super(context, R.layout.recent_calls_edit_item, c);
		}

		//----------------------------------------------------------
		@Override
		public void bindView(View view, Context context, Cursor c) {
			RecentCallsListItemViews tagView = (RecentCallsListItemViews) view.getTag();
			String cachedName = null;			
			String phoneNumber = null;
			String remoteContact = null;
			int id;
			int pos;

			
			phoneNumber = c.getString(c.getColumnIndex(RecentCallsData.FIELD_PHONENUMBER));			
			cachedName = c.getString(c.getColumnIndex(RecentCallsData.FIELD_COMPOSITE_NAME));
			long duration = c.getLong(c.getColumnIndex(RecentCallsData.FIELD_DURATION));
			id =  c.getInt(c.getColumnIndex(RecentCallsData.FIELD_PK));
			// The cursor position is the index into arItem.
			pos = c.getPosition();			
			
			// The box is set from arItem on every bind, so a recycled row does not keep another
			// row's tick.
			tagView.checkSelect.setChecked(arItem.get(pos));
			tagView.pos = pos;
			
			// The row view's id becomes the call's primary key.
			view.setId(id);

			// Falls back to the number when there is no cached name, so the name field is not left
			// empty.
			if (cachedName != null) {
				remoteContact = cachedName;
			} else {
				remoteContact = phoneNumber;
			}
			tagView.iconView.setTag(phoneNumber);
			tagView.nameView.setTag(remoteContact);
			tagView.nameView.setText(remoteContact);
			
			tagView.numberView.setText(phoneNumber);		

			int type = c.getInt(c.getColumnIndex(RecentCallsData.FIELD_TYPE));
			
			long milliSeconds = c.getLong(c.getColumnIndex(RecentCallsData.FIELD_DATE));
			
			String datetimeString = TFGlobal.getLocalTime(milliSeconds);
			
			
			tagView.dateView.setText(datetimeString);
			
			// missed calls (type 3) never show a duration
			if(type == CallLog.Calls.MISSED_TYPE || (duration == 0)) {
				// A zero duration also hides the field, and a recycled row is made VISIBLE again
				// in the else branch.
				tagView.durationView.setVisibility(View.GONE);
			} else {
				tagView.durationView.setVisibility(View.VISIBLE);								
				tagView.durationView.setText(formatDuration(duration));
			}
			
		    // Without a default, an unknown type keeps the icon from the view's previous binding.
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

			tagView.checkSelect = (CheckBox) v.findViewById(R.id.cb_select_item);											
			tagView.nameView = (TextView) v.findViewById(R.id.recent_user_name);
			tagView.numberView = (TextView) v.findViewById(R.id.recent_user_number);
			tagView.durationView = (TextView) v.findViewById(R.id.recent_duration);
			tagView.dateView = (TextView) v.findViewById(R.id.recent_date);
			tagView.iconView = (ImageView) v.findViewById(R.id.ic_call_type);
			

			v.setTag(tagView);
			return v;
		}
		//----------------------------------------------------------		

	}
	//----------------------------------------------------------
	private String formatDuration(long duration) {
		// Same split as in RecentCalls: 61 seconds gives 1 minute and 1 second.
		long minutes = 0;
		long seconds = 0;
		
		if (duration >= 60) {
			minutes = duration / 60;
			duration -= minutes * 60;
		}
		seconds = duration;
		
		
		return this.getString(R.string.callDetailsDurationFormat, minutes, seconds );
	}	

}
