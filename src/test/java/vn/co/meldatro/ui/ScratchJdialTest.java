package vn.co.meldatro.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import vn.co.meldatro.R;
import vn.co.meldatro.stubs.Host;
import vn.co.meldatro.utils.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class ScratchJdialTest {
	@Test
	public void inTab() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.install(app);
		TFGlobal.MyPrefs = new AppPrefs(app);
		TFGlobal.MyPrefs.setPreferenceStringValue("mynumber", "0101234567");
		ActivityController<SudaIntro> intro = Robolectric.buildActivity(SudaIntro.class).setup();
		Intent next = null;
		while (next == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); next = shadowOf(intro.get()).getNextStartedActivity(); }
		SudaMain main = Robolectric.buildActivity(SudaMain.class, next).setup().get();
		for (int i = 0; i < 100; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
		Activity cur = main.getLocalActivityManager().getActivity(app.getString(R.string.tab_dialer));
		System.out.println("current " + cur);
		Dialer d = (Dialer) cur;
		d.findViewById(R.id.dial_gsm).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		System.out.println("pick " + pick + " " + (pick == null ? null : pick.intent));
		CountryList cl = Robolectric.buildActivity(CountryList.class, pick.intent).setup().get();
		ListView list = (ListView) cl.findViewById(R.id.country_list_view);
		list.performItemClick(null, 3, 3);
		shadowOf(main).receiveResult(pick.intent, shadowOf(cl).getResultCode(), shadowOf(cl).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("digits " + ((TextView) d.findViewById(R.id.digitsText)).getText() + " " + ((TextView) d.findViewById(R.id.user_balance)).getText());
		d.findViewById(R.id.dial_contact).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("ctx dialog " + ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
		System.out.println("add " + (add == null ? null : add.intent));
		System.out.println("menu " + shadowOf(main).clickMenuItem(Dialer.MENU_OPTION_DEFAULT_BACKGROUND));
		d.findViewById(R.id.dial_sip).performClick();
		System.out.println("sip " + shadowOf(main).getNextStartedActivity());
	}
}
