/*
 * Shows and hides a non-cancelable progress dialog. Its style, layout and message view are looked
 * up by name through ResourceUtil, so those resources must exist in the app package.
 */
package com.lanrinex.nanobox.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.lanrinex.nanobox.utils.me.ResourceUtil;

public class ProgressUtil {

	public static Dialog showProgressTip(Context context, String msg) {

		Dialog dl = new Dialog(context, ResourceUtil.getStyleId(context, "nano_progress_dialog_style"));

		dl.setCancelable(false);
		dl.setContentView(ResourceUtil.getLayoutId(context, "nano_progress_dialog"));
		dl.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// A null or empty message falls back to the default "please wait" text.
		msg = TextUtils.isEmpty(msg) ? "请稍后..." : msg;
		TextView tvMsg = (TextView) dl.findViewById(ResourceUtil.getId(context, "nano_progress_msg"));
		tvMsg.setText(msg);

		dl.show();
		return dl;
	}

	/**
	 * Null-safe, so it can be called with a dialog that was never shown.
	 */
	public static void hideProgressTip(Dialog dl) {
		if (dl == null) {
			return;
		}

		dl.dismiss();
	}
}
