/*
 * Launch screen that posts an ongoing status-bar notification, requests push registration, then
 * logs in on a background thread and routes to the main screen. Each time the activity resumes, a
 * worker thread runs init and then login. On success, storeConfig copies the server config held in
 * TFGlobal.mPrefs into app preferences, and restoreConfig rebuilds TFGlobal.mPrefs from those
 * preferences. The worker reports through handler, whose messages run on the main thread. A good
 * login leads to a version check that opens the main screen or offers an update; a failed login
 * reloads the last saved config and opens the main screen anyway.
 */
package vn.co.meldatro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Iterator;

import org.json.JSONObject;

import vn.co.meldatro.R;
import vn.co.meldatro.utils.AppPrefs;

public class SudaIntro extends Activity{
	public static final String EXTRA_CALL_NUMBER = "call_number";
	private static final String THIS_FILE = "SUDA Intro";
	private Context mContext;
	private String mUserID;
	private String mUserPassword;
	private ProgressDialog 	mProgressDialog;
	private AppPrefs		mPrefs;
	private	static boolean loginok =false;
	private static boolean isPush=false;
	private String mCallNumber;
	protected static final int PICKUP_PHONE = 0;
	private static final int INTRO_LOGIN_START = 1;
	private static final int INTRO_LOGIN_OK = 2;
	private static final int INTRO_LOGIN_ERROR = 3;
	
