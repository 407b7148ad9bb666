/*
 * Default channel user: isSupportMethod answers false for every name, so NaNoPlatform skips every
 * call through it, and each action only logs that it is unsupported. A channel subclass overrides
 * the methods it handles.
 */
package com.lanrinex.nanobox;

import com.lanrinex.nanobox.log.NaNoLog;
import com.lanrinex.nanobox.param.UserExtraData;

/**
 * 渠道用户接口的默认实现, 渠道覆盖自己支持的方法
 */
public class NaNoUserAdapter {

	public boolean isSupportMethod(String pMethod) {
		return false;
	}

	public void login() {
		NaNoLog.d("login not supported by this channel");
	}

	public void logout() {
		NaNoLog.d("logout not supported by this channel");
	}

	public void exit() {
		NaNoLog.d("exit not supported by this channel");
	}

	public void showAccountCenter() {
		NaNoLog.d("showAccountCenter not supported by this channel");
	}

	public void submitExtraData(UserExtraData pExtraData) {
		NaNoLog.d("submitExtraData not supported by this channel");
	}
}
