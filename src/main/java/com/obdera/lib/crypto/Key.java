/*
 * Builds device identifier strings from the stored MAC address, the telephony device id and
 * ANDROID_ID. A fixed fallback string replaces a null id in two of the methods.
 */
package com.obdera.lib.crypto;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obdera.lib.help.Preference;

public class Key {
 
	public static String getKeyMacDeviceId(Context context) {
		String tmp = Preference.getInstance().readMacAddress();
		// 设备id
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null device id, or a null stored MAC, appears in the result as the text null through
		// string concatenation.
		tmp += tm.getDeviceId();		
		return tmp;
	}
	
	public static String getKeyDeviceId(Context context){
		// 设备id
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tmp = tm.getDeviceId();
		// Devices without a telephony id get the same constant as each other.
		if (tmp == null)
			tmp = "008759598666173";
		return tmp;
	}
	
	public static String getKeyAndroidId(Context context){
		String tmp = Settings.Secure.getString(context.getContentResolver(),
				 Settings.Secure.ANDROID_ID);
		if (tmp == null)
			tmp = "008759598666173";
		return tmp;
	}
}
