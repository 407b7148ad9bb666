/*
 * Wraps the two platform reads of device identifiers, a Settings.Secure value looked up by name
 * and the TelephonyManager device ID, as static calls.
 */
package com;

import android.content.ContentResolver;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备标识的唯一读取入口
 */
public class Stack {

	public static String secureGetString(ContentResolver resolver, String name) {
		return Settings.Secure.getString(resolver, name);
	}

	@SuppressWarnings("deprecation")
	public static String getDeviceId(TelephonyManager tm) {
		return tm.getDeviceId();
	}
}
