/*
 * Keeps the app's shared state and helpers as static members of this Application subclass.
 * onCreate sets the shared context and preferences and picks a default language; the language
 * helpers then read the "start_lang" preference through MyPrefs. Parallel 32-entry arrays describe
 * each destination by position (names, dialing codes, offsets, flags, icons), and the number
 * helpers normalize dialed strings and map them back to a position. Server calls post form data
 * through HttpsClient and join the response lines; the login-style methods parse that text as JSON
 * into mPrefs or mInfos, which getCredit and postchangeLang later read. The network methods block,
 * so callers must run them off the main thread.
 */
package vn.co.meldatro.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import vn.co.meldatro.R;
import vn.co.meldatro.utils.AppPrefs;
import vn.co.meldatro.utils.HttpsClient;
import vn.co.meldatro.widgets.ScrollableTab;

public class TFGlobal extends Application {
	/**
	 * Shared context, set by setAppContext in onCreate and replaced by setMyNumberInternal;
	 * applyLocale and getAppPrefs depend on it being non-null.
	 */
	public static Context mcontext;
	/**
	 * Broadcast action sent after the user saves a new number, so receivers can reload settings.
	 */
	public static String ACTION_CHANGE_SETTING = "vn.co.meldatro.changeSetting";
	private final static String THIS_FILE = "ServicePrefs";
	/**
	 * JSON from the last successful login or getDealerInfos call; getCredit reads "username" from
	 * it and postchangeLang reads "MEMBER". It is reset to null at the start of each of those
	 * calls, so a failed call leaves it null.
	 */
	public static JSONObject mPrefs = null;
	/**
	 * JSON from the last successful getNewInfo call, or null after a failed one.
	 */
	public static JSONObject mInfos = null;
	public static boolean mLogin = false;
	public static boolean mInit = true;

	/**
	 * Set by the phone-number dialog, sent as "mn" by postPushData and as "udid" by getNewInfo.
	 */
	public static String MobileNumber=null;
	public static boolean PendingMobileNumber = true;
	public final static String SUDA_VERSION = "1.0.0";
	public static boolean mUIupdate = false;
	public static ScrollableTab Tab = null;
	
	
	/**
	 * Maps a 4-bit value to its lowercase ASCII hex digit for getHexString.
	 */
	final static byte[] HEX_CHAR_TABLE = {
		(byte)'0', (byte)'1', (byte)'2', (byte)'3',
		(byte)'4', (byte)'5', (byte)'6', (byte)'7',
		(byte)'8', (byte)'9', (byte)'a', (byte)'b',
		(byte)'c', (byte)'d', (byte)'e', (byte)'f'
	};
	
	public static AppPrefs  MyPrefs;
	
	public static final int PLACE_CALL = 1;
	/**
	 * Built by initCountryInfo from mCodeList and mIntCallACList; they stay null until init has
	 * run.
	 */
	public static RegExHashSet country_set = null;
	public static RegExHashSet intcall_AC_set = null;
	
	 /**
	  * Section headers for the English list: the initial letter of each English country name.
	  */
	 public static final String [] INITIAL_ENGLISH_SECTION = { 
		 "A", "B", "C", "D", "F", "G", "H", "I", "J", "K", "M", "N", "P", "S", "T", "U", "V"
	 	};
	 
	 /**
	  * Section headers for the Korean list: the initial consonant of each Korean country name.
	  */
	 public static final String [] INITIAL_KOREA_SECTION = { 
		 "ㄴ", "ㄷ", "ㅁ", "ㅂ", "ㅅ", "ㅇ", "ㅈ", "ㅋ", "ㅌ", "ㅍ", "ㅎ"
	 	};
	 
	 /**
	  * Source for intcall_AC_set in initCountryInfo.
	  */
	 public static final String[] mIntCallACList = {"001", "002", "005", "006", "008", "00321", "00365", "00300", "00306", "00700", "00770", "00777", "00765"}; //00는 국제전화식별번호입니다.
	 
