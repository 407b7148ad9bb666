/*
 * Checks runtime permission grants and trims the given list down to the permissions still denied.
 */
package com.lanrinex.nanobox.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.Iterator;
import java.util.LinkedList;

public class PermissionUtil {
    // 如果已经被授权了，就从队列中移除
    public static boolean checkPermissionAllGranted(Activity activity, LinkedList<String> pers) {
        // Starts at true and turns false on any denied permission. Granted entries are removed, so
        // for [CAMERA granted, SEND_SMS denied] it returns false and leaves pers as [SEND_SMS]. An
        // empty list returns true.
        boolean checkedAllStatus = true;
        for (Iterator<String> it = pers.iterator(); it.hasNext();) {
            String per = it.next();
            if (ActivityCompat.checkSelfPermission(activity, per) != PackageManager.PERMISSION_GRANTED) {
                checkedAllStatus = false;
            } else {
                it.remove();
            }
        }
        return checkedAllStatus;
    }
}
