/*
 * Reports whether the app's manifest requests a permission by scanning
 * PackageInfo.requestedPermissions; it does not check runtime grants. A null context, a null or
 * blank name, and a lookup failure all yield false.
 */
package com.veltevio.sdkf.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.veltevio.sdkf.log.Logger;

/**
 * Permissions
 * 
 *
 */
public final class Permissions {

	public static boolean hasPermission(Context ctx, String permission) {
		boolean result = false;
		if (ctx == null || permission == null || permission.trim().length() <= 0) {
			return result;
		}
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
			String permissions[] = pi.requestedPermissions;
			if (permissions != null) {
				for(String p:permissions){
					if (permission.equals(p)) {
						result = true;
						break;
					}
				}
			}
		} catch (Throwable e) {
			Logger.logError("Can not get packageInfo requested permissions");
		}
		return result;
		
	}

}
