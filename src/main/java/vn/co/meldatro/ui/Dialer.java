/*
 * Shows a dial pad and a digit field whose every edit is stripped of separators, normalized
 * through TFGlobal and matched to a country index, which then drives the local-time line, the
 * country label in the balance view and the flag button. Dial pad keys arrive through onTrigger
 * and keyPressed, which either edit the digits, open the country list, open the contact context
 * menu or start MyDialer with the normalized number. Results from the country list, the contact
 * forms and the image picker all return through onActivityResult, which fills the digits, writes
 * rows through DBManager or applies a new background. A picked background image is decoded and
 * saved on a worker thread, then applied on the UI thread through the handler; the
 * "phone_background" preference ("0" for the built-in image, "1" for the saved file) tells
 * setDialerBackground which one to load.
 */
package vn.co.meldatro.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import vn.co.meldatro.R;
import vn.co.meldatro.db.ContactsData;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.FavoritesData;
import vn.co.meldatro.global.GlobalConst;
import vn.co.meldatro.utils.AppPrefs;
import vn.co.meldatro.utils.DialingFeedback;
import vn.co.meldatro.widgets.DialPad;
import vn.co.meldatro.widgets.MyMainActivity;
import vn.co.meldatro.widgets.ScrollableTab;

/**
 * This is the dialer class, it show a dial pad and choose country code.
 */
