/*
 * Builds and shows modal dialogs on the given activity. One takes caller-supplied buttons. The
 * other has fixed OK and Cancel buttons, and each click closes the dialog before reporting to an
 * OnSelectClickListener.
 */
package com.lanrinex.sgzclient.sp.MNM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.lanrinex.sgzclient.R;

/**
 * 提示框
 */

public class AlertHandlerUtil {
    public static void showAlertDialog(Activity activity, String title, String message,
                                       String positiveBtnName, String negativeBtnName,
                                       DialogInterface.OnClickListener positiveBtnClickListener,
                                       DialogInterface.OnClickListener negativeBtnClickListener)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setCancelable(false);//设置用户不能取消
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(positiveBtnName, positiveBtnClickListener);
        // The negative button is added only when its name is non-empty and a listener is given;
        // otherwise the dialog has just the positive button.
        if (!TextUtils.isEmpty(negativeBtnName) && negativeBtnClickListener != null) {
            alertBuilder.setNegativeButton(negativeBtnName, negativeBtnClickListener);
        }
        alertBuilder.show();
    }

    public static void showSelectDialog(Activity activity, String title, String msg, final OnSelectClickListener listener){
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(false);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        // Both buttons dismiss the dialog before calling the listener, so listener must be
        // non-null or the click throws after the dialog has closed.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.qysg_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.clickOk();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.qysg_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.cancel();
            }
        });
        dialog.show();
    }
}
