/*
 * Reads identity values: the device's secure-settings ANDROID_ID and this package's versionCode
 * from the package manager.
 */
package com.obdera.lib.util;

import android.content.Context;
import android.provider.Settings;

public class PhoneUtil {

	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return 当前应用的versionCode, 取不到时为0
	 */
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
