/*
 * Drives SudaMain through the Launch helpers, which start the intro as the launcher does and open
 * the main window it chose. After each broadcast or button the tests call Launch.settle, so
 * receivers, the app's own threads and queued looper work have finished before any assert. Each
 * test seeds its preferences through Launch.app, and a preset mynumber keeps the own-number dialog
 * from showing. The tests cover tab changes and the new-info badge from ScrollableTab broadcasts,
 * the QUIT command, network icons from connectivity changes, the own-number dialog, and the
 * ongoing notification from start to exit.
 */
package vn.co.meldatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import vn.co.meldatro.R;
import vn.co.meldatro.widgets.ScrollableTab;

/** The main window's tabs and exit, network icons, own number, ongoing notification. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {
	private static final String NUMBER = "0101234567";

	/**
	 * Each call builds a fresh SudaIntro and a fresh SudaMain, so a second call gives a second
	 * main window.
	 */
	private static SudaMain open(Application app) {
		return Launch.main(Launch.intro(app)).get();
	}

	/**
	 * A broadcast alone only queues its receivers; settling runs them, and any thread they start,
	 * before the caller asserts.
	 */
	private static void send(Context c, Intent i) {
		c.sendBroadcast(i);
		Launch.settle();
	}

	@Test
	public void startTabChangeTabBadgeLastTabAndQuit() {
		Application app = Launch.app("mynumber", NUMBER);
		ActivityController<SudaMain> controller = Launch.main(Launch.intro(app));
		SudaMain main = controller.get();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof Dialer);

		// Tab index 3 is expected to show RecentCalls.
		send(app, new Intent(ScrollableTab.ACTION_CHANGE_TAB).putExtra(ScrollableTab.CURRENT_TAB_INDEX, 3));
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof RecentCalls);
		View badge = main.findViewById(R.id.tab_new_badge);
		// The badge is expected to show for NEW_INFO 1 and to hide for NEW_INFO 2.
		send(app, new Intent(ScrollableTab.ACTION_CHANGE_TAB).putExtra(ScrollableTab.NEW_INFO, 1));
		assertEquals(View.VISIBLE, badge.getVisibility());
		send(app, new Intent(ScrollableTab.ACTION_CHANGE_TAB).putExtra(ScrollableTab.NEW_INFO, 2));
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// The first window is paused before the second one opens, and the changed start_screen
		// value is expected to make the new window open on RecentCalls rather than Dialer.
		controller.pause();
		Launch.prefs(app).edit().putString("start_screen", "100").commit();
		SudaMain again = open(app);
		assertTrue(again.getLocalActivityManager().getCurrentActivity() instanceof RecentCalls);

		send(app, new Intent(SudaMain.ACTION_SUDA_COMMAND).putExtra(SudaMain.EXTRA_COMMAND, "QUIT"));
		assertTrue(again.isFinishing());
	}

	@Test
	public void connectivityChangeShowsNetworkIcon() {
		Application app = Launch.app("mynumber", NUMBER);
		SudaMain main = open(app);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Icons and network cases share an index: case shown sets mobile and wifi from row shown,
		// and only icons[shown] must be visible. For example, case 1 has mobile down and wifi up,
		// so only the wifi icon shows.
		int[] icons = { R.id.tab_network_3g, R.id.tab_network_wifi, R.id.tab_network_off };
		boolean[][] mobileWifi = { { true, false }, { false, true }, { false, false } };
		for (int shown = 0; shown < 3; shown++) {
			network(cm, ConnectivityManager.TYPE_MOBILE, mobileWifi[shown][0]);
			network(cm, ConnectivityManager.TYPE_WIFI, mobileWifi[shown][1]);
			send(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			for (int i = 0; i < 3; i++) {
				assertEquals("icon " + i + " for case " + shown, i == shown ? View.VISIBLE : View.INVISIBLE,
						main.findViewById(icons[i]).getVisibility());
			}
		}
	}

	/**
	 * Replaces the shadow's NetworkInfo for one type with a connected or disconnected one,
	 * available, with subtype 0.
	 */
	private static void network(ConnectivityManager cm, int type, boolean up) {
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void ownNumberDialogStoresNumberAndEmptyEntryNothing() {
		// No mynumber is stored, so opening the window is expected to ask for the own number.
		Application app = Launch.app();
		open(app);
		enterNumber(app, "");
		// An empty entry leaves mynumber unset, so the default "NA" comes back, and no
		// setting-change broadcast is sent.
		assertEquals("NA", Launch.prefs(app).getString("mynumber", "NA"));
		assertTrue(noSettingBroadcast(app));

		// Opening again shows the dialog again, because the empty entry stored nothing.
		open(app);
		enterNumber(app, "0109876543");
		assertEquals("0109876543", Launch.prefs(app).getString("mynumber", null));
		assertFalse(noSettingBroadcast(app));
	}

	private static void enterNumber(Application app, String number) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks by title that the latest dialog is the own-number one before typing into its
		// view.
		assertEquals(app.getString(R.string.title_phone_number), shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(number);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.settle();
	}

	private static boolean noSettingBroadcast(Application app) {
		// Scans every broadcast sent so far in the test, so after one setting change it stays
		// false.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (TFGlobal.ACTION_CHANGE_SETTING.equals(i.getAction())) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void ongoingNotificationPostedAtStartAndCancelledOnExit() {
		Application app = Launch.app("mynumber", NUMBER);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		SudaIntro intro = Launch.intro(app);
		// The intro posts the ongoing notification before the main window opens, and its content
		// intent leads back to SudaIntro.
		Notification ongoing = shadowOf(nm).getNotification(100);
		assertNotNull(ongoing);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(SudaIntro.class.getName(),
				shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

		SudaMain main = Launch.main(intro).get();
		// Back reaches the main window when no tab view holds the focus: the framework then calls
		// onBackPressed.
		main.onBackPressed();
		Launch.settle();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exit_question), shadowOf(exit).getMessage().toString());
		// Confirming the exit question is expected to cancel that notification and finish the
		// window.
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.settle();
		assertNull(shadowOf(nm).getNotification(100));
		assertTrue(main.isFinishing());
	}
}
