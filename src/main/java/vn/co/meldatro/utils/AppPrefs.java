/*
 * Wraps the app's default SharedPreferences with typed setters and getters, backed by in-code
 * default tables for string, boolean and float keys. A getter returns the stored value or the
 * table default for that key, and returns null when the key is in none of the tables. A key must
 * therefore be added to the matching map before its getter yields anything. Integers are stored as
 * strings, so the int setter and getter go through the string table. resetAllDefaultValues writes
 * every table entry back to storage, overwriting values the user has changed.
 */
package vn.co.meldatro.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;

public class AppPrefs {

	private static final String THIS_FILE = "AppPrefs";

	public static final String GETCONFIG ="config100";

	// Accounts / connection
	public static final String USER_ID = "user_id";
	public static final String USER_PASSWORD = "user_password";


	public static final String VERSION = "version_url";
	public static final String VERSION_CODE = "version";

	public static final String UA = "agreement_url";
	public static final String QNA = "qna_url";

	/**
	 * Holds the same key string as LANGUAGE, so both constants read and write one stored entry.
	 */
	public static final String LAUNGUAGE ="start_lang";

	public static final String CURRENT_TAB = "current_tab";

	public static final String DEALER ="dealer";

	public static final String NOTICE = "notice_url";
	public static final String NOTICE_CODE = "notice_code";

	public static final String FAQ = "faq_url";

	public static final String HELP = "help_url";
	

	// Call options
	public static final String START_SCREEN ="start_screen";

	public static final String DIAL_PRESS_VIBRATE_MODE = "dial_press_vibrate_mode";
	public static final String DIAL_PRESS_TONE_MODE = "dial_press_tone_mode";

	public static final String ICON_IN_STATUS_BAR ="icon_in_status_bar";

	public static final String AUTO_LOGIN = "auto_login";

    // Localization
    public static final String LANGUAGE="start_lang";

    public static final String CC ="callcenter";
    public static final String CC1 = "callcenter1";
    public static final String AC = "access_code";

    public static final String DIAL_BACKGROUND = "phone_background";
    public static final String DIAL_DIAL = "phone_dial";
    public static final String DIRTY_LANGUAGE = "dirty_lang";
    public static final String MYNUMBER = "mynumber";
    public static final String CURVER ="cur_ver";
    
    public static final String WC_YELLOW_PAGE_VERSION = "wc_yp_version";
    public static final String YELLOW_PAGE_NAME = "yp_name";
    public static final String LOG_LEVEL = "log_level";
    
    public static final String DTMF_MODE = "dtmf_mode";

	/**
	 * These defaults are fallbacks placed in STRING_PREFS below; changing one changes what getters
	 * return until a value is stored.
	 */
	public static final String DEFACUT_UA = "http://app.example/mdocs/agreement.php";
	public static final String DEFACUT_QNA = "http://app.example/?mid=qna";
	public static final String DEFACUT_NOTICE = "http://app.example/mdocs/hnotice.php";
	public static final String DEFACUT_NOTICE_CODE = "0";


	

	public static final String DEFACUT_FAQ = "http://app.example/mdocs/hfaq.php";

	public static final String DEFACUT_HELP = "http://app.example/mdocs/service.php";

	/**
	 * Two numbers joined by a pipe; the class stores and returns the whole string and never splits
	 * it.
	 */
	public static final String DEFACUT_CC = "0800000001|0800000002";  //Access Number for Secondary Dialing


	public static final String DEFACUT_CC1 = "01200000001|01200000002";

	public static final String DEFACUT_AC = "1718"; //Access Code for Dialing

    public static final String DEFACUT_MYNUMBER="NA";

	public static final String DEFACUT_VERSION = "market://details?id=vn.co.meldatro";
	public static final String DEFACUT_VERSION_CODE="1.0";
	
	public static final String DEFACUT_DEALER = "dealer1";
	


	/**
	 * Default for every string-typed key, filled by an instance initializer on an anonymous
	 * HashMap subclass. A key that is absent here makes getPreferenceStringValue and
	 * getPreferenceIntegerValue ignore any stored value for it.
	 */
	private static final HashMap<String, String> STRING_PREFS = new HashMap<String, String>() {

		private static final long serialVersionUID = 1l;
		{
			put(LOG_LEVEL, "1");
			
			put(WC_YELLOW_PAGE_VERSION, "1.0.0");
			put(YELLOW_PAGE_NAME, "WCYP.db");
			
			put(DEALER, DEFACUT_DEALER);
			put(	DIAL_BACKGROUND, "0");
	       // LANGUAGE and LAUNGUAGE share this entry, so its default is "100" under either name.
	       put(	LANGUAGE, "100");
	       put(	DIRTY_LANGUAGE, "0");
	       put(	MYNUMBER, DEFACUT_MYNUMBER);
	       put(	DIAL_DIAL, "0");

			put(START_SCREEN, "2");
			put(CURRENT_TAB, "2");
			put(CURVER, "1.3.1");
			put(GETCONFIG, "0");

				put(AC,DEFACUT_AC);
				put(CC,DEFACUT_CC);
				put(CC1,DEFACUT_CC1);

			put(NOTICE,DEFACUT_NOTICE);
			put(NOTICE_CODE,DEFACUT_NOTICE_CODE);
			put(FAQ,DEFACUT_FAQ);
			put(QNA,DEFACUT_QNA);
			put(HELP,DEFACUT_HELP);
			put(UA,DEFACUT_UA);
			put(VERSION,DEFACUT_VERSION);
			put(VERSION_CODE,DEFACUT_VERSION_CODE);

		}
	};

