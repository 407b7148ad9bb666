/*
 * Adapts the NaNo user interface to the ELangQuickSDK singleton. Construction initialises that SDK
 * with NaNoSDK's parameters. Each supported call (login, logout, exit, extra-data submission) then
 * forwards to the same singleton with the Activity captured at construction. isSupportMethod tells
 * callers which of these calls are handled.
 */
package com.lanrinex.nanobox;

import android.app.Activity;

import com.lanrinex.nanobox.param.UserExtraData;
import com.quicksdk.QuickSDK;

public class ELangQuickUser extends NaNoUserAdapter {

	/**
	 * Order matters: isSupportMethod reads index 2 as the exit entry.
	 */
	private String[] supportedMethods = new String[] { "login", "logout",
			"exit", "submitExtraData" };

	private Activity mActivity;

	public ELangQuickUser(Activity pActivity) {
		mActivity = pActivity;
		ELangQuickSDK pQuickSDK = ELangQuickSDK.getInstance();
		// Runs on every construction, so each new instance calls initSDK on the shared SDK again.
		pQuickSDK.initSDK(NaNoSDK.getInstance().getSDKParams());
	}

	@Override
	public boolean isSupportMethod(String pMethod) {
		// 退出只在QuickSDK显示自己的退出框时才算支持
		if (pMethod.equals(supportedMethods[2])) {
			// Example: for "exit" with no QuickSDK exit dialog this returns false before the loop,
			// even though "exit" is in the list.
			if (!QuickSDK.getInstance().isShowExitDialog()) {
				return false;
			}
		}
		for (String supportedMethod : supportedMethods) {
			if (supportedMethod.equals(pMethod)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void login() {
		ELangQuickSDK pQuickSDK = ELangQuickSDK.getInstance();
		pQuickSDK.login(mActivity);
	}

	@Override
	public void logout() {
		ELangQuickSDK pQuickSDK = ELangQuickSDK.getInstance();
		pQuickSDK.logout(mActivity);
	}

	@Override
	public void exit() {
		ELangQuickSDK pQuickSDK = ELangQuickSDK.getInstance();
		pQuickSDK.exitSDK(mActivity);
	}

	@Override
	public void submitExtraData(UserExtraData pExtraData) {
		ELangQuickSDK pQuickSDK = ELangQuickSDK.getInstance();
		pQuickSDK.submitExtraData(mActivity, pExtraData);
	}

}
