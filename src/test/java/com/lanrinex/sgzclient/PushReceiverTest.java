/*
 * Drives the app's JPush broadcast handling end to end. After startGame, push sends each JPush
 * action as a broadcast and runs the main looper so the receiver handles it; the tests then read
 * the engine calls that begin with sendGameMessage. The first test checks which game message code
 * and payload each action produces, and that opening a notification leads through PushActivity
 * back to SplashActivity carrying the message ID. The second checks that nothing reaches the
 * engine while the activity is paused or while GameSP.sp is null, which is why GameSP.sp is set by
 * hand after startGame.
 */
package com.lanrinex.sgzclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.lanrinex.nanobox.elang.SplashActivity;
import com.lanrinex.sgzclient.sp.MNM.PushActivity;
import com.lanrinex.sgzclient.sp.core.GameSP;
import com.lanrinex.sgzclient.sp.core.SPConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PushReceiverTest extends GameTest {

	/** JPush 的广播, 发给清单里注册的接收器 */
	private static void push(String action, String key, Object value) {
		Intent intent = new Intent(action).addCategory("com.lanrinex.sgzclient");
		// Only Integer and Boolean values get typed extras; anything else is cast to String, so
		// passing another type throws ClassCastException.
		if (value instanceof Integer) {
			intent.putExtra(key, (int) value);
		} else if (value instanceof Boolean) {
			intent.putExtra(key, (boolean) value);
		} else {
			intent.putExtra(key, (String) value);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Delivery is queued on the main looper, so idle runs the receiver before the next push is
		// sent.
		idle();
	}

	private static List<String> gameMessages() {
		List<String> lines = new ArrayList<String>();
		for (String line : engineLog()) {
			if (line.startsWith("sendGameMessage")) {
				lines.add(line);
			}
		}
		return lines;
	}

	@Test
	public void pushEventsReachTheEngineAndATappedNotificationOpensTheGame() {
		MainActivity main = startGame();
		GameSP.sp = SPConfig.getServiceProviderInstance();
		push(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID, "reg1");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_EXTRA, "{\"a\":1}");
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_NOTIFICATION_ID, 42);
		push(JPushInterface.ACTION_RICHPUSH_CALLBACK, JPushInterface.EXTRA_EXTRA, "{\"b\":2}");
		push(JPushInterface.ACTION_CONNECTION_CHANGE, JPushInterface.EXTRA_CONNECTION_CHANGE, true);
		String reg = JPushInterface.getRegistrationID(main);
		// One message per action in send order: 3101 carries the registration ID, 3102 and 3105
		// carry the extra JSON, and 3103 carries the notification ID as text. 3106 carries
		// whatever getRegistrationID returns, not the boolean connection flag.
		assertEquals(Arrays.asList("sendGameMessage 3101 reg1", "sendGameMessage 3102 {\"a\":1}",
				"sendGameMessage 3103 42", "sendGameMessage 3105 {\"b\":2}", "sendGameMessage 3106 " + reg),
				gameMessages());

		push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_MSG_ID, "m7");
		List<ShadowLog.LogItem> jpush = ShadowLog.getLogsForTag("JPush");
		assertEquals("notification opened, msg id m7", jpush.get(jpush.size() - 1).msg);
		// The opened notification starts PushActivity from the application context, with the
		// message ID as an extra.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PushActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("m7", opened.getStringExtra(JPushInterface.EXTRA_MSG_ID));
		// Creating PushActivity must hand the same message ID on to SplashActivity and finish
		// itself.
		PushActivity push = Robolectric.buildActivity(PushActivity.class, opened).setup().get();
		Intent game = shadowOf(push).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("m7", game.getStringExtra(JPushInterface.EXTRA_MSG_ID));
		assertTrue(push.isFinishing());
	}

	@Test
	public void customMessagesOnlyInTheForegroundAndNothingWithoutSP() {
		MainActivity main = startGame();
		GameSP.sp = SPConfig.getServiceProviderInstance();
		// Pausing before the custom message shows that 3102 is dropped while the game is in the
		// background; onResume brings it back before the SP is cleared.
		main.onPause();
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_EXTRA, "{\"a\":1}");
		main.onResume();
		GameSP.sp = null;
		push(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID, "reg1");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_EXTRA, "{\"a\":1}");
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_NOTIFICATION_ID, 42);
		push(JPushInterface.ACTION_RICHPUSH_CALLBACK, JPushInterface.EXTRA_EXTRA, "{\"b\":2}");
		push(JPushInterface.ACTION_CONNECTION_CHANGE, JPushInterface.EXTRA_CONNECTION_CHANGE, true);
		// One empty list covers both halves: the paused custom message and all five actions sent
		// with no SP.
		assertEquals(new ArrayList<String>(), gameMessages());
	}
}
