/*
 * Stands in for starting the app on a phone (the README start): under Robolectric, with the
 * stand-in servers and device services of stubs/ (Host.install), it launches the manifest's
 * launcher activity through the real Application, lets provisioning run against the stand-in
 * server until SudaIntro opens SudaMain, starts SudaMain, taps the Yellow Pages tab button and
 * saves a picture of its window as target/screenshot-main.png. Its name does not end in Test,
 * so only an explicit run starts it:
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package vn.co.meldatro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import vn.co.meldatro.stubs.Host;
import vn.co.meldatro.ui.SudaMain;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp")
public class StartApp {
	private static final long TIMEOUT_MS = 30000;
	/** SudaMain's own login answers 500 ms after the server's reply (INTRO_LOGIN_OK). */
	private static final long SETTLE_MS = 2000;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.install(app);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("the manifest names no launcher activity", launch);
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		System.out.println("Launching " + launcher.getName());
		ActivityController<? extends Activity> intro = Robolectric.buildActivity(launcher, launch).setup();

		// Provisioning runs on SudaIntro's own thread and reports through its handler on the
		// main looper, which ends in startActivity(SudaMain).
		Intent next = null;
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (next == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(intro.get()).getNextStartedActivity();
			if (started != null && started.getComponent() != null
					&& SudaMain.class.getName().equals(started.getComponent().getClassName())) {
				next = started;
			} else if (started != null) {
				System.out.println("SudaIntro started " + started);
			} else if (System.currentTimeMillis() > deadline) {
				fail("SudaIntro did not open SudaMain within " + TIMEOUT_MS + " ms");
			} else {
				Thread.sleep(20);
			}
		}
		System.out.println("SudaIntro opened " + next.getComponent().getClassName());

		SudaMain main = Robolectric.buildActivity(SudaMain.class, next).setup().get();
		View introLayout = main.findViewById(R.id.top_suda_main);
		long shown = System.currentTimeMillis();
		deadline = shown + TIMEOUT_MS;
		while (System.currentTimeMillis() < shown + SETTLE_MS
				|| (introLayout != null && introLayout.getVisibility() != View.GONE)) {
			if (System.currentTimeMillis() > deadline) {
				fail("SudaMain's intro layout did not close within " + TIMEOUT_MS + " ms");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();

		// The start tab comes from start_screen (the Dialer by default): tap the first tab button,
		// Yellow Pages, as a user would, so the picture shows the yellow-pages list.
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.tab_menu);
		tabs.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		View decor = main.getWindow().getDecorView();
		DisplayMetrics dm = main.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));

		File out = new File(System.getProperty("user.dir"), "target/screenshot-main.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot of SudaMain: " + out.getAbsolutePath());
	}
}
