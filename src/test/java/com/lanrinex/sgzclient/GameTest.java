/*
 * Base for the Robolectric game tests. Before each test it makes the emulated device report OpenGL
 * ES 2.0, mounted external storage and a local update-check address. After each test it clears the
 * static singletons that would otherwise carry over between tests in the same sandbox. Subclasses
 * call startGame, which follows the splash screen's intent into MainActivity and runs the main
 * looper until the GL view exists. They then read the engine calls back from the log tag sgzClient
 * through engineLog.
 */
package com.lanrinex.sgzclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.Looper;

import com.lanrinex.nanobox.NaNoSDK;
import com.lanrinex.nanobox.elang.SplashActivity;
import com.lanrinex.sg2d.android.SG2DNative;
import com.lanrinex.sgzclient.sp.core.GameSP;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** 测试基类: 设备设置成真机的样子, 启动游戏, 读取引擎替身的日志 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

	@Before
	public void setUpDevice() {
		ConfigurationInfo gles = new ConfigurationInfo();
		// The upper 16 bits hold the major version and the lower 16 the minor, so 0x00020000
		// reports ES 2.0.
		gles.reqGlEsVersion = 0x00020000;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setDeviceConfigurationInfo(gles);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// JUnit runs this before any subclass @Before, so a subclass can point the property
		// elsewhere, as the update test does.
		System.setProperty("sgz.versionCheckUrl", "http://127.0.0.1:1/none");
	}

	/** 同一个沙箱里的静态状态在测试之间清掉, 如同新进程 (Application 由 Robolectric 每个测试重建) */
	@After
	public void resetStatics() throws Exception {
		MainActivity.singleton = null;
		GameSP.sp = null;
		SG2DNative.context = null;
		NaNoSDK sdk = NaNoSDK.getInstance();
		// Each name must exist as a declared field of NaNoSDK; if one is renamed, getDeclaredField
		// throws and the test fails in teardown.
		for (String name : new String[] { "mActivity", "mListener", "mUser", "mSDKParams" }) {
			Field f = NaNoSDK.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(sdk, null);
		}
	}

	/** SplashActivity 跳转后的 MainActivity, 初始化链执行完 */
	protected MainActivity startGame() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent()).setup().get();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Startup counts as finished only when the GL view has been set.
				return main.getGLESView() != null;
			}
		});
		return main;
	}

	/** SplashActivity 跳转到 MainActivity 的 Intent */
	protected static Intent mainIntent() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle();
		// Returns the intent the splash screen asked to start once its queued main-thread work has
		// run, or null if it started nothing.
		return shadowOf(splash).getNextStartedActivity();
	}

	protected static void idle() {
		// Runs the tasks queued on the main looper that are already due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 边跑主线程消息边等, 最多30秒 */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Pumping the looper before each check lets work posted to the main thread run while
			// another thread is still busy.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that turns true on the
			// last pass still succeeds.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** 引擎替身收到的调用 */
	protected static List<String> engineLog() {
		List<String> lines = new ArrayList<String>();
		// Messages come back in logging order, and the ordering assertions in subclasses depend on
		// that.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sgzClient")) {
			lines.add(item.msg);
		}
		return lines;
	}
}
