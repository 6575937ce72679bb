package vn.co.meldatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vn.co.meldatro.R;
import vn.co.meldatro.db.DBManager;
import vn.co.meldatro.db.RecentCallsData;
import vn.co.meldatro.stubs.Host;
import vn.co.meldatro.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyDialerTest {
	private static final String MY_NUMBER = "0101234567";
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.install(app);
		// The app's start provisions from the server (dealer1) and opens SudaMain.
		ActivityController<SudaIntro> intro = Robolectric.buildActivity(SudaIntro.class).setup();
		long deadline = System.currentTimeMillis() + 20000;
		Intent next = null;
		while (next == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
			next = shadowOf(intro.get()).getNextStartedActivity();
		}
		assertEquals(SudaMain.class.getName(), next.getComponent().getClassName());
		TFGlobal.MyPrefs.setPreferenceStringValue("mynumber", MY_NUMBER);
	}

	@Test
	public void placeCall() throws Exception {
		// One step: the server gives the access number for this caller, which is dialled.
		TFGlobal.MyPrefs.setPreferenceStringValue("phone_dial", "0");
		ActivityController<MyDialer> c = Robolectric.buildActivity(MyDialer.class,
				new Intent().putExtra("DNID", "+81312").putExtra("NAME", "Tokyo office")).setup();
		Intent call = waitCall(c.get());
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:1718010", call.getDataString());
		// The request carried the caller's key (the stand-in answers AC010 only then).
		assertTrue(StubServer.callRequests().stream().anyMatch(r -> "+81312".equals(r.get("dnid"))
				&& StubServer.callKey(MY_NUMBER).equals(r.get("key"))));
		// The access number is kept as a device contact.
		Cursor p = app.getContentResolver().query(Phone.CONTENT_URI, null, Phone.DISPLAY_NAME + " = ?",
				new String[] { "MeldaTro" }, null);
		assertTrue(p.moveToFirst());
		assertEquals("1718010", p.getString(p.getColumnIndex(Phone.NUMBER)));
		p.close();

		// The call runs (log row of 75 s) and returns to MyDialer: a row in the recent calls.
		ContentValues log = new ContentValues();
		log.put(CallLog.Calls.NUMBER, "1718010");
		log.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		log.put(CallLog.Calls.DURATION, 75);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, log);
		// As the phone reports an outgoing call (no incoming number: "", where Robolectric's
		// setCallState would pass null).
		c.get().listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
		c.get().listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
		c.pause().resume();
		assertTrue(c.get().isFinishing());
		DBManager db = new DBManager(app);
		db.open();
		Cursor r = db.getAllRecentCalls();
		assertEquals(1, r.getCount());
		r.moveToFirst();
		assertEquals("Tokyo office", r.getString(r.getColumnIndex(RecentCallsData.FIELD_COMPOSITE_NAME)));
		assertEquals("+81312", r.getString(r.getColumnIndex(RecentCallsData.FIELD_PHONENUMBER)));
		assertEquals(2, r.getInt(r.getColumnIndex(RecentCallsData.FIELD_TYPE)));
		assertEquals(75, r.getInt(r.getColumnIndex(RecentCallsData.FIELD_DURATION)));
		r.close();
		db.close();
		// Once destroyed, it no longer listens to the phone state.
		c.pause().stop().destroy();
		assertEquals(c.get().listener, shadowOf(c.get().telephonyManager).getListener());
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(c.get().telephonyManager).getEventFlags());

		// Pause mode dials the stored access number, a pause, the number and #.
		TFGlobal.MyPrefs.setPreferenceStringValue("phone_dial", "1");
		assertEquals("1718010,81312#", waitCall(dial("+81312")).getData().getSchemeSpecificPart());
		// Ask mode: the dialog's one-step button.
		TFGlobal.MyPrefs.setPreferenceStringValue("phone_dial", "2");
		MyDialer ask = dial("+81312");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("tel:1718010", waitCall(ask).getDataString());

		// An empty own number (the number dialog confirmed with an empty field): the request
		// carries the stored one.
		TFGlobal.MobileNumber = "";
		TFGlobal.MyPrefs.setPreferenceStringValue("phone_dial", "0");
		assertEquals("tel:1718010", waitCall(dial("+81313")).getDataString());
		assertTrue(StubServer.callRequests().stream().anyMatch(q -> "+81313".equals(q.get("dnid"))
				&& MY_NUMBER.equals(q.get("caller"))));
	}

	/** A call request that fails: reqDial gives an empty reply, as on a network error. */
	public static class NoReplyDialer extends MyDialer {
		@Override
		public String reqDial(String dnid) {
			return "";
		}
	}

	@Test
	public void errorReplyAndAirplaneMode() throws Exception {
		// No reply to the request: a notice, then the call goes through in pause mode, with the
		// number after the stored access number.
		TFGlobal.MyPrefs.setPreferenceStringValue("phone_dial", "0");
		MyDialer noReply = Robolectric.buildActivity(NoReplyDialer.class,
				new Intent().putExtra("DNID", "+81312").putExtra("NAME", "+81312")).setup().get();
		assertEquals("1718010,81312#", waitCall(noReply).getData().getSchemeSpecificPart());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.network_notok)));

		// The server refuses (unknown dealer): its message, then the call goes through in pause
		// mode as well.
		TFGlobal.MyPrefs.setPreferenceStringValue("dealer", "nodealer");
		assertEquals("1718010,81312#", waitCall(dial("+81312")).getData().getSchemeSpecificPart());
		assertTrue(ShadowToast.showedToast("Unknown dealer"));

		// Airplane mode: a notice and no call.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		MyDialer d = dial("+81312");
		idle();
		assertTrue(d.isFinishing());
		assertEquals(app.getString(R.string.airplane), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	private MyDialer dial(String number) {
		return Robolectric.buildActivity(MyDialer.class,
				new Intent().putExtra("DNID", number).putExtra("NAME", number)).setup().get();
	}

	/** The call MyDialer starts once its request thread has answered. */
	private static Intent waitCall(Activity a) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
			Intent i = shadowOf(a).getNextStartedActivity();
			if (i != null) {
				return i;
			}
		}
		throw new AssertionError("no call started");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
