package vn.co.meldatro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import vn.co.meldatro.global.GlobalConst;

/**
 * Key-press feedback of the dial pad: a short DTMF tone and a short vibration, each switched by
 * its preference (AppPrefs.DIAL_PRESS_TONE_MODE, AppPrefs.DIAL_PRESS_VIBRATE_MODE, both on unless
 * set to false). resume reads the preferences and makes the tone generator, pause releases it.
 */
public class DialingFeedback {

	private static final int TONE_LENGTH_MS = 150;
	private static final int TONE_VOLUME = 80;
	private static final long VIBRATE_LENGTH_MS = 30;

	private final Activity context;
	private final int toneStream;
	private ToneGenerator toneGenerator;
	private Vibrator vibrator;
	private boolean dialPressTone;
	private boolean dialPressVibrate;

	/**
	 * inCall: the pad sends tones into a running call, so they go to the voice call stream.
	 * Otherwise (the dialer before a call) they go to the DTMF stream.
	 */
	public DialingFeedback(Activity context, boolean inCall) {
		this.context = context;
		toneStream = inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF;
	}

	public void resume() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		dialPressTone = prefs.getBoolean(AppPrefs.DIAL_PRESS_TONE_MODE, true);
		dialPressVibrate = prefs.getBoolean(AppPrefs.DIAL_PRESS_VIBRATE_MODE, true);

		if (dialPressTone && toneGenerator == null) {
			toneGenerator = new ToneGenerator(toneStream, TONE_VOLUME);
		}
		if (dialPressVibrate && vibrator == null) {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	public void pause() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	/**
	 * tone is a ToneGenerator tone; GlobalConst.TONE_NONE plays nothing but still vibrates.
	 */
	public void giveFeedback(int tone) {
		if (dialPressTone && toneGenerator != null && tone != GlobalConst.TONE_NONE) {
			toneGenerator.startTone(tone, TONE_LENGTH_MS);
		}
		hapticFeedback();
	}

	public void hapticFeedback() {
		if (dialPressVibrate && vibrator != null) {
			vibrator.vibrate(VIBRATE_LENGTH_MS);
		}
	}
}
