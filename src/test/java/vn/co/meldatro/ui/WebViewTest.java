/*
 * Robolectric tests of MyWebView as opened from Settings, reusing SettingTest's start, click, next
 * and settle helpers. The test calls the view's client directly: shouldOverrideUrlLoading for each
 * followed link and onPageFinished to end a load. It then checks the progress dialog, the stored
 * dealer settings, toasts and whether the screen finished.
 */
package vn.co.meldatro.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.co.meldatro.R;

/** MyWebView opened from Settings; a WebView loads nothing under Robolectric, so its client gets the links. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebViewTest {
	/**
	 * Start address of the call-report row, the only page from which the last test sees a
	 * dealer-setting link take effect.
	 */
	private static final String DEALERS = "http://dealer.example/provision/SBIDealer.php";

	private static MyWebView open(Setting s, String key) {
		SettingTest.click(s, key);
		// Builds the web screen from the intent the row started.
		return Robolectric.buildActivity(MyWebView.class, SettingTest.next(s, MyWebView.class)).setup().get();
	}

	private static WebView web(MyWebView w) {
		return (WebView) w.findViewById(R.id.suda_home);
	}

	/** The page follows a link: the platform asks the view's client first. */
	private static void follow(MyWebView w, String url) throws Exception {
		// Every link followed here must be intercepted by the client (true); settle then waits for
		// any background work the link began.
		assertTrue(shadowOf(web(w)).getWebViewClient().shouldOverrideUrlLoading(web(w), url));
		SettingTest.settle();
	}

	@Test
	public void dealerPageSetsTheDealerAndBackCloses() throws Exception {
		Setting s = SettingTest.settings(SettingTest.start());
		MyWebView w = open(s, "callreport");
		// The call-report page has a fixed left title.
		assertEquals("대리점", ((TextView) w.findViewById(R.id.left_title)).getText().toString());
		assertEquals(DEALERS, shadowOf(web(w)).getLastLoadedUrl());
		// A progress dialog shows from the load until onPageFinished.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(web(w)).getWebViewClient().onPageFinished(web(w), DEALERS);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The set link on the dealer page stores dealer2's name, access code and call centre, puts
		// its AC in TFGlobal.mPrefs and closes the screen.
		follow(w, "xpps://set/dealer2");
		JSONObject cfg = SettingTest.dealer("dealer2");
		SharedPreferences p = SettingTest.prefs();
		assertEquals(w.getString(R.string.save_config), ShadowToast.getTextOfLatestToast());
		assertEquals("dealer2", p.getString("dealer", null));
		assertEquals(cfg.getString("AC"), p.getString("access_code", null));
		assertEquals(cfg.getString("CC"), p.getString("callcenter", null));
		assertEquals(cfg.getString("AC"), TFGlobal.mPrefs.getString("AC"));
		assertTrue(w.isFinishing());

		w = open(s, "notice");
		// The notice row's start address must equal dealer1's NOTICE field.
		assertEquals(SettingTest.dealer("dealer1").getString("NOTICE"), shadowOf(web(w)).getLastLoadedUrl());
		follow(w, "xpps://back");
		assertTrue(w.isFinishing());
	}

	private static int progressShown() {
		// Counts the ProgressDialogs still showing among all dialogs shown so far.
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void qnaPageShowsOneProgressPerLoadAndConfirmAnswersBack() throws Exception {
		Setting s = SettingTest.settings(SettingTest.start());
		MyWebView w = open(s, "qna");
		String qna = shadowOf(web(w)).getLastLoadedUrl();
		shadowOf(web(w)).getWebViewClient().onPageFinished(web(w), qna);
		// Finishing the first load leaves no progress dialog.
		assertEquals(0, progressShown());
		// A command link loads no page.
		follow(w, "suda://register/1");
		assertEquals(0, progressShown());
		// A link that redirects once before its page finishes.
		follow(w, "http://sip.voip.example/mdocs/hfaq.php");
		follow(w, "http://sip.voip.example/mdocs/service.php");
		// Two intercepted links before a finish still show only one progress dialog.
		assertEquals(1, progressShown());
		shadowOf(web(w)).getWebViewClient().onPageFinished(web(w), "http://sip.voip.example/mdocs/service.php");
		assertEquals(0, progressShown());

		// The page's confirm() answered with the back key is cancelled (reports false).
		JsResult result = new JsResult(r -> { });
		// Returning true means the client shows its own dialog for the confirm.
		assertTrue(shadowOf(web(w)).getWebChromeClient().onJsConfirm(web(w), qna, "Send?", result));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Back dismisses the dialog, and the result must end cancelled, not confirmed.
		ask.onBackPressed();
		SettingTest.idle();
		assertFalse(ask.isShowing());
		assertTrue(shadowOf(result).wasCancelled());
	}

	@Test
	public void setOnlyFromTheDealerHostAndUnknownDealerFails() throws Exception {
		Setting s = SettingTest.settings(SettingTest.start());
		MyWebView w = open(s, "callreport");
		String other = "http://sip.voip.example/mdocs/hnotice.php";
		follow(w, other);
		// From another page the client loads the link itself, so it becomes the last loaded
		// address.
		assertEquals(other, shadowOf(web(w)).getLastLoadedUrl());
		follow(w, "xpps://set/dealer2");
		// The set link is ignored: no dealer is stored and the screen stays open.
		assertEquals("dealer1", SettingTest.prefs().getString("dealer", "dealer1"));
		assertFalse(w.isFinishing());

		w = open(s, "callreport");
		// From the dealer page, an unknown dealer shows loading_notok and the screen still closes.
		follow(w, "xpps://set/nosuchdealer");
		assertEquals(w.getString(R.string.loading_notok), ShadowToast.getTextOfLatestToast());
		assertTrue(w.isFinishing());
	}
}
