/*
 * Reads the permissions that this app's manifest requests, and filters any array of permission
 * names against a fixed set of 24 names. getPermissions returns the raw requested array, and
 * getDangerousPers keeps only the matching entries.
 */
package com.lanrinex.nanobox.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限辅助类
 */
public final class PermissionsUtil {

	/**
	 * 获取应用程序权限
	 * 
	 * @param context
	 *            应用程序上下文
	 * @return 权限列表
	 */
	public static String[] getPermissions(Context context) {
		// The first lookup reads this package's own info, and the second asks for the same package
		// again with GET_PERMISSIONS so that requestedPermissions is filled in.
		// requestedPermissions is null when the manifest requests none. The method also returns
		// null if the package name is not found.
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo pInfo = manager.getPackageInfo(context.getPackageName(), 0);
			PackageInfo info = manager.getPackageInfo(pInfo.packageName, PackageManager.GET_PERMISSIONS);
			return (info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * permissions must be non-null and must not contain null entries, because per.equals is called
	 * on each one. Input order and duplicates are kept: [CAMERA, INTERNET, CAMERA] gives [CAMERA,
	 * CAMERA].
	 */
	public static String[] getDangerousPers(String[] permissions) {
		List<String> result = new ArrayList<>();
		for (String per : permissions) {
			if (per.equals("android.permission.READ_CALENDAR") ||
				per.equals("android.permission.WRITE_CALENDAR") ||
				per.equals("android.permission.CAMERA") ||
				per.equals("android.permission.READ_CONTACTS") ||
				per.equals("android.permission.WRITE_CONTACTS") ||
				per.equals("android.permission.GET_ACCOUNTS") ||
				per.equals("android.permission.ACCESS_FINE_LOCATION") ||
				per.equals("android.permission.ACCESS_COARSE_LOCATION") ||
				per.equals("android.permission.RECORD_AUDIO") ||
				per.equals("android.permission.READ_PHONE_STATE") ||
				per.equals("android.permission.CALL_PHONE") ||
				per.equals("android.permission.READ_CALL_LOG") ||
				per.equals("android.permission.WRITE_CALL_LOG") ||
				per.equals("com.android.voicemail.permission.ADD_VOICEMAIL") ||
				per.equals("android.permission.USE_SIP") ||
				per.equals("android.permission.PROCESS_OUTGOING_CALLS") ||
				per.equals("android.permission.BODY_SENSORS") ||
				per.equals("android.permission.SEND_SMS") ||
				per.equals("android.permission.RECEIVE_SMS") ||
				per.equals("android.permission.READ_SMS") ||
				per.equals("android.permission.RECEIVE_WAP_PUSH") ||
				per.equals("android.permission.RECEIVE_MMS") ||
				per.equals("android.permission.READ_EXTERNAL_STORAGE") ||
				per.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
				{
					result.add(per);
				}
			}
		}
		// Returns an empty array, never null, when nothing matches.
		return result.toArray(new String[result.size()]);
	}
}