	AlertDialog updateAlert = null;
	public static final int SHOW_LOGIN_MSG =4;
	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there and can show
	 * toasts and dialogs and start activities on behalf of the worker threads.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Toast t;
			switch(msg.what) {
			case INTRO_LOGIN_START:
				new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						Toast t = Toast.makeText(SudaIntro.this, R.string.stop_loading, Toast.LENGTH_LONG);
						t.show();
						handler.sendEmptyMessage(INTRO_LOGIN_OK);						
					}				
				};
				
			break;
			case INTRO_LOGIN_OK:
				try {
				// A missing CURVER key makes getString throw, which lands in the outer catch below
				// and opens the main screen as if the versions matched.
				String ver = TFGlobal.mPrefs.getString("CURVER");
				String version = "1.3.1";
					// If the package info lookup fails, the default version text is kept.
					try {
						PackageInfo pinfo;
						pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
						version = pinfo.versionName;
					} catch (Exception e) {
					}
					// The installed version name must equal the config's CURVER exactly; any
					// difference in the text shows the update dialog.
					if (version.equals(ver)) {	
						
						
						TFGlobal.mLogin = true;					
						Intent intent = new Intent(SudaIntro.this, SudaMain.class);
		            	// Finishing first keeps this screen off the back stack; SINGLE_TOP avoids
		            	// a second main screen when one is already on top.
		            	SudaIntro.this.finish();
		            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            	SudaIntro.this.startActivity(intent);
					}
					else {
						updateAlert = new AlertDialog.Builder(mContext).create();
		
						updateAlert.setTitle(SudaIntro.this.getString(R.string.update));
		                updateAlert.setMessage(SudaIntro.this.getString(R.string.query_update));
		                updateAlert.setButton2(SudaIntro.this.getString(R.string.cancel), new DialogInterface.OnClickListener()
		                {
		                    public void onClick(DialogInterface dialog, int which) {	
		                    	TFGlobal.mLogin = true;
		                    	Intent intent = new Intent(SudaIntro.this, SudaMain.class);
		                    	SudaIntro.this.finish();
		                    	SudaIntro.this.startActivity(intent);
		                    }
		                    
		                });
		                updateAlert.setButton(SudaIntro.this.getString(R.string.update), new DialogInterface.OnClickListener()
		                {
		                    public void onClick(DialogInterface dialog, int which) {	
		                    	
		                    	// The store address is used only when the config has no VERSION
		                    	// entry.
		                    	String url = "market://details?id=vn.co.meldatro";
		    					try {
		    						url = TFGlobal.mPrefs.getString("VERSION");
		    					} catch (Exception e) {
		    					}
		                         
		                        Intent i = new Intent(Intent.ACTION_VIEW);
		                        i.setData(Uri.parse(url));
		                        startActivity(i);
		                        SudaIntro.this.finish();
		                    }
		                });
		                
		                
		                // Returning true consumes every key, so Back's default dismissal never
		                // happens. Back instead closes this activity and the dialog without
		                // opening the main screen.
		                updateAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {							
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode,
									KeyEvent event) {
								if(keyCode == KeyEvent.KEYCODE_BACK) {
									SudaIntro.this.finish();
									updateAlert.dismiss();
		                		}

								return true;
							}
						});
		                
		                updateAlert.show();
						
					}
				}catch (Exception e) {
				 	
					TFGlobal.mLogin = true;					
					Intent intent = new Intent(SudaIntro.this, SudaMain.class);
	            	SudaIntro.this.finish();
	            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            	SudaIntro.this.startActivity(intent);
				}
			break;
			// Login failed: restoreConfig rebuilds the in-memory config from the values last saved
			// in preferences, and then the main screen opens regardless.
			case INTRO_LOGIN_ERROR:
				t = Toast.makeText(SudaIntro.this, R.string.loading_notok, Toast.LENGTH_LONG);
				t.show();
				restoreConfig();
				TFGlobal.mLogin = true;	
				Intent intent = new Intent(SudaIntro.this, SudaMain.class);
            	SudaIntro.this.finish();
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	SudaIntro.this.startActivity(intent);
			break;
			// Sent when init fails. The message object carries the toast text, which is shown near
			// the top with a 150-pixel vertical offset before the main screen opens.
			case SHOW_LOGIN_MSG:
				String text = (String)msg.obj;				
				Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
		    	toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 150);
		    	toast.show();
		    	finish();
		    	Intent mainIntent = new Intent(SudaIntro.this, SudaMain.class);
				TFGlobal.mLogin = true;
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				SudaIntro.this.startActivity(mainIntent);
			break;
			}
		}
	};
	  /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        mContext = this;
        mPrefs = new AppPrefs(this);
        
        // Two preference stores are kept: storeConfig writes general settings to mPrefs and
        // AC-prefixed keys to TFGlobal.MyPrefs.
        TFGlobal.MyPrefs = new AppPrefs(mContext);
        setContentView(R.layout.suda_main_activity);
        TFGlobal.applyLocale();
        NotificationManager mNotificationManager =
			(NotificationManager)mContext.getSystemService(
          				Context.NOTIFICATION_SERVICE);        
        // Posted under id 100 with FLAG_ONGOING_EVENT, so the user cannot clear it and later
        // notify calls with the same id replace it. Tapping it relaunches this activity.
        Notification noti = new Notification(R.drawable.icon,
				mContext.getString(R.string.app_name),
				System.currentTimeMillis());
        
        Intent myintent = new Intent(mContext,SudaIntro.class);
        myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent content = PendingIntent.getActivity(
				mContext, 0, myintent,PendingIntent.FLAG_UPDATE_CURRENT);
        
        CharSequence contentTitle = mContext.getString(R.string.app_name);
        CharSequence contentText = "";

        NotificationStatus notiView = new NotificationStatus(
        	mContext.getPackageName());
        notiView.addInfos(mContext, contentTitle.toString());
        
        noti.contentView = notiView;
        noti.contentIntent = content;
        noti.setLatestEventInfo(mContext, contentTitle, contentText, content);
           
        noti.flags = Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(100, noti);
        // C2DM registration request sent to the Google services package. The app extra is a
        // PendingIntent that identifies this package, and sender names the push account.
        Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");    
        regIntent.setPackage("com.google.android.gsf");
        regIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        regIntent.putExtra("sender", "push-sender@example.com");    
        startService(regIntent); 
        mCallNumber = getIntent().getStringExtra(EXTRA_CALL_NUMBER);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Returns at once if either config store is missing. Each read is wrapped because
     * JSONObject.getString throws on an absent key, which leaves the default in place. Server keys
     * map to preference names: AC to access_code, CC to callcenter, CC1 to callcenter1, NOTICE,
     * HELP, UA, FAQ and QNA to their url names, ver to cur_ver, and VERSION to version_url.
     */
    private void storeConfig() {
    	if(TFGlobal.mPrefs == null || mPrefs == null) {
    		return;
    	}
    	String strAC ="1718";
    		try {
    			strAC = TFGlobal.mPrefs.getString("AC");
				
			} catch (Exception e) {
			}
    		// Each key starting with AC is copied into TFGlobal.MyPrefs under its own name. For
    		// example, "AC2" is stored as "AC2", falling back to the main AC value if its read
    		// fails.
    		Iterator<?> keys = TFGlobal.mPrefs.keys();
    		while(keys.hasNext()) {
    			String key = (String)keys.next();
    			String sub = key.substring(0,2);
    			if(sub.equals("AC")) {
    				String AC = strAC;
    	    		try {
    	    			AC = TFGlobal.mPrefs.getString(key);
    				} catch (Exception e) {
    				}
    				TFGlobal.MyPrefs.setPreferenceStringValue(key, AC);
    			}
    		}
    	mPrefs.setPreferenceStringValue("access_code", strAC);
		String CC = "";
		try {
			CC = TFGlobal.mPrefs.getString("CC");
		} catch (Exception e) {
		}
		mPrefs.setPreferenceStringValue("callcenter", CC);
		
		String CC1 = "";
		try {
			CC1 = TFGlobal.mPrefs.getString("CC1");
		} catch (Exception e) {
		}
		mPrefs.setPreferenceStringValue("callcenter1", CC1);
		
    	String NOTICE = "http://portal.example/mdocs/hnotice.php";
		try {
			NOTICE = TFGlobal.mPrefs.getString("NOTICE");
			
		} catch (Exception e) {
		}
		
    	mPrefs.setPreferenceStringValue("notice_url", NOTICE);
    	String HELP = "http://portal.example/mdocs/service.php";
		try {
			
				HELP = TFGlobal.mPrefs.getString("HELP");
			
		} catch (Exception e) {
		}
		
    	mPrefs.setPreferenceStringValue("help_url", HELP);
		String CURVER = "1.0.0";
		try {
			CURVER = TFGlobal.mPrefs.getString("ver");
			
		} catch (Exception e) {
		}
		
		mPrefs.setPreferenceStringValue("cur_ver", CURVER);
		String VERSION = "market://details?id=vn.co.meldatro";

		try {
			VERSION = TFGlobal.mPrefs.getString("VERSION");
			
		} catch (Exception e) {
		}
		
    	mPrefs.setPreferenceStringValue("version_url", VERSION);
    	
    	String UA = "http://portal.example/mdocs/agreement.php";

		try {
			UA = TFGlobal.mPrefs.getString("UA");
			
		} catch (Exception e) {
		}
		
    	mPrefs.setPreferenceStringValue("agreement_url", UA);
    	
    	String FAQ="http://portal.example/mdocs/hfaq.php";
    	try {
			FAQ=TFGlobal.mPrefs.getString("FAQ");
		} catch (Exception e) {
		}
		
    	mPrefs.setPreferenceStringValue("faq_url", FAQ);
    	
    	String QNA="http://portal.example/?mid=qna";
    	try {
			QNA=TFGlobal.mPrefs.getString("QNA");
		} catch (Exception e) {
		}
		
    	mPrefs.setPreferenceStringValue("qna_url", QNA);
    }
    
    /**
     * Replaces TFGlobal.mPrefs with a new JSONObject built from the saved preferences, so any key
     * not listed here is gone from the in-memory config afterwards. Because storeConfig saved the
     * server's ver as cur_ver and this writes it back as CURVER, the version check in handler
     * reads the server's ver. DEALER comes from a preference that storeConfig does not write.
     */
    private void restoreConfig() {
    	String DEALER = mPrefs.getPreferenceStringValue("dealer");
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
    	JSONObject js = new JSONObject();
		try {
			js.put("DEALER", DEALER);
		} catch (Exception e) {
		}
		try {
			js.put("CC",CC);
		} catch (Exception e) {
		}
		try {
			js.put("CC1",CC1);
		} catch (Exception e) {
		}
		try {
			js.put("AC",AC);
		} catch (Exception e) {
		}
		try {
			js.put("CC",CC);
		} catch (Exception e) {
		}
		try {
			js.put("NOTICE", NOTICE);
		} catch (Exception e) {
		}
		try {
			js.put("HELP", HELP);
		} catch (Exception e) {
		}
		
		try {
			js.put("FAQ", FAQ);
		} catch (Exception e) {
		}
		try {
			js.put("QNA", QNA);
		} catch (Exception e) {
		}
		try {
			js.put("UA", UA);
		} catch (Exception e) {
		}
		try {
			js.put("VERSION", VERSION);
		} catch (Exception e) {
		}
		try {
			js.put("CURVER",CURVER);
		} catch (Exception e) {
		}
		TFGlobal.mPrefs = js;
		
    }
    @Override
    protected void onResume() {
	    	super.onResume();
	    	// Runs on every resume, so coming back to this screen repeats init and login.
	    	Thread t =new Thread() {
	    		public void run() {
	    			handler.sendEmptyMessage(INTRO_LOGIN_START);
	    			int init_result = TFGlobal.init(mContext);
	    			// A negative init result ends the flow with the service-unavailable message.
	    			if(init_result < 0) {
	    				Message msg = Message.obtain();
						msg.what = SHOW_LOGIN_MSG;
						msg.obj = mContext.getString(R.string.service_unavailable);
						handler.sendMessage(msg);
	    			}
	    			else {
	    				String configloading = "0";
		    	    	if (configloading.matches("0")== true ){
		    	    		int result = TFGlobal.login(mContext,mUserID,mUserPassword);
		    	            // A negative login result sends the error path, which reloads the
		    	            // saved config.
		    	            if(result < 0) {
		    	            	handler.sendEmptyMessage(INTRO_LOGIN_ERROR);
		    	            }
		    	            else {
		    	            	
		    	            	// Store must come before restore, since restore reads back the
		    	            	// preferences that store has just written.
		    	            	storeConfig();
		    	            	restoreConfig();
		    	            	mPrefs.setPreferenceStringValue("config100", "1");
		    	            	// A further thread pauses 500 ms and then posts login-OK.
		    	            	Thread t = new Thread() {
		    	        			public void run() {
		    	            			try {
											Thread.sleep(500);											
		    	        					
		    	            			} catch(Exception e) {
		    	            				
		    	            			}
		    	            			handler.sendEmptyMessage(INTRO_LOGIN_OK);	
		    	            			loginok = true;
		    	        			}
		    	        		};
		    	        		t.start();		   
		    	            }
		    	    	} else {	    	    		
	    	    			restoreConfig();
	    	    			Thread t = new Thread() {
		    	        			public void run() {
		    	            			try {
											Thread.sleep(500);											
		    	        					
		    	            			} catch(Exception e) {
		    	            				
		    	            			}
		    	            			handler.sendEmptyMessage(INTRO_LOGIN_OK);	
		    	            			loginok = true;
		    	        			}
	    	    			};
	    	    			t.start();
	    	    			
		    	    	}
	    			}
	    		}
	    		
	    	};
	    	t.start();
	    	
	    }
		@Override
		protected void onPause() {
			// Dismisses the update dialog when the activity leaves the foreground; the next resume
			// reruns login and may show a new one.
			if(updateAlert!=null) {
				updateAlert.dismiss();
			}
			super.onPause();
		}
    
  
}
