/*
 * Settings screen built on GenericPrefs from the prefs_settings XML. onCreate appends current
 * values (app version, phone number, chosen list entries) to preference titles, and
 * onPreferenceChange keeps those titles current and broadcasts tab changes. A language change runs
 * on a worker thread and reports back through msgHandler, which ends by broadcasting a QUIT
 * command. getconfig does the same for a config reload through handler, and storeConfig copies
 * server values from TFGlobal.mPrefs into TFGlobal.MyPrefs with fixed fallbacks. Taps are
 * dispatched by preference key to web pages, the dialer, SMS, the market or the refill context
 * menu, and a receiver registered in onResume and removed in onPause refreshes the number title.
 */
package vn.co.meldatro.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.CallLog;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import vn.co.meldatro.R;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.RecentCallsData;
import vn.co.meldatro.utils.AppPrefs;
import vn.co.meldatro.widgets.ScrollableTab;

/**
 * Preference activity that listens to its own list preferences so their titles can show the chosen
 * label as "Title - Label".
 */
public class Setting extends GenericPrefs implements Preference.OnPreferenceChangeListener {
	/**
	 * Item ids for the refill context menu; onCreateContextMenu adds them and
	 * onContextItemSelected maps each to a RefillActivity mode.
	 */
	public static final int MENU_OPTION_SBIVN = Menu.FIRST+1;
	public static final int MENU_OPTION_MOVI = Menu.FIRST+2;
	public static final int MENU_OPTION_VINA = Menu.FIRST+3;
	public static final int MENU_OPTION_VITEL = Menu.FIRST+4;
	/**
	 * "what" codes understood by msgHandler; they reuse the values 1 to 3 of the INTRO_LOGIN codes
	 * without conflict because each set goes to its own Handler.
	 */
	private static final int ALERT_DIALOG = 1;
	private static final int ALERT_PROGRESS_START = 2;
	private static final int ALERT_PROGRESS_END = 3;
	private static final int ALERT_MESSAGE = 4;
	private static final int LANGUAGE_CHANGE_END = 5;
	/**
	 * "what" codes for handler, posted by the getconfig worker thread in the order START, then OK
	 * or ERROR.
	 */
	private static final int INTRO_LOGIN_START = 1;
	private static final int INTRO_LOGIN_OK = 2;
	private static final int INTRO_LOGIN_ERROR = 3;
	private Context mContext;
	private AppPrefs mPrefs;
	/**
	 * Progress dialog for the language change, opened by ALERT_PROGRESS_START and closed by
	 * ALERT_PROGRESS_END or LANGUAGE_CHANGE_END.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Language code picked in the confirm dialog, written on the UI thread before the worker
	 * thread that reads it is started.
	 */
	public String  lang = null;
    /**
     * Exit confirmation built by onBackPressed; kept in a field so onPause can dismiss it before
     * the window goes away.
     */
    AlertDialog Alert = null;
	private String NC;
	/**
	 * Holds the stored start_lang value after onCreate and the chosen entry index after a
	 * confirmed change; it is also used as an index into start_lang_choices.
	 */
	private int mCurLanguage;
	/**
	 * Kept so the dialog callbacks and msgHandler can still reach the language preference after
	 * onPreferenceChange has returned.
	 */
	private ListPreference mCurlistPref;
	/**
	 * List view registered for the context menu, so the "refill" tap can open that menu through
	 * openContextMenu.
	 */
	private View mlistview;
	
	
    /**
     * Both are rebuilt on every onResume and paired with the unregister in onPause.
     */
    private IntentFilter changeSettingFilter;
	private ChangeSettingReceiver changeSettingReceiver;
	
	/**
	 * Progress dialog for the config reload, separate from progressDialog so the two flows cannot
	 * dismiss each other's dialog.
	 */
	private ProgressDialog mProgressDialog;
    
   /**
    * Reads NAME from TFGlobal.mPrefs and, unless the read throws or returns "NA", sets the
    * callreport title to the fixed prefix plus the name, e.g. NAME "X" gives "<prefix> - X".
    */
   public void setDealer()
   {
 	  String DealerName = "NA";
 	  try
 	  {
 		 DealerName = TFGlobal.mPrefs.getString("NAME");
 	  }
 	  catch (Exception e)
 	  {
 		   DealerName = "NA";
 	  }
 	  
 	  if (!DealerName.equals("NA"))  
 	  {
 		 Preference e = findPreference("callreport");
 	     CharSequence title = e.getTitle();
 	     String myTitle = "대리점" + " - " + DealerName;
 	     e.setTitle(myTitle);
 		   
 	  }
   }
   
   
   @Override
   protected void onResume() 
   {
     super.onResume();
     // A new receiver is made and registered on each resume; onPause removes it, so registrations
     // never pile up across pause and resume.
     changeSettingFilter = new IntentFilter(TFGlobal.ACTION_CHANGE_SETTING);
	 changeSettingReceiver =  new ChangeSettingReceiver();
	 registerReceiver(changeSettingReceiver, changeSettingFilter);

   }

   @Override
   protected void onPause() 
   {
	  // Unregistering here matches the registration in onResume; dismissing Alert avoids leaving
	  // the exit dialog attached to a paused window.
	  unregisterReceiver(changeSettingReceiver);
	  if (Alert != null) Alert.dismiss();
      super.onPause();
   }

   
   
   protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // The "1.0" fallback stays if the package lookup throws or returns no info.
	    String version = "1.0";
        mContext = this;
	    mPrefs = TFGlobal.getAppPrefs();

