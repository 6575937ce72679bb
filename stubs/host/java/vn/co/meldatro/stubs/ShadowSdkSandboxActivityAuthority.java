/*
 * Stands in for the device's SDK-sandbox check that ActivityThread makes before it launches an
 * activity. SudaMain's tabs are child activities of an ActivityGroup, which the platform launches
 * through ActivityThread; Robolectric's package manager cannot answer that check, and no intent of
 * this app is for the SDK sandbox. Registered in src/test/resources/robolectric.properties.
 */
package vn.co.meldatro.stubs;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
		isInAndroidSdk = false, minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
