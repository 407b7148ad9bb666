/*
 * Receives JPush broadcasts and forwards each payload to the game as a numbered message through
 * GameSP.sp and its native sendGameMessage. Each branch matches one intent action, reads one extra
 * and forwards it only when GameSP.initialize has already set the provider; broadcasts that arrive
 * earlier are only logged. Opening a notification instead starts PushActivity with the whole
 * bundle, and printBundle just formats the extras for the debug log.
 */
package com.lanrinex.sgzclient.sp.MNM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.lanrinex.sgzclient.MainActivity;
import com.lanrinex.sgzclient.sp.core.GameSP;
import com.lanrinex.sgzclient.sp.core.ServiceProvider;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SgzReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	enum ELocalNotificationId
	{
		eln_resource,
		eln_Guner,
		eln_Cannon,
		eln_Plane,
		eln_Tank,
		eln_Trap
	
	}
    
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
		// Null until GameSP.initialize succeeds, which is why every forward below checks it first.
		ServiceProvider sp = GameSP.sp;

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
			if (sp != null) {
				sp.sendGameMessage(sp, ServiceProvider.JM_ACTION_REGISTRATION, regId);
			}
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			// Custom messages that arrive while the game is in the background are logged but never
			// forwarded.
			if (MainActivity.sIsForeground) {
				String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
				if (sp != null) {
					sp.sendGameMessage(sp, ServiceProvider.JM_ACTION_MESSAGE_RECEIVED, extras);
				}
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			// Sent as a decimal string because sendGameMessage carries only strings, e.g. id 42
			// becomes "42".
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

			if (sp != null) {
				sp.sendGameMessage(sp, ServiceProvider.JM_ACTION_NOTIFICATION_RECEIVED, String.valueOf(notifactionId));
			}	
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

			 // 打开自定义的Activity
			JPushInterface.reportNotificationOpened(context,bundle.getString(JPushInterface.EXTRA_MSG_ID));
			bundle.getString(JPushInterface.EXTRA_EXTRA);
			// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-Activity
			// context such as a receiver's; copying the bundle hands PushActivity the message id
			// and extras.
			Intent i = new Intent(context, PushActivity.class);
			i.putExtras(bundle);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			bundle.getString(JPushInterface.EXTRA_RICHPUSH_FILE_PATH);
			if (sp != null) {
				sp.sendGameMessage(sp, ServiceProvider.JM_ACTION_RICHPUSH_CALLBACK, extras);
			}			
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
			if(MainActivity.singleton != null){
				// The game receives the current registration id, not the connected flag, and only
				// while MainActivity.singleton exists to read it from.
				String reg = JPushInterface.getRegistrationID(MainActivity.singleton);
				if (sp != null) {
					sp.sendGameMessage(sp, ServiceProvider.JM_ACTION_CONNECTION_CHANGE, reg);
				}
			}
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// Builds one "\nkey:..., value:..." line per extra, reading the notification id as int,
		// the connection flag as boolean and all other keys as String.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				// Empty extras add no line; otherwise each top-level JSON field gets its own line,
				// e.g. {"a":1,"b":"x"} yields [a - 1] and [b - x].
				if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
					Log.i(TAG, "This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it =  json.keys();

					while (it.hasNext()) {
						String myKey = it.next().toString();
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					// Extras that are not a JSON object are logged and leave no line for that key.
					Log.e(TAG, "Get message extra JSON error!");
				}

			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

}