		   try
		   {
			  PackageInfo info = mContext.getPackageManager().getPackageInfo( mContext.getPackageName(), 0);
	          if (info != null)
	            {
		            version = info.versionName;
	            }
	            
		   }
		   catch (Exception ex)
		   {
		   }
	    
	    
	    Preference e  = findPreference("notice");
	    NC = TFGlobal.MyPrefs.getPreferenceStringValue("notice_code");
	    String CurrentVersion = "1.0";
		try
		{
	      // Version name published by the server; any exception, such as a missing key, keeps
	      // "1.0".
	      CurrentVersion = TFGlobal.mInfos.getString("VC");
		}
		catch (Exception ex)
		{
		}
		 
		e = findPreference("version");
		// A mismatch, e.g. installed 1.2 against server 1.3, switches the version row to the
		// mypreference_new layout; equal strings keep the XML layout.
		if (!version.equals(CurrentVersion))
	    {
			e.setLayoutResource(R.layout.mypreference_new);   
	    }
	  
		  CharSequence title = e.getTitle();
	       // Appends the installed version to the XML title, e.g. "Version - 1.2".
	       String myTitle = title.toString() + " - " + version;
	       e.setTitle(myTitle);
	       
	       //Set number for UI
	       e = findPreference("mynumber");
	       title = e.getTitle();
	       String MyNumber = TFGlobal.MobileNumber;
	       
	       // A null or empty live number falls back to the stored "mynumber" value, and the stored
	       // sentinel "NA" is shown as the unknown string.
	       if (TFGlobal.MobileNumber == null)
	       {
	    	   MyNumber = TFGlobal.MyPrefs.getPreferenceStringValue("mynumber");
	    	   if (MyNumber.equals("NA"))
	    	   {
	    		   MyNumber = getString(R.string.unknown); 
	    	   }
	       }
	       else if (TFGlobal.MobileNumber.equals(""))
	    	   {
	    	       MyNumber = TFGlobal.MyPrefs.getPreferenceStringValue("mynumber");
		    	   if (MyNumber.equals("NA"))
		    	   {
		    		   MyNumber = getString(R.string.unknown); 
		    	   }
	    	   }
	
		   
	       myTitle = getString(R.string.prefs_mynumber) + " - " + MyNumber;
	       e.setTitle(myTitle);

	       e = findPreference("start_screen");
	       e.setOnPreferenceChangeListener(this);
	       title = getString(R.string.prefs_start);
	   	   // Stored integer that has to match one of the start_screen_choices_values entries for
	   	   // the title to get a label.
	   	   int start_tab = TFGlobal.MyPrefs.getPreferenceIntegerValue("start_screen");

	       String[] stringArray = mContext.getResources().getStringArray(R.array.start_screen_choices);
	       String[] intArray = mContext.getResources().getStringArray(R.array.start_screen_choices_values);
	       
	       // The values and labels arrays are parallel: each value is parsed to an int and, on a
	       // match, the label at the same index is appended. With values {"0","1","2"} and a
	       // stored 1, label [1] is used; with no match the XML title stays.
	       for (int i=0; i<intArray.length; i++)
	       {	        	
	    	  if (Integer.parseInt(intArray[i]) == start_tab)
	    	  {
	    		myTitle = title.toString() + " - " +  stringArray[i];
		        e.setTitle(myTitle);
		        break;
	    	  }
	       }
	       
	       
	       


	       e = findPreference("phone_dial");
	       e.setOnPreferenceChangeListener(this);
	       title = getString(R.string.phone_dial);
	   	   // Same parallel-array lookup as for start_screen, here for the dial choice.
	   	   int dial = TFGlobal.MyPrefs.getPreferenceIntegerValue("phone_dial");

	       stringArray = mContext.getResources().getStringArray(R.array.phone_dial_choices);
	       intArray = mContext.getResources().getStringArray(R.array.phone_dial_values);
	       
	       for (int i=0; i<intArray.length; i++)
	       {	        	
	    	  if (Integer.parseInt(intArray[i]) == dial)
	    	  {
	    		myTitle = title.toString() + " - " +  stringArray[i];
		        e.setTitle(myTitle);
		        break;
	    	  }
	       }
	       
	       
	       e = findPreference("phone_background");
	       e.setOnPreferenceChangeListener(this);
	       title = getString(R.string.phone_background);
	   	   // Same lookup for the dial background choice.
	   	   int bg = TFGlobal.MyPrefs.getPreferenceIntegerValue("phone_background");

	       stringArray = mContext.getResources().getStringArray(R.array.phone_background_choices);
	       intArray = mContext.getResources().getStringArray(R.array.phone_background_values);
	       
	       for (int i=0; i<intArray.length; i++)
	       {	        	
	    	  if (Integer.parseInt(intArray[i]) == bg)
	    	  {
	    		myTitle = title.toString() + " - " +  stringArray[i];
		        e.setTitle(myTitle);
		        break;
	    	  }
	       }
	       
	       e = findPreference("start_lang");
	       // The language row may be absent from the XML, so it is handled only when found.
	       if (e != null)
	       {
		       e.setOnPreferenceChangeListener(this);
		       title = getString(R.string.prefs_start_lang);
		   	   int lang = TFGlobal.MyPrefs.getPreferenceIntegerValue("start_lang");
		   	   // Remembered so onPreferenceChange can tell whether a new choice differs and the
		   	   // "no" button can restore it.
		   	   mCurLanguage = lang;
		       stringArray = mContext.getResources().getStringArray(R.array.start_lang_choices);
		       intArray = mContext.getResources().getStringArray(R.array.start_lang_choices_values);
		       for (int i=0; i<intArray.length; i++)
		       {	        	
		    	  if (Integer.parseInt(intArray[i]) == lang)
		    	  {
		    		myTitle = title.toString() + " - " +  stringArray[i];
			        e.setTitle(myTitle);
			        break;
		    	  }
		       }
		   }
	      
