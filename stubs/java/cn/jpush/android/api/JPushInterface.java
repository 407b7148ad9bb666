// Stand-in for the JPush SDK's JPushInterface (push service, not available here): a local registration id,
// tag/alias calls answered at once with success, and local notifications kept in memory instead of scheduled.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
	public static final String EXTRA_RICHPUSH_FILE_PATH = "cn.jpush.android.FILE_PATH";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static final String TAG = "JPush";
	// A valid tag: 1 to 40 letters, digits, '_', '@', '#', '!' or Chinese characters.
	private static final Pattern VALID_TAG = Pattern.compile("[A-Za-z0-9_@#!\\u4E00-\\u9FA5]{1,40}");

	private static volatile String sRegistrationId = "";
	private static final Map<Long, JPushLocalNotification> sLocalNotifications = new LinkedHashMap<Long, JPushLocalNotification>();

	/**
	 * The id is made here at once from a random UUID, 32 hex characters, and kept for the process;
	 * the real SDK gets it from the JPush server after registering and announces it with an
	 * ACTION_REGISTRATION_ID broadcast.
	 */
	public static synchronized void init(Context context) {
		if (sRegistrationId.isEmpty()) {
			sRegistrationId = UUID.randomUUID().toString().replace("-", "");
		}
		Log.d(TAG, "init, registration id " + sRegistrationId);
	}

	// "" until init has been called, as with the real SDK before it has registered.
	public static String getRegistrationID(Context context) {
		return sRegistrationId;
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context);
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context);
	}

	public static void reportNotificationOpened(Context context, String msgId) {
		Log.d(TAG, "notification opened, msg id " + msgId);
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		Log.d(TAG, "alias set: " + alias);
		// The callback runs on the caller's thread before setAlias returns; the real SDK calls it
		// later, after a round trip to its server.
		callback.gotResult(0, alias, null);
	}

	public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
		Log.d(TAG, "tags set: " + tags);
		callback.gotResult(0, null, tags);
	}

	public static Set<String> filterValidTags(Set<String> tags) {
		Set<String> valid = new LinkedHashSet<String>();
		for (String tag : tags) {
			if (tag != null && VALID_TAG.matcher(tag).matches()) {
				valid.add(tag);
			}
		}
		return valid;
	}

	public static void addLocalNotification(Context context, JPushLocalNotification notification) {
		synchronized (sLocalNotifications) {
			sLocalNotifications.put(notification.getNotificationId(), notification);
		}
		Log.d(TAG, "local notification added: " + notification);
	}

	public static void removeLocalNotification(Context context, long notificationId) {
		synchronized (sLocalNotifications) {
			sLocalNotifications.remove(notificationId);
		}
	}

	// Stand-in only: the pending local notifications by notification id, in the order they were added.
	public static Map<Long, JPushLocalNotification> getLocalNotifications() {
		synchronized (sLocalNotifications) {
			return Collections.unmodifiableMap(new LinkedHashMap<Long, JPushLocalNotification>(sLocalNotifications));
		}
	}
}
