/*
 * Places an outgoing call either straight to the number given in the intent extras or through a
 * server-issued access number. onCreate reads the extras, then either dials directly or calls
 * gsmCall, which chooses one-step or pause dialing from a preference or a dialog and calls
 * invokeDial. invokeDial runs on a worker thread: it checks that the server host is reachable,
 * posts the request through reqDial, and reports each outcome as a message to handler. On the main
 * thread, handler manages the progress dialog, stores the returned "AC" value, upserts a contact
 * holding it and fires ACTION_CALL. A PhoneStateListener then marks an outgoing call so that
 * onResume can record it in the recent-calls table before finishing.
 */
package vn.co.meldatro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import vn.co.meldatro.R;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.RecentCallsData;
import vn.co.meldatro.utils.AppPrefs;
import vn.co.meldatro.utils.HttpsClient;

public class MyDialer extends Activity {
	private final static String THIS_FILE = "MyDialer"; 
	/**
	 * Set by the listener when the phone goes off-hook without ringing first; onResume reads it to
	 * decide whether to record a recent call.
	 */
	private boolean place_call = false;
	private boolean ringing_call = false;
	/**
	 * The first onResume only clears this flag; any later resume, such as returning from the call
	 * screen, finishes the activity.
	 */
	private boolean bFirst = true;
	private String mDNID = null;
	private String mName = null;
	private boolean isCC = false;
	/**
	 * Chooses the dial string: false dials the "AC" number alone, true dials the access number, a
	 * pause, then the target followed by '#'. gsmCall, the worker thread and handler all write it.
	 */
	Boolean use_pause = false;
	/**
	 * Target number, set by gsmCall, sent by reqDial and rewritten in place in pause mode.
	 */
	String toCall = "";
	/**
	 * Set when the user cancels the progress dialog; handler then finishes instead of dialing.
	 */
	Boolean bStopReq = false;
	
	/**
	 * Codes for handler; REQ_CALL_START and REQ_CALL_CANT_ACCESS_SERVER return early, the others
	 * fall through to the dialing step.
	 */
	private static final int REQ_CALL_START = 0;
	private static final int REQ_PAUSE_CALL = 1;
	private static final int REQ_CALL_OK    = 2;
	private static final int REQ_CALL_ERROR = 3;
	private static final int REQ_CALL_CANT_ACCESS_SERVER = 4;
	
