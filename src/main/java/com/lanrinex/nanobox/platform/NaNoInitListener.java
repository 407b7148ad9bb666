/*
 * Receives the startup and channel results that NaNoSDK passes on; codes follow the table below,
 * and a permission success reports request code 1024.
 */
package com.lanrinex.nanobox.platform;

import com.lanrinex.nanobox.verify.LoginResult;

/**
 * 结果码: 初始化 1成功/2失败, 登录 4成功/5失败, 支付 10成功/11失败/33取消/34未知
 */
public interface NaNoInitListener {

	public void onInitResult(int code, String msg);

	public void onLoginResult(int code, LoginResult result);

	public void onRequestPermissionSuccess(int code, String msg);

	public void onSwitchAccount(LoginResult result);

	public void onLogout();

	public void onPayResult(int code, String msg);
}
