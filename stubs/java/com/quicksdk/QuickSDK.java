// Stand-in for the QuickSDK channel SDK (sign-in and billing service, not available here).
// Sign-in signs in a local guest whose user id is made once and kept in the app's preferences;
// init fails when the product code is empty; payment answers unpaid unless a test's own call
// sets it paid; it has no exit dialog of its own.
package com.quicksdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class QuickSDK {

	public interface Callback {
		public void onInitResult(boolean success, String msg);

		/** userId 为 null 表示登录失败 */
		public void onLoginResult(String userId, String msg);

		public void onLogout();

		public void onPayResult(boolean paid, String orderNo);
	}

	private static final String PREFS = "quicksdk_guest";
	private static QuickSDK instance = new QuickSDK();
	private static boolean sPaySucceeds = false;
	private static boolean sFailNextLogin = false;

	private Callback mCallback;
	private final List<Bundle> mRoleInfos = new ArrayList<Bundle>();
	private Bundle mLastOrder;

	public static QuickSDK getInstance() {
		return instance;
	}

	/** 只供测试调用: 让之后的支付成功 */
	public static void setPaySucceeds(boolean paid) {
		sPaySucceeds = paid;
	}

	/** 只供测试调用: 让下一次登录失败 */
	public static void failNextLogin() {
		sFailNextLogin = true;
	}

	public void init(Activity activity, String productCode, String productKey, Callback callback) {
		mCallback = callback;
		if (TextUtils.isEmpty(productCode) || TextUtils.isEmpty(productKey)) {
			callback.onInitResult(false, "product code or key is empty");
		} else {
			callback.onInitResult(true, "init ok");
		}
	}

	public void login(Activity activity) {
		if (sFailNextLogin) {
			sFailNextLogin = false;
			mCallback.onLoginResult(null, "login failed");
			return;
		}
		// No sign-in screen is shown; the result is given before login returns.
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		String userId = prefs.getString("user_id", null);
		if (userId == null) {
			userId = "guest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			prefs.edit().putString("user_id", userId).commit();
		}
		mCallback.onLoginResult(userId, "login ok");
	}

	public void logout(Activity activity) {
		mCallback.onLogout();
	}

	public void setGameRoleInfo(Activity activity, Bundle roleInfo) {
		mRoleInfos.add(roleInfo);
	}

	public List<Bundle> getRoleInfos() {
		return mRoleInfos;
	}

	public void pay(Activity activity, Bundle order) {
		mLastOrder = order;
		mCallback.onPayResult(sPaySucceeds, order.getString("orderNo"));
	}

	public Bundle getLastOrder() {
		return mLastOrder;
	}

	public boolean isShowExitDialog() {
		return false;
	}

	public void exit(Activity activity) {
		activity.finish();
	}
}
