/*
 * Robolectric tests of the app's start through the Launch helpers: the intro stores preferences
 * from a dealer file, may ask about an update, and hands over to SudaMain. config() reads the
 * dealer files from the stub server's data folder, so every expected value comes from the file
 * itself.
 */
package vn.co.meldatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;

import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import vn.co.meldatro.R;
import vn.co.meldatro.stubs.StubServer;

/** The start: launch, provisioning from the dealer's config, version prompt, login error. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static JSONObject config(String dealer) throws Exception {
		String text = new String(Files.readAllBytes(StubServer.dataDir().toPath().resolve("dealers/" + dealer + ".json")), "UTF-8");
		// Blanks # comment lines so the file parses as JSON.
		return new JSONObject(text.replaceAll("(?m)^#.*$", ""));
	}

	@Test
	public void launchProvisionsDealerConfigAndOpensMainWithFiveTabs() throws Exception {
		// No dealer is set, and the checks below expect dealer1's values.
		Application app = Launch.app("mynumber", "0101234567");
		SudaIntro intro = Launch.intro(app);

		JSONObject cfg = config("dealer1");
		SharedPreferences p = Launch.prefs(app);
		// The AC field is stored as access_code, and it is also stored under its own name along
		// with every other field whose name starts with AC.
		assertEquals(cfg.getString("AC"), p.getString("access_code", null));
		for (Iterator<String> keys = cfg.keys(); keys.hasNext();) {
			String key = keys.next();
			if (key.startsWith("AC")) {
				assertEquals(key, cfg.getString(key), p.getString(key, null));
			}
		}
		// Pairs: the preference key, then the config field stored under it.
		String[] stored = { "notice_url", "NOTICE", "help_url", "HELP", "version_url", "VERSION",
				"agreement_url", "UA", "faq_url", "FAQ", "qna_url", "QNA", "cur_ver", "ver",
				"callcenter", "CC", "callcenter1", "CC1" };
		for (int i = 0; i < stored.length; i += 2) {
			assertEquals(stored[i], cfg.getString(stored[i + 1]), p.getString(stored[i], null));
		}
		// The loaded config is also held in TFGlobal.mPrefs, with CC under its own name.
		assertEquals(cfg.getString("CC"), TFGlobal.mPrefs.getString("CC"));
		// The provisioning reply is not written to the log.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Each log message is checked for the dealer's NAME value, and the log line itself is
			// the failure message.
			assertFalse(item.msg, item.msg.contains(cfg.getString("NAME")));
		}
		assertTrue(intro.isFinishing());
		SudaMain main = Launch.main(intro).get();
		assertEquals(5, ((RadioGroup) main.findViewById(R.id.tab_menu)).getChildCount());
		// Main is ready with its top view hidden.
		assertEquals(View.GONE, main.findViewById(R.id.top_suda_main).getVisibility());
	}

	@Test
	public void newerVersionOnServerAsksToUpdate() throws Exception {
		// dealer3's file makes the intro ask about an update.
		Application app = Launch.app("mynumber", "0101234567", "dealer", "dealer3");
		SudaIntro intro = Launch.intro(app);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.query_update), shadowOf(ask).getMessage().toString());
		// Yes opens the VERSION address with ACTION_VIEW and ends the intro.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(config("dealer3").getString("VERSION"), market.getDataString());
		assertTrue(intro.isFinishing());

		// A second launch answers No and goes on to the main window.
		intro = Launch.intro(app);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The main window asks again; leaving it while it asks closes the question and uncovers it.
		ActivityController<SudaMain> main = Launch.main(intro);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(app.getString(R.string.query_update), shadowOf(ask).getMessage().toString());
		main.pause().resume();
		assertEquals(View.GONE, main.get().findViewById(R.id.top_suda_main).getVisibility());
	}

	@Test
	public void unknownDealerShowsErrorAndOpensMainWithStoredConfig() throws Exception {
		Application app = Launch.app("mynumber", "0101234567", "dealer", "nosuchdealer",
				"access_code", "1718555");
		SudaIntro intro = Launch.intro(app);
		// The unknown dealer fails to load and shows loading_notok.
		assertEquals(app.getString(R.string.loading_notok), ShadowToast.getTextOfLatestToast());
		// The access code stored by an earlier run is kept in TFGlobal.mPrefs as AC.
		assertEquals("1718555", TFGlobal.mPrefs.getString("AC"));
		SudaMain main = Launch.main(intro).get();
		assertEquals(View.GONE, main.findViewById(R.id.top_suda_main).getVisibility());
	}
}
