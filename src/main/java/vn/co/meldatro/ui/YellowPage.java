/*
 * Shows a list of yellow-pages categories from the local database behind SBIVNYPDB, filtered by
 * the CategoryMainID in the starting intent, and opens YPCategory for a tapped row or for a search
 * across all categories. At start invokeYP asks a server, on a background thread, for the newest
 * database name, version and size; handler, on the UI thread, compares that version with the
 * stored one and shows the update header when they differ. Pressing update shows dialog 1, and
 * building that dialog starts ProgressThread, which runs downloadTPDB. downloadTPDB writes the
 * file, reports the remaining bytes to handler, records the new name and version in preferences,
 * reopens the database and swaps the list's cursor on the UI thread. mCurCursor tracks the cursor
 * the list is bound to and is closed when it is replaced or in onDestroy.
 */
package vn.co.meldatro.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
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
import vn.co.meldatro.db.YPCategoryData;
import vn.co.meldatro.utils.HttpsClient;

public class YellowPage extends ListActivity{

	// Context menu IDs
	public static final int MENU_OPTION_DISPLAY = 21;
	public static final int MENU_OPTION_DELETE = 22;
	private static final String THIS_FILE = "YellowPage";

	// Recent calls list view modes
	private static final int RECENT_CALLS_VIEW_MODE = 0;
	private static final int RECENT_CALLS_EDIT_MODE = 1;

	YPCategoryCursorAdapter mAdapter;

	private ListView mListView;
	private EditText mContactsSearch;
	/**
	 * Last search text seen by the watcher, compared ignoring case; onPause clears it together
	 * with searchKey.
	 */
	private String oldSearchKey;
	ProgressDialog progDialog;
	ProgressThread progThread;
	private Button mbtnYPUpdate;
	private Button mbtnYPSearch;
	private TextView mYPText;
	private LinearLayout mYPHeader;
	/**
	 * Current search box text, kept in sync by the text watcher, passed to YPCategory by the
	 * search button and read by doSearch.
	 */
	private String searchKey;

	// Database handler
	private SBIVNYPDB mDatabase;
	private Context mContext;
	/**
	 * Version read from preferences in onCreate and replaced after a successful download; handler
	 * compares each server version against it.
	 */
	String currentYPVersion;
	String serverYPVersion;
	String serverYPName;
	private Cursor mCurCursor;
	/**
	 * Id of the dialog last requested with showDialog; both handler and the download failure path
	 * dismiss and remove this same id.
	 */
	int typeBar;
	/**
	 * True only while the horizontal download dialog is up, so it is dismissed once, whichever of
	 * handler or the failure path gets there first.
	 */
	boolean IsprogDialog = false;

	// MAX value for progress bar
	int maxBarValue = 200;

	int delay = 40;
	/**
	 * 0 means all categories; any other value limits queries to that main category, both here and
	 * after a download.
	 */
	int categoryMainID = 0;
	/**
	 * Set just before starting another activity so onPause knows to clear the search; onResume
	 * resets it.
	 */
	boolean IsTransion = false;

	// Drawables

	private Drawable drawableIncoming;
	private Drawable drawableOutgoing;
	private Drawable drawableMissed;
	private Drawable drawableCategory;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
				
		setContentView(R.layout.yellow_page_activity);

