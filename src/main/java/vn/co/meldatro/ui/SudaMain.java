/*
 * Hosts the app's main screen: a scrollable tab bar of five activities, with a startup intro
 * overlay shown while a background thread syncs with the server. That thread posts message codes
 * to msgHandler, which does all UI work on the main thread: dialogs, toasts, hiding the intro
 * layout and tab switches. After a good login, storeConfig persists the server's JSON settings
 * into preferences. restoreConfig then rebuilds TFGlobal.mPrefs from those stored values, and the
 * version check reads it later. A broadcast receiver lets other components ask this screen to
 * quit, and each options-menu callback is forwarded to the activity of the current tab.
 */
package vn.co.meldatro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.csipsimple.utils.Compatibility;

import java.util.Iterator;

import org.json.JSONObject;

import vn.co.meldatro.R;
import vn.co.meldatro.utils.AppPrefs;
import vn.co.meldatro.widgets.ScrollableTab;

public class SudaMain extends ScrollableTab {
	public static final String ACTION_SUDA_COMMAND = "vn.co.meldatro.COMMAND";
	public static final String EXTRA_COMMAND = "commnad";
	public static final String EXTRA_CALL_NUMBER = "call_number";
	/**
	 * Message codes for msgHandler; background threads send these instead of touching views
	 * themselves.
	 */
	private static final int ALERT_DIALOG = 1;
	private static final int MOVE_PAGEINDEX = 2;
	private static final int EXIT_START = 3;
	private static final int EXIT_END = 4;
	private static final int INTRO_LOGIN_START =5;
	private static final int INTRO_LOGIN_OK =6;
	private static final int INTRO_LOGIN_ERROR =7;
	public static final int SHOW_LOGIN_MSG = 8;
	
	/**
	 * Kept so onPause can dismiss the exit-confirmation dialog and keep it from outliving the
	 * window.
	 */
	AlertDialog Alert = null;
	AlertDialog updateAlert = null;
	private static final String THIS_FILE = "SUDA Main";
	private Context mContext;
	private AppPrefs mPrefs;
	private ProgressDialog mProgressDialog;
	private Intent serviceIntent;
	private boolean has_tried_once_to_activate_account = false;
	private String mCallNumber;
	RelativeLayout IntroLayout;
	