	/**
	 * Only AUTO_LOGIN is registered, defaulting to true; getPreferenceBooleanValue returns null
	 * for every other key.
	 */
	private static final HashMap<String, Boolean> BOOLEAN_PREFS = new HashMap<String, Boolean>() {

		private static final long serialVersionUID = 1l;
		{
			put(AUTO_LOGIN, true);
		}
	};


	/**
	 * No entries, so getPreferenceFloatValue returns null for every key and resetAllDefaultValues
	 * writes no floats.
	 */
	private static final HashMap<String, Float> FLOAT_PREFS = new HashMap<String, Float>() {


		private static final long serialVersionUID = 1l;
	};


	private SharedPreferences mPrefs;
	private ContentResolver mResolver;
	private ConnectivityManager mConnectivityManager;

	/**
	 * The preferences are the context's default shared preferences, so every instance reads and
	 * writes the same store.
	 */
	public AppPrefs(Context aContext) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		mConnectivityManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mResolver = aContext.getContentResolver();
	}


	/**
	 * Each setter opens its own editor and calls commit, which writes synchronously before
	 * returning.
	 */
	public void setPreferenceStringValue(String key, String value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(key, value);
		editor.commit();
	}


	public void setPreferenceBooleanValue(String key, boolean value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}


	public void setPreferenceFloatValue(String key, float value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putFloat(key, value);
		editor.commit();
	}


	/**
	 * Stores the number as decimal text, for example 3 becomes "3". It therefore lands in the same
	 * entry a string getter reads, and getPreferenceIntegerValue parses it back.
	 */
	public void setPreferenceIntValue(String key, int value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(key, Integer.toString(value));
		editor.commit();
	}


	/**
	 * The table is checked first, and the stored value only matters for registered keys; the table
	 * value is the fallback when nothing is stored.
	 */
	private static String gPrefStringValue(SharedPreferences aPrefs, String key) {
		if(STRING_PREFS.containsKey(key)) {
			return aPrefs.getString(key, STRING_PREFS.get(key));
		}
		return null;
	}


	private static Boolean gPrefBooleanValue(SharedPreferences aPrefs, String key) {
		if(BOOLEAN_PREFS.containsKey(key)) {
			return aPrefs.getBoolean(key, BOOLEAN_PREFS.get(key));
		}
		return null;
	}


	private static Float gPrefFloatValue(SharedPreferences aPrefs, String key) {
		if(FLOAT_PREFS.containsKey(key)) {
			return aPrefs.getFloat(key, FLOAT_PREFS.get(key));
		}
		return null;
	}


	public String getPreferenceStringValue(String key) {
		return gPrefStringValue(mPrefs, key);
	}
	/**
	 * Bypasses the default tables. It reads any key and falls back to DEFACUT_MYNUMBER ("NA") when
	 * nothing is stored.
	 */
	public String getMyPreferenceStringValue(String key) {
		return mPrefs.getString(key,DEFACUT_MYNUMBER);
	}


	public Boolean getPreferenceBooleanValue(String key) {
		return gPrefBooleanValue(mPrefs, key);
	}


	public Float getPreferenceFloatValue(String key) {
		return gPrefFloatValue(mPrefs, key);
	}


	/**
	 * Reads through the string table and parses the text. For example, LOG_LEVEL with nothing
	 * stored yields "1" and then 1. If the stored text is not a number, it logs and parses the
	 * table default instead, so a stored "abc" under START_SCREEN gives 2.
	 */
	public int getPreferenceIntegerValue(String key) {
		String str = getPreferenceStringValue(key);
		int result;
		try {
			result = Integer.parseInt(str);
		} catch(NumberFormatException e) {
			Log.e(THIS_FILE, "Invalid " + key + " format : expect a int");
			result = Integer.parseInt(STRING_PREFS.get(key));
		}
		return result;
	}

	/**
	 * Runs the three loops in turn, each key going through a setter, so there is one commit per
	 * key rather than a single batch.
	 */
	public void resetAllDefaultValues() {
		for(String key : STRING_PREFS.keySet()) {
			setPreferenceStringValue(key, STRING_PREFS.get(key));
		}
		for(String key : BOOLEAN_PREFS.keySet()) {
			setPreferenceBooleanValue(key, BOOLEAN_PREFS.get(key));
		}
		for(String key : FLOAT_PREFS.keySet()) {
			setPreferenceFloatValue(key, FLOAT_PREFS.get(key));
		}

	}

}
