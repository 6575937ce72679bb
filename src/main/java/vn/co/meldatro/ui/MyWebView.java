/*
 * Shows a web page inside the app, with a title, a progress dialog while pages load, and native
 * dialogs for page alerts and confirms. onCreate reads the start URL, the title and the push and
 * dealer flags from the launching intent, sets up the WebView and its two clients, then loads the
 * page. The page client treats links starting with xpps or suda as app commands. An xpps set
 * command stores a dealer value and calls getconfig, whose worker thread logs in, saves server
 * settings to preferences and reports back through handler. mProgressDialog is shared by onCreate,
 * the handler and the page client, and each of them dismisses or replaces it.
 */
package vn.co.meldatro.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import vn.co.meldatro.R;
import vn.co.meldatro.utils.AppPrefs;
import vn.co.meldatro.widgets.MyActivity;

public class MyWebView extends MyActivity {
	/**
	 * Log tag for the URL and command messages written by the page client.
	 */
	private static String THIS_FILE = "HOME";
	private String homeUrl;
        private String loginUrl;
	private String startUrl;
	/**
	 * True when the start URL equals the configured QNA page; then each page navigation gets its
	 * own progress dialog.
	 */
	private Boolean isQNA=false;
	/**
	 * True when the start URL equals the configured notice page.
	 */
	private Boolean isNotice = false;
	/**
	 * From the push extra; makes Back ask before leaving and clears the push notification on open.
	 */
	private Boolean isPush;
	/**
	 * From the dealer extra; goIntro acts only while this is true.
	 */
	private Boolean isDealer;
	private WebView mWeb;
	private ProgressDialog mProgressDialog;
	private AppPrefs mPrefs;
	private String NC;
	private Context mContext;
	/**
	 * Cancel listener for the page-loading dialogs: it dismisses the dialog, shows a toast and
	 * stops the WebView load. onCreate and the QNA navigation dialogs share it.
	 */
	private android.content.DialogInterface.OnCancelListener ocl;
	/**
	 * Message codes that getconfig's worker thread posts to handler, for start, success and
	 * failure.
	 */
	private static final int INTRO_LOGIN_START = 1;
	private static final int INTRO_LOGIN_OK = 2;
	private static final int INTRO_LOGIN_ERROR = 3;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		mContext = this;

		// Missing extras give null for start_url and title, and false for push and dealer.
		Intent intent = getIntent();
		startUrl = intent.getStringExtra("start_url");
		isPush = intent.getBooleanExtra("push",false);
		isDealer = intent.getBooleanExtra("dealer",false);
		
		if(isPush){
			NotificationManager NotiManager = 
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears the push notice when opened from a push.
			NotiManager.cancel(C2dm_BroadcastReceiver.NAPNOTI);
		}
        
        String title  = intent.getStringExtra("title");
        leftTitle.setText(title);
	    
	    mWeb = (WebView) findViewById(R.id.suda_home);
        mWeb.setWebViewClient(new SudaWebClient());
        mWeb.setWebChromeClient(new  SudaWebChromeClient());
        
        WebSettings set = mWeb.getSettings();
        // JavaScript is on because pages call alert and confirm, which SudaWebChromeClient
        // answers; file access stays off.
        set.setJavaScriptEnabled(true);
        set.setBuiltInZoomControls(true);
        set.setAllowFileAccess(false);

        // Passing true also clears cached files on disk, so each launch fetches pages again.
        mWeb.clearCache(true);
        mWeb.setVerticalScrollbarOverlay(true);
        
        mPrefs = new AppPrefs(this);
        NC = mPrefs.getPreferenceStringValue("notice_code");
        
        ocl = new android.content.DialogInterface.OnCancelListener()
        {
              @Override
             public void onCancel(DialogInterface arg0) {
                   mProgressDialog.dismiss();
                   Toast t = Toast
                                    .makeText(MyWebView.this,
                                                   R.string.stop_loading,
                                                   Toast.LENGTH_SHORT);
                   t.show();
                   mWeb.stopLoading();
             }

       };
       // Default QNA address, kept if the configured lookup throws; it is used here only to set
       // isQNA.
       String url = "http://portal.example/?mid=qna";
       try{
    	   url = TFGlobal.mPrefs.getString("QNA");
       }catch(Exception e){}
       
