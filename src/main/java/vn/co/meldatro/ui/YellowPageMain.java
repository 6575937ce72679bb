/*
 * Lists the yellow-page main categories from the local SBIVNYPDB database, opens a detail or
 * sub-category screen on tap, and keeps that database current from a server. onCreate opens the
 * database, falling back to a bundled copy, and binds the list through YPCategoryCursorAdapter. It
 * then calls invokeYP, which fetches the server's version, name and size on a background thread.
 * The shared handler compares that version with the stored one and shows the update header.
 * Tapping update shows dialog 1, whose ProgressThread runs downloadTPDB; that reports progress and
 * the new version through the same handler, then swaps the list cursor on the UI thread.
 */
package vn.co.meldatro.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import vn.co.meldatro.R;
import vn.co.meldatro.db.SBIVNYPDB;
import vn.co.meldatro.db.YPCategoryMainData;
import vn.co.meldatro.utils.HttpsClient;

public class YellowPageMain extends ListActivity{
	private static final String THIS_FILE = "YellowPageMain";

	
    private static final int RECENT_CALLS_VIEW_MODE = 0;
    private static final int RECENT_CALLS_EDIT_MODE = 1;
    /**
     * True only while the horizontal update dialog is showing; the handler and downloadTPDB's
     * failure path both check it, so the dialog is dismissed and removed at most once.
     */
    boolean IsprogDialog = false;
    int delay    = 40;
    /**
     * Starts at 200 but is replaced by the server's announced file size in invokeYP, so it becomes
     * both the progress bar maximum and the byte count the download must match.
     */
    int maxBarValue = 200;
    ProgressThread progThread;
    ProgressDialog progDialog;
    /**
     * Dialog id passed to showDialog, dismissDialog and removeDialog; the update button sets it to
     * 1, the horizontal progress dialog.
     */
    int typeBar;
    private ListView mListView;
    private TextView mYPText;
    private Button mbtnYPUpdate;
    private LinearLayout mYPHeader;
    AlertDialog Alert=null;
    
    

    private Drawable drawableIncoming;
    private Drawable drawableOutgoing;
    private Drawable drawableMissed;
    private Drawable drawableCategory;

    



    /**
     * Cursor currently backing the list; each replacement closes the previous one, and onDestroy
     * closes the last.
     */
    private Cursor mCurCursor;
    private SBIVNYPDB mDatabase;
    public static final int MENU_OPTION_DISPLAY = 21;
    public static final int MENU_OPTION_DELETE  = 22;

    private Button mbtnYPSearch;

    
    /**
     * Version recorded in preferences for the installed database; compared with each server
     * version to decide whether the update header appears.
     */
    String currentYPVersion;
    String serverYPVersion;
    String serverYPName;

    private EditText mContactsSearch;
	/**
	 * Last search text seen by the text watcher, compared case-insensitively with searchKey.
	 */
	private String oldSearchKey;
	private String searchKey;
	
	private Context mContext;
	
    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            CharSequence title = getTitle();
            String mytitle = title + " - " + getString(R.string.yellowpage);
            setTitle(mytitle);
            mContext = this;
            
