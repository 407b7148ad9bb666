/*
 * Robolectric tests of the start chain that GameSP.initialize runs: a privacy consent dialog, a
 * request for dangerous permissions, an emulator check posted to a local HTTP server, then channel
 * init, seen as the provider's mbInit flag. Before each test the server and the game are started.
 * Tests steer the chain by pressing dialog buttons or granting permissions, and check the form
 * fields the server recorded against the answer it was told to give. Setting GameSP.sp to null
 * between initialize calls makes the chain run again.
 */
package com.lanrinex.nanobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.jpush.android.api.JPushInterface;

import com.lanrinex.nanobox.verify.NaNoProxy;
import com.lanrinex.nanobox.view.PrivacyDialog;
import com.lanrinex.sgzclient.GameTest;
import com.lanrinex.sgzclient.MainActivity;
import com.lanrinex.sgzclient.sp.MNM.MNMServiceProvider;
import com.lanrinex.sgzclient.sp.core.GameSP;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

public class NaNoStartChainTest extends GameTest {

	/**
	 * The five permissions the chain is expected to request together; tests grant them up front to
	 * skip the request.
	 */
	static final String[] DANGEROUS = { "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.CAMERA" };

	private HttpServer server;
	/**
	 * Filled on the server's own thread and read on the test thread, hence a copy-on-write list.
	 */
	private final List<Map<String, String>> checks = new CopyOnWriteArrayList<Map<String, String>>();
	/**
	 * Reply the check server gives; volatile so a test can change it before the handler thread
	 * reads it. The default says verification is needed and the device is not an emulator.
	 */
	private volatile String answer = "{\"success\":true,\"data\":{\"need_verify\":true,\"is_emulator\":false}}";
	private MainActivity main;