       // Shown before loadUrl so the first load is covered. It is cancelable, and ocl stops the
       // load; onPageFinished dismisses it.
       mProgressDialog = ProgressDialog.show(mContext, title + " " +
                     getString(R.string.reading),
                     getString(R.string.please_wait), false, true, ocl);
       mWeb.loadUrl(startUrl);               
       // Exact string match: a start URL that differs only in case or by a trailing slash leaves
       // isQNA false.
       if(url.equals(startUrl)) isQNA=true;
       
       url = "http://portal.example/mdocs/hnotice.php";
       try{
    	   url = TFGlobal.mPrefs.getString("NOTICE");
       }catch(Exception e){}
      
       if(url.equals(startUrl)) isNotice=true;
       
	}
    
    
    /**
     * Only replaces the field. It does not reload the page, and isQNA and isNotice keep their
     * onCreate values, but later isFromStartHost checks use the new host.
     */
    public void setStartURL(String startURL) {
    	startUrl = startURL;
    	
    }
    
    /**
     * Copies eight server settings into local preferences: access code, call-centre value and the
     * notice, help, version, agreement, FAQ and QNA addresses. Each keeps its hard-coded fallback
     * when the lookup throws. It is called from getconfig's worker thread, only after login
     * returns a non-negative result.
     */
    private void storeConfig(){
        String AC="1718";
        try{
        	AC = TFGlobal.mPrefs.getString("AC");
        }catch(Exception e){}
        mPrefs.setPreferenceStringValue("access_code",AC);
        // Fallback value holds two entries separated by '|'.
        String CC="0123456789|0987654321";
        try{
        	CC = TFGlobal.mPrefs.getString("CC");
	    }catch(Exception e){}
        mPrefs.setPreferenceStringValue("callcenter",CC);
        String url = "http://portal.example/mdocs/hnotice.php";
        try{
        	url = TFGlobal.mPrefs.getString("NOTICE");
        }catch(Exception e){}
        mPrefs.setPreferenceStringValue("notice_url",url);
        url = "http://portal.example/mdocs/service.php";
        try{
        	url = TFGlobal.mPrefs.getString("HELP");
        }catch(Exception e){}
        mPrefs.setPreferenceStringValue("help_url",url);
        url = "market://details?id=vn.co.meldatro";
        try{
        	url = TFGlobal.mPrefs.getString("VERSION");
        }catch(Exception e){}
        mPrefs.setPreferenceStringValue("version_url",url);
        url = "http://portal.example/mdocs/agreement.php";
        try{
        	url = TFGlobal.mPrefs.getString("UA");
        }catch(Exception e){}
        mPrefs.setPreferenceStringValue("agreement_url",url);
        url = "http://portal.example/mdocs/hfaq.php";
        try{
        	url = TFGlobal.mPrefs.getString("FAQ");
        }catch(Exception e){}
        mPrefs.setPreferenceStringValue("faq_url",url);
        url = "http://portal.example/?mid=qna";
        try{
        	url = TFGlobal.mPrefs.getString("QNA");
        }catch(Exception e){}
        mPrefs.setPreferenceStringValue("qna_url",url);
    }
    
		/**
		 * Created with the activity on the main thread, so messages posted from getconfig's worker
		 * run here on the UI thread, where dialogs and toasts can be shown.
		 */
		private Handler handler = new Handler() {
		      @Override
		      public void handleMessage(Message msg) {
		            
		      	switch (msg.what) {
		      		// Both outcomes dismiss whatever dialog mProgressDialog holds at that moment,
		      		// normally the one INTRO_LOGIN_START opened.
		      		case INTRO_LOGIN_ERROR:
		                  mProgressDialog.dismiss();
		            	Toast t = Toast.makeText(MyWebView.this,
		                              R.string.loading_notok, Toast.LENGTH_LONG);
		                  t.show();
		                  break;

		            case INTRO_LOGIN_OK:
		                  mProgressDialog.dismiss();
		                  t = Toast.makeText(MyWebView.this, R.string.save_config,
		                              Toast.LENGTH_LONG);
		                  t.show();
		                  break;

		            // Replaces mProgressDialog with a settings dialog. Cancelling it only
		            // dismisses and shows a toast; the login thread keeps running.
		            case INTRO_LOGIN_START:
		                  android.content.DialogInterface.OnCancelListener ocl = new android.content.DialogInterface.OnCancelListener() {
		                        @Override
		                        public void onCancel(DialogInterface arg0) {

		                              mProgressDialog.dismiss();
		                              Toast t = Toast
		                                          .makeText(MyWebView.this,                    
		                                                        R.string.stop_loading,
		                                                        Toast.LENGTH_LONG);
		                              t.show();

		                        }
		                  };
		                  mProgressDialog = ProgressDialog.show(mContext,
		                              getString(R.string.env), getString(R.string.env_reading),
		                              false, true, ocl);
		                  break;
		      	}
			}
			};

			/**
			 * Logs in on a background thread with empty credentials. Either way the activity
			 * finishes and goIntro runs afterwards, so this screen closes whatever the result.
			 */
			public void getconfig() {

				Thread t = new Thread() {
		                public void run() {
		                	handler.sendEmptyMessage(INTRO_LOGIN_START);
		                    int rs = TFGlobal.login(mContext, "", "");
		                    // Any negative result counts as failure; zero or above is success.
		                    if (rs < 0) {
		                        handler.sendEmptyMessage(INTRO_LOGIN_ERROR);
		                        finish();
		                        goIntro();
		                    } else {
		                        storeConfig();
		                        // Written after storeConfig, so the flag is set only once the
		                        // values are stored, and before OK is posted.
		                        mPrefs.setPreferenceStringValue("config100", "1");
		                        handler.sendEmptyMessage(INTRO_LOGIN_OK);
		                        finish();
		                        goIntro();
		                    }
		                }
		          };
		          t.start();
			}
	
	/**
	 * Replaces JavaScript alert and confirm with app dialogs titled Portal. Returning true tells
	 * the WebView the app handles the dialog, so every path must call confirm or cancel on the
	 * JsResult, or the page's script stays blocked.
	 */
	private class SudaWebChromeClient extends WebChromeClient {
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message,  JsResult result) {
			final JsResult finalRes = result;
			// Not cancelable, so OK, which confirms, is the only way to close it.
			new AlertDialog.Builder(view.getContext()).setTitle("Portal")
			.setMessage(message).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finalRes.confirm();
						}
					}).setCancelable(false).create().show();
			return true;
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result){
			// OK confirms, so the page's confirm returns true; Cancel cancels, giving false.
			final JsResult finalRes = result;
			new AlertDialog.Builder(view.getContext()).setTitle("Portal")
			.setMessage(message).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finalRes.confirm();
						}
					}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finalRes.cancel();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Back or a tap outside the dialog reports false too.
							finalRes.cancel();
						}
					}).create().show();

			return true;
		}
	}
	
	/**
	 * Routes navigation: command links are handled in the app, and all other links load in this
	 * same WebView, not an external browser.
	 */
	class SudaWebClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String Url) {
			Log.d(THIS_FILE,"URL LOAD : " + Url);
			// In QNA mode every page navigation opens a new progress dialog in place of the last
			// one; onPageFinished dismisses it. Command links load no page, so they open none.
			if(isQNA && !Url.startsWith("xpps") && !Url.startsWith("suda")){
				mProgressDialog.dismiss();
				mProgressDialog = ProgressDialog.show(mContext,
                    "",
                    getString(R.string.please_wait),
                    false, true, ocl);
			}
			if (Url.startsWith("xpps")) {
				String cmd = Url.substring(7);
				if (cmd.startsWith("back")) {
					// back closes this screen and, for dealer launches, opens the intro.
					finish();
		                  goIntro();
					return true;
				} else if (cmd.startsWith("set")) {
					// set is ignored unless the current page's host matches the start URL's host.
					if (!isFromStartHost(view)) {
						return true;
					}
					Log.d(THIS_FILE,"COMMAND : Dealer Set : " + cmd);
					// Skips "set" plus one separator character, so cmd "set:A12" gives "A12".
					String v = cmd.substring(4);
					Log.d(THIS_FILE,"COMMAND : Dealer : " + v );
					// Stores the dealer value; getconfig then logs in again and finishes this
					// activity.
					TFGlobal.MyPrefs.setPreferenceStringValue("dealer",v);
					getconfig();
					return true;
				}
			}else if (Url.startsWith("suda")) {
				// Only suda links longer than 7 characters carry a command. The link is consumed
				// either way and never loads a page.
				if(Url.length()>7){
					String cmd = Url.substring(7);
					// These suda commands are only logged here; none of them starts a call or
					// loads a page.
					if (cmd.startsWith("http")) {
						Log.d(THIS_FILE,"COMMAND : HTTP : " + cmd);
					}else if (cmd.startsWith("register")) {
						Log.d(THIS_FILE,"COMMAND : REGISTER : " + cmd);
					}else if (cmd.startsWith("direct-call")) {
						// direct-call is 11 characters long, so substring(12) also drops one
						// separator; qualify-call is 12 and uses 13 the same way.
						String v = cmd.substring(12);
						Log.d(THIS_FILE,"COMMAND : CALL : " + v );
					}else if (cmd.startsWith("qualify-call")) {
						String v = cmd.substring(13);
						Log.d(THIS_FILE,"COMMAND : QUALIFY : " + v );
					}
				}
				return true;
			}
			// Unhandled xpps commands and ordinary links load in this view
			view.loadUrl(Url);
			return true;
		}
		
		private boolean isFromStartHost(WebView view) {
			String current = view.getUrl();
			if (current == null || startUrl == null) return false;
			String host = Uri.parse(startUrl).getHost();
			return host != null && host.equalsIgnoreCase(Uri.parse(current).getHost());
		}
		
		/**
		 * Saves the NC value from TFGlobal.mInfos as notice_code, or "0" when the lookup throws.
		 * The local NC shadows the field of the same name.
		 */
		private void storeNewInfo(){
	    	String NC="0";
	    	try{
	    		NC = TFGlobal.mInfos.getString("NC");
	    	}catch(Exception e){}
	    	mPrefs.setPreferenceStringValue("notice_code",NC);
	    }
		

		@Override
		public void onPageFinished(WebView view, String url) {
			// Closes the current dialog, whether onCreate or a QNA navigation opened it.
			mProgressDialog.dismiss();
			super.onPageFinished(view, url);
		}
	}


	/**
	 * Returning true with no items, together with the clearing in onPrepareOptionsMenu, leaves the
	 * options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	      {
	            return true;
	        }
	      @Override
	      public boolean onPrepareOptionsMenu(Menu menu) {
              if (menu != null) {
		    	menu.clear();    
              }

	    	    return true;
	      }
	

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event is handled; auto-repeats while the key is held fall through to
        // super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
	
        {
            // Normal launches just close. Push launches ask first: No closes, and Yes closes and
            // starts SudaIntro as a launcher entry.
            if(!isPush)
				finish();
			else
			{
				final Resources res = mContext.getResources();
				AlertDialog launchAlert = new AlertDialog.Builder(mContext).create();
				launchAlert.setTitle(R.string.app_name);
				launchAlert.setMessage(res.getString(R.string.launch_question));
				launchAlert.setButton2(res.getString(R.string.no),
						new android.content.DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						}
				);
				launchAlert.setButton(res.getString(R.string.yes),
						new android.content.DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
								Intent myintent =
									new Intent(mContext,
										SudaIntro.class);
                            		
									myintent.setAction(Intent.ACTION_MAIN);
									myintent.addCategory(Intent.CATEGORY_LAUNCHER);
									// NEW_TASK with RESET_TASK_IF_NEEDED starts or brings up the
									// app's task the way a launcher tap does.
									myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
										Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
									startActivity(myintent);
							}

						}
					);
					launchAlert.show();
				}

            // Back is consumed in both branches, so the default Back handling never runs for the
            // first press.
            return(true);
        }
		return(super.onKeyDown(keyCode, event));
    }
    

    @Override
    protected void onPause() {
		super.onPause();
    }
  
	  @Override
	  protected void onResume() {
		super.onResume();
	  }
	  
    /**
     * Opens SudaIntro only for dealer launches.
     */
    public void goIntro() {
    	if(isDealer){
    		// Once only: getconfig and xpps://back call this after finish(), and onDestroy again.
    		isDealer = false;
    		Intent intent = new Intent(this, SudaIntro.class);
    		startActivity(intent);
    	}
    }
	/**
	 * Also calls goIntro, so a dealer launch closed by any path still reaches the intro one time.
	 */
	protected void onDestroy() {
		super.onDestroy();
		goIntro();
	}
	
}