            setContentView(R.layout.yellow_page_main_activity);
            mListView = (ListView) findViewById(android.R.id.list);
			mListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Reads the values bindView stored as tags on the row's hidden views
							// rather than going back to the cursor.
							YPCategoryListItemViews tagView = (YPCategoryListItemViews) view
									.getTag();
							String categoryID = tagView.idView.getTag()
									.toString();
							String categoryName = tagView.nameView
									.getTag().toString();
							String stringCategoryView = tagView.isCategoryView
									.getTag().toString();
							int isCategoryView = Integer
									.parseInt(stringCategoryView);
							// An ISCATEGORY value of 0 opens YellowPage with the row's category
							// ID; any other value opens YPCategory, and the ISCATEGORY value
							// itself is passed as CategoryID.
							if (isCategoryView == 0) {
								Intent intent = new Intent(mContext, YellowPage.class);
								intent.putExtra("CategoryMainID", categoryID);
								intent.putExtra("CategoryName", categoryName);
								// Marks the pause as a move to another screen of this app, so
								// onPause clears the search box.
								IsTransion = true;
								startActivity(intent);
							} else {
								Intent intent = new Intent(mContext, YPCategory.class);
								intent.putExtra("CategoryID", stringCategoryView);
								intent.putExtra("CategoryName", categoryName);
								IsTransion = true;
								startActivity(intent);
							}
						}
					});
            Resources res = getResources();
            drawableIncoming = res.getDrawable(R.drawable.ic_inbound_call);
            drawableOutgoing = res.getDrawable(R.drawable.ic_outbound_call);
            drawableMissed =   res.getDrawable(R.drawable.ic_missed_call);
            drawableCategory = res.getDrawable(R.drawable.help_contacts);
            

            
            SBIVNYPDB.init();
            // call db
            if (mDatabase == null) {
                mDatabase = new SBIVNYPDB(this);
            }
    		// Failures are swallowed here; a failure shows up as an exception from
    		// getAllCategoryMain below, which triggers the fallback.
    		try {
    			mDatabase.createDataBase();
    			mDatabase.openDataBase();
    		} catch (Exception ioe) {
    		}

			Cursor nextCurCursor;
			try {
    			nextCurCursor = mDatabase.getAllCategoryMain();
			} catch (Exception ioe) {
				// fall back to the bundled yellow page database
				TFGlobal.MyPrefs.setPreferenceStringValue("yp_name", "WCYP.db");
		        SBIVNYPDB.init();
		        // call db
		        if (mDatabase == null) {
		            mDatabase = new SBIVNYPDB(this);
		        }
				try {
					mDatabase.copyYPDataBase();
					mDatabase.openDataBase();
				} catch (Exception ioe2) {
				}
				nextCurCursor = mDatabase.getAllCategoryMain();
			}
            mCurCursor = nextCurCursor;
            
            mAdapter = new YPCategoryCursorAdapter(this, mCurCursor);
            setListAdapter(mAdapter);
            mYPHeader = (LinearLayout)findViewById(R.id.header);
            mYPText = (TextView)findViewById(R.id.yp_text);

            mbtnYPUpdate = (Button)findViewById(R.id.update_yp);
            // The update header stays hidden until the handler receives a server version that
            // differs from currentYPVersion.
            mbtnYPUpdate.setVisibility(View.INVISIBLE);
            mYPHeader.setVisibility(View.GONE);
            mbtnYPUpdate.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                        	typeBar = 1;
                            YellowPageMain.this.showDialog(typeBar);
                        }
                    });

            mbtnYPSearch = (Button)findViewById(R.id.btn_yp_search);
            mbtnYPSearch.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
							// CategoryID "0" together with searchKey asks YPCategory for a search
							// across all categories.
							Intent intent = new Intent(mContext, YPCategory.class);
							intent.putExtra("CategoryID", "0");
							intent.putExtra("CategoryName", "전체 검색");
							intent.putExtra("searchKey", searchKey);
							IsTransion = true;
							startActivity(intent);
                        }
                    });
            currentYPVersion = TFGlobal.MyPrefs.getPreferenceStringValue("wc_yp_version");

            //Contacts Edit BOX
            oldSearchKey = "";
            searchKey = "";
            mContactsSearch = (EditText)findViewById(R.id.contacts_search);
            mContactsSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
			try {
				mContactsSearch.addTextChangedListener(new TextWatcher() {
					// Only keeps searchKey and oldSearchKey up to date; the list is not refiltered
					// as the user types.
					public void afterTextChanged(Editable s) {
						try {
							searchKey = mContactsSearch.getText().toString();
							if (!oldSearchKey.equalsIgnoreCase(searchKey)) {
								oldSearchKey = searchKey;

							}
						} catch (Exception e) {
							Log.e("ContactsActivity", e.getMessage(), e);
						}
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
				});
			} catch (Exception e) {
			}
			// Starts the background version check last, after every view the handler touches has
			// been looked up.
			invokeYP();
        }

    @Override
        protected void onDestroy() {
            super.onDestroy();
            if (mCurCursor != null)
                mCurCursor.close();
            mDatabase.close();
        }

    private String getPhoneNumber(String number) {
        String phone_number = null;

        Matcher m = getSipMatcher(number);

        // Needs a full match with both a user part and a host; group 2 is the user part, so
        // "\"Desk\" <sip:1234@pbx>" yields "1234", while a string without "sip:" or "@" yields
        // null.
        if (m.matches() && !TextUtils.isEmpty(m.group(2)) && !TextUtils.isEmpty(m.group(3))) {
            phone_number = m.group(2);
            
        }
        
        return phone_number;
    }
    
    private Matcher getSipMatcher(String number){
        // Groups: 1 is an optional quoted display name, 2 is the text between "sip:" or "sips:"
        // and "@", 3 is the host up to an optional ">".
        Pattern sipUriSpliter= Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@([^>]*)(?:>)?");
        return sipUriSpliter.matcher(number);
    }
    

    /**
     * Formats a duration in seconds as minutes and seconds using the
     * duration format string resource.
     * 
     * @param elapsedSeconds
     *            The elapsed time in seconds.
     * @return A string containing the formatted duration
     */
    private String formatDuration(long elapsedSeconds) {
        long seconds, minutes;

        minutes = 0;
        seconds = elapsedSeconds;

        // Only splits at 60 seconds or more; for 125 seconds minutes becomes 2 and seconds 125 -
        // 120 = 5, while 45 seconds stays 0 minutes and 45 seconds.
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= (minutes * 60);
        }

        return getString(R.string.callDetailsDurationFormat, minutes, seconds);
    }

    
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Clear menu 
    	if (menu != null)menu.clear();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
        	// Opens the recent-calls edit screen with its title taken from the string resources.
        	case MENU_OPTION_DELETE:
    		{
    			Intent intent = new Intent(this, RecentCallsEdit.class);
    			intent.putExtra("title", getString(R.string.title_recents_del));
    			startActivity(intent);
    			break;
    		}
        }
        return true;
    }

    boolean IsTransion = false;
    protected void onPause() {
    	// Clears the search only when leaving for another screen of this app; other pauses keep
    	// the typed text.
    	if(IsTransion){
    		searchKey = "";
    		oldSearchKey = "";
    		mContactsSearch.setText("");
    	}

    	// Closes the exit confirmation so the dialog is not left attached to a paused activity.
    	if(Alert!=null)Alert.dismiss();
        super.onPause();
    }
    @Override
    protected void onResume() {
    	// Reset on each return, so the next pause counts as a transition only if a tap sets the
    	// flag again.
    	IsTransion = false;
	   	super.onResume();        
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	switch(keyCode)
    	{
    		// Back is consumed here and routed to the exit confirmation instead of closing the
    		// activity directly.
    		case KeyEvent.KEYCODE_BACK:
    			YellowPageMain.this.onBackPressed();
    			return true;
    		default: break;
    	}
		return super.onKeyDown(keyCode, event);
    }
    

    
    public void onBackPressed() {
    	Resources res = mContext.getResources();
		Alert = new AlertDialog.Builder(mContext).create();
		Alert.setTitle(R.string.app_name);
		Alert.setMessage(res.getString(R.string.exit_question));
		
		Alert.setButton2(res.getString(R.string.no), new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		
		Alert.setButton(res.getString(R.string.yes),new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1) {
				 // On Yes, notification id 100 is cancelled before finish, so the notification
				 // does not outlive the screen.
				 NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				 nm.cancel(100);
				 finish();
			}
		});
		Alert.show();
    }
    
	public void onClick(View v) {
		// Only a click on the header title opens the options menu.
		if (findViewById(R.id.header_text) == v) {
			openOptionsMenu();
		}
	}
    
	YPCategoryCursorAdapter mAdapter;
	
	
    private boolean doSearch() {
    	// An empty key reloads every main category; otherwise the name-filtered query is used, and
    	// if it throws, the list keeps its adapter while the old cursor has already been closed.
    	if(searchKey.length() == 0 ){
            if (mCurCursor != null)
                mCurCursor.close();
            Cursor nextCurCursor = mDatabase.getAllCategoryMain();
            mCurCursor = nextCurCursor;
            mAdapter = new YPCategoryCursorAdapter(this, mCurCursor);
            setListAdapter(mAdapter);
            ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }else{
            if (mCurCursor != null)
                mCurCursor.close();
            Cursor nextCurCursor;
			try {
				nextCurCursor = mDatabase.getAllCategoryMainByName(searchKey);
			} catch (Exception e) {
				return true;
			}
            mCurCursor = nextCurCursor;
            mAdapter = new YPCategoryCursorAdapter(this, mCurCursor);
            setListAdapter(mAdapter);
            ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }

    	
    	return true;
	}
    
	
	/**
	 * Holder kept in each row's tag by newView, so bindView and the click listener can reach the
	 * row's views without looking them up again.
	 */
	public static final class YPCategoryListItemViews {

		TextView nameView;
		TextView idView;
		TextView isCategoryView;
		ImageView iconView;

	}

	
	
	/**
	 * Binds each main-category row from the cursor and keeps the values the click listener needs
	 * as tags on the row's views.
	 */
	class YPCategoryCursorAdapter extends ResourceCursorAdapter implements View.OnClickListener {
        private int mSelectOption;

		public YPCategoryCursorAdapter(Context context, Cursor c) {

            super(context, R.layout.yellow_main_page_item, c);

        }
        
        public void bindView(View view, Context context, Cursor cursor) {
            YPCategoryListItemViews tagView = (YPCategoryListItemViews) view.getTag();
            // The name column holds two names separated by "=====": index 0 is shown when the
            // current language is "kr", index 1 otherwise, so a value without the separator leaves
            // only index 0.
            String CategoryPK = cursor.getString(cursor.getColumnIndex(YPCategoryMainData.FIELD_PK));
            String CategoryID = cursor.getString(cursor.getColumnIndex(YPCategoryMainData.FIELD_ID));
            // the name column holds the Korean and the other-language name separated by "====="
            String[] data = cursor.getString(cursor.getColumnIndex(YPCategoryMainData.FIELD_NAME)).split("=====");
            String CategoryName = "";
            if(TFGlobal.getCurrentLanguage().equals("kr"))
            	CategoryName = data[0];
            else
            	CategoryName = data[1];
            String isCategory = cursor.getString(cursor.getColumnIndex(YPCategoryMainData.FIELD_ISCATEGORY));
            
                int position = cursor.getPosition();
                // Even and odd cursor positions get alternating backgrounds, so rows 0, 2, 4 share
                // one drawable.
                if (position % 2 == 0) {
                    view.setBackgroundResource(R.drawable.list_item_even_background);
                } else {
                    view.setBackgroundResource(R.drawable.list_item_odd_background);

                }
              
                // These tags are what onItemClick reads back: the category ID, the displayed name
                // and the ISCATEGORY value.
                tagView.idView.setTag(CategoryID);            
                tagView.nameView.setTag(CategoryName);
                tagView.isCategoryView.setTag(isCategory);
                
                tagView.nameView.setText(CategoryName);
                tagView.iconView.setImageDrawable(drawableCategory);
            

        }

        public void onClick(View view){
        	
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            
            // Built once per inflated row; recycled rows go straight to bindView and reuse this
            // holder.
            YPCategoryListItemViews tagView = new YPCategoryListItemViews();

        // get the views
            tagView.nameView = (TextView) view.findViewById(R.id.category_name);
            tagView.idView = (TextView) view.findViewById(R.id.cotegoryid);
            tagView.isCategoryView = (TextView) view.findViewById(R.id.iscategory);
            tagView.iconView = (ImageView)view.findViewById(R.id.ic_category);
            view.setTag(tagView);
        return view;
        }
    }

	
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        // Both dialog ids start a ProgressThread, which downloads the database; id 0 shows a
        // spinner, id 1 a bar whose maximum is the announced size.
        case 0:	{
                      progDialog = new ProgressDialog(this);
                      progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                      progDialog.setMessage("Loading...");
                      progThread = new ProgressThread(handler);
                      progThread.start();
                      return progDialog;
                     }     
        case 1:
            progDialog = new ProgressDialog(this);
            // Set before the thread starts, so the handler and the failure path see the dialog as
            // open.
            IsprogDialog = true;
            progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progDialog.setMax(maxBarValue);
            progDialog.setMessage(getString(R.string.update_yp));
            progThread = new ProgressThread(handler);
            progThread.start();
            return progDialog;
              
        default:
            return null;
        }
    }

    /**
     * Runs downloadTPDB off the UI thread; progress and results reach the UI only through the
     * handler and runOnUiThread.
     */
    private class ProgressThread extends Thread {
    	int total;
        Handler mHandler;
        
        final static int DONE = 0;
        final static int RUNNING = 1;

        int mState;
        
        ProgressThread(Handler h) {
            mHandler = h;
        }
        
        public void run() {
            mState = RUNNING;   
            // Copied when the thread starts, so it holds the size announced by the last version
            // check.
            total = maxBarValue;
            downloadTPDB();
        }
        
        public void setState(int state) {
            mState = state;
        }
    }

    /**
     * Created on the UI thread, so handleMessage runs there and may touch views; mode 1 carries
     * the remaining byte count, mode 0 a server version.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	int mode = msg.getData().getInt("mode");
        	if (mode == 1){
        		int total = msg.getData().getInt("total");
        		// The value shown is the bytes still to download, not the bytes received.
        		progDialog.setProgress(total);
        		// Remaining bytes at or below zero means the announced size has been reached, so
        		// the dialog is closed and the thread marked done.
        		if (total <= 0 && IsprogDialog){
        			dismissDialog(typeBar);
        			removeDialog(typeBar);
        			IsprogDialog = false;
        			progThread.setState(ProgressThread.DONE);
        		}
        	}else if (mode == 0){
        		String version = msg.getData().getString("version");
        		// An equal version hides the update button and header; any other version shows
        		// them, which is also how a finished download hides them again.
        		if (currentYPVersion.equals(version)){
        			mYPText.setText(getString(R.string.yp_uptodate));
        			mbtnYPUpdate.setVisibility(View.INVISIBLE);
        			mYPHeader.setVisibility(View.GONE);
        		}else {
        			mYPText.setText(getString(R.string.yp_new));
        			mbtnYPUpdate.setVisibility(View.VISIBLE);
        			mYPHeader.setVisibility(View.VISIBLE);
        		}
        	}
		}
    };
    /**
     * Streams the server file into a new file under DB_PATH, counting bytes down from maxBarValue.
     * Only an exact size match switches the app to the new file; any exception deletes the partial
     * file and shows a network error toast. Returns true only after the new database is open and a
     * new list cursor has been handed to the UI thread.
     */
    public boolean downloadTPDB(){
    	boolean rs = false;
    	int total = maxBarValue;
    	HttpURLConnection c = null;
    	File dbFile = null;
    	FileOutputStream output = null;
    	InputStream input = null;
        try {
            URL url = new URL("https://yp-server.example/PS/WCYP.db");
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();
            File root = new File(SBIVNYPDB.DB_PATH);
            // The file name is serverYPName and serverYPVersion joined by "-", so each version
            // gets its own file next to the old one.
            String DBName = serverYPName+"-"+serverYPVersion ;
            String OldDBName = TFGlobal.MyPrefs.getPreferenceStringValue("yp_name");
            dbFile = new File(root, DBName);
            // Rejects names that resolve outside DB_PATH, such as one containing "../", before any
            // file is created.
            if (!isInsideFolder(root, dbFile)) {
                throw new IOException("Invalid yellow page database name: " + DBName);
            }
            output = new FileOutputStream(dbFile);
            input = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
                // For an announced 3000 bytes read in 1024-byte chunks, the remaining count goes
                // 1976, 952, then 0 after a final 952-byte read, and each step posts a mode 1
                // message.
                total -= len;
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("total", total);
                bundle.putInt("mode", 1);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }   
            
            output.flush();
            output.close();
            input.close();
            // reqNewWCYP.php announced the file's size: a download of another size is not switched in
            if (total != 0) {
                throw new IOException("Yellow page database of " + (maxBarValue - total) + " bytes, announced " + maxBarValue);
            }
            
            // Preferences change before the old file is deleted, so at any point yp_name names a
            // file that has been written in full.
            TFGlobal.MyPrefs.setPreferenceStringValue("yp_name", DBName);
            currentYPVersion = serverYPVersion;
            TFGlobal.MyPrefs.setPreferenceStringValue("wc_yp_version", serverYPVersion);
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            // Sending the new version now that currentYPVersion equals it makes the handler hide
            // the update header.
            bundle.putString("version", serverYPVersion);
            bundle.putInt("mode", 0);
            msg.setData(bundle);
            handler.sendMessage(msg);
            
            
            // The open database is closed before its file is deleted and the helper is
            // reinitialised to read the new yp_name.
            mDatabase.close();
            
            new File(root, OldDBName).delete();

            SBIVNYPDB.init();
            
            if (mDatabase == null) {
                mDatabase = new SBIVNYPDB(this);
            }
            try {
            	mDatabase.createDataBase();
            	mDatabase.openDataBase();
            } catch (Exception ioe) {
            }
            
            Cursor nextCurCursor;
            
            nextCurCursor = mDatabase.getAllCategoryMain();
            // The old cursor is closed only inside the UI runnable, after the list has its new
            // adapter, so the list is never left bound to a closed cursor.
            final Cursor oldCurCursor = mCurCursor;
            mCurCursor = nextCurCursor;
            runOnUiThread(new Runnable() {
                public void run() {
                    mAdapter = new YPCategoryCursorAdapter(YellowPageMain.this, mCurCursor);
                    setListAdapter(mAdapter);
                    ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    if (oldCurCursor != null)
                        oldCurCursor.close();
                }
            });
            progThread.setState(ProgressThread.DONE);
            
            rs = true;
        } catch (Exception e) {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ioe) {
            }
            if (c != null)
                c.disconnect();
            // a file not switched in is a partial or rejected download
            if (output != null && !dbFile.getName().equals(TFGlobal.MyPrefs.getPreferenceStringValue("yp_name")))
                dbFile.delete();
            // Dialog and toast calls must run on the UI thread, because this path runs on
            // ProgressThread.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (IsprogDialog) {
                        dismissDialog(typeBar);
                        removeDialog(typeBar);
                        IsprogDialog = false;
                    }
                    Toast.makeText(mContext, R.string.network_notok, Toast.LENGTH_LONG).show();
                }
            });
        }
        
        return rs;
    }
    
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // A trailing separator is added so that a sibling sharing the prefix fails: with base
        // "/data/db", "/data/dbx/f" does not start with "/data/db/", while "/data/db/f" does.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
    
    public void invokeYP(){
        Thread thread = new Thread() { 
            public void run() { 
                String rs = reqYP();
                // An empty reply means the request failed; a reply that is not JSON or lacks a
                // field is dropped silently, and nothing is shown.
                if (rs.length() != 0) {
                    try {
		                JSONObject js = new JSONObject(rs);
		                if (js.has("response")) {
		                    String reponse = js.getString("response");
		                    if (reponse.equals("OK")) {
			                    String version = js.getString("version");
			                    serverYPVersion = version;
			                    String name = js.getString("name");
			                    serverYPName = name;
                                String size = js.getString("size");
                                // The announced size becomes maxBarValue, which sets both the
                                // progress maximum and the exact byte count downloadTPDB requires.
                                maxBarValue = Integer.parseInt(size);
			                    Message msg = handler.obtainMessage();
			                    Bundle bundle = new Bundle();
			                    bundle.putString("version", version);
			                    bundle.putInt("mode", 0);
			                    msg.setData(bundle);
			                    handler.sendMessage(msg);
		                    }
		                }

                    } catch (Exception e) {

                    }
                }
            }
        };
        thread.start();
    }
    
    /**
     * Posts an empty form and returns the reply body with its lines joined without separators; on
     * a protocol or I/O error it returns whatever was read before, usually "".
     */
    public String reqYP() {
    	String rs = "";
        HttpClient httpclient = new HttpsClient(this);
        HttpPost httppost = new HttpPost("http://yp-server.example/PS/reqNewWCYP.php");
        HttpParams httpParameters = httpclient.getParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // Execute HTTP Post Request
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            Log.d(THIS_FILE, "HTTPS POST EXEC");
            HttpResponse response = httpclient.execute(httppost);
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String responseData;
            while ((responseData = br.readLine()) != null) {
                Log.d(THIS_FILE, responseData);
                rs = rs + responseData;
            }
            br.close();
        } catch (ClientProtocolException e) {
            Log.e(THIS_FILE, "ClientProtocolException", e);
        } catch (IOException e) {
            Log.e(THIS_FILE, "IOException", e);
        }
        
        return rs;
    }
}