	 /**
	  * Position i here matches position i in mEnglishCountryList, mCodeList, mGMTList, mFlagList
	  * and mAvailableList; each has 32 entries, and the last two entries are not countries, so any
	  * change must be made in all of them at the same index.
	  */
	 public static final String [] mKoreaCountryList = {
		"네덜란드", "노르웨이", "뉴질랜드", "덴마크", "독일", "미국(하와이/괌)", "말레이시아", "벨기에", "베트남", "스웨덴", "스위스", "스페인",  
		"싱가포르", "아르헨티나", "아일랜드", "영국", "오스트리아", "이탈리아", "인도", "일본", "중국", "캐나다", "타이완(대만)", "타일랜드(태국)", 
		"페루", "푸에르토리코", "프랑스", "한국", "호주", "홍콩", "잔액확인", "충전"
	};
	
	public static final String [] mEnglishCountryList = {   
		"Netherlands", "Norway", "New Zealand", "Denmark", "Germany", "United States of America", "Malaysia", 
		"Belgium", "Vietnam", "Sweden", "Switzerland", "Spain",  "Singapore", "Argentina", "Ireland", 
		"United Kingdom", "Austria", "Italy", "India", "Japan", "China", "Canada", "Taiwan", "Thailand", "Peru",
		"PuertoRico", "France", "Korea", "Australia", "Hong Kong","잔액확인", "충전"
	};
	
	/**
	 * Only the "kr" language gets the Korean names; every other language setting falls back to the
	 * English list.
	 */
	public static String[] getCountryList () {
		if(getCurrentLanguage().equals("kr"))
			return mKoreaCountryList;
		else
			return mEnglishCountryList;
		}
	
	/**
	 * Maps a position in English alphabetical order to an index in the parallel arrays, e.g.
	 * getCountryIndex(0) gives 13, and mEnglishCountryList[13] is "Argentina"; the last two
	 * positions map to themselves.
	 */
	public static final int mEnglishCountryIndex [] = {
		13, 28, 16, 7, 21, 20, 3, 26, 4, 29 , 18, 14, 17,
		19,	27, 6, 0, 2, 1, 24, 25, 12, 11, 9, 10,
		22, 23, 15, 5, 8, 30, 31
	}; 
	
