/*
 * Connects the NaNo layer to QuickSDK in both directions. Calls from NaNoSDK and NaNoPlatform are
 * forwarded to QuickSDK. Role data from UserExtraData and order data from PayParams are first
 * copied into Bundles under fixed keys. QuickSDK's callback outcomes are turned into numeric
 * result codes and passed to NaNoSDK, which hands them to the game's NaNoInitListener. initSDK
 * registers that callback, and it takes its activity from NaNoSDK.getActivity, so NaNoSDK.init
 * must already have stored one.
 */
package com.lanrinex.nanobox;

import android.app.Activity;
import android.os.Bundle;

import com.lanrinex.nanobox.param.PayParams;
import com.lanrinex.nanobox.param.UserExtraData;
import com.lanrinex.nanobox.verify.LoginResult;
import com.quicksdk.QuickSDK;

/**
 * QuickSDK渠道: 把调用交给QuickSDK, 把结果交回NaNoSDK
 */
public class ELangQuickSDK {

	private static ELangQuickSDK instance;

	/**
	 * Maps QuickSDK outcomes to the codes NaNoInitListener documents: init gives 1 on success and
	 * 2 on failure, login gives 4 when a user ID arrives and 5 when it is null, and payment gives
	 * 10 or 11, with the order number passed as the message.
	 */
	private QuickSDK.Callback mCallback = new QuickSDK.Callback() {
		@Override
		public void onInitResult(boolean success, String msg) {
			NaNoSDK.getInstance().onInitResult(success ? 1 : 2, msg);
		}

		@Override
		public void onLoginResult(String userId, String msg) {
			NaNoSDK.getInstance().onLoginResult(userId != null ? 4 : 5, new LoginResult(userId));
		}

		@Override
		public void onLogout() {
			NaNoSDK.getInstance().onLogout();
		}

		@Override
		public void onPayResult(boolean paid, String orderNo) {
			NaNoSDK.getInstance().onPayResult(paid ? 10 : 11, orderNo);
		}
	};

	public static ELangQuickSDK getInstance() {
		if (instance == null) {
			instance = new ELangQuickSDK();
		}
		return instance;
	}

	/**
	 * The product code and key are read from the given Bundle, normally NaNoSDK.getSDKParams; an
	 * absent key gives null.
	 */
	public void initSDK(Bundle params) {
		QuickSDK.getInstance().init(NaNoSDK.getInstance().getActivity(),
				params.getString("quicksdk_product_code"), params.getString("quicksdk_product_key"), mCallback);
	}

	public void login(Activity activity) {
		QuickSDK.getInstance().login(activity);
	}

	public void logout(Activity activity) {
		QuickSDK.getInstance().logout(activity);
	}

	public void exitSDK(Activity activity) {
		QuickSDK.getInstance().exit(activity);
	}

	/**
	 * Copies each role field into a Bundle for setGameRoleInfo under a fixed key; ints and longs
	 * keep their types, and the rest go in as strings.
	 */
	public void submitExtraData(Activity activity, UserExtraData data) {
		Bundle role = new Bundle();
		role.putInt("dataType", data.getDataType());
		role.putInt("serverID", data.getServerID());
		role.putString("serverName", data.getServerName());
		role.putString("roleID", data.getRoleID());
		role.putString("roleName", data.getRoleName());
		role.putString("roleLevel", data.getRoleLevel());
		role.putInt("vip", data.getVip());
		role.putInt("moneyNum", data.getMoneyNum());
		role.putLong("roleCreateTime", data.getRoleCreateTime());
		role.putLong("roleLevelUpTime", data.getRoleLevelUpTime());
		QuickSDK.getInstance().setGameRoleInfo(activity, role);
	}

	/**
	 * Builds the order Bundle the same way; price, buyNum, coinNum, roleLevel and vip stay ints,
	 * while serverId and roleId are strings here, unlike the role Bundle.
	 */
	public void pay(Activity activity, PayParams params) {
		Bundle order = new Bundle();
		order.putString("orderNo", params.getOrderNo());
		order.putString("orderName", params.getOrderName());
		order.putString("productId", params.getProductId());
		order.putString("productName", params.getProductName());
		order.putString("productDesc", params.getProductDesc());
		order.putInt("price", params.getPrice());
		order.putInt("buyNum", params.getBuyNum());
		order.putInt("coinNum", params.getCoinNum());
		order.putString("extData", params.getExtData());
		order.putString("serverId", params.getServerId());
		order.putString("serverName", params.getServerName());
		order.putString("roleId", params.getRoleId());
		order.putString("roleName", params.getRoleName());
		order.putInt("roleLevel", params.getRoleLevel());
		order.putInt("vip", params.getVip());
		QuickSDK.getInstance().pay(activity, order);
	}
}