public class Dialer extends MyMainActivity
        implements View.OnClickListener, View.OnLongClickListener, DialPad.OnDialKeyListener, TextWatcher {

    /**
     * Log tag used for every Log call in this activity.
     */
    private static final String THIS_FILE = "Dialer";
    /**
     * Name of the file in the external storage root that the crop activity writes the picked image
     * into.
     */
    private static final String TEMP_PHOTO_FILE = "tempPhoto.png";
    /**
     * Name under the private "images" directory where the chosen background is kept as PNG, read
     * back by setDialerBackground.
     */
    private static final String USER_PHOTO_FILE = "user_background.png";
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they share one space,
     * so each must stay distinct.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int SELECT_COUNTRY = 2;
    private static final int ADD_CONTACT_INFO = 3;
    private static final int ADD_FAVORITE_INFO = 4;
    /**
     * Message.what codes for the handler; they only need to be distinct from each other, not from
     * the request codes above.
     */
    private static final int DIALER_CREDIT_REQUEST = 1;
    private static final int DIALER_CREDIT_UPDATE = 2;
    // Favorite DB structure. 0-64
    private static final int MAX_FAVORITES_COUNT = 64;

    // Menu item
    public static final int MENU_OPTION_BACKGROUND = Menu.FIRST + 2;
    /**
     * The options menu and the context menu reach different handlers, so equal values such as
     * Menu.FIRST + 1 here and for MENU_OPTION_CONTACTS don't clash; within one switch, though, the
     * values must stay distinct.
     */
    public static final int MENU_OPTION_DEFAULT_BACKGROUND = Menu.FIRST + 1;
    public static final int MENU_OPTION_CONTACTS = Menu.FIRST + 1;
    public static final int MENU_OPTION_FAVORITES = Menu.FIRST + 2;
    public static final int MENU_OPTION_COUNTRY = Menu.FIRST + 3;
    public static final int MENU_OPTION_HP_CONTACT = Menu.FIRST + 3;
    public static final int MENU_OPTION_LANGUAGE = Menu.FIRST + 4;
    public static final int MENU_OPTION_HELP = Menu.FIRST + 5;

    //Propertites
    private EditText                digits;             // digits typed by user
    private TextView                countryTime;        // current local country time
    private ImageButton             dial0Button;        // Dial 0 button
    private ImageButton             deleteButton;       // delete button
    private LinearLayout            digitsWrapper;
    /**
     * Not read anywhere in this class after onCreate looks it up.
     */
    LinearLayout                    top_dialpad;
    LinearLayout                    dialerBack;
    private DialPad                 dialPad;
    /**
     * Reset to false on each resume.
     */
    private boolean                 CallProgress = false;
    private DBManager                mDatabase;
    /**
     * Allocated and then set straight back to null in init.
     */
    private String[]                mSelectedImagePath;
    private boolean                 set_bg = false;
    /**
     * True when the launching intent asked to change the background; set in onResume and cleared
     * in goBack.
     */
    private boolean                 ch_bg = false;
    /**
     * Set when the user picked a country from the list; afterTextChanged reads it together with
     * country_name.
     */
    private boolean                 select_county = false;
    private String                  country_name = null;
    /**
     * -1 means the flag button does nothing; 0 and 1 tell its click handler which of the two
     * country entries to show next.
     */
    private int                     country_toggle = -1;
    /**
     * Set once the toast for country index 5 has been shown, so it shows once per matched number;
     * cleared when the digits stop matching a country.
     */
    private boolean                 change_canada_noti = false;
    private DialingFeedback         dialFeedback;
    private AppPrefs                prefs;
    private ImageButton             mCountryFlag;
    /**
     * Shown by the handler on a DIALER_CREDIT_UPDATE message; starts at 0 in onCreate.
     */
    private int                     currentCredit;
    /**
     * Filled by setBackground on the worker thread and read by mUpdateResults on the UI thread
     * after the post.
     */
    private BitmapDrawable          mBackgroundBitmap;
    private TextView                userBalance;
    private File                    tempFile;
    private ProgressDialog          mProgressDialog;
    
    /**
     * Created during field initialization on the UI thread, so posted runnables and messages run
     * there and may touch views; the worker thread in onActivityResult relies on this.
     */
    private Handler                 handler  = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case DIALER_CREDIT_REQUEST:
                    userBalance.setText("잔액계산중..");
                    break;
                case DIALER_CREDIT_UPDATE:
                    userBalance.setText(new StringBuilder().append(currentCredit).append("원").toString());
                    break;
            }  
        }
    }; 
    
    /**
     * Runs on the UI thread after the worker thread has decoded and saved the image; the dialog is
     * dismissed first so it closes even when the bitmap failed to decode.
     */
    final Runnable  mUpdateResults = new Runnable() {
        public void run() {
            mProgressDialog.dismiss();
            if (mBackgroundBitmap.getBitmap() != null)
                updateDialerBackgroundImage();
        }
    };

    /**
     * Clears the background-change extra on the intent after reading it, so a later resume with
     * the same intent doesn't reopen the image picker a second time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(THIS_FILE, "Resuming dialer");
        CallProgress = false;
        dialFeedback.resume();
        Intent intent = getIntent();
        ch_bg = false;
        Bundle bundle = intent.getExtras();
        if ( bundle != null )
        {
            ch_bg = bundle.getBoolean(ScrollableTab.CHANGE_DIAL_BACKGROUND);
            intent.putExtra(ScrollableTab.CHANGE_DIAL_BACKGROUND, false);
            if (ch_bg)
                setDialBackground();
        }
    }

    /**
     * Pauses the dial tone feedback so it is not kept active while the activity is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(THIS_FILE, "Pausing dialer");
        dialFeedback.pause();
    }

    /**
     * Views are looked up before setDialerBackground and init because both write to them at once.
     * Setting "+1" with change_canada_noti true runs the country lookup through the text watchers
     * without showing the toast; the flag is then cleared and the field emptied, so the user
     * starts from blank digits.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPrefs(this);
        // Inflate our UI from its XML layout description.
        setContentView(R.layout.dialer_activity);
        dialerBack = (LinearLayout) findViewById(R.id.top_digit_dialer);
        dialPad = (DialPad) findViewById(R.id.dialPad);
        digits = (EditText) findViewById(R.id.digitsText);
        countryTime = (TextView) findViewById(R.id.country_time);
        userBalance = (TextView) findViewById(R.id.user_balance);
        dial0Button = (ImageButton) findViewById(R.id.dial_0);
        deleteButton = (ImageButton) findViewById(R.id.dial_delete);
        digitsWrapper = (LinearLayout) findViewById(R.id.topField);
        top_dialpad = (LinearLayout) findViewById(R.id.top_dialpad);
        setDialerBackground();

        registerForContextMenu(dialPad);
        dialPad.setOnDialKeyListener(this);
        dialFeedback = new DialingFeedback(this, false);
        currentCredit = 0;
        mBackgroundBitmap = null;
        mDatabase = null;
        if (mDatabase == null)
            mDatabase = new DBManager(mContext);
        init();
        change_canada_noti = true;
        digits.setText("+1");
        change_canada_noti = false;
        digits.setText("");
    }

    /**
     * With preference "0" the built-in drawable is used; otherwise the PNG saved in the private
     * "images" directory is decoded, and if decoding yields no bitmap the preference is reset to
     * "0" so later calls go straight to the default. Any exception leaves the current background
     * unchanged.
     */
    public void setDialerBackground() {
        if (prefs.getPreferenceStringValue("phone_background").equalsIgnoreCase("0")) {
            dialerBack.setBackgroundResource(R.drawable.dialer_background);
        } else {
            try {
                File f = getDir("images", MODE_PRIVATE);
                String path = f.getAbsolutePath() + "/";
                Log.i(THIS_FILE, "Image Path=" + path + USER_PHOTO_FILE);
                BitmapDrawable dbmp = new BitmapDrawable(path + USER_PHOTO_FILE);
                if (dbmp.getBitmap() == null) {
                    prefs.setPreferenceStringValue("phone_background","0");
                    dialerBack.setBackgroundResource(R.drawable.dialer_background);
                } else {
                    dialerBack.setBackgroundDrawable(dbmp);
                }
                dialerBack.invalidate();
            } catch (Exception e) {
            }
        }
    }

    /**
     * initializes class variables
     */
    private void init() {
        // The field takes no soft keyboard (TYPE_NULL) and shows no cursor, so digits come only
        // from the dial pad via keyPressed. The formatting watcher is added before this activity's
        // watcher, and the direct afterTextChanged call sets up the labels for the initial empty
        // text.
        digits.setBackgroundColor(Color.TRANSPARENT);
        digits.setTextColor(Color.WHITE);
        digits.setOnClickListener(this);
        digits.setKeyListener(DialerKeyListener.getInstance());

        PhoneNumberFormattingTextWatcher digitFormater = new PhoneNumberFormattingTextWatcher();
        digits.addTextChangedListener(digitFormater);
        digits.addTextChangedListener(this);
        digits.setInputType(InputType.TYPE_NULL);
        digits.setCursorVisible(false);
        afterTextChanged(digits.getText());

        dial0Button.setOnLongClickListener(this);
        deleteButton.setOnLongClickListener(this);

        mSelectedImagePath = new String[2];
        mSelectedImagePath = null;
        mCountryFlag = (ImageButton) findViewById(R.id.img_coutry_flag);
        if (mCountryFlag != null) {
            mCountryFlag.setVisibility(View.INVISIBLE);
        }
        
        // Toggles between the two country entries that share the same code
        mCountryFlag.setOnClickListener(new View.OnClickListener()
        {
            // Only acts after afterTextChanged has set a toggle: 0 shows entry 5 and moves to 1, 1
            // shows entry 21 and moves to 0, so repeated taps alternate between the two.
            public void onClick(View v)
            {
                if (country_toggle != -1) {
                    if (country_toggle == 0) {
                        applyCountryInfo(5);
                        country_toggle = 1;
                    } else {
                        applyCountryInfo(21);
                        country_toggle = 0;
                    }
                }
                
            }
        });
    }

    /**
     * The cursor is shown only once there is text to place it in; afterTextChanged hides it again
     * when the field empties.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.digitsText:
            if (digits.length() != 0) {
                digits.setCursorVisible(true);
            }
            break;
        }
    }

    /**
     * Drops the database reference before the object is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        mDatabase = null;
        super.finalize();
    }

    /**
     * The SIP key sends the normalized form of the typed digits to MyDialer as both the number and
     * the name. Keys not handled here go to the EditText as a synthesized ACTION_DOWN event, where
     * DialerKeyListener decides which characters are accepted.
     */
    private void keyPressed(int keyCode) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        switch (keyCode) {
        case GlobalConst.USER_KEY_CODE_CONTACT:
            contactAdd();
            break;
        case GlobalConst.USER_KEY_CODE_GSM:
        {
            Intent intent = new Intent(this, CountryList.class);
            intent.putExtra("title", getString(R.string.title_dial_select_country));
            startActivityForResult(intent, SELECT_COUNTRY);
            break;
        }
        case GlobalConst.USER_KEY_CODE_SIP:
        {
            // make a call
            String toCall = PhoneNumberUtils.stripSeparators(digits.getText().toString());
            String NNumber = TFGlobal.NormalizeIntNumber(toCall);
            TFGlobal.GetNCFromNumber(NNumber);
            Intent intent = new Intent(this, MyDialer.class);
            intent.putExtra("DNID", NNumber);
            intent.putExtra("NAME", NNumber);
            startActivity(intent);
            break;
        }
        default:
            digits.onKeyDown(keyCode, event);
            break;
        }
    }

    /**
     * Plays the tone first only when the key has one (not TONE_NONE), then handles the key, so
     * feedback comes before the text changes.
     */
    public void onTrigger(int keyCode, int dialTone) {
        if (dialTone != GlobalConst.TONE_NONE) {
            dialFeedback.giveFeedback(dialTone);
        }
        Log.i("Dialer.java-onTrigger", "DialKeyEvent");
        keyPressed(keyCode);
    }

    /**
     * Returning true consumes the long press so the normal click handling does not also run; other
     * views return false. A long press on 0 enters "+", and a long press on delete empties the
     * field and resets the button's pressed look.
     */
    public boolean onLongClick(View view) {
        switch (view.getId()) {
        case R.id.dial_0:
            // Handle dial
            dialFeedback.hapticFeedback();
            keyPressed(KeyEvent.KEYCODE_PLUS);
            break;
        case R.id.dial_delete:
            digits.getText().clear();
            deleteButton.setPressed(false);
            break;
        default:
            return false;
        }

        return true;
    }

    /**
     * Builds a zone ID from the GMT list, for example an entry "+9" gives "GMT+9:00"; an ID
     * TimeZone cannot parse falls back to GMT. The balance view is reused to show the country name
     * from getCountryList at the same index, so both TFGlobal arrays and mFlagList must share one
     * indexing.
     */
    public void applyCountryInfo(int index) {
        TimeZone tz = TimeZone.getTimeZone("GMT" + TFGlobal.mGMTList[index] + ":00");
        DateFormat dfGMT = new SimpleDateFormat(mContext.getString(R.string.date_format), Locale.ENGLISH);
        dfGMT.setTimeZone(tz);
        String GMTTime;
        try {
            GMTTime = dfGMT.format(new Date());    
        } catch( Exception e ) {
            GMTTime = mContext.getString(R.string.unknown1);
        }
        countryTime.setText("  " + mContext.getString(R.string.locale_current_time) + ": " + GMTTime);
        
        String[] countryList = TFGlobal.getCountryList();
        userBalance.setText(countryList[index]);
        if (mCountryFlag != null) {
            mCountryFlag.setVisibility(View.VISIBLE);
            mCountryFlag.setBackgroundResource(TFGlobal.mFlagList[index]);
        }
    }

    /**
     * Called from both onTextChanged and the watcher callback, so it runs twice per edit and must
     * give the same result each time. Separators added by the formatting watcher are stripped
     * before the lookup; -1 means no country, and the selection state is reset only when the field
     * is non-empty. Index 5 arms the flag toggle, a prior list pick whose name equals the compared
     * string switches to index 21, and the toast for index 5 shows once until reset.
     */
    public void afterTextChanged(Editable input) {
        boolean notEmpty = (digits.length() != 0);
        digitsWrapper.setPadding(15, 0, 0, 2);
        if (!notEmpty) {
            digits.setCursorVisible(false);
        }

        String Number = PhoneNumberUtils.stripSeparators(digits.getText().toString());
        String NNumber = TFGlobal.NormalizeIntNumber(Number);
        int co_name_code = TFGlobal.GetNCFromNumber(NNumber);

        if (co_name_code == -1) {
            countryTime.setText("");
            userBalance.setText("");
            if (mCountryFlag != null) {
                mCountryFlag.setVisibility(View.INVISIBLE);
            }
            if (notEmpty) {
                select_county = false;
                country_name = null;
                country_toggle = -1;
                change_canada_noti = false;
            }
        } else {
            if (co_name_code == 5) {
                country_toggle = 1;
            }
            if (select_county && country_name.equals("캐나다")) {
                co_name_code = 21;
                country_toggle = 0;
            }
            if (co_name_code == 5 && change_canada_noti == false) {
                Toast t = Toast.makeText(this, R.string.change_canada, Toast.LENGTH_SHORT);
                t.show();
                change_canada_noti = true;
            }
            applyCountryInfo(co_name_code);
        }
    }

    /**
     * Nothing to do before a change; afterTextChanged works from the final text.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Refreshes the country display as soon as the text changes.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        afterTextChanged(digits.getText());
    }

    /**
     * Builds the background submenu with the default and user image entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            SubMenu bg = menu.addSubMenu(R.string.opt_menu_background);
            bg.setIcon(R.drawable.ic_menu_background);
            bg.add(0,MENU_OPTION_DEFAULT_BACKGROUND,0,getString(R.string.default_bg));
            bg.add(0,MENU_OPTION_BACKGROUND,0,getString(R.string.user_bg));
        }
        return true;
    }

    /**
     * Opening the context menu here lets the contact dial key reach the same entries as a long
     * press on the pad.
     */
    private void contactAdd() {
        openContextMenu(dialPad);
    }

    /**
     * Entries for the app's own lists pass the normalized number to AddContact, while the phone
     * contacts entry passes the stripped digits in a tel URI to the system contacts app. An empty
     * number shows a toast instead of opening contacts.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String toCall = PhoneNumberUtils.stripSeparators(digits.getText().toString());
        String NNumber = TFGlobal.NormalizeIntNumber(toCall);

        switch (item.getItemId()) {
            case MENU_OPTION_CONTACTS:
            {
                Intent intent = new Intent(this, AddContact.class);
                intent.putExtra("mode",1);
                intent.putExtra("number", NNumber);
                intent.putExtra("title", getString(R.string.title_contacts_add));
                startActivityForResult(intent, ADD_CONTACT_INFO);
                break;
            }
            case MENU_OPTION_FAVORITES:
            {
                Intent intent = new Intent(this, AddContact.class);
                intent.putExtra("mode",1);
                intent.putExtra("number", NNumber);
                intent.putExtra("title", getString(R.string.title_favorites_add));
                startActivityForResult(intent, ADD_FAVORITE_INFO);
                break;
            }
            case MENU_OPTION_HP_CONTACT:
            {
                if (toCall.length() == 0) {
                    Toast t = Toast.makeText(this,R.string.no_dial_num,Toast.LENGTH_SHORT);
                    t.show();
                    break;
                }
                Intent intent = new Intent();
                intent.setAction("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.fromParts("tel", toCall, null));
                intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
                intent.putExtra(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Only the contacts and phone contacts entries are added.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.dialer_opt_contact);
        menu.add(0,MENU_OPTION_CONTACTS,0,R.string.dialer_opt_contact_contacts);
        menu.add(0,MENU_OPTION_HP_CONTACT,0,R.string.dialer_opt_contact_hp_contacts);
    }

    /**
     * The menu is cleared first because onCreateOptionsMenu already added the same items; without
     * clear() each opening would add another copy.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            menu.clear();
            SubMenu bg = menu.addSubMenu(R.string.opt_menu_background);
            bg.setIcon(R.drawable.ic_menu_background);
            bg.add(0,MENU_OPTION_DEFAULT_BACKGROUND,0,getString(R.string.default_bg));
            bg.add(0,MENU_OPTION_BACKGROUND,0,getString(R.string.user_bg));
        }
        return true;
    }

    /**
     * Requests a crop sized to the background view's current width and height and written to the
     * temp file URI. The second "outputFormat" extra replaces the first, so "PNG" is what is sent;
     * any exception while building or starting the chooser shows the storage toast.
     */
    public void setDialBackground()
    {
        try {
            Intent intent = new Intent();
            intent.setType("image/*"); 
            intent.setAction(Intent.ACTION_GET_CONTENT); 
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", dialerBack.getWidth());
            intent.putExtra("aspectY", dialerBack.getHeight());
            intent.putExtra("outputX", dialerBack.getWidth());
            intent.putExtra("outputY", dialerBack.getHeight());
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            intent.putExtra("noFaceDetection", false);
            intent.putExtra("outputFormat", "PNG");

            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_bg)), SELECT_PICTURE);
        } catch (Exception e) {
            Toast t = Toast.makeText(this, R.string.use_removable_disk, Toast.LENGTH_SHORT);
            t.show();
        }
    }

    /**
     * The default-background entry resets the preference and reloads, while the user-background
     * entry opens the picker. The language entry switches the default locale to English and
     * updates the base context's resource configuration.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_OPTION_DEFAULT_BACKGROUND:
        {    
            prefs.setPreferenceStringValue("phone_background","0");
            setDialerBackground();
            break;
        }    
        case MENU_OPTION_BACKGROUND:
            setDialBackground();
            break;
        case MENU_OPTION_COUNTRY:
        {
            Intent intent = new Intent(this, CountryList.class);
            intent.putExtra("title", getString(R.string.title_dial_select_country));
            startActivityForResult(intent, SELECT_COUNTRY);
            break;
        }    
        case MENU_OPTION_HELP:
        {
            Intent intent = new Intent(this, YellowPage.class);
            intent.putExtra("title", getString(R.string.settings_help));
            startActivity(intent);            
            break;
        }
        case MENU_OPTION_LANGUAGE:
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());            
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * The database is opened for this one insert and closed on both paths; a result of 0 or less
     * from insertContact counts as failure. The id -1 and the empty fields are passed as is to
     * ContactsData.
     */
    public boolean insertContact(String displayname, String phone) {
        ContactsData contact;
        mDatabase.open();
        contact = new ContactsData(-1, displayname, phone, "", "", "", "", "", "");
        if (mDatabase.insertContact(contact) <= 0) {
            mDatabase.close();
            return false;
        }
        mDatabase.close();
        return true;
    }

    // Get unused index
    private int getFavoritePosition() {
        // No cursor or a full table gives -1; an empty table gives 0. Otherwise the scan stops at
        // the first fid that differs from its position: fids 0, 1, 3 give 2, and fids 0, 1, 2 give
        // 3. This finds the lowest free slot only if the cursor lists fids in ascending order.
        Cursor c = mDatabase.getAllFavorites();
        if (c == null) {
            return -1;
        }
        if (c.moveToFirst()) {
            if (c.getCount() >= MAX_FAVORITES_COUNT) {
                c.close();
                return -1;
            }
        } else {
            c.close();
            return 0;
        }
        int position = 0;
        do {
            int fid = c.getInt(c.getColumnIndex(FavoritesData.FIELD_FID));
            if (position != fid) {
                break;
            }
            position++;
        } while (c.moveToNext());
        c.close();
        return position;
    }

    /**
     * The database must be open before getFavoritePosition runs its query, so open() comes first;
     * each exit path closes it. No free slot or a failed insert gives false.
     */
    public boolean insertFavorite(String displayname, String phone) {
        FavoritesData favorite;

        mDatabase.open();
        int position = getFavoritePosition();
        if (position < 0) {
            mDatabase.close();
            return false;
        }
        favorite = new FavoritesData(position, displayname, phone, "", "", "", "", "", "");
        if (mDatabase.insertFavorites(favorite) <= 0) {
            mDatabase.close();
            return false;
        }
        mDatabase.close();
        return true;
    }

    /**
     * Broadcasts a tab-change request carrying the tab index to switch to.
     */
    public void goBack(int prev_tab_index) {
        ch_bg = false;
        Intent intent = new Intent();
        intent.setAction(ScrollableTab.ACTION_CHANGE_TAB);
        intent.putExtra(ScrollableTab.CURRENT_TAB_INDEX, prev_tab_index);
        sendBroadcast(intent);
    }

    /**
     * For a picked image, a progress dialog is shown and the decode and save run on a worker
     * thread; the result is posted back through the handler so view changes happen on the UI
     * thread. Contact and favorite results are inserted from their extras, and a chosen country
     * replaces the digits with its code, which the text watchers then look up.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case SELECT_PICTURE:
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    Log.w(THIS_FILE, "Null data, but RESULT_OK, from image picker!");
                    return;
                }
                Bundle extras = data.getExtras();
                if (extras != null) {
                    tempFile = getTempFile();
                    mProgressDialog = ProgressDialog.show(this, getString(R.string.title_apply_bg), getString(R.string.title_apply_bg_desc),false);
                    Thread t = new Thread()
                    { 
                       public void run()
                       {
                            setBackground(tempFile);
                            handler.post(mUpdateResults);
                       }
                    };

                    t.start();                    
                    return;
                }
            }
            break;
        case ADD_CONTACT_INFO:
            if (resultCode == RESULT_OK) {
                String Name = data.getStringExtra(ContactsData.FIELD_DISPLAYNAME);
                String Number = data.getStringExtra(ContactsData.FIELD_PHONENUMBER);
                insertContact(Name, Number);
            }
            break;
        case ADD_FAVORITE_INFO:
            if (resultCode == RESULT_OK) {
                String Name = data.getStringExtra(ContactsData.FIELD_DISPLAYNAME);
                String Number = data.getStringExtra(ContactsData.FIELD_PHONENUMBER);
                insertFavorite(Name, Number);
            }
            break;
        case SELECT_COUNTRY:
            if (resultCode == RESULT_OK) {
                country_name = data.getStringExtra("COUNTRY_NAME");
                select_county = true;
                digits.setText("");
                digits.append(data.getStringExtra("COUNTRY_CODE"));
            }
            break;
        }
    }
    
    /**
     * Runs on the worker thread: it decodes the cropped temp file and, if that yields a bitmap,
     * writes it to private storage for later launches.
     */
    private void setBackground(File tempFile)
    {
        String path = tempFile.getAbsolutePath();
        mBackgroundBitmap = new BitmapDrawable (path);
    
        if (mBackgroundBitmap.getBitmap() != null) 
        {
        	if( saveAsFile(path,USER_PHOTO_FILE,mBackgroundBitmap) )
            {
                ; // SUCCESS PICTURE SAVE
            }
        }
    }
    
    /**
     * Marks the user image as active in preferences and shows the bitmap now, so it matches what
     * setDialerBackground will load next time.
     */
    private void updateDialerBackgroundImage() 
    {
        prefs.setPreferenceStringValue("phone_background", "1");
        dialerBack.setBackgroundDrawable(mBackgroundBitmap);
        dialerBack.invalidate();
    }

    /**
     * Writes the bitmap as PNG into the app's private "images" directory under file_name,
     * replacing any earlier file; the quality value has no effect for PNG. An IOException is
     * logged, and the method still returns true.
     */
    private boolean saveAsFile(String src,String file_name, BitmapDrawable dbmp) {
        String copyPath = "images"; //Image Directory
        Bitmap bmp = dbmp.getBitmap();
        try {           
            File directory = getDir(copyPath,MODE_PRIVATE);
            File file = new File(directory, file_name);
            
            Log.i(THIS_FILE, "Output File Path=" + file.getAbsolutePath());
            OutputStream os;
            os = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);           
            os.close();
        } catch (IOException e) {
            Log.e(THIS_FILE, e.getMessage());

        }
        return true;
    }
    
    /**
     * Gives the crop activity a file URI for the temp file.
     */
    private Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    /**
     * Returns null when external storage is not mounted; otherwise it creates the file if absent,
     * ignoring any creation error, and returns it.
     */
    private File getTempFile() {
        if (isSDCARDMounted()) {

            File f = new File(Environment.getExternalStorageDirectory(),
                    TEMP_PHOTO_FILE);
            try {
                f.createNewFile();
            } catch (IOException e) {

            }
            return f;
        } else {
            return null;
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, meaning it can be read and
     * written.
     */
    private boolean isSDCARDMounted() {
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED))
            return true;
        return false;
    }
}
