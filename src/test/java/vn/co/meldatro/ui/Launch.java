package vn.co.meldatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import vn.co.meldatro.R;
import vn.co.meldatro.stubs.Host;

/** Starts the app as a user does (launcher icon) and drives it until its own threads are done. */
final class Launch {
	private Launch() {
	}

	/** Host.install, then the given preferences (key, value, ...) as an earlier run left them. */
	static Application app(String... prefs) {
		settle(); // threads an earlier test left
		Application app = RuntimeEnvironment.getApplication();
		Host.install(app);
		SharedPreferences.Editor e = prefs(app).edit();
		for (int i = 0; i < prefs.length; i += 2) {
			e.putString(prefs[i], prefs[i + 1]);
		}
		e.commit();
		return app;
	}

	static SharedPreferences prefs(Application app) {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Taps the launcher icon: SudaIntro, through provisioning. */
	static SudaIntro intro(Application app) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SudaIntro intro = (SudaIntro) Robolectric.buildActivity(SudaIntro.class, launch).setup().get();
		settle();
		return intro;
	}

	/** The activity a started next, which must be of class c. */
	static Intent next(Activity a, Class<?> c) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started, expected " + c.getSimpleName(), next);
		assertEquals(c.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Opens the SudaMain that intro started, through its own login. */
	static ActivityController<SudaMain> main(Activity intro) {
		ActivityController<SudaMain> main = Robolectric.buildActivity(SudaMain.class, next(intro, SudaMain.class)).setup();
		settle();
		return main;
	}

	/** Runs the main looper until no thread of the app's own classes is left and nothing is due. */
	static void settle() {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			boolean busy = appThreads();
			shadowOf(Looper.getMainLooper()).idle();
			if (!busy && !appThreads() && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("the app's threads did not finish");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** How many of the shown dialogs ask whether to exit. */
	static int exitQuestions(Context c) {
		int asked = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog
					&& c.getString(R.string.exit_question).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				asked++;
			}
		}
		return asked;
	}

	private static boolean appThreads() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && t.getClass().getName().startsWith("vn.co.meldatro.")) {
				return true;
			}
		}
		return false;
	}
}
