// Stand-in for com.csipsimple.utils.Compatibility, a class of an outside library that
// SudaMain uses and no registry serves. Only the member SudaMain calls is written.
package com.csipsimple.utils;

import android.os.Build;

public class Compatibility {

	/**
	 * True when the platform's API level is at least apiLevel.
	 */
	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}
}