	private Context mContext;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Assigned in onCreate only after gsmCall returns; this is early enough because the worker's
	 * REQ_CALL_START is processed on the main looper after onCreate has finished.
	 */
	private DialogInterface.OnCancelListener ocl;
	private AppPrefs mAppPrefs;
	/**
	 * Created while the activity is being built on the main thread, so the worker thread's
	 * messages run here, where dialogs, toasts and startActivity may be used.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQ_CALL_START:
				// The dialog is cancelable, and cancelling it runs ocl, which stops the flow.
				mProgressDialog = ProgressDialog.show(mContext, "", 
						getString(R.string.call_progress), false,
						true, ocl);
				// Return so that nothing is dialed until the worker reports a result.
				return;
			case REQ_PAUSE_CALL:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// Falls through to dial in pause mode; use_pause is already true when this message
				// is sent.
				break;
			case REQ_CALL_ERROR:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// A request that returned no body still lets the call go ahead, but in pause mode.
				use_pause = true;
				// display message to notify
				Toast t = Toast.makeText(mContext, R.string.network_notok, Toast.LENGTH_LONG);
				t.show();
				break;
			case REQ_CALL_OK:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// handle response
				String rs = (String)msg.obj;
				JSONObject js = null;
				try {
					js = new JSONObject(rs);
					if (js.has("response")) {
						String res = js.getString("response");
						if(!res.equalsIgnoreCase("OK")) {
							use_pause = true;
							Toast tt = Toast.makeText(mContext, res, Toast.LENGTH_LONG);
							tt.show();
						}
						// retrieve AC
						String AC = js.getString("AC");
						TFGlobal.mPrefs.put("AC", AC);

						mAppPrefs.setPreferenceStringValue("access_code", AC);
					}
				}catch(Exception ex) {
					use_pause = true;
					Toast tt = Toast.makeText(mContext, R.string.unknown_error, Toast.LENGTH_LONG);
					tt.show();
				}
				break;
			case REQ_CALL_CANT_ACCESS_SERVER:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast tc = Toast.makeText(mContext, R.string.network_notok, Toast.LENGTH_LONG);
				tc.show();
				// No dial here: the worker has already set use_pause and then sends
				// REQ_PAUSE_CALL, so the call is placed when that next message arrives.
				return;
			}
			if ((bStopReq == true)) {
				// no continue making call
				finish();
			}
			else {
				String AC = null; 
				try {
					// If no "AC" value was ever stored, getString throws and the activity ends
					// without calling.
					AC = TFGlobal.mPrefs.getString("AC");
				}catch(Exception ex) {
					finish();
					return;
				}
				Intent call;
				
				android.util.Log.i("Dialer.java-gsmCall", "toCall" + toCall);
				
				// One-step mode dials the stored "AC" number exactly as the server returned it.
				if (!use_pause) {
					insertContact(getContentResolver(), "MeldaTro", AC);
					call = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", AC, null));
				}
				else {
					// Own number comes from TFGlobal.MobileNumber, falling back to the stored
					// "mynumber" preference when that is null or empty.
					String mynumber = TFGlobal.MobileNumber;
                    if (mynumber == null || mynumber.equals("")) {
                        mynumber = TFGlobal.MobileNumber;
                        if (mynumber == null) {
                            mynumber = TFGlobal.MyPrefs.getPreferenceStringValue("mynumber");
                        }
                        else {
                            if(TFGlobal.MobileNumber.equals("")) {
                                mynumber = TFGlobal.MyPrefs.getPreferenceStringValue("mynumber");
                            }
                        }
                    }
                    // An own-number prefix can override the access number: for own number
                    // 0912345678 the key is "AC091", and a stored value other than "NA" replaces
                    // AC. Numbers shorter than three characters, or equal to "NA", keep AC.
                    String MyAC = AC;
                    if (!mynumber.equals("NA")) {
                        if (mynumber.length() >= 3) {
                            String prefix = mynumber.substring(0, 3);
                            String key = "AC" + prefix;
                            MyAC = TFGlobal.MyPrefs.getMyPreferenceStringValue(key);
                            if (MyAC.equals("NA")) {
                                MyAC = AC;
                            }
                        }
                    }
                    
                    toCall = TFGlobal.MyNormalizeIntNumber(toCall);
					// The '#' ends the target digits, and the comma in the tel URI is a dialer
					// pause, giving for example "1900,<normalized number>#" when MyAC is "1900".
					// The contact is still written with AC, not MyAC.
					toCall += "#";
					insertContact(getContentResolver(), "MeldaTro", AC);
					call = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", MyAC + "," + toCall, null));					
				}
				startActivity(call);

			}
		}
	};
	
	/**
	 * Returns phone data rows sorted by display name: every row when startsWith is null or empty,
	 * otherwise only names beginning with it through a LIKE "prefix%" match. The cursor is left on
	 * its first row, the caller must close it, and null comes back if the query throws.
	 */
	public static Cursor getContactCursor(ContentResolver contactHelper, String startsWith) {
		String[] projection = new String[] {
			    ContactsContract.CommonDataKinds.Phone._ID,
			    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			    ContactsContract.CommonDataKinds.Phone.NUMBER
		};
		
		Cursor cur= null;        
		try {
			if ((startsWith == null) || (startsWith.equals(""))) {
				cur = contactHelper.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							projection, //Which columns to return
			                	null,       // Return all rows
			                	null,
		                		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
			}
			else {
				cur = contactHelper.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							projection, //Which columns to return
			                	"display_name like ?",       // WHERE clause.
			                	new String[] { startsWith + "%" },       // WHERE clause value substitution
		                		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
			}
			cur.moveToFirst();
		} catch (Exception e) {e.printStackTrace();}
		return cur;
	}

