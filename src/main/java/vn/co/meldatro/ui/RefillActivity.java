/*
 * Shows a refill screen whose form depends on the "mode" extra. In mode 0 the PIN is turned into a
 * dial string and a call is placed. In other modes the screen requires a PIN and a serial, then
 * opens an SMS compose screen to 8100 with a body prefixed according to the mode. The btn_prev
 * button submits and btn_next closes the screen, and both hide the keyboard.
 */
package vn.co.meldatro.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import vn.co.meldatro.R;
import vn.co.meldatro.widgets.MyActivity;

public class RefillActivity extends MyActivity { 

	private static final  String DEFAULT_COUNTRY_CODE = "+82";
	private static final int DEFAULT_COUNTRY_FLAG = R.drawable.flag_south_korea;
	private static final int SELECT_COUNTRY = 1;
	private static  String  DEFAULT_COUNTRY_NAME  ;

	private LinearLayout mCountryLayout;
	private TextView mCountryName;
	private TextView mTitle;
	private TextView mCountryCode;
    private ImageView mCountryFlag;
	private Button mPrevButton;
	private Button mNextButton;
	private int mode;
	private EditText mpinnumbersbivn;
	private EditText mpinnumber;
	private EditText mserialnumber;

	private int mFavoriteIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TFGlobal.applyLocale();
		setContentView(R.layout.refill_activity);
		DEFAULT_COUNTRY_NAME=  TFGlobal.getCountryList()[27];
		// The intent extra below overwrites this before any click can happen; the click listener
		// reads mode only when pressed.
		mode = 1;
		mPrevButton = (Button) findViewById(R.id.btn_prev);		
		mPrevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			
				if (mode  == 0)
				{
					String AC;
					try {
						// If reading the AC preference throws, the tap does nothing and the
						// keyboard stays open.
						AC = TFGlobal.mPrefs.getString("AC");
					} catch (Exception e) {
		      			return;
		      		}   
					String pin = mpinnumbersbivn.getText().toString();
					pin = "*" +pin;
					pin = pin + "#";
					// The comma makes the dialer pause after AC before sending the tones, so a PIN
					// of 1234 dials AC, a pause, then "*1234#".
					Intent intent = new Intent(Intent.ACTION_CALL, 
							Uri.fromParts("tel",AC + "," + pin, null));
					startActivity(intent);
				}
				else
				{				
					String strnum = "8100";
					
					Uri smsuri=Uri.parse("sms:"+strnum);
					String pin = mpinnumber.getText().toString();
					// The PIN is checked before the serial, so when both are empty only the
					// input_pin message appears.
					if (pin.length() == 0)
					{
						Toast.makeText(RefillActivity.this, RefillActivity.this.getString(R.string.input_pin), Toast.LENGTH_SHORT).show();
						return;			
					}
					String serial = mserialnumber.getText().toString();
					if (serial.length() == 0)
					{
						Toast.makeText(RefillActivity.this, RefillActivity.this.getString(R.string.input_serial), Toast.LENGTH_SHORT).show();
						return;			
					}
					String msg;
					// The mode picks the body prefix: mode 2 with PIN 1234 and serial 5678 gives
					// "VINA 1234*5678". Modes other than 1 to 3 send just "1234*5678".
					switch (mode)
					{
						case 1	: msg = "MBI " +  pin + "*" + serial;break;
						case 2	: msg = "VINA " + pin + "*" + serial ;break;
						case 3	: msg = "VTEL " + pin + "*" + serial ;break;
						default : msg =pin + "*" + serial ;break;
					}
					Intent sendIntent=new Intent(Intent.ACTION_SENDTO,smsuri);
					sendIntent.putExtra("sms_body",msg);
					startActivityForResult(sendIntent, 0);				
				}
				InputMethodManager imm = (InputMethodManager)
				getSystemService(INPUT_METHOD_SERVICE);				
				imm.hideSoftInputFromWindow(mPrevButton.getWindowToken(), 0);
	
			}
		});
		
		mNextButton = (Button) findViewById(R.id.btn_next);
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager)
		          getSystemService(INPUT_METHOD_SERVICE);				
				imm.hideSoftInputFromWindow(mPrevButton.getWindowToken(), 0);
				finish();
			}
		});
		mpinnumber = (EditText) findViewById(R.id.pin_number);
		mpinnumbersbivn = (EditText) findViewById(R.id.pin_number_sbivn);
		mserialnumber = (EditText) findViewById(R.id.serial_number);

		InputMethodManager mImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		 Intent intent = getIntent();
		 // Defaults to 0 when the extra is absent, which selects the dial form.
		 mode = intent.getIntExtra("mode",0);

		TableLayout sbivnTable = (TableLayout) findViewById(R.id.refill_sbivn);
		TableLayout othersTable = (TableLayout) findViewById(R.id.refill_others);
		// INVISIBLE keeps the hidden table's layout space. Mode 0 shows the single PIN field, and
		// other modes show the PIN and serial fields.
		if (mode == 0)
		{		
			sbivnTable.setVisibility(android.view.View.VISIBLE);
			othersTable.setVisibility(android.view.View.INVISIBLE);
			mImm.showSoftInput( mpinnumbersbivn, InputMethodManager.SHOW_IMPLICIT);			
		}
		else
		{
			othersTable.setVisibility(android.view.View.VISIBLE);
			sbivnTable.setVisibility(android.view.View.INVISIBLE);
			mImm.showSoftInput( mpinnumber, InputMethodManager.SHOW_IMPLICIT);			
		}
		String title = intent.getStringExtra("title");
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setText(title);
	}
}