	/**
	 * The tabs must all be added before commit(), and setCurrentTab runs only after commit().
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;

		// Preferences come from the application object after it sets its context, so TFGlobal must
		// be the application class declared for this app.
		if(mPrefs == null) {
            TFGlobal app = (TFGlobal) getApplicationContext();
            app.setAppContext();
    		mPrefs = TFGlobal.getAppPrefs();
        }

		// Register command broadcast receiver
		registerReceiver(sudaCommandReceiver, new IntentFilter(ACTION_SUDA_COMMAND));
		
		setDelegate(new SliderBarActivityDelegateImpl());
		
		// Favorites tab
		Intent tab1 = new Intent(this, YellowPageMain.class);
		addTab(mContext.getString(R.string.tab_favorites),
				R.drawable.tab_favorites,
				R.drawable.tab_favorites_pressed,
				tab1);

		// Contacts tab
		Intent tab2 = new Intent(this, MyContacts.class);
		addTab(mContext.getString(R.string.tab_contacts),
				R.drawable.tab_contacts,
				R.drawable.tab_contacts_pressed,
				tab2);

		// Dialer tab
		Intent tab3 = new Intent(this, Dialer.class);
		addTab(mContext.getString(R.string.tab_dialer),
				R.drawable.tab_phone,
				R.drawable.tab_phone_pressed,
				tab3);

		// Recent tab
		Intent tab4 = new Intent(this, RecentCalls.class);
		addTab(mContext.getString(R.string.tab_recents),
				R.drawable.tab_recents,
				R.drawable.tab_recents_pressed,
				tab4);

		// Settings
		Intent tab5 = new Intent(this, Setting.class);
		addTab(mContext.getString(R.string.tab_setting),
				R.drawable.tab_settings,
				R.drawable.tab_settings_pressed,
				tab5);
		
		commit();
		
		// A start_screen value of 100 means "reopen the last tab" and selects the index stored
		// under current_tab; any other value is used directly as the tab index.
		int start_tab = mPrefs.getPreferenceIntegerValue("start_screen");
		if(start_tab == 100) {
			int cur_tab = mPrefs.getPreferenceIntegerValue("current_tab");
			setCurrentTab(cur_tab);

		} else {
			setCurrentTab(start_tab);
		}
		
		Intent intent = getIntent();
		mCallNumber = intent.getStringExtra(EXTRA_CALL_NUMBER);
		
		IntroLayout = (RelativeLayout)findViewById(R.id.top_suda_main);
		
		String MyNumber = TFGlobal.MyPrefs.getPreferenceStringValue("mynumber");
		// "NA" marks a phone number not yet known; the intro is hidden and TFGlobal.setMyNumber is
		// asked for it. Otherwise the stored number is copied into the shared static field.
		if(MyNumber.equals("NA")) {
			IntroLayout.setVisibility(View.GONE);
			TFGlobal.setMyNumber(mContext);
		} else {
			TFGlobal.MobileNumber = MyNumber;
		}
		
		// Runs init and login off the main thread; every result reaches the UI only through
		// msgHandler messages.
		Thread t = new Thread() {
			@Override
			public void run() {
				// Sync with Suda server
				msgHandler.sendEmptyMessage(INTRO_LOGIN_START);
				
				int rs;
				rs = TFGlobal.init(mContext);
				// A negative init result ends the sync with a toast and skips login entirely.
				if (rs < 0) {
					//SHOW ERROR MESSAGE
					Message msg = Message.obtain();
					msg.what = SHOW_LOGIN_MSG;
					msg.obj = mContext.getString(R.string.service_unavailable);
					msgHandler.sendMessage(msg);
				} else {
					if("0".equals("0")) {
						rs = TFGlobal.login(mContext, "", "");
						// On login failure, a short pause comes before the error message;
						// INTRO_LOGIN_ERROR then falls back to the last stored settings.
						if (rs < 0) {
							try {
								Thread.sleep(500);
							} catch (Exception e) { }
							msgHandler.sendEmptyMessage(INTRO_LOGIN_ERROR);
						} else {
							// The order matters: storeConfig writes the fresh server values into
							// preferences, then restoreConfig replaces TFGlobal.mPrefs with a JSON
							// object rebuilt only from those stored keys.
							storeConfig();
							restoreConfig();
							
							mPrefs.setPreferenceStringValue("config100", "1");
							
							// A further thread waits 500 ms before posting INTRO_LOGIN_OK, so the
							// intro stays up briefly after a good login.
							Thread t = new Thread() {
								@Override
								public void run() {
									try {
										Thread.sleep(500);
									} catch (Exception e) { }
	
									msgHandler.sendEmptyMessage(INTRO_LOGIN_OK);
								}
							};
							t.start();
						} 
					} else {
						restoreConfig();
						Thread t = new Thread() {
							@Override
							public void run() {
								try {
									Thread.sleep(500);
								} catch (Exception e) { }

								msgHandler.sendEmptyMessage(INTRO_LOGIN_OK);
							}
						};
						t.start();
						
					}

				}
			}
		};
		t.start();
	}

	/**
	 * Created when the activity is built on the main thread, so handleMessage runs on the main
	 * thread even when worker threads send the messages.
	 */
	private Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MOVE_PAGEINDEX:
				setCurrentTab(msg.arg1);
				break;
				
			case EXIT_START:
				mProgressDialog = ProgressDialog.show(mContext,
						getString(R.string.app_name), getString(R.string.exiting), false, true, null);
				break;
				
			// Relies on EXIT_START having set mProgressDialog first; both come from one thread
			// into one queue, so they arrive in order.
			case EXIT_END:
				mProgressDialog.dismiss();
				TFGlobal.mLogin = false;
				SudaMain.this.finish();
				break;
				
