package vn.co.meldatro.widgets;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import vn.co.meldatro.R;
import vn.co.meldatro.global.GlobalConst;

/**
 * The 16-key dial pad of the dialpad layout. A click reports a key code and the DTMF tone to
 * play: digits, star and pound give their KeyEvent code and tone; contact, GSM and SIP give the
 * GlobalConst user key codes and delete gives KEYCODE_DEL, all with GlobalConst.TONE_NONE.
 * Long clicks are left to the owner of the pad.
 */
public class DialPad extends LinearLayout implements View.OnClickListener {

	private static final int[] BUTTON_IDS = {
		R.id.dial_0, R.id.dial_1, R.id.dial_2, R.id.dial_3, R.id.dial_4,
		R.id.dial_5, R.id.dial_6, R.id.dial_7, R.id.dial_8, R.id.dial_9,
		R.id.dial_star, R.id.dial_pound, R.id.dial_contact, R.id.dial_gsm,
		R.id.dial_sip, R.id.dial_delete
	};

	// Parallel to BUTTON_IDS.
	private static final int[] KEY_CODES = {
		KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
		KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
		KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND,
		GlobalConst.USER_KEY_CODE_CONTACT, GlobalConst.USER_KEY_CODE_GSM,
		GlobalConst.USER_KEY_CODE_SIP, KeyEvent.KEYCODE_DEL
	};

	// Parallel to BUTTON_IDS.
	private static final int[] TONES = {
		ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
		ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
		ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
		ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P,
		GlobalConst.TONE_NONE, GlobalConst.TONE_NONE, GlobalConst.TONE_NONE,
		GlobalConst.TONE_NONE
	};

	private OnDialKeyListener onDialKeyListener;

	public interface OnDialKeyListener {
		void onTrigger(int keyCode, int dialTone);
	}

	public DialPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
		for (int id : BUTTON_IDS) {
			findViewById(id).setOnClickListener(this);
		}
	}

	public void setOnDialKeyListener(OnDialKeyListener listener) {
		onDialKeyListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (onDialKeyListener == null)
			return;
		int id = v.getId();
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			if (BUTTON_IDS[i] == id) {
				onDialKeyListener.onTrigger(KEY_CODES[i], TONES[i]);
				return;
			}
		}
	}
}
