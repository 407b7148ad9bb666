/*
 * Game-facing facade over the SDK. init starts NaNoSDK's startup flow. The user-side calls go
 * through the channel user that NaNoSDK creates at the end of that flow, and are skipped while it
 * is missing. pay goes straight to ELangQuickSDK.
 */
package com.lanrinex.nanobox.platform;

import android.app.Activity;

import com.lanrinex.nanobox.ELangQuickSDK;
import com.lanrinex.nanobox.NaNoSDK;
import com.lanrinex.nanobox.NaNoUserAdapter;
import com.lanrinex.nanobox.log.NaNoLog;
import com.lanrinex.nanobox.param.PayParams;
import com.lanrinex.nanobox.param.UserExtraData;

/**
 * 面向游戏的接口
 */
public class NaNoPlatform {

	private static NaNoPlatform instance;

	public static NaNoPlatform getInstance() {
		if (instance == null) {
			instance = new NaNoPlatform();
		}
		return instance;
	}

	public void init(Activity activity, NaNoInitListener listener) {
		NaNoSDK.getInstance().init(activity, listener);
	}

	// 渠道未初始化或不支持该方法时返回null
	private NaNoUserAdapter user(String method) {
		// isSupportMethod is asked with the exact names passed by the callers below, such as
		// "login" or "exit"; the default NaNoUserAdapter answers false to all of them.
		NaNoUserAdapter user = NaNoSDK.getInstance().getUser();
		if (user == null || !user.isSupportMethod(method)) {
			NaNoLog.d(method + " is not available");
			return null;
		}
		return user;
	}

	public void login(Activity activity) {
		NaNoUserAdapter user = user("login");
		if (user != null) {
			user.login();
		}
	}

	public void logout() {
		NaNoUserAdapter user = user("logout");
		if (user != null) {
			user.logout();
		}
	}

	public void showAccountCenter() {
		NaNoUserAdapter user = user("showAccountCenter");
		if (user != null) {
			user.showAccountCenter();
		}
	}

	public void submitExtraData(UserExtraData data) {
		NaNoUserAdapter user = user("submitExtraData");
		if (user != null) {
			user.submitExtraData(data);
		}
	}

	/**
	 * pay does not check for a channel user, so it is forwarded to QuickSDK even before startup
	 * has finished.
	 */
	public void pay(Activity activity, PayParams params) {
		ELangQuickSDK.getInstance().pay(activity, params);
	}

	/**
	 * When there is no user, or the user does not support "exit", the game's listener handles exit
	 * instead; in that case the listener must not be null.
	 */
	public void exitSDK(NaNoExitListener listener) {
		NaNoUserAdapter user = user("exit");
		if (user != null) {
			user.exit();
		} else {
			listener.onGameExit();
		}
	}
}