	/**
	 * Identity mapping, because the Korean list is already in the order the indices use.
	 */
	public static final int mKoreaCountryIndex [] = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
		11, 12, 13, 14, 15, 16, 17, 18, 19,
		20, 21, 22, 23, 24, 25, 26, 27, 28,
		29, 30, 31
	};
	
	/**
	 * idx must be 0 to 31; anything else throws ArrayIndexOutOfBoundsException.
	 */
	public static int getCountryIndex (int idx) {
		if(getCurrentLanguage().equals("kr"))
			return mKoreaCountryIndex[idx];
		else
			return mEnglishCountryIndex[idx];
		}

	/**
	 * Same contents as mEnglishCountryList.
	 */
	public static final String [] mMyCountryList = {   
		"Netherlands", "Norway", "New Zealand", "Denmark", "Germany", "United States of America", "Malaysia", 
		"Belgium", "Vietnam", "Sweden", "Switzerland", "Spain",  "Singapore", "Argentina", "Ireland", 
		"United Kingdom", "Austria", "Italy", "India", "Japan", "China", "Canada", "Taiwan", "Thailand", "Peru",
		"PuertoRico", "France", "Korea", "Australia", "Hong Kong","잔액확인", "충전"
	};

	// Joins every token after the first one, skipping whitespace tokens
	private static String tokenizeEx(String expression, String delims)
    {
        // The tokenizer also returns each delimiter as a token, so commas after the first token
        // are appended too; NormalizeIntNumber strips them afterwards.
        StringBuffer sb = new StringBuffer(100);
        java.util.StringTokenizer scanner = new java.util.StringTokenizer(expression, delims, true);
       
        int i=0;
        while (scanner.hasMoreTokens())
        {
            String aWord = scanner.nextToken();
            // StringTokenizer never returns empty tokens, so charAt(0) is always in range; the
            // first token is dropped even when it is a delimiter, e.g. ",123" gives "123".
            if (i != 0 && !Character.isWhitespace(aWord.charAt(0)))
				{
				sb.append(aWord);
				}
            i++;
        }
        return sb.toString();		
    }

	public static String [] getCountrySection () {
		if(getCurrentLanguage().equals("kr"))
			return INITIAL_KOREA_SECTION;
		else
			return INITIAL_ENGLISH_SECTION;
		}

   	/**
   	 * UTC offset strings in hours, indexed like mCodeList.
   	 */
   	public static final String [] mGMTList = {
   		"+01", "+01","+13","+01","+01","-05","+08","+01","+07","+01", //Netherlands, Norway, New_Zealand, Denmark, Germany, USA, Malaysia, Belgium, Vietnam, Sweden 
   		"+02","+01","+08","-03","0","0","+01","+01","+06","+09", //Swriz, Spain, Singapore, Argentina, Ireland, UK,  Austria, Italy, India, Japan
   		"+08","-05","+08","+07","-05","-04","+01","+09","+11","+08",//China, Canada, Taiwan, Thailand, Peru, PoetoRicco, France, Korea, Australia, HongKong
   		"+07","+07"
   		};

	/**
	 * Dialing prefixes matched by GetNCFromNumber; the order matters because the first prefix that
	 * matches wins.
	 */
	public static final String [] mCodeList= {   
		"+31","+47","+64","+45","+49","+1","+60","+32","+84","+46", //Netherlands, Norway, New_Zealand, Denmark, Germany, USA, Malaysia, Belgium, Vietnam, Sweden 
		"+41","+34","+65","+54","+353","+44","+43","+39","+91","+81", //Swriz, Spain, Singapore, Argentina, Ireland, UK,  Austria, Italy, India, Japan
		"+86","+1","+886","+66","+51","+1787","+33","+82","+61","+852", //China, Canada, Taiwan, Thailand, Peru, PoetoRicco, France, Korea, Australia, HongKong
		"*101","*"
		};

	public static final int mFlagList [] = {
			R.drawable.flag_netherlands,  R.drawable.flag_norway,  R.drawable.flag_new_zealand,  R.drawable.flag_denmark, R.drawable.flag_germany, 
			R.drawable.flag_united_states_of_america_usa, R.drawable.flag_malaysia,  R.drawable.flag_belgium, R.drawable.flag_viet_nam,  R.drawable.flag_sweden,
			R.drawable.flag_switzerland,  R.drawable.flag_spain, R.drawable.flag_singapore, R.drawable.flag_argentina,  R.drawable.flag_iceland,
			R.drawable.flag_united_kingdomgreat_britain,  R.drawable.flag_austria,  R.drawable.flag_italy,  R.drawable.flag_india,  R.drawable.flag_japan,
			R.drawable.flag_china,  R.drawable.flag_canada,  R.drawable.flag_taiwan, R.drawable.flag_thailand,  R.drawable.flag_peru, 
			R.drawable.flag_puerto_rico,  R.drawable.flag_france, R.drawable.flag_south_korea,  R.drawable.flag_australia, R.drawable.flag_hong_kong,
			R.drawable.flag_viet_nam, R.drawable.flag_viet_nam  //ExtraS
			};
	
	public static final int  mAvailableList [] = {
			R.drawable.fixed_hp,  R.drawable.fixed_hp,  R.drawable.fixed_hp,  R.drawable.fixed_hp,  R.drawable.fixed_hp, 
			R.drawable.fixed_hp, R.drawable.fixed_hp,  R.drawable.fixed_hp, R.drawable.fixed_hp,  R.drawable.fixed_hp,
			R.drawable.fixed_hp,  R.drawable.fixed_hp, R.drawable.fixed_hp, R.drawable.fixed_hp,  R.drawable.fixed_hp,
			R.drawable.fixed_hp,  R.drawable.fixed_hp,  R.drawable.fixed_hp,  R.drawable.fixed_hp,  R.drawable.fixed_hp,
			R.drawable.fixed_hp,  R.drawable.fixed_hp,  R.drawable.fixed_hp, R.drawable.fixed_hp,  R.drawable.fixed_hp, 
			R.drawable.fixed_hp,  R.drawable.fixed_hp, R.drawable.fixed_hp,  R.drawable.fixed_hp, R.drawable.fixed_hp,
			R.drawable.fixed_hp, R.drawable.fixed_hp  //ExtraS
			};
	
	/**
	 * HashSet of strings that can also be searched by pattern.
	 */
	public static class RegExHashSet extends HashSet<String> {

	      /**
	       * Scans every element and uses String.matches, so the pattern must match a whole
	       * element, not part of it; an empty set gives false.
	       */
	      public boolean containsRegEx(String regex) {
	            for (String string : this)
	                  if (string.matches(regex)) 
	                        return true;
	            return false;
	      }
}
	
	/**
	 * Turns a dialed string into "+country..." form. Example "010-1234-5678": the filter leaves
	 * "01012345678", the leading 0 becomes 82, and a "+" is added, giving "+821012345678". With
	 * "00 1 212 555 0100", "00" is dropped, giving "+12125550100".
	 */
	public static String NormalizeIntNumber(String input) {
		// 쉼표(,) 처리하기 위함
		if(input.contains(","))
		{
			// Keeps only the text after the first comma-separated part; if nothing is left (input
			// ","), the original input is used.
			String myinput = tokenizeEx(input, ",");
			// 기존값을 사용
			if(myinput.length() > 0)
			{
				input = myinput;
			}
		}
				
		// Removes everything except digits and "*", and removes "+" and "-" as well, so any "+" is
		// added back later.
		String patternStr = "[^*0-9+]|\\(|\\)|\\,|[+-]";
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(patternStr);
        String output = pattern.matcher(input).replaceAll("");
		// A single leading 0 followed by a non-zero digit marks a domestic number, which gets the
		// 82 prefix.
		if (java.util.regex.Pattern.compile("^0[1-9]").matcher(output).find()) {
			output = java.util.regex.Pattern.compile("^0").matcher(output).replaceFirst("82");
		}
		output = java.util.regex.Pattern.compile("^00").matcher(output).replaceFirst("");
		// Codes starting with "*" are left without "+", matching the "*" entries in mCodeList.
		if (!java.util.regex.Pattern.compile("^\\*").matcher(output).find()) {
				output = "+" + output;
		}
        return output;
	}

	/**
	 * Turns a number into local dialing form. Example "+82 10-1234-5678": digits only give
	 * "821012345678", and the leading 82 becomes 0, giving "01012345678"; "0012125550100" becomes
	 * "00112125550100".
	 */
	public static String MyNormalizeIntNumber(String input) {
		String patternStr = "[^0-9+]|\\(|\\)|[+-]";
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(patternStr);
        // This runs before the filter, while the comma is still there to match.
        input = java.util.regex.Pattern.compile("^1718,").matcher(input).replaceFirst("");
        String output = pattern.matcher(input).replaceAll("");
        output = java.util.regex.Pattern.compile("^82").matcher(output).replaceFirst("0");
        // Checked before the "^00" rule; otherwise "0082..." would become "00182...".
        output = java.util.regex.Pattern.compile("^0082").matcher(output).replaceFirst("0");
        output = java.util.regex.Pattern.compile("^00").matcher(output).replaceFirst("001");
        return output;	
	}

	
	/**
	 * Expects the "+"-prefixed form from NormalizeIntNumber and returns the index in the parallel
	 * arrays of the first matching prefix, or -1 if none matches. Pattern.quote is needed because
	 * "+" and "*" are regex metacharacters.
	 */
	public static int GetNCFromNumber(String input) {
		for (int i = 0; i < mCodeList.length; i++) {
			String code = mCodeList[i];
			if (java.util.regex.Pattern.compile("^"+java.util.regex.Pattern.quote(code)).matcher(input).find()) {
				// "+1" at index 5 matches before "+1787" at index 25 is reached, so "+1" numbers
				// are checked again here: "+17875551234" returns 25, while "+12125550100" returns
				// 5.
				if (i == 5) //USA
					if (java.util.regex.Pattern.compile("^"+java.util.regex.Pattern.quote(mCodeList[25])).matcher(input).find()) {
						return 25;
				}
				return i;
				}
			}
		return -1;
	}
	/**
	 * Calling this again replaces both sets with fresh copies.
	 */
	public static void initCountryInfo() {
		country_set = new RegExHashSet();
		for (int i = 0; i < mCodeList.length; i++) {
			country_set.add(mCodeList[i]);
			}
		intcall_AC_set = new RegExHashSet();
		for (int i = 0; i < mIntCallACList.length; i++) {
			intcall_AC_set.add(mIntCallACList[i]);
			}
	}
	

	public static int init(Context context) {
		initCountryInfo();
		return 0;
	}
	
	/**
	 * Returns 0 on success and -1 on failure. An empty response from a network error fails JSON
	 * parsing and gives -1, and so does a RESULT of "ERROR" in any case; a reply without a RESULT
	 * key counts as success.
	 */
	public static int getNewInfo(Context context) {
		// Cleared first so that any failure leaves mInfos null rather than stale.
		mInfos = null;
		String result = postNewInfo(context, MobileNumber);
		JSONObject js;
		try {
			js = new JSONObject(result);	
			if (js.has("RESULT")) {
				if (js.getString("RESULT").equalsIgnoreCase("ERROR")) {
					Log.e(THIS_FILE,"LOGIN ERROR");
					return -1;
					}
				}
		} catch (Exception e) {
			Log.e(THIS_FILE,"JSON", e);
			return -1;
			}
		mInfos = js;
		return 0;
		}
	
	/**
	 * Same parsing rules as getNewInfo; on success the reply becomes mPrefs and mLogin becomes
	 * true.
	 */
	public static int login(Context context, String userid, String password) {
		mPrefs = null;
		mLogin = false; 
		String myIMEI ="";
		String result = postLoginData(context, userid, password, myIMEI);
		JSONObject js;
		try {
			js = new JSONObject(result);	
			if (js.has("RESULT")) {
				if (js.getString("RESULT").equalsIgnoreCase("ERROR")) {
					Log.e(THIS_FILE,"LOGIN ERROR");	
					return -1;
					}
				}
		} catch (Exception e) {
			Log.e(THIS_FILE,"JSON", e);
			return -1;
			}
		mPrefs = js;
		mLogin = true;
		return 0;
		}
	
	/**
	 * Shares mPrefs and mLogin with login, so whichever of the two ran last decides the stored
	 * state.
	 */
	public static int getDealerInfos(Context context) {
		mPrefs = null;
		mLogin = false; 
		String result = getDealerInfo(context);
		JSONObject js;
		try {
			js = new JSONObject(result);	
			if (js.has("RESULT")) {
				if (js.getString("RESULT").equalsIgnoreCase("ERROR")) {
					Log.e(THIS_FILE,"LOGIN ERROR");	
					return -1;
					}
				}
		} catch (Exception e) {
			Log.e(THIS_FILE,"JSON", e);
			return -1;
			}
		mPrefs = js;
		mLogin = true;
		return 0;
		}	
	/**
	 * Returns 0 when not logged in, when mPrefs has no "username", when the request or parsing
	 * fails, or when "nowCredit" is missing, so a 0 result does not tell these cases apart from a
	 * real zero balance.
	 */
	public static int getCredit(Context context) {
		if (mPrefs == null) return 0;
		if (mLogin == false) return 0;
		int credit = 0;
		String username = null;
		if (mPrefs.has("username")) {
			try {
				username = mPrefs.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
				}
			}
		if (username == null) return 0;
		String result = postCreditData(context, username);
		JSONObject js;
		try {
			js = new JSONObject(result);	
			if (js.has("nowCredit")) {
				credit = js.getInt("nowCredit");
				}
		} catch (Exception e) {
			Log.e(THIS_FILE,"JSON", e);
			return 0;
		}
		return credit;
	}

	/**
	 * Each byte gives two lowercase hex digits, high nibble first; e.g. 0xA7 gives "a7", so the
	 * output is twice as long as the input.
	 */
	public static String getHexString(byte[] raw) throws UnsupportedEncodingException {
		 byte[] hex = new byte[2 * raw.length];
		 int index = 0;

		 for (byte b : raw) {
				 // Masking turns a negative byte such as -1 into 255; without it, the shift on the
				 // sign-extended int would index far past the table.
				 int v = b & 0xFF;
				 hex[index++] = HEX_CHAR_TABLE[v >>> 4];
				 hex[index++] = HEX_CHAR_TABLE[v & 0xF];
		 }
		  
		 return new String(hex, "ASCII");
	}
	
	/**
	 * Returns the 16-byte digest as 32 hex characters, "" if MD5 is unavailable, or null if hex
	 * conversion fails. getBytes() uses the platform default charset, so the result for non-ASCII
	 * text depends on it.
	 */
	public static String MD5Hash(String s) {
        MessageDigest m = null;
        String hash = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
           e.printStackTrace();
           return "";
        }
        byte[] bytes = s.getBytes();
        m.update(bytes, 0, bytes.length);
        try{
	       	hash = getHexString(m.digest());
            } catch (Exception ex){
            	// return null
            } 
	       return hash;
	    }

	/**
	 * Needs MyPrefs and mcontext to be set, which onCreate does. Uses the same "start_lang"
	 * mapping as getCurrentLanguage and getLocalTime, so all three must be changed together; an
	 * unknown value falls back to "en".
	 */
	public static void applyLocale() {
		String start_lang = MyPrefs.getPreferenceStringValue("start_lang");
		String lang = "en";
		if (start_lang.equals("0")) {
			lang = "kr";
		} else if (start_lang.equals("1")) {
			lang = "en";
		} else if (start_lang.equals("2")) {
			lang = "cn";
		} else if (start_lang.equals("3")) {
			lang = "vn";
			}
	    Locale locale = new Locale(lang);
	    // Changes the default locale for the whole process, not just for this app's resources.
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    mcontext.getResources().updateConfiguration(config, mcontext.getResources().getDisplayMetrics());
		}

	/**
	 * date is in milliseconds since the epoch; the long is boxed, and DateFormat formats a Number
	 * as such a time, using a short date and a short time style.
	 */
	public static String getLocalTime(long date) {
		String start_lang = MyPrefs.getPreferenceStringValue("start_lang");
		String lang = "en_US";
		if (start_lang.equals("0")) {
			lang = "ko_KR";
		} else if (start_lang.equals("1")) {
			lang = "en_US";
		} else if (start_lang.equals("2")) {
			lang = "zh_CN";
		} else if (start_lang.equals("3")) {
			lang = "vi_VN";
			}

        Locale locale = new Locale(lang);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT,locale); 
        return df.format(date);
		}

	/**
	 * context must be able to show a dialog. show() returns at once, so the returned value is
	 * whatever MobileNumber held before the user answers; the entered number arrives later through
	 * the listener, the "mynumber" preference and the broadcast.
	 */
	public static String setMyNumberInternal(Context context)
					{
						// Replaces the shared context with the caller's; later users of mcontext
						// get this one.
						mcontext = context;
				        AlertDialog.Builder alert = new AlertDialog.Builder(context);
				        alert.setTitle(mcontext.getString(R.string.title_phone_number));
				        alert.setMessage(mcontext.getString(R.string.input_phone_number));
		
				    		final EditText input = new EditText(context);
				    		input.setInputType(InputType.TYPE_CLASS_PHONE);
				        alert.setView(input);
		
				        alert.setPositiveButton(mcontext.getString(R.string.confirm), new DialogInterface.OnClickListener()
								{
				    		    public void onClick(DialogInterface dialog, int whichButton)
												{
												Editable value = input.getText();
												MobileNumber = value.toString();
												// An empty entry still sets MobileNumber to "" but
												// is neither saved nor broadcast.
												if(MobileNumber.length() != 0)
														{
														MyPrefs.setPreferenceStringValue("mynumber", MobileNumber);
														Intent intent = new Intent();
														intent.setAction(ACTION_CHANGE_SETTING); 
														mcontext.sendBroadcast(intent);
														}
												dialog.dismiss();
												}
								});
		
				        alert.setNegativeButton(mcontext.getString(R.string.cancel), new DialogInterface.OnClickListener()
								{
				                public void onClick(DialogInterface dialog, int whichButton)
												{
				                	dialog.dismiss();
												}
							});
				        
				        alert.show();
				        
				        return MobileNumber;
					}
	
	/**
	 * The stored value "NA" means no number has been saved yet, and only then is the dialog shown;
	 * the returned value follows the rule in setMyNumberInternal.
	 */
	public static String setMyNumber(Context context)
					{
					String MyNumber = MyPrefs.getPreferenceStringValue("mynumber");
					if(MyNumber.equals("NA"))
							MyNumber = setMyNumberInternal(context);
					
					return MyNumber;
					}

	/**
	 * Returns the response lines joined without separators, or "" after a protocol or I/O error.
	 */
	public static final String postPushData(Context context, String pushkey)
					{
					String rs = "";
					HttpClient httpclient = new HttpsClient(context);
					HttpPost httppost = new HttpPost("http://sip.voip.example/APNS/apns_regi.php");
		
					try
							{
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("mn", MobileNumber));
							nameValuePairs.add(new BasicNameValuePair("dt", pushkey));
							nameValuePairs.add(new BasicNameValuePair("model", Build.ID));
							nameValuePairs.add(new BasicNameValuePair("version",SUDA_VERSION));
							nameValuePairs.add(new BasicNameValuePair("devtype","1"));
							httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
							// Execute HTTP Post Request
							Log.d(THIS_FILE, "HTTPS POST EXEC");
							HttpResponse response = httpclient.execute(httppost);
							BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
							String line;
							while ((line=br.readLine()) != null)
									{
									Log.d(THIS_FILE,line);
									rs = rs+line; 
									}
		
							br.close();
							}
						catch (ClientProtocolException e)
								{
								Log.e(THIS_FILE,"ClientProtocolException", e);
								}
						catch (IOException e)
								{
								Log.e(THIS_FILE,"IOException", e);
								}
					
					return rs;
					}

	/**
	 * Connect and read timeouts of 5000 ms each; on failure the result is "", which getNewInfo
	 * then treats as an error.
	 */
	public static String postNewInfo(Context context, String udid)
    {
        String rs = "";
        HttpClient httpclient = new HttpsClient(context);

		final HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		
        HttpPost httppost = new HttpPost("https://sip.voip.example/provision/NewInfo.php");
        String key = "TELFREE0001";

        try
        {   
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("file", key));
				nameValuePairs.add(new BasicNameValuePair("udid", udid));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                Log.d(THIS_FILE, "HTTPS POST EXEC");
                HttpResponse response = httpclient.execute(httppost);
                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line=br.readLine()) != null)
                {
                        rs = rs+line; 
                }
                br.close();
        }
        catch (ClientProtocolException e)
        {
                Log.e(THIS_FILE,"ClientProtocolException", e);
        }
        catch (IOException e)
        {
                Log.e(THIS_FILE,"IOException", e);
        }
        return rs;
    }

	/**
	 * Same request pattern as postNewInfo, sending only the "file" field.
	 */
	public static String getDealerInfo(Context context)
    {
        String rs = "";
        HttpClient httpclient = new HttpsClient(context);

		final HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		
        HttpPost httppost = new HttpPost("https://sip.voip.example/provision/dealer.php");
        String key = "XPPS0001";

        try
        {   
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("file", key));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                Log.d(THIS_FILE, "HTTPS POST EXEC");
                HttpResponse response = httpclient.execute(httppost);
                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line=br.readLine()) != null)
                {
                        rs = rs+line; 
                }
                br.close();
        }
        catch (ClientProtocolException e)
        {
                Log.e(THIS_FILE,"ClientProtocolException", e);
        }
        catch (IOException e)
        {
                Log.e(THIS_FILE,"IOException", e);
        }
        return rs;
    }

	/**
	 * The endpoint path includes the stored "dealer" preference, so a different dealer value sends
	 * the request to a different script.
	 */
	public static String postLoginData(Context context, String userid, String password, String udid)
    {
        String rs = "";
        HttpClient httpclient = new HttpsClient(context);
		final HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		String dealer = MyPrefs.getPreferenceStringValue("dealer");
        HttpPost httppost = new HttpPost("https://sip.voip.example/provision/NEWAPV-" + dealer + ".php");
		String key = "TELFREE0001";

        try
        {   
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("file", key));
				nameValuePairs.add(new BasicNameValuePair("udid", udid));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                Log.d(THIS_FILE, "HTTPS POST EXEC");
                HttpResponse response = httpclient.execute(httppost);
                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line=br.readLine()) != null)
                {
                        rs = rs+line; 
                }
                br.close();
        }
        catch (ClientProtocolException e)
        {
                Log.e(THIS_FILE,"ClientProtocolException", e);
        }
        catch (IOException e)
        {
                Log.e(THIS_FILE,"IOException", e);
        }
        return rs;
    }

	/**
	 * Sends username as "innumber" and logs each response line before it is appended.
	 */
	public static String postCreditData(Context context, String username)
    {
        String rs = "";
        HttpClient httpclient = new HttpsClient(context);
        HttpPost httppost = new HttpPost("https://www.credit-service.example/CustomerInfo/credit.php");
		
        try
        {   
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("innumber", username));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Execute HTTP Post Request
            Log.d(THIS_FILE, "HTTPS POST EXEC");
            HttpResponse response = httpclient.execute(httppost);
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line;
            while ((line=br.readLine()) != null) {
				Log.d(THIS_FILE,line);
				rs = rs+line; 
            }
            br.close();
        }
        catch (ClientProtocolException e)
        {
                Log.e(THIS_FILE,"ClientProtocolException", e);
        }
        catch (IOException e)
        {
                Log.e(THIS_FILE,"IOException", e);
        }
        return rs;
    }
	/**
	 * Returns "kr", "en", "cn" or "vn"; any stored value other than "0" to "3" gives "en".
	 */
	public static String getCurrentLanguage() {
		String start_lang = MyPrefs.getPreferenceStringValue("start_lang");
		String lang = "en";
		if (start_lang.equals("0")) {
			lang = "kr";
		} else if (start_lang.equals("1")) {
			lang = "en";
		} else if (start_lang.equals("2")) {
			lang = "cn";
		} else if (start_lang.equals("3")) {
			lang = "vn";
			}
		return lang;
	}

	
	/**
	 * Creates the preferences lazily from mcontext, so mcontext must be set first.
	 */
	public static AppPrefs getAppPrefs(){
		if(MyPrefs == null) {
			MyPrefs  = new AppPrefs(mcontext);
			}
		return MyPrefs;
		}

	/**
	 * Only fills mcontext when it is empty, so a context set earlier is kept.
	 */
	public void setAppContext() {
        if (mcontext==null){
                mcontext = getApplicationContext();
        }
	}
	
	@Override
	public void onCreate() {
		// Runs first because getAppPrefs builds AppPrefs from mcontext.
		this.setAppContext();
		String lang = Locale.getDefault().getLanguage();
		this.getAppPrefs();
		// A stored "100" is taken to mean no language has been chosen yet; the device language
		// then picks 0 to 3, e.g. "ko" stores "0", and any other language stores "1".
		if (MyPrefs.getPreferenceStringValue("start_lang").equals("100")) {
			//Default language setting.
			if (lang.equals("ko"))
				MyPrefs.setPreferenceStringValue("start_lang", "0");
			else if (lang.equals("en"))
				MyPrefs.setPreferenceStringValue("start_lang", "1");
			else if (lang.equals("zh"))
				MyPrefs.setPreferenceStringValue("start_lang", "2");
			else if (lang.equals("vi"))
				MyPrefs.setPreferenceStringValue("start_lang", "3");
			else
				MyPrefs.setPreferenceStringValue("start_lang", "1");
			}
	}

	public static int changeLang(Context context, String lang) {
		return 0;
	}

	/**
	 * Returns null when there is no login JSON, when it has no non-empty "MEMBER" URL, or when the
	 * request fails; otherwise returns the joined response body.
	 */
	public static String postchangeLang(Context context, String username, String lang)
    {
		if (mPrefs == null) return null;
		String member_url = null;
		try {
			if (mPrefs.has("MEMBER")) {
				member_url = mPrefs.getString("MEMBER");
				}
		} catch (JSONException e1) {
			e1.printStackTrace();
			}
		if (member_url == null) return null;
		if (member_url.length() == 0) return null;
		
        HttpClient httpclient = new HttpsClient(context);
        HttpPost httppost = new HttpPost(member_url);
		
        try
        {   
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("function_type", "13"));
			nameValuePairs.add(new BasicNameValuePair("user_id", username));
			nameValuePairs.add(new BasicNameValuePair("user_lang", lang));
			// Unlike the other posts, the form is encoded explicitly as UTF-8.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// Execute HTTP Post Request
			Log.d(THIS_FILE, "HTTPS POST EXEC");
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			return sb.toString();
		}
		catch (ClientProtocolException e)
        {
                Log.e(THIS_FILE,"ClientProtocolException", e);
        }
        catch (IOException e)
        {
                Log.e(THIS_FILE,"IOException", e);
        }
        return null;
    }
}
