/*
 * Checks runtime permissions and trims the caller's list down to those still missing.
 */
package com.lanrinex.sgzclient.sp.MNM;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 权限管理
 */

public class PermissionUtil {
    /**
     *检查所有的权限
     *
     * @return 是否拥有所有的权限
     * */
    public static boolean checkPermissionAllGranted(Activity activity, LinkedList<String> list) {
        Iterator<String> iterator = list.iterator();
        boolean hasPermission = true;
        // The list is changed in place: each granted permission is removed through the iterator,
        // leaving only ungranted ones. An empty list returns true.
        while (iterator.hasNext()) {
            String permission = iterator.next();
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            } else {
                iterator.remove();
            }
        }
        return hasPermission;
    }
}