			case INTRO_LOGIN_START:
				DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Toast t = Toast.makeText(SudaMain.this, R.string.stop_loading, Toast.LENGTH_LONG);
						t.show();
						msgHandler.sendEmptyMessage(INTRO_LOGIN_OK);
					}
				};
				break;

			// Compares the installed versionName with the CURVER value that restoreConfig put into
			// TFGlobal.mPrefs. If they match, the intro is hidden; otherwise an update prompt is
			// shown. Any lookup failure leaves the intro as it is.
			case INTRO_LOGIN_OK:
				try {
					String ver = TFGlobal.mPrefs.getString("CURVER");
					String version = "1.3.1";
					// If the package lookup fails, the built-in version string stays and takes
					// part in the comparison.
					try {
						PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
						version = pinfo.versionName;
					} catch(Exception e) {
					}
					
					if(version.equals(ver)) {
						IntroLayout.setVisibility(View.GONE);
					} else {
						// inform update new version
						updateAlert = new AlertDialog.Builder(mContext).create();
						updateAlert.setTitle(getString(R.string.update));
						updateAlert.setMessage(getString(R.string.query_update));
						updateAlert.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								IntroLayout.setVisibility(View.GONE);
							}
						});
						updateAlert.setButton(getString(R.string.update), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Falls back to the built-in store link when the JSON has no
								// VERSION key, since org.json getString throws for a missing key.
								String url = "market://details?id=vn.co.meldatro";
								try {
									url = TFGlobal.mPrefs.getString("VERSION");
								} catch(Exception e) {
								}
								IntroLayout.setVisibility(View.GONE);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
						});
						// Returns true for every key, so the prompt consumes all key events. Back
						// closes the whole activity, not just the dialog.
						updateAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									SudaMain.this.finish();
									updateAlert.dismiss();
								}
								return true;
			                }          
			            });
						updateAlert.show();
					}
				} catch(Exception e) {
				}
				break;

			case INTRO_LOGIN_ERROR:
				Toast t = Toast.makeText(SudaMain.this, R.string.loading_notok, Toast.LENGTH_LONG);
				t.show();
				// Rebuilds TFGlobal.mPrefs from the values stored after the last good login, so
				// the app keeps working with that older configuration.
				restoreConfig();
				IntroLayout.setVisibility(View.GONE);
				break;
			case SHOW_LOGIN_MSG:
				String text = (String) msg.obj;
				Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
				toast.show();
				IntroLayout.setVisibility(View.GONE);
				break;

		}
	}
};

	/**
	 * Unregistering is wrapped because Android throws if the receiver is not registered; the
	 * static login flag is cleared whatever happens.
	 */
	@Override
	protected void onDestroy() {
		Log.d(THIS_FILE, "onDestroy : START");
		try {
			unregisterReceiver(sudaCommandReceiver);
		} catch (Exception e) {
			Log.w(THIS_FILE, "Unable to unregisterReceiver : sudaCommandReceiver", e);
		}
		
		TFGlobal.mLogin = false;
		
		super.onDestroy();
	}
	
	/**
	 * Tells the tab bar through a broadcast: NEW_INFO is 1 for true and 2 for false.
	 */
	public void setNewInfo(Boolean newInfo) {
		Intent intent = new Intent();
		
		intent.setAction(ScrollableTab.ACTION_CHANGE_TAB);
		
		if (newInfo == true) {
			intent.putExtra(ScrollableTab.NEW_INFO, 1);

		} else {
			intent.putExtra(ScrollableTab.NEW_INFO, 2);
		}
		
		sendBroadcast(intent);
	}

	/**
	 * Flags new info only when the installed versionName differs from the server's VC value; it
	 * never sends false. If both lookups fail, both sides keep the "1.0" default and nothing is
	 * flagged.
	 */
	public void checkNewInfo() {
		String version = "1.0"; //Default Version

		//Get current version
		try {
		    PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		    version = pinfo.versionName;
		} catch(Exception e) {
		}

		String CurrentVersion = "1.0";
		try {
			CurrentVersion = TFGlobal.mInfos.getString("VC");
		} catch(Exception e) {
		}

		if (!version.equals(CurrentVersion)) {
			//Set new info
			setNewInfo(true);
		}
	}

	/**
	 * Open dialogs are dismissed so they do not leak the window. Dismissing the update prompt
	 * skips its button handlers, so the intro is hidden here instead.
	 */
	@Override
	protected void onPause() {
		Log.d(THIS_FILE, "On Pause SUDA");
		saveLastPage();
		
		if (Alert!= null) {
			Alert.dismiss();
		}
		
		if (updateAlert!= null) {
			updateAlert.dismiss();
			IntroLayout.setVisibility(View.GONE);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(THIS_FILE, "On Resume SUDA");
		super.onResume();
		
		TFGlobal.applyLocale();
	}


	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Older platforms have no onBackPressed dispatch, so route the back key by hand
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !Compatibility.isCompatible(Build.VERSION_CODES.ECLAIR)) {
    		onBackPressed();
        }
        
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Asks before leaving. "No" only closes the dialog. "Yes" cancels the notification with id 100
	 * and finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		Resources res= mContext.getResources();
		Alert = new AlertDialog.Builder(mContext).create();
		Alert.setTitle(R.string.app_name);
		Alert.setMessage(res.getString(R.string.exit_question));
		Alert.setButton2(res.getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {					
				}
		});
		Alert.setButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	            mgr.cancel(100);
	            SudaMain.this.finish();
			}

		});
		Alert.show();
	}

	/**
	 * Properly disconnect
	 */
	private void disconnectAndQuit() {
		Log.d(THIS_FILE, "True disconnection...");
		
		if(serviceIntent != null){
			stopService(serviceIntent);
		}
		serviceIntent = null;
		
		finish();
	}
	
	/**
	 * Menu creation is delegated to the visible tab's activity; returning true shows the menu even
	 * when there is no current activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        Activity act = getCurrentActivity();

		if (act != null) {
			act.onCreateOptionsMenu(menu);
		}
        
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Activity act = getCurrentActivity();
		if (act != null) {
			act.onOptionsItemSelected(item);
		}
		
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		Activity act = getCurrentActivity();
		if (act != null) {
			act.onPrepareOptionsMenu(menu);
		}
		
		return true;
	}
	
	/**
	 * Copies server settings from the JSON in TFGlobal.mPrefs into persistent preferences. Each
	 * key has a built-in default, because org.json getString throws when a key is missing. It does
	 * nothing if either settings object is null.
	 */
	private void storeConfig() {
		if(TFGlobal.mPrefs == null || mPrefs == null) return;
		
		String AC = "1718";
		try {
			AC = TFGlobal.mPrefs.getString("AC");
		} catch(Exception e) {
		}
		
		//Setup ACCESS Number
		String MyAC;
		// Every JSON key starting with "AC" is mirrored into MyPrefs under the same name. For
		// example, "AC2" is stored as "AC2", with the main AC value used if reading it fails.
		Iterator<?> keys = TFGlobal.mPrefs.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (key.substring(0, 2).equals("AC")) {
				try {
					MyAC = TFGlobal.mPrefs.getString(key);
				} catch(Exception e) {
					MyAC = AC;	
				}
				TFGlobal.MyPrefs.setPreferenceStringValue(key, MyAC);
			}
		}
		
		mPrefs.setPreferenceStringValue("access_code", AC);
		
		//Call Center
		String CC = "";
		try {
			CC = TFGlobal.mPrefs.getString("CC");
		} catch(Exception e) {
		}
		mPrefs.setPreferenceStringValue("callcenter", CC);
		
		String CC1 = "";
		try {
			CC1 = TFGlobal.mPrefs.getString("CC1");
		} catch(Exception e) {
		}
		mPrefs.setPreferenceStringValue("callcenter1", CC1);
		
		//Store information of notice and version
		String url = "http://portal.example/mdocs/hnotice.php";
		try {
			url = TFGlobal.mPrefs.getString("NOTICE");
		} catch(Exception e) {
		}
		mPrefs.setPreferenceStringValue("notice_url", url);
		
		url = "http://portal.example/mdocs/service.php";
		try {
			url = TFGlobal.mPrefs.getString("HELP");
		} catch(Exception e) {
		}
		mPrefs.setPreferenceStringValue("help_url", url);
		
		// The server's "ver" value is stored as cur_ver, which restoreConfig later exposes as
		// CURVER for the version check.
		url = "1.0.0";
		try {
			url = TFGlobal.mPrefs.getString("ver");
		} catch(Exception e) {
		}
		mPrefs.setPreferenceStringValue("cur_ver", url);
		
		url = "market://details?id=vn.co.meldatro";
		try {
			url = TFGlobal.mPrefs.getString("VERSION");
		} catch(Exception e) {
		}
		mPrefs.setPreferenceStringValue("version_url", url);
		
		url = "http://portal.example/mdocs/agreement.php";
		try {
			url = TFGlobal.mPrefs.getString("UA");
		} catch(Exception e) {
		}
		mPrefs.setPreferenceStringValue("agreement_url", url);
		
		url = "http://portal.example/mdocs/hfaq.php";
		try {
			url = TFGlobal.mPrefs.getString("FAQ");
		} catch(Exception e) {
		}
		mPrefs.setPreferenceStringValue("faq_url", url);
		
		url = "http://portal.example/?mid=qna";
		try {
			url = TFGlobal.mPrefs.getString("QNA");
		} catch(Exception e) {
		}
		mPrefs.setPreferenceStringValue("qna_url", url);
		
		
	}
	
	/**
	 * Builds a new JSON object from the stored preference values and installs it as
	 * TFGlobal.mPrefs, replacing whatever the server sent. Keys outside this list, such as the
	 * extra AC entries, are then gone from it. Each put is wrapped because JSONObject.put declares
	 * a checked exception.
	 */
	private void restoreConfig() {
		String dealer = mPrefs.getPreferenceStringValue("dealer");
		String AC = mPrefs.getPreferenceStringValue("access_code");
		String CC = mPrefs.getPreferenceStringValue("callcenter");
		String CC1 = mPrefs.getPreferenceStringValue("callcenter1");
		
		String VERSION = mPrefs.getPreferenceStringValue("version_url");
		String UA = mPrefs.getPreferenceStringValue("agreement_url");
		String NOTICE = mPrefs.getPreferenceStringValue("notice_url");
		String FAQ = mPrefs.getPreferenceStringValue("faq_url");
		String QNA = mPrefs.getPreferenceStringValue("qna_url");
		String HELP = mPrefs.getPreferenceStringValue("help_url");
		String CURVER = mPrefs.getPreferenceStringValue("cur_ver");

		//Build JSonObject
		JSONObject js = new JSONObject();

		try {
			js.put("DEALER", dealer);
		} catch(Exception e) {
		}
		
		try {
			js.put("CC", CC);
		} catch(Exception e) {
		}

		try {
			js.put("CC1", CC1);
		} catch(Exception e) {
		}

		try {
			js.put("AC", AC);
		} catch(Exception e) {
		}

		try {
			js.put("CC", CC);
		} catch(Exception e) {
		}

		try {
			js.put("NOTICE", NOTICE);
		} catch(Exception e) {
		}

		try {
			js.put("HELP", HELP);
		} catch(Exception e) {
		}
		
		try {
			js.put("FAQ", FAQ);
		} catch(Exception e) {
		}

		try {
			js.put("QNA", QNA);
		} catch(Exception e) {
		}

		try {
			js.put("UA", UA);
		} catch(Exception e) {
		}

		try {
			js.put("VERSION", VERSION);
		} catch(Exception e) {
		}
		
		try {
			js.put("CURVER", CURVER);
		} catch(Exception e) {
		}


		TFGlobal.mPrefs = js;
	}
	
	
	/**
	 * Deletes every call-log row whose number equals strNum exactly; any failure, such as missing
	 * permission, is swallowed.
	 */
	public void DeleteNumFromCallLog(ContentResolver resolver, String strNum) {
		try {
			Uri UriCalls = Uri.parse("content://call_log/calls");
			if (resolver != null) {
				resolver.delete(UriCalls, "number=?", new String[]{strNum});
			}
		}catch(Exception ex)
		{
			String strErr = ex.getMessage();
		}
	}
	
	/**
	 * Reacts only to a QUIT command, matched without regard to case. A thread shows the exit
	 * dialog, waits 500 ms, then asks the handler to close it and finish.
	 */
	private BroadcastReceiver sudaCommandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getStringExtra(EXTRA_COMMAND);
			if (command != null && command.equalsIgnoreCase("QUIT")) {
				Thread t = new Thread() {
				     public void run() {
				    	 	msgHandler.sendEmptyMessage(EXIT_START);
				    	 	
							try {
								Thread.sleep(500);
							} catch (Exception e) { }
							
					    	msgHandler.sendEmptyMessage(EXIT_END);
				     }
				};
				t.start();
			}
		}
    };

	/**
	 * The delegate only logs the new tab index; tab switching itself is handled by the base class.
	 */
	private class SliderBarActivityDelegateImpl extends SliderBarActivityDelegate {
		@Override
		protected void onTabChanged(int tabIndex) {
			Log.d("onTabChanged", "" + tabIndex);
		}
	}
}