	       // Needed before the "refill" row calls openContextMenu on this view.
	       mlistview = getListView();
	       registerForContextMenu(mlistview);
	     
	       
	}

	@Override
	protected void beforeBuildPrefs()
	{
		  super.beforeBuildPrefs();
	}

	@Override
	protected void onDestroy() {
	   super.onDestroy();
	}



	@Override
	protected void afterBuildPrefs()
	{
		  super.afterBuildPrefs();
	}

	/**
	 * Resource that GenericPrefs inflates into this screen.
	 */
	@Override    protected int getXmlPreferences() {        return R.xml.prefs_settings;    }

	@Override    protected void updateDescriptions() {    }

	/**
	 * Returns true without adding items; onPrepareOptionsMenu also clears the menu, so the options
	 * menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (menu != null)        menu.clear();
        return true;
    }
	
	/**
	 * Runs on the getconfig worker thread after a successful login. It copies server values from
	 * TFGlobal.mPrefs into TFGlobal.MyPrefs, and each value falls back on a fixed default when its
	 * read throws.
	 */
	private void storeConfig()
	{
		  String AC = "1718";
		  try
		  {
			 // Default access code, also used for any AC-prefixed key whose own read fails.
			 AC = TFGlobal.mPrefs.getString("AC");
		  }
		  catch (Exception e)
		  {
			   AC = "1718";
		  }
		
		  
		   // Every key whose first two characters are "AC" is copied under the same name, e.g.
		   // "AC1" and "AC2" land as "AC1" and "AC2" in MyPrefs.
		   Iterator<?> keys = TFGlobal.mPrefs.keys();
		    while( keys.hasNext() )
		    {
		      String key = (String)keys.next();
		      if  (key.substring(0, 2).equals("AC"))	      {
		        String MyAC ;
		        try
		        {
		          MyAC = TFGlobal.mPrefs.getString(key);
		        }
		        catch (Exception e1)
		        {
		           MyAC = AC;
		        }
		        TFGlobal.MyPrefs.setPreferenceStringValue(key, MyAC);
		      }
		    
		   }
		  	  // Written after the loop, so "access_code" always holds the main AC value even when
		  	  // an AC-prefixed key shares that name.
		  	  TFGlobal.MyPrefs.setPreferenceStringValue("access_code", AC); 
		  
		  //CallCenter
		   	  String CC = "0800000001|0800000002";
			  try
			  {
				  CC = TFGlobal.mPrefs.getString("CC");
			  }
			  catch (Exception e)
			  {
				  CC = "0800000001|0800000002";
			  }
			  // Pipe-separated number list; the "cc" row later splits it on "|".
			  TFGlobal.MyPrefs.setPreferenceStringValue("callcenter", CC); 
		  	  
		   
	    	  // Each page address below is read from its own server key and stored under a *_url
	    	  // key, keeping the literal default when the key is missing.
	    	  String url = "http://portal.example/mdocs/hnotice.php";
			  try
			  {
				 url = TFGlobal.mPrefs.getString("NOTICE");
			  }
			  catch (Exception e)
			  {
				  url = "http://portal.example/mdocs/hnotice.php";
			  }
			  
			  TFGlobal.MyPrefs.setPreferenceStringValue("notice_url", url); 
			  
	    
		  
	    	 url = "http://portal.example/mdocs/service.php";
			  try
			  {
				 url = TFGlobal.mPrefs.getString("HELP");
			  }
			  catch (Exception e)
			  {
				  url = "http://portal.example/mdocs/service.php";
			  }
			  
			  TFGlobal.MyPrefs.setPreferenceStringValue("help_url", url); 
			  
	    	 url = "market://details?id=vn.co.meldatro";
			  try
			  {
				 url = TFGlobal.mPrefs.getString("VERSION");
			  }
			  catch (Exception e)
			  {
				  url = "market://details?id=vn.co.meldatro";
			  }
			  
			  TFGlobal.MyPrefs.setPreferenceStringValue("version_url", url); 
		  
	    	 url = "http://portal.example/mdocs/agreement.php";
			  try
			  {
				 url = TFGlobal.mPrefs.getString("UA");
			  }
			  catch (Exception e)
			  {
				  url = "http://portal.example/mdocs/agreement.php";
			  }
			  
			  TFGlobal.MyPrefs.setPreferenceStringValue("agreement_url", url); 
		  
	    	 url = "http://portal.example/mdocs/hfaq.php";
			  try
			  {
				 url = TFGlobal.mPrefs.getString("FAQ");
			  }
			  catch (Exception e)
			  {
				  url = "http://portal.example/mdocs/hfaq.php";
			  }
			  
			  TFGlobal.MyPrefs.setPreferenceStringValue("faq_url", url); 
			  
	    	 url = "http://portal.example/?mid=qna";
			  try
			  {
				 url = TFGlobal.mPrefs.getString("QNA");
			  }
			  catch (Exception e)
			  {
				  url = "http://portal.example/?mid=qna";
			  }
			  
			  TFGlobal.MyPrefs.setPreferenceStringValue("qna_url", url); 
			  
	}
	


	 
	/**
	 * Adds up this month's outgoing call time from the system call log and from the app's own
	 * database, then shows both totals in seconds split into minutes and seconds.
	 */
	public void showCallReport()
	 {
				   java.util.Calendar cal = java.util.Calendar.getInstance();
				   int year = cal.get(Calendar.YEAR);
				   int month = cal.get(Calendar.MONTH);
				   // Moves the calendar to day 1 of the current month at 00:00:00.000 local time;
				   // the range runs from there to now.
				   cal.set(year,month,1,0,0,0);
				   cal.set(Calendar.MILLISECOND, 0);
		
		           long TotalDur = 0;
		           long TotalIntDur = 0;
				   
		            Date dateStart = cal.getTime();                                                                            
	  			    Date dateEnd = new Date();
	  			    long milisecStart = dateStart.getTime();
	  			    long milisecEnd = dateEnd.getTime();
	  			    
		           
		           String[] ss = {android.provider.CallLog.Calls.DURATION,
		       		               android.provider.CallLog.Calls.DATE,  
		       		              };

		          // Keeps only outgoing calls with a duration above zero whose date falls inside
		          // the range; the type and both bounds are passed as selection arguments, and
		          // rows come newest first.
		          Cursor mCursor= this.mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "duration > 0 AND " +
		       	              android.provider.CallLog.Calls.TYPE + "= ?" +  " AND (" + android.provider.CallLog.Calls.DATE + " BETWEEN ?"
		       	              + " AND ? )" ,new String[] {String.valueOf(CallLog.Calls.OUTGOING_TYPE), Long.toString(milisecStart),Long.toString(milisecEnd)}, android.provider.CallLog.Calls.DATE + " DESC");
		           while ((mCursor != null) && (mCursor.moveToNext())) 
		           {
		           		// Durations come back as strings of seconds and are parsed before summing.
		           		long duration =Integer.parseInt(mCursor.getString(mCursor.getColumnIndex(CallLog.Calls.DURATION)));
		           		TotalDur+= duration;
		           }
		           
		           mCursor.close();
		 
					   DBManager mDatabase = new DBManager(this);
					   mDatabase.open();
					   // App-recorded outgoing calls in the same millisecond range, summed from
					   // the FIELD_DURATION column.
					   mCursor = mDatabase.getIntOutgoningRecentCalls(milisecStart,milisecEnd);
					   while ((mCursor != null) && (mCursor.moveToNext())) 
				       {
				             long duration =Integer.parseInt(mCursor.getString(mCursor.getColumnIndex(RecentCallsData.FIELD_DURATION)));
				             TotalIntDur+= duration;
	    	           } 

					   // The cursor is closed before the database so nothing reads from a closed
					   // connection.
					   mCursor.close();
					   mDatabase.close();
		           
				   // convert to minute + second
				   
				   long minA = TotalDur/60;
				   long secA = TotalDur % 60;
				   
				   // Same minute and second split as above, for the app-recorded total.
				   long minB = TotalIntDur/60;
				   long secB = TotalIntDur % 60;
				   
				   // Each total is shown as minutes then seconds, e.g. 3725 seconds gives 62 and
				   // 5, followed by the usage description.
				   String Message = getString(R.string.usage_hp) + Long.toString(minA) + getString(R.string.mininute) + Long.toString(secA) + getString(R.string.second) +
							        "\n\n" +  getString(R.string.usage_int_free) + Long.toString(minB) + getString(R.string.mininute) + Long.toString(secB) + getString(R.string.second) +
							        "\n\n" +  getString(R.string.usage_desc);
					   
				       AlertDialog ReportAlert = new AlertDialog.Builder(mContext).create();
				       ReportAlert.setTitle(getString(R.string.this_month_usage));
				       ReportAlert.setMessage(Message);

				       // The button only closes the dialog; nothing else happens on confirm.
				       ReportAlert.setButton(getString(R.string.confirm), new DialogInterface.OnClickListener() 
				       {
				           public void onClick(DialogInterface dialog, int which)
				           {
				           	
				        	   
				           }
				       });
			
				      
				 ReportAlert.show();

	 }

	 
    /**
     * Tells the tab host whether there is new info: NEW_INFO is 1 for true and 2 for false, sent
     * with ACTION_CHANGE_TAB.
     */
    public void setNewInfo(Boolean newInfo)
    {
   	    Intent intent = new Intent();
		intent.setAction(ScrollableTab.ACTION_CHANGE_TAB);
	    if (newInfo)
	    	intent.putExtra(ScrollableTab.NEW_INFO, 1);
	    else 
	    	intent.putExtra(ScrollableTab.NEW_INFO, 2);
	    sendBroadcast(intent);
    }

	/**
	 * Always returns true, so the new value is saved in every branch. For start_lang the save
	 * happens before the user answers the dialog, and the "no" button writes the old index back.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Update the summary to match the new value
	    String key = preference.getKey();
	    if (key.equals("start_screen"))
	    {	    	
	    	ListPreference listPref = (ListPreference) preference;
		    // Index of the new value among the preference entries; it is used on the matching
		    // resource choices array, so that array has to be in the same order as the preference
		    // entries.
		    int idx = listPref.findIndexOfValue((String) newValue);
	        CharSequence title = getString(R.string.prefs_start);
	        String[] stringArray = mContext.getResources().getStringArray(R.array.start_screen_choices);
	        String myTitle = title.toString() + " - " + stringArray[idx];
	        listPref.setTitle(myTitle);
	    }
	    else if (key.equals("phone_dial"))
	    {	    	
	    	ListPreference listPref = (ListPreference) preference;
		    int idx = listPref.findIndexOfValue((String) newValue);
	        CharSequence title = getString(R.string.phone_dial);
	        String[] stringArray = mContext.getResources().getStringArray(R.array.phone_dial_choices);
	        String myTitle = title.toString() + " - " + stringArray[idx];
	        listPref.setTitle(myTitle);
	    }
	    
	    else if (key.equals("phone_background"))
	    {	    	
	    	ListPreference listPref = (ListPreference) preference;
		    int idx = listPref.findIndexOfValue((String) newValue);
	        CharSequence title = getString(R.string.phone_background);
	        String[] stringArray = mContext.getResources().getStringArray(R.array.phone_background_choices);
	        String myTitle = title.toString() + " - " + stringArray[idx];
	        listPref.setTitle(myTitle);
	        
	        // Entry 1 asks the user to pick a photo: the broadcast switches to tab 2 and sets
	        // CHANGE_DIAL_BACKGROUND. Any other entry only switches to tab 2.
	        if (idx == 1)
	        {
	        	   Toast t = Toast.makeText(this, R.string.move_select_photo, Toast.LENGTH_SHORT);
			       t.show();
			       Intent intent = new Intent();
			       intent.setAction(ScrollableTab.ACTION_CHANGE_TAB);
			       intent.putExtra(ScrollableTab.CURRENT_TAB_INDEX, 2);
			       intent.putExtra(ScrollableTab.CHANGE_DIAL_BACKGROUND, true);
			       sendBroadcast(intent);
	        }
	        else
	        {
	        	 Intent intent = new Intent();
	 		     intent.setAction(ScrollableTab.ACTION_CHANGE_TAB);
	 		     intent.putExtra(ScrollableTab.CURRENT_TAB_INDEX, 2);
	 		     sendBroadcast(intent);
	        }
	        
	    }

	    else if (key.equals("start_lang"))
	    {	    	
	    	mCurlistPref = (ListPreference) preference;
		    final int idx = mCurlistPref.findIndexOfValue((String) newValue);
		    // Choosing the language already in effect shows no dialog.
		    if (mCurLanguage != idx)
		    {
		    	 Resources res = mContext.getResources();
			     AlertDialog msgDialog = new AlertDialog.Builder(mContext).create();
		         msgDialog.setTitle(R.string.opt_apply_lang_title);
		         msgDialog.setMessage(res.getString(R.string.opt_apply_lang_kr));
		         msgDialog.setButton(res.getString(R.string.yes),  new DialogInterface.OnClickListener()
		         {
		           public void onClick(DialogInterface dialog, int which)
		           {
		        	   // Updated before the worker starts, so LANGUAGE_CHANGE_END builds the title
		        	   // from the new index.
		        	   mCurLanguage = idx;
		        	   // Index 1 selects "kr"; every other index selects "en".
		        	   if (idx == 1) lang = "kr";
		        	   else lang = "en";
		        	   
		        	   // arg1 and arg2 carry string resource ids for the progress title and
		        	   // message.
		        	   msgHandler.sendMessage(msgHandler.obtainMessage(ALERT_PROGRESS_START,R.string.setting_change_lang, R.string.setting_change_lang_desc));
		        	   // changeLang runs off the UI thread; it reports only through msgHandler,
		        	   // because dialogs and preferences may only be touched on the main thread.
		        	   Thread t = new Thread()
		        	   {
		                   public void run()
		                   {
		                      int rs = TFGlobal.changeLang(Setting.this, lang);
		                      // A negative result counts as failure: the progress dialog is closed
		                      // first, then an error dialog with a resource-id message is shown.
		                      if (rs < 0)
		                      {
		                    	 
		                    	  msgHandler.sendEmptyMessage(ALERT_PROGRESS_END);
		                    	  msgHandler.sendMessage(msgHandler.obtainMessage(ALERT_DIALOG, R.string.setting_change_lang_error,0));
		                      }
		                      else
		                      {
                       	          msgHandler.sendEmptyMessage(LANGUAGE_CHANGE_END);
                    	      }		                    
		                   }
		               };
		               t.start();	
		         	   	                   	                  
		           }
		           });

		           // Puts back the title and stored value for mCurLanguage, since the rejected
		           // value was already saved when onPreferenceChange returned true.
		           msgDialog.setButton2(res.getString(R.string.no),  new DialogInterface.OnClickListener()
		           {
		                 public void onClick(DialogInterface dialog, int which)
		                 {
		                	 CharSequence title = getString(R.string.prefs_start_lang);
		                     String[] stringArray = mContext.getResources().getStringArray(R.array.start_lang_choices);
		                     String myTitle = title.toString() + " - " + stringArray[mCurLanguage];
		                     mCurlistPref.setTitle(myTitle);
		                     mCurlistPref.setValueIndex(mCurLanguage);
		                  	    
		                  	        
		                 }
		                 });

		           msgDialog.show();
		    }    
		  
	    }
	    
		return true;
	}
	
    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread even
     * for messages posted by worker threads.
     */
    private Handler msgHandler = new Handler()
	{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case ALERT_DIALOG:
				       AlertDialog.Builder msgDialog = new AlertDialog.Builder(Setting.this);
		               msgDialog.setTitle(mContext.getString(R.string.app_name));
		               
		               // A String in obj takes precedence; otherwise arg1 is read as a string
		               // resource id.
		               if (msg.obj != null) 
		            	   msgDialog.setMessage((String)msg.obj);
		               else
		                  msgDialog.setMessage(msg.arg1);
		               
		               msgDialog.setIcon(R.drawable.icon);
 		               msgDialog.show();
					break;
				case ALERT_MESSAGE:
					   if (msg.obj != null) 
		            	   Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_LONG).show();
				      else
				      {
				    	  // With no obj, an arg1 of 0 means there is nothing to show.
				    	  if (msg.arg1 != 0)
				    		  Toast.makeText(mContext, msg.arg1, Toast.LENGTH_LONG).show();
				      }    
		          break;
				case ALERT_PROGRESS_START:
					// arg1 and arg2 are string resource ids for the title and message; the dialog
					// cannot be cancelled.
					progressDialog = ProgressDialog.show(mContext,
							mContext.getResources().getString(msg.arg1),
							mContext.getResources().getString(msg.arg2),
							false);
					progressDialog.show();
					break;

				case ALERT_PROGRESS_END:
					if (progressDialog != null)
					progressDialog.dismiss();
					break;
				
					// Closes the progress dialog, sets the title to the new language and
					// broadcasts a QUIT command; receivers have to read the extra under the exact
					// key used here.
					case LANGUAGE_CHANGE_END:
						if (progressDialog != null)
						progressDialog.dismiss();
						 CharSequence title = getString(R.string.prefs_start_lang);
					     String[] stringArray = mContext.getResources().getStringArray(R.array.start_lang_choices);
					     String myTitle = title.toString() + " - " + stringArray[mCurLanguage];
					     mCurlistPref.setTitle(myTitle);
					     //kill all the current app
						   Intent intent = new Intent("vn.co.meldatro.COMMAND");
					       intent.putExtra("commnad", "QUIT");
					       sendBroadcast(intent);
						break;
                 }
				
			}
	 };

	 /**
	  * Drives the progress dialog and result toasts for getconfig; messages from one worker thread
	  * arrive in the order sent, so START creates mProgressDialog before OK or ERROR dismisses it.
	  */
	 private Handler handler = new Handler()
		{
			@Override
			public void
	    handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case INTRO_LOGIN_START:
				
				// The dialog is cancelable, so back closes it and shows a toast; the login thread
				// keeps running, and its later OK or ERROR message dismisses the dialog again.
				DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener()
                {

                 @Override
                 public void onCancel(DialogInterface arg0)
                 {
                        mProgressDialog.dismiss();
                        Toast t = Toast.makeText(Setting.this, R.string.stop_loading, Toast.LENGTH_LONG);
                        t.show();
                 }

                };
               mProgressDialog = ProgressDialog.show(mContext, getString(R.string.env), getString(R.string.env_reading), false, true, ocl);
               break;


                case INTRO_LOGIN_OK:
                		mProgressDialog.dismiss();
                        Toast t = Toast.makeText(Setting.this, R.string.save_config, Toast.LENGTH_LONG);
                        t.show();
                        break;
                  case INTRO_LOGIN_ERROR:
                		mProgressDialog.dismiss();
                		t = Toast.makeText(Setting.this, R.string.loading_notok, Toast.LENGTH_LONG);
                        t.show();

				}
	 	}
	 };


	 /**
	  * Logs in on a worker thread with empty credentials. On a non-negative result it stores the
	  * fetched config, then sets the "config100" flag to "1", then reports OK, so the flag is only
	  * set after the values are saved.
	  */
	 public void getconfig()
	 {
		 Thread t = new Thread()
		 {
		         public void run()
		         {

		                handler.sendEmptyMessage(INTRO_LOGIN_START);
		                int rs = TFGlobal.login(mContext, "", "");

		                if (rs < 0)
		                {
		                        handler.sendEmptyMessage(INTRO_LOGIN_ERROR);
		                }
		                else
		                {
		                     storeConfig();
	                         TFGlobal.MyPrefs.setPreferenceStringValue("config100", "1");
		                     handler.sendEmptyMessage(INTRO_LOGIN_OK);

		                }
		         }
		};
		t.start();
	    }

	
	 
	/**
	 * Dispatches a tap by preference key and always passes the tap on to the superclass
	 * afterwards. A key that matches no branch gets only the default handling.
	 */
	@Override
	public boolean
	    onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
	        String key = preference.getKey();
	        
	        if (key.equals("order"))
	        {
	        	        // Opens an SMS composer to a fixed number with a prefilled body.
	        	        String strnum = "8200";
		    	        Uri smsuri = Uri.parse("sms:"+ strnum);
		    	        Intent sendIntent = new Intent( android.content.Intent.ACTION_SENDTO, smsuri);
		    	        sendIntent.putExtra("sms_body", "DK service\n");
		    	        startActivityForResult(sendIntent, 0);
	  	    }
	    
            else if (key.equals("refill"))
            {
            	// Shows the refill menu built in onCreateContextMenu; the choice is handled in
            	// onContextItemSelected.
            	openContextMenu(mlistview);

            }     
            
            else if (key.equals("callreport"))
            {
	  	         // Fixed dealer page shown in MyWebView under the same title prefix that setDealer
	  	         // uses.
	  	         Intent intent1 = new Intent(this, MyWebView.class);
	  	         String url = "http://dealer.example/provision/SBIDealer.php"; 
	  			 intent1.putExtra("start_url", url);
	  			 intent1.putExtra("title", "대리점");
	  			 startActivity(intent1);
            }
            else if (key.equals("getcofing"))
            {
	  	         // Reached only through the key spelled "getcofing", so the XML key has to match
	  	         // that spelling.
	  	         getconfig();
	        }
        
	        else if (key.equals("mynumber")) 
	        {
	        	// Every branch calls setMyNumberInternal; the title is refreshed later by
	        	// ChangeSettingReceiver when ACTION_CHANGE_SETTING arrives.
	        	if (TFGlobal.MobileNumber == null)
	 	       {
	        		TFGlobal.setMyNumberInternal(mContext);
	 	       }
	 	       else if (TFGlobal.MobileNumber.equals(""))
	 	    	   {
	        		 	TFGlobal.setMyNumberInternal(mContext);
	 	    	   }
	 	       else
	 	       {
	 	    	   TFGlobal.setMyNumberInternal(mContext);
	 	       }
	        }
            else if (key.equals("notice"))
	        {
		  	         // The page address comes from the NOTICE key and keeps the literal default if
		  	         // the read throws.
		  	         Intent intent1 = new Intent(this, MyWebView.class);
		  	         String url = "http://portal.example/mdocs/hnotice.php"; 
		  	         try
		  	         {
		  	         url = TFGlobal.mPrefs.getString("NOTICE");
		  	        }
		  	         catch (Exception e1)
		  	         {
		  	         }
		  			 intent1.putExtra("start_url", url);
		  			 intent1.putExtra("title", getString(R.string.settings_notice));
		  			 startActivity(intent1);
	        }
	        
	        else if (key.equals("faq"))
	        {
		  	         Intent intent1 = new Intent(this, MyWebView.class);
		  	         String url = "http://portal.example/mdocs/hfaq.php"; 
		  	         try
		  	         {
		  	         url = TFGlobal.mPrefs.getString("FAQ");
		  	        }
		  	         catch (Exception e1)
		  	         {
		  	         }
		  			 intent1.putExtra("start_url", url);
		  			 intent1.putExtra("title", getString(R.string.settings_FAQ));
		  			 startActivity(intent1);
	        }
	        else if (key.equals("qna"))
	        {
		  	         Intent intent1 = new Intent(this, MyWebView.class);
		  	         String url = "http://portal.example/?mid=qna"; 
		  	         try
		  	         {
		  	         url = TFGlobal.mPrefs.getString("QNA");
		  	        }
		  	         catch (Exception e1)
		  	         {
		  	         }
		  			 intent1.putExtra("start_url", url);
		  			 intent1.putExtra("title", getString(R.string.settings_QNA));
		  			 startActivity(intent1);
	        }

            else if (key.equals("cc"))
            {
            	String CC = "0800000001|0800000002";
            	try
            	{
            	   CC = TFGlobal.mPrefs.getString("CC");
            	}
            	catch (Exception e1)
            	{
            	}
            	// split takes a regex, so the pipe is escaped; "A|B" gives two choices, and the
            	// tapped one is passed to MyDialer as DNID with the CC flag set.
            	final String[] items = CC.split("\\|");
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(getString(R.string.hochimin_cc));
    			builder.setItems(items, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int item) {
    				Intent intent = new Intent(Setting.this, MyDialer.class);
    				intent.putExtra("CC", true);
                	intent.putExtra("DNID", items[item]);
                	intent.putExtra("NAME", getString(R.string.dial_cc));	               
                	startActivity(intent);
    		        	    }
    		    });

    			AlertDialog alert = builder.create();
    			alert.show();
            }
            
            else if (key.equals("ivrlang"))
            {
            	// The stored language string is appended to the fixed prefix, e.g. a stored "1"
            	// dials "*1021".
            	String start_lang = TFGlobal.MyPrefs.getPreferenceStringValue("start_lang");
            	Intent intent = new Intent(this, MyDialer.class);
            	intent.putExtra("DNID", "*102" + start_lang);
            	intent.putExtra("NAME", getString(R.string.prefs_start_ivr_lang));
            	startActivity(intent);
            }
            
            else if (key.equals("cc1"))
            {
            	String CC = "0800000003|0800000004";
            	try
            	{
            	   CC = TFGlobal.mPrefs.getString("CC1");
            	}
            	catch (Exception e1)
            	{
            	}
            	// Same choice dialog as "cc", fed from the CC1 key with its own defaults and
            	// title.
            	final String[] items = CC.split("\\|");
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(getString(R.string.hanoi_cc));
    			builder.setItems(items, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int item) {
    				Intent intent = new Intent(Setting.this, MyDialer.class);
    				intent.putExtra("CC", true);
                	intent.putExtra("DNID", items[item]);
                	intent.putExtra("NAME", getString(R.string.dial_cc));	               
                	startActivity(intent);
    		        	    }
    		    });

    			AlertDialog alert = builder.create();
    			alert.show();
            }
            
            else if (key.equals("balance"))
            {
            	// Dials a fixed code through MyDialer, labelled with the balance string.
            	Intent intent = new Intent(this, MyDialer.class);
            	intent.putExtra("DNID", "*101");
            	intent.putExtra("NAME", getString(R.string.balance));
            	startActivity(intent);
            }
            
            else if (key.equals("help"))
	        {
		  	         Intent intent1 = new Intent(this, MyWebView.class);
		  	         String url = "http://portal.example/mdocs/service.php"; 
		  	         try
		  	         {
		  	         url = TFGlobal.mPrefs.getString("HELP");
		  	        }
		  	         catch (Exception e1)
		  	         {
		  	         }
		  			 intent1.putExtra("start_url", url);
		  			 intent1.putExtra("title", getString(R.string.settings_help));
		  			 startActivity(intent1);
	        }
		  	         
	        else if (key.equals("version"))
	        {
		        // Market address from VERSION, opened with ACTION_VIEW so the system picks the app
		        // that handles it.
		        String url = "market://details?id=vn.co.meldatro"; 
     	         try
     	         {
     	         url = TFGlobal.mPrefs.getString("VERSION");
     	        }
    	         catch (Exception e1)
    	         {
    	         }
		  	         
		  	     Intent intent1 = new Intent(Intent.ACTION_VIEW);
		  	     intent1.setData(Uri.parse(url));
		  	     startActivity(intent1);  
	        }

            else if (key.equals("about"))
            {
            	  Intent intent1 = new Intent(this, MyWebView.class);
	  	         String url = "http://portal.example/mdocs/agreement.php"; 
	  	         try
	  	         {
	  	         url = TFGlobal.mPrefs.getString("UA");
	  	        }
	  	         catch (Exception e1)
	  	         {
	  	         }
	  			 intent1.putExtra("start_url", url);
	  			 intent1.putExtra("title", getString(R.string.settings_about));
	  			 startActivity(intent1);
            }

            else if (key.equals("service_list"))
            {
                // Opens CountryList in mode 0 with the country-list title.
                Intent intent1 = new Intent(this, CountryList.class);
            	intent1.putExtra("mode", 0);
	  			intent1.putExtra("title", getString(R.string.settings_view_country));
	  			startActivity(intent1);
	  	         
            }
    		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	 /**
	  * Inner class so it can reach findPreference; it changes the title only when a live number
	  * exists, and it uses the phone_number label, not the prefs_mynumber label that onCreate
	  * uses.
	  */
	 public class ChangeSettingReceiver extends BroadcastReceiver
	 {
	       @Override
	       public void onReceive(Context context, Intent intent)
	        {
	    	     
	    	 if (TFGlobal.MobileNumber != null)
   		        {
	    		   Preference e = findPreference("mynumber");
		           CharSequence title = e.getTitle();
		           String MyNumber = TFGlobal.MobileNumber;
 		           String myTitle = getString(R.string.phone_number) + " - " + MyNumber;
 		           e.setTitle(myTitle);
   		        }
	    	 
	         }
	 }

	 @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		key.equalsIgnoreCase("auto_login");
		
		// Forwards every change so GenericPrefs can handle it.
		super.onSharedPreferenceChanged(sharedPreferences, key);
	}
	
	/**
	 * Back goes through the exit confirmation instead of closing the screen directly; returning
	 * true stops the default back handling.
	 */
	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event)
 	{
 		switch (keyCode)
 		{
 		case KeyEvent.KEYCODE_BACK:
 			onBackPressed();
 			return true;
 		}

 		return super.onKeyDown(keyCode, event);
 	}
	
	/**
	 * Builds the exit dialog in Alert. "No" only closes it; "yes" cancels the notification posted
	 * under id 100 and finishes the activity.
	 */
	public void onBackPressed()
	{
	     Resources res = mContext.getResources(); 
	     Alert = new AlertDialog.Builder(mContext).create();
	     Alert.setTitle(R.string.app_name);
	     Alert.setMessage(res.getString(R.string.exit_question));
	     Alert.setButton2(res.getString(R.string.no),  new DialogInterface.OnClickListener()
	     {
	          public void onClick(DialogInterface dialog, int which)
	          {
	                 
	      
	          }
		});

	    Alert.setButton(res.getString(R.string.yes),  new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	NotificationManager notificationManager;
	        	notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	     	    notificationManager.cancel(100);
	     	    finish();
	        }
	        
	    });
		
		Alert.show();
	        
	}
	
	/**
	 * Maps each refill item to RefillActivity with its own title and mode 0 to 3, e.g.
	 * MENU_OPTION_VINA starts mode 2. It returns true for any id, including ids with no case.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
	 	switch (item.getItemId())
	 	{
            case MENU_OPTION_SBIVN:
                Intent sbivnIntent = new Intent(this, RefillActivity.class);
                sbivnIntent.putExtra("title", getString(R.string.refill_meldatro));
                sbivnIntent.putExtra("mode",  0);
                startActivity(sbivnIntent);
            	break;
           case MENU_OPTION_MOVI:
        	   Intent moviIntent = new Intent(this, RefillActivity.class);
               moviIntent.putExtra("title", getString(R.string.refill_movi));
               moviIntent.putExtra("mode",  1);
               startActivity(moviIntent);
           	break;
           case MENU_OPTION_VINA:
        	   Intent vinaIntent = new Intent(this, RefillActivity.class);
               vinaIntent.putExtra("title", getString(R.string.refill_vina));
               vinaIntent.putExtra("mode",  2);
               startActivity(vinaIntent);
           	break;
           case MENU_OPTION_VITEL:
        	   Intent vitelIntent = new Intent(this, RefillActivity.class);
               vitelIntent.putExtra("title", getString(R.string.refill_vietel));
               vitelIntent.putExtra("mode",  3);
               startActivity(vitelIntent);
           	break;
	   }
	   return true;
 }
	
	

   /**
    * Builds the refill menu opened by the "refill" row; the item ids have to match the cases in
    * onContextItemSelected.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
           // Always call super class when constructing your context menu.
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.setHeaderTitle(R.string.dialer_opt_refill);
	        menu.add(0, MENU_OPTION_SBIVN, 0, R.string.dialer_opt_refill_sbivn);
	        menu.add(0, MENU_OPTION_MOVI, 0, R.string.dialer_opt_refill_movi);
	        menu.add(0, MENU_OPTION_VINA, 0, R.string.dialer_opt_refill_vina);
	        menu.add(0, MENU_OPTION_VITEL, 0, R.string.dialer_opt_refill_vitel);
   }
   
}
