/*
 * Shows a modal AlertDialog with a title, a message, a positive button and an optional negative
 * button.
 */
package com.lanrinex.nanobox.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * 通用对话框
 */
public class AlertHandler {

	/**
	 * The dialog cannot be closed with back or an outside tap, so only its buttons dismiss it. A
	 * cancel button is added only when both btnCancelTitle is non-empty and cancelListener is
	 * non-null.
	 */
	public static void showAlertDialog(Activity activity, String title,
			String message, String btnOKTitle, String btnCancelTitle,
			DialogInterface.OnClickListener yesListener,
			DialogInterface.OnClickListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(btnOKTitle, yesListener);
		// 确定是否加上cancel的选项
		if (!TextUtils.isEmpty(btnCancelTitle) && (cancelListener != null)) {
			builder.setNegativeButton(btnCancelTitle, cancelListener);
		}

		builder.show();
	}

}
