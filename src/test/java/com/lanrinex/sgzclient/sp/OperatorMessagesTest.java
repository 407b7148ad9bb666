/*
 * Drives the elang channel's service provider with the numeric game messages the engine sends. It
 * checks both sides: what the QuickSDK class records (orders, role data) and the replies logged as
 * sendGameMessage codes. Setup starts the game, grants runtime permissions and stores the privacy
 * flag. Each test then calls GameSP.initialize and, through initialize, waits for the provider's
 * mbInit flag before sending messages. Replies are read back by code with sent, and the newest
 * role submission with lastRole.
 */
package com.lanrinex.sgzclient.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.lanrinex.sgzclient.GameTest;
import com.lanrinex.sgzclient.MainActivity;
import com.lanrinex.sgzclient.sp.MNM.MNMServiceProvider;
import com.lanrinex.sgzclient.sp.core.GameSP;
import com.lanrinex.sgzclient.sp.core.ServiceProvider;
import com.quicksdk.QuickSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** 引擎发来的游戏消息经 MNMServiceProvider -> NaNoPlatform -> QuickSDK 替身, 结果回到引擎 */
public class OperatorMessagesTest extends GameTest {

	// 高32位是创建时间 1700000000
	static final String CHAR_ID = String.valueOf((1700000000L << 32) | 7);

	private MainActivity main;
	/**
	 * Set by GameSP.initialize; the tests cast it to MNMServiceProvider to read mbInit, so the
	 * elang channel must produce that type.
	 */
	private ServiceProvider sp;

	@Before
	public void startOperatorModule() {
		// Set before startGame so the property is already in place when the game first starts.
		System.setProperty("nano.checkMnqUrl", "http://127.0.0.1:1/check");
		main = startGame();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.RECORD_AUDIO", "android.permission.CAMERA");
		// commit writes synchronously, so the value is stored before any test initializes the
		// provider.
		main.getSharedPreferences("NaNoSdkSharedPreferencesUtils", 0).edit().putString("nano_privacy_agreed", "1").commit();
	}

	private void initialize() {
		sp = GameSP.initialize("elang");
		// GameSP.initialize returns before channel setup is done; the lambda polls mbInit while
		// waitFor pumps the main looper.
		waitFor(() -> ((MNMServiceProvider) sp).mbInit);
	}

	private List<String> sent(int what) {
		List<String> data = new ArrayList<String>();
		for (String line : engineLog()) {
			// The trailing space keeps code 1001 from matching a 10010 line, and the substring
			// leaves only the payload.
			if (line.startsWith("sendGameMessage " + what + " ")) {
				data.add(line.substring(("sendGameMessage " + what + " ").length()));
			}
		}
		return data;
	}

	private Bundle lastRole() {
		List<Bundle> roles = QuickSDK.getInstance().getRoleInfos();
		// Throws if no role has been submitted yet.
		return roles.get(roles.size() - 1);
	}

	@Test
	public void loginSendsTheUserIdAndLogoutClearsIt() {
		// 渠道初始化完成前登录不做任何事
		sp = GameSP.initialize("elang");
		// Before mbInit is set, a 2001 sends no 1001 reply.
		sp.handleGameMessage(2001, "");
		assertTrue(sent(1001).isEmpty());
		initialize();

		sp.handleGameMessage(2001, "");
		String userId = sent(1001).get(0);
		assertTrue(userId.startsWith("guest_"));
		// One login yields the user ID on 1001 and two 1113 messages.
		assertEquals(2, sent(1113).size());
		QuickSDK.failNextLogin();
		// While logged in, a repeat 2001 reports the same ID again and leaves the armed failure
		// pending.
		sp.handleGameMessage(2001, "");
		assertEquals(Arrays.asList(userId, userId), sent(1001));

		sp.handleGameMessage(2002, "");
		assertEquals(1, sent(1002).size());
		// After logout the pending failure takes effect: a toast and no new 1001. The next 2001
		// logs in normally with the same ID.
		sp.handleGameMessage(2001, "");
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		sp.handleGameMessage(2001, "");
		assertEquals(Arrays.asList(userId, userId, userId), sent(1001));
	}

