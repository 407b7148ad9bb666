/*
 * Reads one int from the app's manifest meta-data. It returns defValue when the package info
 * cannot be found, when there is no meta-data, or when the key is absent.
 */
package com.lanrinex.nanobox.utils.me;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestUtil {

	public static int getInt(Context context, String key, int defValue) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData == null ? defValue : ai.metaData.getInt(key, defValue);
		} catch (PackageManager.NameNotFoundException e) {
			return defValue;
		}
	}
}
