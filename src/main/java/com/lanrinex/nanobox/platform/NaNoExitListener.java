/*
 * Callback that NaNoPlatform.exitSDK uses when no channel user handles exit.
 */
package com.lanrinex.nanobox.platform;

public interface NaNoExitListener {

	/**
	 * 渠道没有自己的退出框时, 由游戏处理退出
	 */
	public void onGameExit();
}