	@Test
	public void rechargePaysThroughTheChannelWhichAnswersUnpaid() {
		initialize();
		sp.handleGameMessage(2001, "");
		String userId = sent(1001).get(0);
		// Worked example: the second field 6 becomes price 600 and description 60元宝, and the third
		// field is the product ID 3. extData joins server 101, the URL-encoded name, the user ID,
		// the product and the channel with slashes.
		sp.handleGameMessage(2005, "101/6/3/" + CHAR_ID + "/张三/a/b/c");
		Bundle order = QuickSDK.getInstance().getLastOrder();
		assertEquals(600, order.getInt("price"));
		assertEquals("101/%E5%BC%A0%E4%B8%89/" + userId + "/3/elang", order.getString("extData"));
		assertEquals("3", order.getString("productId"));
		assertEquals("60元宝", order.getString("productDesc"));
		assertEquals(33, order.getString("orderNo").length());
		// Payment fails by default, and the failure shows as a toast.
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

		int toasts = ShadowToast.shownToastCount();
		QuickSDK.setPaySucceeds(true);
		try {
			sp.handleGameMessage(2005, "101/1/1/" + CHAR_ID + "/张三/a/b/c");
		} finally {
			// Reset in finally so an exception from the call cannot leave payment succeeding for
			// later tests.
			QuickSDK.setPaySucceeds(false);
		}
		// A successful payment shows no toast, so the count stays the same.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void roleDataIsSubmittedWithItsTypeAndFields() {
		initialize();
		int before = QuickSDK.getInstance().getRoleInfos().size();
		// A 2103 before any role has entered the game submits nothing.
		sp.handleGameMessage(2103, CHAR_ID + "/张三/6");
		assertEquals(before, QuickSDK.getInstance().getRoleInfos().size());

		sp.handleGameMessage(2008, "1101/张三/" + CHAR_ID + "/1");
		assertEquals(2, lastRole().getInt("dataType"));
		// The creation time is the role ID's high 32 bits: ((1700000000 << 32) | 7) >> 32 =
		// 1700000000.
		assertEquals(1700000000L, lastRole().getLong("roleCreateTime"));

		// The VIP level from 2013's second field, 3, is carried into the next role submission.
		sp.handleGameMessage(2013, "1101/3/0");
		sp.handleGameMessage(2007, "1101/张三/" + CHAR_ID + "/5//x");
		assertEquals(3, lastRole().getInt("dataType"));
		assertEquals("5", lastRole().getString("roleLevel"));
		assertEquals(3, lastRole().getInt("vip"));

		sp.handleGameMessage(2103, CHAR_ID + "/张三/6");
		// 2103 submits type 4 with the level from its third field and keeps the role ID of the
		// earlier entry.
		assertEquals(4, lastRole().getInt("dataType"));
		assertEquals("6", lastRole().getString("roleLevel"));
		assertEquals("101服", lastRole().getString("serverName"));
		assertEquals(CHAR_ID, lastRole().getString("roleID"));

		// 同一次登录换另一个角色进入游戏, 创建时间是那个角色的
		sp.handleGameMessage(2007, "1101/李四/" + ((1710000000L << 32) | 8) + "/2//x");
		// The second role's ID gives 1710000000 by the same shift, so the creation time follows
		// the role rather than the login.
		assertEquals(1710000000L, lastRole().getLong("roleCreateTime"));
	}

	@Test
	public void urlNotificationsRegistrationIdAndScreenReachTheirTargets() {
		initialize();
		sp.handleGameMessage(2104, "www.example.com/news");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/news", view.getDataString());
		// 用户中心/论坛/埋点/自定义退出: 这个渠道什么也不做
		int logSize = engineLog().size();
		// Codes 2003, 2004, 2006 and 2105 must start nothing and log no engine call.
		for (int msg : new int[] { 2003, 2004, 2006 }) {
			sp.handleGameMessage(msg, "");
		}
		sp.handleGameMessage(2105, "level|k|v");
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(logSize, engineLog().size());

		// Fields are ID, text, delay and flag: delay 60 schedules a notification under ID 9001,
		// delay 0 schedules none, and flag 1 removes the scheduled one.
		sp.handleGameMessage(3103, "9001/上线领奖/60/0");
		sp.handleGameMessage(3103, "9002/体力已满/0/0");
		assertTrue(JPushInterface.getLocalNotifications().containsKey(9001L));
		assertFalse(JPushInterface.getLocalNotifications().containsKey(9002L));
		sp.handleGameMessage(3103, "9001/上线领奖/60/1");
		assertFalse(JPushInterface.getLocalNotifications().containsKey(9001L));

		sp.handleGameMessage(3101, "");
		assertEquals(Arrays.asList(JPushInterface.getRegistrationID(main)), sent(3101));
		// Reports the display size as width/height on code 1114.
		sp.UpdateResolution();
		DisplayMetrics dm = main.getResources().getDisplayMetrics();
		assertEquals(Arrays.asList(dm.widthPixels + "/" + dm.heightPixels), sent(1114));
	}

	@Test
	public void pushParamsSetAliasAndTags() {
		initialize();
		// Each params string is JSON with a type and a value1.
		sp.setPushParams("{\"type\":\"alias\",\"value1\":\"player7\"}");
		assertEquals("alias set: player7", ShadowLog.getLogsForTag("JPush").get(ShadowLog.getLogsForTag("JPush").size() - 1).msg);
		sp.setPushParams("{\"type\":\"tag\",\"value1\":\"vip\"}");
		sp.setPushParams("{\"type\":\"addtag\",\"value1\":\"server_101\"}");
		// tag sets the tag set and addtag adds to it.
		assertEquals(new HashSet<String>(Arrays.asList("vip", "server_101")), sp.mTags);
		sp.setPushParams("{\"type\":\"tag\",\"value1\":\"bad tag\"}");
		// A tag value containing a space leaves the set empty, dropping the earlier tags as well.
		assertTrue(sp.mTags.isEmpty());
	}

	@Test
	public void backShowsTheQuitDialogAndUninitializeSubmitsExitData() throws Exception {
		initialize();
		main.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出", shadowOf(quit).getTitle().toString());
		assertEquals("确定要退出游戏吗？", shadowOf(quit).getMessage().toString());

		sp.handleGameMessage(2007, "1101/张三/" + CHAR_ID + "/5/长安");
		// uninitialize runs on its own thread while waitFor keeps the main looper running, so any
		// part of it that waits on the main thread can finish.
		Thread engine = new Thread(GameSP::uninitialize);
		engine.start();
		waitFor(() -> !engine.isAlive());
		// Exit data is submitted as type 5 using the role from the last 2007, whose fifth field
		// becomes the server name.
		assertEquals(5, lastRole().getInt("dataType"));
		assertEquals("长安", lastRole().getString("serverName"));
		assertNull(GameSP.sp);
	}
}