		mListView = (ListView) findViewById(android.R.id.list);
		mListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {				
				// The holder was stored as the row tag in newView, and bindView put the category
				// id and display name on its views as tags, so the click reads them back without
				// touching the cursor.
				YPCategoryListItemViews tagView = (YPCategoryListItemViews) view.getTag();
				
				String categoryID = tagView.idView.getTag().toString();
				String categoryName = tagView.nameView.getTag().toString();
				Intent intent = new Intent(YellowPage.this,
						YPCategory.class);
				intent.putExtra("CategoryID", categoryID);
				intent.putExtra("CategoryName", categoryName);				
				IsTransion = true;
				startActivity(intent);
			}
		});
		// Load drawables
		Resources r = getResources();
		drawableIncoming = r.getDrawable(R.drawable.ic_inbound_call);
		drawableOutgoing = r.getDrawable(R.drawable.ic_outbound_call);
		drawableMissed = r.getDrawable(R.drawable.ic_missed_call);
		drawableCategory = r.getDrawable(R.drawable.help_contacts);

		Intent intent = getIntent();
		String stringCategoryMainID= intent.getStringExtra("CategoryMainID");
		// The launching intent must carry CategoryMainID as a decimal string; Integer.parseInt
		// throws NumberFormatException on null or non-numeric text.
		categoryMainID = Integer.parseInt(stringCategoryMainID);
		
		String categoryName = intent.getStringExtra("CategoryName");

		CharSequence title = getTitle();
		// With title "App" and category "Food", the window title becomes "App - " plus the
		// yellowpage string plus " : Food".
		String mytitle = title + " - "+getString(R.string.yellowpage) +" : " +categoryName;

		setTitle(mytitle);

		SBIVNYPDB.init();

		if (mDatabase == null)
			mDatabase = new SBIVNYPDB(this);

		Cursor cursor = null;
		// Errors from creating or opening are swallowed; a database that did not open shows up as
		// a failing query below, which triggers the fallback.
		try {
			mDatabase.createDataBase();
			mDatabase.openDataBase();			
		}
		catch (Exception ioE) {
		}
		try {			
			// 0 lists every category; any other id lists only the categories under that main
			// category.
			if(categoryMainID==0){
			cursor = mDatabase.getAllCategory();
			}else{
			cursor = mDatabase.getAllCategoryByMainID(categoryMainID);
			}

		}
		// Fall back to the bundled database
		catch (Exception ioE) {
			// The yp_name preference is reset to the bundled file name before copying and
			// reopening, and the query is retried once; an exception from this retry is not caught
			// here.
			TFGlobal.MyPrefs.setPreferenceStringValue("yp_name", "WCYP.db");
			SBIVNYPDB.init();
			if (mDatabase == null)
				mDatabase = new SBIVNYPDB(this);
			try {
				mDatabase.copyYPDataBase();
				mDatabase.openDataBase();
			}
			catch (Exception ioE2) {
			}
			if (categoryMainID == 0)
				cursor = mDatabase.getAllCategory();
			else
				cursor = mDatabase.getAllCategoryByMainID(categoryMainID);
		}			

		mCurCursor = cursor;
		mAdapter = new YPCategoryCursorAdapter(this, cursor);
		setListAdapter(mAdapter);
		
		
		
		mYPHeader = (LinearLayout) findViewById(R.id.header);
		mYPText = (TextView) findViewById(R.id.yp_text);
		mbtnYPUpdate = (Button) findViewById(R.id.update_yp);
		// The update button and header stay hidden until handler learns of a server version that
		// differs from the stored one.
		mbtnYPUpdate.setVisibility(View.INVISIBLE);
		mYPHeader.setVisibility(View.GONE);
		mbtnYPUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dialog 1 is the horizontal progress dialog; building it in onCreateDialog also
				// starts the download thread.
				typeBar = 1;
				showDialog(typeBar);
			}
		});

		mbtnYPSearch = (Button) findViewById(R.id.btn_yp_search);
		mbtnYPSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// CategoryID "0" together with searchKey asks YPCategory to search all categories.
				Intent intent = new Intent(YellowPage.this,YPCategory.class );
				intent.putExtra("CategoryID", "0");
				intent.putExtra("CategoryName", getString(R.string.search_all));
				intent.putExtra("searchKey", searchKey);				
				IsTransion = true;
				startActivity(intent);
				
			}
		});
		
		currentYPVersion = TFGlobal.MyPrefs.getPreferenceStringValue("wc_yp_version");
		oldSearchKey = "";
		searchKey = "";
		mContactsSearch = (EditText) findViewById(R.id.contacts_search);
		mContactsSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});
		try {
			mContactsSearch.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					try {
						searchKey = mContactsSearch.getText().toString();
						// oldSearchKey changes only when the text differs by more than letter
						// case, e.g. going from "abc" to "ABC" keeps it.
						if (!oldSearchKey.equalsIgnoreCase(searchKey)) {
							oldSearchKey = searchKey;
						
						}
					}
					catch (Exception e) {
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
		}
		catch (Exception e1) {
		}
		// The version check runs in the background; its answer arrives later through handler.
		invokeYP();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bound cursor is closed before the database it came from.
		if (mCurCursor != null) {
			mCurCursor.close();
		}
		
		mDatabase.close();
	}

	private String getPhoneNumber(String number) {
		String phone_number = null;
		Matcher m = getSipMatcher(number);
		if (m.matches()) {
			if (!TextUtils.isEmpty(m.group(2)) && !TextUtils.isEmpty(m.group(3))) {
				phone_number = m.group(2);
			}
		}
		return phone_number;
	}

	private Matcher getSipMatcher(String number) {
		// Group 1 is an optional, possibly quoted display name, group 2 the user part before '@',
		// and group 3 the host up to an optional '>'; "sips:" matches as well.
		Pattern sipUriSpliter = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@([^>]*)(?:>)?");

		return sipUriSpliter.matcher(number);
	}

	/**
	 * Splits seconds into whole minutes and a remainder, e.g. 125 gives 2 and 5, then formats them
	 * with callDetailsDurationFormat; values under 60 keep minutes at 0.
	 */
	private String formatDuration(long elapsedSeconds) {
		long minutes = 0;
		long seconds = elapsedSeconds;

		if (seconds >= 60) {
			minutes = seconds / 60;
			seconds -= minutes * 60;
		}

		return getString(R.string.callDetailsDurationFormat, minutes, seconds);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			// The menu is cleared each time before it is shown, and neither menu method adds
			// items.
			menu.clear();
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		switch (item.getItemId()) {
			case MENU_OPTION_DELETE: {
				// IsTransion is set before starting RecentCallsEdit so that onPause clears the
				// search.
				Intent intent = new Intent(this, RecentCallsEdit.class);
				intent.putExtra("title", getString(R.string.title_recents_del));
				IsTransion = true;
				startActivity(intent);
				break;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		// Reset the search when leaving for another activity
		if (IsTransion) {
			searchKey = "";
			oldSearchKey = "";
			mContactsSearch.setText("");
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Cleared on return, so a later pause that starts no activity, such as the screen turning
		// off, keeps the search text.
		IsTransion = false;
		super.onResume();

	}

	public void onClick(View v) {
		// Opens the options menu when the header text is clicked
		if (findViewById(R.id.header_text) == v) {
			openOptionsMenu();
		}
	}

	// perform the search

	private boolean doSearch() {		
		// An empty key lists every category, ignoring categoryMainID; any other key filters
		// categories by name. Either way the old cursor is closed first and a new adapter is built
		// around the new one.
		if (searchKey.length() == 0) {
			if (mCurCursor != null) {
				mCurCursor.close();
			}
			Cursor cursor = mDatabase.getAllCategory();
			mCurCursor = cursor;
			mAdapter = new YPCategoryCursorAdapter(this, cursor);
			setListAdapter(mAdapter);
			((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		}
		else {
			if (mCurCursor != null) {
				mCurCursor.close();
			}
			Cursor cursor = mDatabase.getAllCategoryByName(searchKey);
			mCurCursor = cursor;
			mAdapter = new YPCategoryCursorAdapter(this, cursor);
			setListAdapter(mAdapter);
			((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		}

		return true;
	}

	/**
	 * Created as a field while the activity is constructed on the UI thread, so it is bound to
	 * that thread's looper and may touch views even when worker threads send the messages.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// mode 1: download progress, mode 0: version check result
			int mode = msg.getData().getInt("mode");
			if (mode == 1) {
				// total is the count of announced bytes still expected, shown directly as progress
				// against a max of maxBarValue; with a size of 3000, the bar shows 1976 after one
				// 1024-byte read.
				int total = msg.getData().getInt("total");
				progDialog.setProgress(total);
				// Zero or below means the announced size has arrived: the dialog is dismissed and
				// the thread marked DONE, and clearing the flag keeps this from repeating on later
				// messages.
				if (total <= 0) {
					if (IsprogDialog) {
						dismissDialog(typeBar);
						// removeDialog drops the cached dialog, so the next showDialog calls
						// onCreateDialog again and starts a fresh download thread.
						removeDialog(typeBar);
						IsprogDialog = false;
						progThread.setState(ProgressThread.DONE);
					}
				}

			}
			else if (mode == 0) {
				String version = msg.getData().getString("version");
				// After a successful download currentYPVersion already equals the server version,
				// so the same message hides the header again.
				if (currentYPVersion.equals(version)) {
					mYPText.setText(getString(R.string.yp_uptodate));
					mbtnYPUpdate.setVisibility(View.INVISIBLE);
					mYPHeader.setVisibility(View.GONE);
				}
				else {
					mYPText.setText(getString(R.string.yp_new));
					mbtnYPUpdate.setVisibility(View.VISIBLE);
					mYPHeader.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/** Background thread that downloads the yellow pages database */
	private class ProgressThread extends Thread {
		Handler mHandler;
		final static int DONE = 0;
		final static int RUNNING = 1;

		int total;

		ProgressThread(Handler h) {
			mHandler = h;
		}

		public void run() {
			// mState records RUNNING or DONE; downloadTPDB does not check it while copying.
			mState = RUNNING;
			total = maxBarValue;
			downloadTPDB();
		}

		public void setState(int state) {
			mState = state;
		}

		int mState;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Both ids start a new ProgressThread, so building either dialog begins the database
		// download; id 0 uses an indeterminate spinner, id 1 a bar whose max is the announced file
		// size.
		switch (id) {
			case 0:
				progDialog = new ProgressDialog(this);
				progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progDialog.setMessage("Loading...");
				progThread = new ProgressThread(handler);
				progThread.start();
				return progDialog;
			case 1:
				progDialog = new ProgressDialog(this);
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
	 * Runs on ProgressThread and needs serverYPName, serverYPVersion and maxBarValue from a
	 * successful invokeYP; returns true only when a file of the announced size was written and the
	 * database reopened.
	 */
	public boolean downloadTPDB() {
		boolean rs = false;
		int total = maxBarValue;
		HttpURLConnection c = null;
		File newf = null;
		FileOutputStream f = null;
		InputStream in = null;
		try {
			URL u = new URL("https://yp-server.example/PS/WCYP.db");
			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.connect();
			File root = new File(SBIVNYPDB.DB_PATH);
			// With name "yp" and version "3" the file is yp-3 in the database folder; OldDBName is
			// read now so the previous file can be deleted after the switch.
			String DBName = serverYPName + "-" + serverYPVersion;
			String OldDBName = TFGlobal.MyPrefs.getPreferenceStringValue("yp_name");
			// resolveInFolder rejects a server-supplied name that would land outside the database
			// folder.
			newf = resolveInFolder(root, DBName);
			f = new FileOutputStream(newf);

			in = c.getInputStream();

			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = in.read(buffer)) > 0) {
				f.write(buffer, 0, len);
				// total counts down from the announced size; e.g. with size 3000, two 1024-byte
				// reads leave 952, which is sent to handler as mode 1.
				total -= len;
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("total", total);
				b.putInt("mode", 1);
				msg.setData(b);
				handler.sendMessage(msg);
			}
			f.flush();
			f.close();
			in.close();
			// reqNewWCYP.php announced the file's size: a download of another size is not switched in
			if (total != 0) {
				// total is negative when more bytes arrived than announced and positive when
				// fewer; maxBarValue minus total is the count received.
				throw new IOException("Yellow pages database of " + (maxBarValue - total) + " bytes, announced " + maxBarValue);
			}

			// Save the new database name and version in the preferences
			TFGlobal.MyPrefs.setPreferenceStringValue("yp_name", DBName);
			// The preferences are updated before the old file is removed, so the failure path's
			// name check treats the new file as switched in.
			currentYPVersion = serverYPVersion;
			TFGlobal.MyPrefs.setPreferenceStringValue("wc_yp_version", serverYPVersion);
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("version", serverYPVersion);
			b.putInt("mode", 0);
			msg.setData(b);
			handler.sendMessage(msg);

			// The open database is closed before its file is deleted and a new one opened.
			mDatabase.close();

			// Delete old yellow pages
			File oldf = new File(root, OldDBName);
			oldf.delete();
			
			SBIVNYPDB.init();
			if (mDatabase == null) {
				mDatabase = new SBIVNYPDB(this);
			}
			// Open errors are swallowed; a failing query below then lands in the catch block.
			try {
				mDatabase.createDataBase();
				mDatabase.openDataBase();
			} catch (Exception ioE) {
			}
			
			// The query runs on this background thread; only the adapter swap is posted to the UI
			// thread.
			final Cursor cursor = categoryMainID == 0 ? mDatabase.getAllCategory() : mDatabase.getAllCategoryByMainID(categoryMainID);
			final Cursor oldCursor = mCurCursor;
			mCurCursor = cursor;
			runOnUiThread(new Runnable() {
				public void run() {
					mAdapter = new YPCategoryCursorAdapter(YellowPage.this, cursor);
					setListAdapter(mAdapter);
					((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();	
					// The previous cursor is closed only after the list is bound to the new one,
					// so the list never draws from a closed cursor.
					if (oldCursor != null) {
						oldCursor.close();
					}
				}
			});
			
			progThread.setState(ProgressThread.DONE);
			rs = true;
		} catch (Exception e) {
			rs = false;
			try {
				if (f != null) {
					f.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ioE) {
			}
			if (c != null) {
				c.disconnect();
			}
			// A file not switched in is a partial or rejected download
			if (f != null && !newf.getName().equals(TFGlobal.MyPrefs.getPreferenceStringValue("yp_name"))) {
				// f is non-null only when newf was resolved and opened; a file whose name yp_name
				// already holds is kept.
				newf.delete();
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// Runs on the UI thread because this method runs on ProgressThread; the flag
					// avoids dismissing a dialog that handler already removed.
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

	private static File resolveInFolder(File root, String name) throws IOException {
		// Both paths are made canonical so ".." and links are resolved before comparing, and the
		// trailing separator stops a sibling folder such as db2 from matching a base folder db; a
		// name of "../x" throws IOException.
		File base = root.getCanonicalFile();
		File target = new File(root, name).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!target.getPath().startsWith(basePath)) {
			throw new IOException("Invalid database name: " + name);
		}
		return target;
	}

	

	public void invokeYP() {

		// The request and the JSON parsing run off the UI thread; results reach the views only
		// through handler.
		Thread thread = new Thread() {
			@Override
			public void run() {
				String rs = reqYP();
				// An empty body means reqYP failed; any parse error, missing key or non-numeric
				// size ends the thread without a message.
				if (rs.length() != 0) {
					try {
						JSONObject js = new JSONObject(rs);
						if (js.has("response")) {
							String response = js.getString("response");
							if (response.equals("OK")) {
								String version = js.getString("version");
								// These fields are set before the mode 0 message is sent, so they
								// are already filled for downloadTPDB when that message makes the
								// update button visible.
								serverYPVersion = version;
								String name =js.getString("name");
								serverYPName = name;
								String size = js.getString("size");
								// size becomes both the progress max and the exact byte count
								// downloadTPDB requires.
								maxBarValue = Integer.parseInt(size);

								Message msg = handler.obtainMessage();
								Bundle b = new Bundle();
								b.putString("version", version);
								b.putInt("mode", 0);
								msg.setData(b);
								handler.sendMessage(msg);
							}
						}
					}
					catch (Exception e) {
						
					}
				}
			}
		};
		thread.start();
	}

	
	public String reqYP() {
		String rs = "";
		HttpClient httpclient = new HttpsClient(this);
		HttpPost httppost = new HttpPost("http://yp-server.example/PS/reqNewWCYP.php");		
		HttpParams params = httpclient.getParams();

		// Ten-second timeouts apply to connecting and to each wait for data.
		HttpConnectionParams.setConnectionTimeout(params, 10000);		
		HttpConnectionParams.setSoTimeout(params, 10000);
		
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			// The POST body is an empty url-encoded form.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			
			Log.d(THIS_FILE, "HTTPS POST EXEC");
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line;
			// Lines are joined without line breaks before the caller parses the JSON; on an error,
			// whatever text was gathered so far is returned, possibly empty.
			while ((line = br.readLine()) != null) {
				Log.d(THIS_FILE, line);
				rs += line;
			}
			br.close();
		}
		catch (ClientProtocolException e) {
			Log.e(THIS_FILE, "ClientProtocolException", e);
		}
		catch (IOException e) {
			Log.e(THIS_FILE, "IOException", e);
		}
		return rs;
	}
	
	class YPCategoryCursorAdapter extends ResourceCursorAdapter implements View.OnClickListener {
		private int mSelectOption;

		public YPCategoryCursorAdapter(Context context, Cursor c) {
			super(context, R.layout.yellow_page_item, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// The holder comes from newView, which each row view passes through before it is
			// bound.
			final YPCategoryListItemViews tagView = (YPCategoryListItemViews) view.getTag();
			
			cursor.getString(cursor.getColumnIndex(YPCategoryData.FIELD_PK));
			String CategoryID = cursor.getString(cursor.getColumnIndex(YPCategoryData.FIELD_ID));		
			String name = cursor.getString(cursor.getColumnIndex(YPCategoryData.FIELD_NAME));
			
			// Names hold two translations split by "=====": for "A=====B" the kr language shows A
			// and any other language shows B; without the separator, data[1] throws
			// ArrayIndexOutOfBoundsException.
			String[] data =name.split("=====");
			String CategoryName;
			
			if(TFGlobal.getCurrentLanguage().equals("kr")){
				CategoryName = data[0];
			}else{
				CategoryName = data[1];
			}
			

			
			
			int p = cursor.getPosition();			
			
			// Rows alternate backgrounds by cursor position, with even positions first.
			if (p % 2 == 0) {
				view.setBackgroundResource(R.drawable.list_item_even_background);
			}
			else {
				view.setBackgroundResource(R.drawable.list_item_odd_background);
			}
		
			
			
			// These id and name tags are what the item click listener in onCreate passes to
			// YPCategory.
			tagView.idView.setTag(CategoryID);
			tagView.nameView.setTag(CategoryName);
			
			
			tagView.nameView.setText(CategoryName);
			
				
			tagView.iconView.setImageDrawable(drawableCategory);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			// The view holder is built once per row view, so bindView reuses it when the view is
			// recycled.
			YPCategoryListItemViews tagView = new YPCategoryListItemViews();
			
			tagView.nameView = (TextView) view.findViewById(R.id.category_name);
			tagView.idView = (TextView) view.findViewById(R.id.cotegoryid);
			tagView.iconView = (ImageView) view.findViewById(R.id.ic_category);
			
			
			view.setTag(tagView);
			return view;
		}

		public void onClick(View v) {

		}
	}

	public static final class YPCategoryListItemViews {
		TextView idView;
		TextView nameView;
		ImageView iconView;
		
	}
}
