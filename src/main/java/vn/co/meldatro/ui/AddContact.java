/*
 * Screen for entering a contact's name and phone number under a chosen country code. onCreate
 * reads the extras "mode", "title", "Position", "name" and "number". When the number has more than
 * five characters, it is normalized through TFGlobal and matched to a country index; that index
 * sets the flag, code and country name, and the code is removed from the shown digits. Tapping the
 * country row opens CountryList, and onActivityResult applies the pick. The prev button returns
 * the name, the code plus digits and the position as the result; the next button only closes the
 * screen.
 */
package vn.co.meldatro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

import vn.co.meldatro.R;
import vn.co.meldatro.db.ContactsData;
import vn.co.meldatro.widgets.MyActivity;

public class AddContact extends MyActivity {

	private EditText mContactName;
	private EditText mContactNumber;

	private static final int SELECT_COUNTRY = 1;

	/**
	 * Not final: onCreate fills it from entry 27 of TFGlobal's country list, so it holds a value
	 * only once onCreate has run.
	 */
	private static String DEFAULT_COUNTRY_NAME;
	private static final String DEFAULT_COUNTRY_CODE = "+82";
	private static final int DEFAULT_COUNTRY_FLAG = R.drawable.flag_south_korea;

	private ImageView mCountryFlag;
	private TextView mCountryName;
	private TextView mCountryCode;
	private TextView mTitle;

	private Button mPrevButton;
	private Button mNextButton;
	private LinearLayout mCountryLayout;

	/**
	 * Read from the "mode" extra, defaulting to 0; in mode 0 the prev button is relabelled to the
	 * save string.
	 */
	private int mode;
	/**
	 * The "Position" extra, or -1 when absent; it is sent back unchanged in the result intent.
	 */
	private int mFavoriteIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] countryList = TFGlobal.getCountryList();
		DEFAULT_COUNTRY_NAME = countryList[27];
		setContentView(R.layout.add_contsct_activity);

		mPrevButton = (Button)findViewById(R.id.btn_prev);
		mPrevButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (mode == 1) {
					Intent intent = new Intent();
					intent.putExtra(ContactsData.FIELD_DISPLAYNAME, mContactName.getText().toString());
					String countryCode = mCountryCode.getText().toString();
					// The number returned is the displayed code text joined to the typed digits,
					// for example "+82" and "1012345678" give "+821012345678".
					String Number = countryCode + mContactNumber.getText().toString();

					intent.putExtra(ContactsData.FIELD_PHONENUMBER, Number);
					intent.putExtra("Position", mFavoriteIndex);
					setResult(RESULT_OK, intent);
					// Raises the shared TFGlobal.mUIupdate flag after the result is set, in both
					// branches.
					TFGlobal.mUIupdate = true;
				} else {
					Intent intent = new Intent();
					intent.putExtra(ContactsData.FIELD_DISPLAYNAME, mContactName.getText().toString());
					String countryCode = mCountryCode.getText().toString();
					String Number = countryCode + mContactNumber.getText().toString();

					intent.putExtra(ContactsData.FIELD_PHONENUMBER, Number);
					intent.putExtra("Position", mFavoriteIndex);
					setResult(RESULT_OK, intent);
					TFGlobal.mUIupdate = true;
				}
				// Hides the soft keyboard before finishing, using the prev button's window token.
				InputMethodManager imm = (InputMethodManager) AddContact.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mPrevButton.getWindowToken(), 0);

				finish();
			}

		});
		
		// Finishes without calling setResult, so the caller gets the default canceled result and
		// no extras.
		mNextButton = (Button)findViewById(R.id.btn_next);
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) AddContact.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mPrevButton.getWindowToken(), 0);

				finish();
			}
		});

		mCountryLayout = (LinearLayout)findViewById(R.id.lay_country);
		mCountryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chosen country comes back through onActivityResult under request code
				// SELECT_COUNTRY.
				Intent intent = new Intent(AddContact.this, CountryList.class); 
				startActivityForResult(intent, SELECT_COUNTRY); 
			}			
		});

		mCountryFlag = (ImageView)findViewById(R.id.img_coutry_flag);
		// The default flag, code and name are set first; a recognized incoming number overwrites
		// them below.
		mCountryFlag.setBackgroundResource(DEFAULT_COUNTRY_FLAG);		
		mCountryCode = (TextView)findViewById(R.id.txt_country_code);
		mCountryCode.setText(DEFAULT_COUNTRY_CODE);
		mCountryName = (TextView)findViewById(R.id.txt_country_name);
		mCountryName.setText(DEFAULT_COUNTRY_NAME);

		mContactName = (EditText)findViewById(R.id.contact_name);
		mContactNumber = (EditText)findViewById(R.id.etxt_phone_number);        

		InputMethodManager mImm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mImm.showSoftInput(mContactName, InputMethodManager.SHOW_IMPLICIT);

		Intent intent = getIntent();
		mode = intent.getIntExtra("mode", 0);
		if (mode==0) {
			mPrevButton.setText(R.string.save);
		}
		String title = intent.getStringExtra("title");
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setText(title);

		// -1 when the caller passes no position.
		mFavoriteIndex = intent.getIntExtra("Position", -1);

		mContactName.setText(intent.getStringExtra("name"));
		String Number = intent.getStringExtra("number");
		// Numbers that are null or five characters or fewer skip country detection and are shown
		// as given.
		if (Number!=null && Number.length()>5) {
			String NNumber = TFGlobal.NormalizeIntNumber(Number);
			// An index of -1 means no country matched; any other value is used as the same index
			// into mFlagList, mCodeList and countryList.
			int index = TFGlobal.GetNCFromNumber(NNumber);

			if (index!=-1) {
				mCountryFlag.setBackgroundResource(TFGlobal.mFlagList[index]);
				mCountryCode.setText( TFGlobal.mCodeList[index]);
				mCountryName.setText( countryList[index]);

				// strip the country code from the number
				String regex = Pattern.quote(TFGlobal.mCodeList[index]);
				// Pattern.quote makes a "+" in the code match literally, and replaceFirst removes
				// only its first occurrence: "+821012345678" with "+82" becomes "1012345678".
				Pattern pattern = Pattern.compile(regex);
				String output = pattern.matcher(NNumber).replaceFirst("");

				mContactNumber.setText(output);
			} else {
				// With no match the raw, unnormalized number is shown and the default country
				// stays selected.
				mContactNumber.setText(Number);
			}		
		} else {
			mContactNumber.setText(Number);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch( requestCode ) {
		case (SELECT_COUNTRY) : {
			if( resultCode == RESULT_OK ) { 
				// A flag of 0 counts as no flag and keeps the current image, but the code and name
				// are replaced whenever the result is OK.
				int flag = data.getIntExtra("COUNTRY_FLAG", 0);
				if(flag!=0)
					mCountryFlag.setBackgroundResource(flag);
				mCountryCode.setText( data.getStringExtra("COUNTRY_CODE"));
				mCountryName.setText( data.getStringExtra("COUNTRY_NAME"));			         
			}
		}
		}
	}
}