	/**
	 * Upserts a phone entry under a name. If any phone row's display name starts with firstName,
	 * the number and type of the first match are overwritten. Otherwise a raw contact with no
	 * account is inserted together with name and phone rows. Returns false only when the insert
	 * batch fails; a failed update is ignored and still returns true.
	 */
	public static boolean insertContact(ContentResolver contactAdder, String firstName, String mobileNumber){
		
		Cursor cur = getContactCursor(contactAdder, firstName);
		
		if (cur != null && cur.getCount()>0) {
		
			// The Phone _ID selected by the cursor is the data row id, which is why the update
			// matches on Data._ID together with the phone MIME type.
			String  contactid = cur.getString(cur.getColumnIndex("_id"));
			cur.close();
			String where = ContactsContract.Data._ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] params = new String[]{contactid, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
		        .withSelection(where, params)
		        .withValue(ContactsContract.CommonDataKinds.Phone.DATA1, mobileNumber)
		        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)
		        .build());
			try {
				contactAdder.applyBatch(ContactsContract.AUTHORITY, ops);
			}
			catch (Exception e) {}
		}
		else {
			if (cur != null)
				cur.close();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Index of the raw-contact insert within ops; both later rows take its new id through
			// withValueBackReference, so that insert must stay first.
			int rawContactID = 0;
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
		        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
		        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
		        .build());
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		    		.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactID)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
					.build());
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactID)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)
				.build());
			try {
				contactAdder.applyBatch(ContactsContract.AUTHORITY, ops);
			}
			catch (Exception e){return false;}
		}
		return true;
	}

	/**
	 * Looks a number up through PhoneLookup and returns the _ID of the first match, or -1 when
	 * nothing matches or the query fails. The cursor is closed in every case.
	 */
	private static long getContactID(ContentResolver contactHelper, String number) {

        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = { ContactsContract.PhoneLookup._ID };
        Cursor cursor = null;
        try {
            cursor = contactHelper.query(contactUri, projection, null, null, null);

            if (cursor.moveToFirst()) {
                int personID = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
                return cursor.getLong(personID);
            }
        } 
        catch(Exception e) {
        	e.printStackTrace();
        }
        finally {
        	if (cursor != null)
        		cursor.close();
        }
        return -1;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppPrefs = new AppPrefs(this);
		use_pause = false;
		bStopReq = false;
		mContext = this;
		// A stored own number of "NA" means none is set: setMyNumber is called and the activity
		// ends before any listener is registered or any call is made.
		if (TFGlobal.MyPrefs.getPreferenceStringValue("mynumber").equals("NA")) {
			// invalid mobile number
			TFGlobal.setMyNumber(TFGlobal.mcontext);
			finish();
		}
		else {
			telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			listener = new PhoneStateListener() {

				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					android.util.Log.d("DEBUG","Phone listener....");
					switch (state){
					case TelephonyManager.CALL_STATE_IDLE:
						ringing_call = false;
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						// Off-hook without a preceding ring and with an empty number is treated as
						// the outgoing call this activity started.
						if (!ringing_call) {
							if (incomingNumber.length() == 0) {
								place_call = true;
							}
						}
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						ringing_call = true;
						break;
					}
				}
			};
			// Stays registered until onDestroy; telephonyManager is left null when onCreate ended
			// early, which onDestroy checks.
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	
			Intent intent = getIntent();
			mDNID = intent.getStringExtra("DNID");
			mName = intent.getStringExtra("NAME");
			isCC  = intent.getBooleanExtra("CC", false);
			// The "CC" extra skips the server and dial-mode logic entirely and dials DNID as
			// given.
			if (isCC == true) {
				Intent call2 = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", mDNID, null));
				finish();
				startActivity(call2);
			}
			else {
				gsmCall(mDNID);
				ocl = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						// display message to notify
						Toast t = Toast.makeText(MyDialer.this, R.string.stop_req_call, Toast.LENGTH_LONG);
						t.show();
						// The worker thread may still post messages after this; handler sees
						// bStopReq and finishes instead of dialing.
						bStopReq = true;
						finish();
					}
				};
			}
		}
	}
	
	TelephonyManager telephonyManager;
	PhoneStateListener listener;
	@Override
	protected void onDestroy() {
		if (telephonyManager != null)
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		if (place_call) {
			addRecentCall();
		}
    	
		if (!bFirst) {
			finish();
		}
		
		bFirst = false;
	}
	
	/**
	 * Saves the call to the local recent-calls table. It reads the newest outgoing system call-log
	 * entry whose number equals the stored "AC" value. A duration of 0 records the call as missed;
	 * otherwise that entry's duration and date are used. With no matching entry, only the current
	 * time is stored.
	 */
	public void addRecentCall() {
		ContentValues cv = new ContentValues(); 
		cv.put(RecentCallsData.FIELD_COMPOSITE_NAME, mName);
		cv.put(RecentCallsData.FIELD_PHONENUMBER, mDNID);
		cv.put(RecentCallsData.FIELD_TYPE, CallLog.Calls.OUTGOING_TYPE);

		String AC = null;
		try {
			AC = TFGlobal.mPrefs.getString("AC");
		}catch(Exception ex) {}

		String[] ss = {"vnd.android.cursor.dir/calls", "number", "duration", "date"};
		Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
		        android.provider.CallLog.Calls.NUMBER + "= ? AND " +
		        android.provider.CallLog.Calls.TYPE + "= ?",
		        new String[]{ AC, String.valueOf(CallLog.Calls.OUTGOING_TYPE) },
		        android.provider.CallLog.Calls.DATE + " DESC");

		if ((cursor != null) && (cursor.moveToFirst())) {
			// The duration column is read as a string and parsed, so a non-numeric value throws
			// NumberFormatException.
			long duration = Integer.parseInt( cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION)));
			if (duration == 0) {
				cv.put(RecentCallsData.FIELD_TYPE, CallLog.Calls.MISSED_TYPE);
			}
			long date = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE));
			cv.put(RecentCallsData.FIELD_DURATION, duration);
			cv.put(RecentCallsData.FIELD_DATE, date);
		}
		else {
			cv.put(RecentCallsData.FIELD_DATE, System.currentTimeMillis());
		}
		if (cursor != null)
			cursor.close();
		
		DBManager mDatabase = new DBManager(this);
		mDatabase.open();
		mDatabase.insertRecentCalls(cv);
		mDatabase.close();
	}

	//
	// send request to server
	//
	public String reqDial(String dnid) {
		// Runs on the worker thread. It posts a form with key, caller, dnid and dealer, using
		// 5-second connect and read timeouts. The body lines are joined without line breaks, and
		// an empty string comes back on a protocol or I/O error, which invokeDial turns into
		// REQ_CALL_ERROR.
		String rs = "";
		HttpClient httpclient = new HttpsClient(this);
	    HttpPost httppost = new HttpPost("https://call.service.example/provision/reqCall.php");

		HttpParams params = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 5000);
        
	    // Same own-number fallback as in handler: the "mynumber" preference is used when
	    // TFGlobal.MobileNumber is null or empty.
	    String mynumber = TFGlobal.MobileNumber;
	    if (mynumber == null || mynumber.equals("")) {
	        mynumber = TFGlobal.MobileNumber;
	        if (mynumber == null) {
	            mynumber = TFGlobal.MyPrefs.getPreferenceStringValue("mynumber");
	        }
	        else {
	            if(TFGlobal.MobileNumber.equals("")) {
	                mynumber = TFGlobal.MyPrefs.getPreferenceStringValue("mynumber");
	            }
	        }
	    }
	    
	    try {
	    	// The key field is TFGlobal.MD5Hash applied to a fixed prefix joined to the caller's
	    	// own number, so it changes with the caller.
	    	String key = "YOUR_KEY_SALT" + mynumber;
	    	key = TFGlobal.MD5Hash(key);
		    // Add your data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    nameValuePairs.add(new BasicNameValuePair("key", key));
		    nameValuePairs.add(new BasicNameValuePair("caller", mynumber));
		    nameValuePairs.add(new BasicNameValuePair("dnid", dnid));
		    String dealer = new AppPrefs(mContext).getPreferenceStringValue("dealer");
		    nameValuePairs.add(new BasicNameValuePair("dealer", dealer));
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute HTTP Post Request
		    android.util.Log.d(THIS_FILE, "HTTPS POST EXEC");
		    HttpResponse response = httpclient.execute(httppost);
		    BufferedReader br = new BufferedReader(new InputStreamReader(
		            response.getEntity().getContent()));
		    while (true) {
		    	String line = br.readLine();
		        if (line == null) break;
		        android.util.Log.d(THIS_FILE, line);
		        rs += line;
		    }
		    br.close();        
		} catch (ClientProtocolException e) {
			android.util.Log.e(THIS_FILE, "ClientProtocolException", e);
		} catch (IOException e) {
			android.util.Log.e(THIS_FILE, "IOException", e);
		}
	    return rs;
	}
	
	/**
	 * Resolves the host and probes it with InetAddress.isReachable. It blocks for up to timeOut ms
	 * plus name lookup, so it must not run on the main thread. Any exception yields false.
	 */
	private static boolean isNetwokReachable(String host, int timeOut) {
		Boolean ok = false;
		try {
			InetAddress ad = InetAddress.getByName(host);
			ok = ad.isReachable(timeOut);
		}
		catch (Exception ex) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Reads the system airplane-mode setting; any nonzero value counts as on, and a missing
	 * setting counts as off.
	 */
	private static boolean isAirplaneModeOn(Context context) {
	    return Settings.System.getInt(context.getContentResolver(), 
	            Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	/**
	 * Message order is fixed: REQ_CALL_START first, then CANT_ACCESS_SERVER followed by PAUSE_CALL
	 * when the host is unreachable, otherwise PAUSE_CALL in pause mode, or the reqDial result as
	 * CALL_ERROR or CALL_OK. Every path except a cancel ends in exactly one dialing message.
	 */
	public void invokeDial() {
		Thread th = new Thread() {
			@Override
			public void run() {
				// show progress dialog
				handler.sendEmptyMessage(REQ_CALL_START);
				
				// check network status
				if (!isNetwokReachable("probe.service.example", 5000)) {
					// CAN NOT ACCESS TO SERVER
					use_pause = true;
					handler.sendEmptyMessage(REQ_CALL_CANT_ACCESS_SERVER);
				}
				
				// check for pause mode
				if (use_pause) {
					handler.sendEmptyMessage(REQ_PAUSE_CALL);
				}
				else {
					// request to dial
					String rs = reqDial(toCall);
					if (rs.length() == 0) {
						handler.sendEmptyMessage(REQ_CALL_ERROR);
					}
					else {
						Message msg = Message.obtain();
						msg.what = REQ_CALL_OK;
						msg.obj = rs;
						handler.sendMessage(msg);
					}
				}
			}
		};
		
		th.start();
	}
	
	//
	// Make phone call
	//
	public boolean gsmCall(String number) {
		if(isAirplaneModeOn(mContext)) {
			// Dismiss the progress dialog
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			Toast t = Toast.makeText(mContext, R.string.airplane, Toast.LENGTH_LONG);
			t.show();
			finish();
			return false;
		}
		else {
			toCall = number;
			if (toCall.length() == 0) {
				// Dismiss the progress dialog
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				return false;
			}
			int dial = new AppPrefs(this).getPreferenceIntegerValue("phone_dial");
			if (dial == 0) {
				use_pause = false;
				invokeDial();
			}
			else if (dial == 1) {
				use_pause = true;
				invokeDial();
			}
			else {
				AlertDialog dialAlert = new AlertDialog.Builder(mContext).create();
				dialAlert.setTitle(R.string.dial_method);
				dialAlert.setMessage(getString(R.string.dial_method_query));
				dialAlert.setButton(getString(R.string.dial_onesetp), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// one step call
						use_pause = false;
						invokeDial();
					}
				});
				dialAlert.setButton2(getString(R.string.dial_pause), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// pause call mode
						use_pause = true;
						invokeDial();
					}
				});
				dialAlert.show();
			}
		}
		return true;
	}
	
	
}