	@Before
	public void startCheckServer() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/check", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			// Decodes the urlencoded body: pairs split on "&", each split only at its first "=",
			// so a value may itself contain "=". Only values are URL-decoded.
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			checks.add(form);
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Set before startGame so the check request the tests look for lands on this server.
		System.setProperty("nano.checkMnqUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/check");
		main = startGame();
	}

	@After
	public void stopCheckServer() {
		server.stop(0);
	}

	private MNMServiceProvider sp() {
		return (MNMServiceProvider) GameSP.sp;
	}

	/** 隐私协议框里的按钮 */
	private static void press(Dialog dialog, String text) {
		// Clicks the first Button in the dialog's view tree whose text matches, then idles so work
		// the click posted to the main looper runs.
		Button button = findButton(dialog.getWindow().getDecorView(), text);
		button.performClick();
		idle();
	}

	/**
	 * Depth-first search in child order; returns null when no Button carries the text.
	 */
	private static Button findButton(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void engineStartsTheChainFromConsentToChannelInit() throws Exception {
		assertFalse(JPushInterface.getRegistrationID(main).isEmpty());
		// initialize is called off the main thread, as the engine does; the test waits for that
		// thread to end and idles the looper before looking for the dialog.
		Thread engine = new Thread(() -> GameSP.initialize("elang")); // 引擎从自己的线程调用
		engine.start();
		waitFor(() -> !engine.isAlive());
		idle();
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertTrue(privacy instanceof PrivacyDialog);
		press(privacy, "同意");

		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(DANGEROUS.length, request.requestedPermissions.length);
		// An int array left at 0 grants every permission, since PERMISSION_GRANTED is 0.
		int[] granted = new int[DANGEROUS.length];
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

		waitFor(() -> sp().mbInit);
		Map<String, String> check = checks.get(0);
		assertEquals("10086", check.get("app_id"));
		assertEquals("elang", check.get("platform_mark"));
		assertEquals("2", check.get("user_app_num"));
		// 服务器按收到的参数 (排序, k=v用&连接, 后接密钥) 重算MD5, 应与sign相同
		Map<String, String> received = new TreeMap<String, String>(check);
		// Recomputes the signature as the server would: the TreeMap sorts keys, sign is taken out,
		// pairs join as k=v with "&", and the client secret is appended, e.g. {c=3, a=1} gives
		// "a=1&c=3" followed by the secret.
		String sign = received.remove("sign");
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : received.entrySet()) {
			text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append("=").append(entry.getValue());
		}
		text.append(NaNoSDK.getInstance().getAppClientSecret());
		byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
		// %032x pads with leading zeros, which BigInteger drops, so the hex digest is always 32
		// characters.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), sign);
	}

	@Test
	public void consentIsRememberedAndRefusalClosesTheActivity() {
		GameSP.initialize("elang");
		press(ShadowDialog.getLatestDialog(), "同意");
		// 第二次启动不再弹出
		GameSP.sp = null;
		// With the provider cleared the chain runs again, but the consent stored in shared
		// preferences must stop a second privacy dialog.
		GameSP.initialize("elang");
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PrivacyDialog).count());

		// Wiping that preferences file forgets the consent, so the dialog returns, and refusing it
		// must finish the activity.
		main.getSharedPreferences("NaNoSdkSharedPreferencesUtils", 0).edit().clear().commit();
		GameSP.sp = null;
		GameSP.initialize("elang");
		press(ShadowDialog.getLatestDialog(), "拒绝");
		assertTrue(main.isFinishing());
	}

	@Test
	public void grantedPermissionsAreNotAskedAndAnOtherRequestCodeIsNotNaNos() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DANGEROUS);
		GameSP.initialize("elang");
		press(ShadowDialog.getLatestDialog(), "同意");
		assertNull(shadowOf(main).getLastRequestedPermission());
		waitFor(() -> sp().mbInit);

		// MainActivity 自己的 666 不属于 NaNo 的流程
		checks.clear();
		// A result for request code 666 belongs to MainActivity itself, so it must not restart the
		// chain or send another check.
		main.onRequestPermissionsResult(666, new String[] { DANGEROUS[0] }, new int[] { 0 });
		idle();
		assertTrue(checks.isEmpty());
	}

	@Test
	public void emulatorAnswerShowsTipsWhoseOkClosesTheActivity() {
		// An emulator verdict with tips: the tips text is shown, and its OK button finishes the
		// activity without channel init.
		answer = "{\"success\":true,\"data\":{\"need_verify\":true,\"is_emulator\":true,\"tips\":\"请使用真机\"}}";
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DANGEROUS);
		GameSP.initialize("elang");
		press(ShadowDialog.getLatestDialog(), "同意");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "请使用真机".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertFalse(sp().mbInit);
	}

	@Test
	public void unreachableServerOrBrokenBodyLetsTheChainGoOn() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DANGEROUS);
		// A body that is not JSON, and below a stopped server, must both still let the chain go on
		// to channel init.
		answer = "not json";
		GameSP.initialize("elang");
		press(ShadowDialog.getLatestDialog(), "同意");
		waitFor(() -> sp().mbInit);

		server.stop(0);
		GameSP.sp = null;
		GameSP.initialize("elang");
		waitFor(() -> sp().mbInit);
	}

	@Test
	public void emptyProductCodeFailsTheChannelInit() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DANGEROUS);
		// An empty product code makes channel init fail with a toast instead of setting mbInit.
		NaNoSDK.getInstance().getSDKParams().putString("quicksdk_product_code", "");
		GameSP.initialize("elang");
		press(ShadowDialog.getLatestDialog(), "同意");
		waitFor(() -> "初始化失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(sp().mbInit);
	}

	@Test
	public void signParamsSortsByKeyAppendsTheSecretAndHashesWithMd5() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("c", "3");
		params.put("a", "1");
		params.put("b", "2");
		// Insertion order is c, a, b; the expected digest is for the sorted text a=1&b=2&c=3
		// followed by "secret".
		assertEquals("44b2661c9c0bda583b3be1ba4c2ea203", NaNoProxy.signParams(params, "secret"));
	}

	@Test
	public void onlyASuspectDeviceAsksTheServer() {
		// 像真机: 属性齐全, 传感器多, 有光感/相机/闪光灯/蓝牙
		String[][] props = { { "ro.hardware", "qcom" }, { "ro.build.flavor", "user" }, { "ro.product.model", "mi 10" },
				{ "ro.product.manufacturer", "xiaomi" }, { "ro.product.board", "kona" }, { "ro.board.platform", "kona" },
				{ "gsm.version.baseband", "4.3.c2" } };
		// Property values that look like a real device; with these, eight sensors and the camera,
		// flash and Bluetooth features, the device is not suspect and no check is posted.
		for (String[] prop : props) {
			ShadowSystemProperties.override(prop[0], prop[1]);
		}
		SensorManager sensors = (SensorManager) main.getSystemService(android.content.Context.SENSOR_SERVICE);
		for (int type = 1; type <= 8; type++) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
		PackageManager pm = main.getPackageManager();
		for (String feature : new String[] { PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_CAMERA,
				PackageManager.FEATURE_CAMERA_FLASH }) {
			shadowOf(pm).setSystemFeature(feature, true);
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DANGEROUS);
		GameSP.initialize("elang");
		press(ShadowDialog.getLatestDialog(), "同意");
		waitFor(() -> sp().mbInit);
		assertTrue(checks.isEmpty());

		// 一个模拟器特征就要问服务器
		ShadowSystemProperties.override("ro.hardware", "vbox86");
		// After one hardware property was changed to an emulator-like value, starting the chain
		// again must post exactly one check.
		GameSP.sp = null;
		GameSP.initialize("elang");
		waitFor(() -> sp().mbInit);
		assertEquals(1, checks.size());
	}
}
