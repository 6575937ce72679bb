/*
 * Stands in for the device around the app under Robolectric: one call that the start (StartApp)
 * and the tests make first. It starts the stand-in servers (StubServer, reached through
 * stubs/hosts), registers the stand-in contacts provider and call log (ContactsProviderStub,
 * CallLogProviderStub) and points SBIVNYPDB.DB_PATH, written for the device's
 * /data/data/vn.co.meldatro/databases/, at the app's database folder.
 */
package vn.co.meldatro.stubs;

import android.content.Context;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.io.File;

import org.robolectric.Robolectric;

import vn.co.meldatro.db.SBIVNYPDB;
import vn.co.meldatro.ui.TFGlobal;

public final class Host {
	private Host() {
	}

	/**
	 * Call inside a Robolectric test, before the first activity starts. Each call registers fresh,
	 * empty providers.
	 */
	public static void install(Context context) {
		StubServer.start();
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
		File databases = context.getDatabasePath("x").getParentFile();
		databases.mkdirs();
		SBIVNYPDB.DB_PATH = databases.getPath() + "/";
		// Each run on a phone is a new process. Under Robolectric the app's statics outlive a test's
		// application, so they start afresh and TFGlobal binds to this test's application.
		TFGlobal.mcontext = null;
		TFGlobal.MyPrefs = null;
		TFGlobal.mPrefs = null;
		TFGlobal.MobileNumber = null;
		((TFGlobal) context.getApplicationContext()).onCreate();
	}
}
