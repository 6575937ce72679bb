/*
 * Starts the app through Launch and checks that the intro asks for C2DM registration, then plays
 * the C2DM system's part by broadcasting its intents. A REGISTRATION broadcast should reach
 * StubServer with the key and the own number. A RECEIVE broadcast should toast the alert text and
 * post a notification that opens MyWebView on the stored notice_url. Opening that page removes the
 * notification.
 */
package vn.co.meldatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vn.co.meldatro.R;
import vn.co.meldatro.stubs.StubServer;

/** C2DM registration reaches the push server; a push message shows a toast and the notice. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The category is the app's package, so receivers registered for C2DM intents with that
	 * category match.
	 */
	private static Intent c2dm(String action) {
		return new Intent("com.google.android.c2dm.intent." + action).addCategory("vn.co.meldatro");
	}

	@Test
	public void registrationIsPostedAndMessageOpensNotice() throws Exception {
		Application app = Launch.app("mynumber", "0101234567");
		SudaIntro intro = Launch.intro(app);
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(intro).getNextStartedService().getAction());
		Launch.main(intro);

		// A key unique to this run, so the search below cannot match a registration recorded
		// earlier.
		String key = "c2dm-key-" + System.nanoTime();
		app.sendBroadcast(c2dm("REGISTRATION").putExtra("registration_id", key));
		Launch.settle();
		boolean recorded = false;
		for (Map<String, String> r : StubServer.pushRegistrations()) {
			// The OR keeps the result true once any record holds both this key and the own number.
			recorded |= key.equals(r.get("dt")) && "0101234567".equals(r.get("mn"));
		}
		assertTrue("apns_regi.php recorded the number and key", recorded);

		app.sendBroadcast(c2dm("RECEIVE").putExtra("msg",
				"{\"aps\":{\"alert\":\"Cheaper calls to Korea\",\"sound\":\"ding.caf\"},\"notice\":{\"id\":7}}"));
		Launch.settle();
		// Only the alert text is expected in the toast, after the push title and a blank line.
		assertEquals(app.getString(R.string.push_title) + "\n\nCheaper calls to Korea", ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(nm).getNotification(1);
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(MyWebView.class.getName(), open.getComponent().getClassName());

		MyWebView page = Robolectric.buildActivity(MyWebView.class, open).setup().get();
		// The expected page is whatever notice_url holds, not a fixed address.
		String noticeUrl = Launch.prefs(app).getString("notice_url", null);
		assertEquals(noticeUrl, shadowOf((WebView) page.findViewById(R.id.suda_home)).getLastLoadedUrl());
		assertNull(shadowOf(nm).getNotification(1));
	}
}
