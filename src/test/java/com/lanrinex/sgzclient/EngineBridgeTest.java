/*
 * Robolectric tests of the bridge between MainActivity and the native engine, whose calls show up
 * as text lines in the engine log. They cover unpacking the read-only resource pack before start,
 * the GL view's surface, frame and input events, the soft keyboard and edit overlay, back and
 * lifecycle handlers, the IMEI permission flow and small engine utilities. Helpers at the end
 * launch the activity, wait until its GL view exists and filter the log by line prefix. Lines are
 * compared as exact text, so any change in the bridge's formatting fails an assertion.
 */
package com.lanrinex.sgzclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanrinex.sg2d.android.GLESFrameHandler;
import com.lanrinex.sg2d.android.GLESView;
import com.lanrinex.sg2d.android.os.ExtUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class EngineBridgeTest extends GameTest {
	@Test
	public void packIsExtractedWithItsCrcOnceBeforeTheEngineStarts() throws Exception {
		MainActivity main = startGame();
		// The extracted pack must equal the common.sfd asset byte for byte.
		byte[] bytes = Files.readAllBytes(disk().toPath());
		assertArrayEquals(main.getAssets().open("common.sfd").readAllBytes(), bytes);
		CRC32 crc = new CRC32();
		crc.update(bytes);
		File crcFile = new File(disk() + ".crc");
		// The .crc file holds the CRC32 as a 4-byte big-endian int, the ByteBuffer default; the
		// long from CRC32 is cast to int to compare the same 32 bits.
		assertEquals((int) crc.getValue(), ByteBuffer.wrap(Files.readAllBytes(crcFile.toPath())).getInt());
		List<String> log = engineLog();
		assertTrue(log.contains("applicationSetParam readOnlyDisk=" + disk()));
		// Exactly one extraction, and it comes before applicationInitialize in the log.
		assertTrue(lines("uncompressZipFile").size() == 1 && log.indexOf(lines("applicationInitialize").get(0)) > log.indexOf(lines("uncompressZipFile").get(0)));
		// A relaunch with matching size and CRC skips extraction; zeroing the .crc file below
		// forces a second one.
		started(launch()); // 大小与CRC相同: 不再解压
		assertEquals(1, lines("uncompressZipFile").size());
		Files.write(crcFile.toPath(), new byte[4]);
		started(launch());
		assertEquals(2, lines("uncompressZipFile").size());
		// With external storage removed, the pack goes under the app's files directory instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // 无SD卡: 解压到files目录
		started(launch());
		assertEquals(bytes.length, new File(main.getFilesDir(), "lanrinex/com.lanrinex.sgzclient/common.sfd").length());
	}

	@Test
	public void packageWithoutThePackUsesADiskOutsideOrGoesOnWithout() throws Exception {
		final File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "nopack.apk");
		// An APK with no entries, returned as the package resource path, so there is no pack
		// inside it.
		new ZipOutputStream(new FileOutputStream(apk)).close();
		RespackManager rm = new RespackManager(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			public String getPackageResourcePath() {
				return apk.getPath();
			}
		});
		// With no pack inside and no file outside, the location is empty and installing with it
		// extracts nothing.
		assertEquals("", rm.getReadOnlyDiskInstallLocation());
		rm.installReadOnlyDisk("", null);
		// A pack file already present under the data dir is reported as the location and installed
		// without extraction.
		File outside = new File(rm.getDataDir(), "lanrinex/com.lanrinex.sgzclient/common.sfd");
		outside.getParentFile().mkdirs();
		outside.createNewFile();
		assertEquals(outside.getPath(), rm.getReadOnlyDiskInstallLocation());
		rm.installReadOnlyDisk(outside.getPath(), null);
		assertTrue(lines("uncompressZipFile").isEmpty());
	}

	@Test
	public void failedExtractionIsReportedAsInstallRes() {
		// A directory at the target path makes writing the pack fail; the error dialog titled
		// InstallRes appears and the engine is never initialized.
		disk().mkdirs(); // 目标位置是目录, 无法写入
		launch();
		waitFor(() -> "InstallRes".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals("资源包安装失败！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(lines("applicationInitialize").isEmpty());
	}

	@Test
	public void noRoomForThePackShowsTheAppIniterError() throws Exception {
		// /proc has no free space, and both external storage and the context's private mFilesDir
		// are pointed at it by reflection before setup, so no place has room for the pack.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/proc")); // 剩余空间为0
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, mainIntent());
		Field files = c.get().getBaseContext().getClass().getDeclaredField("mFilesDir");
		files.setAccessible(true);
		files.set(c.get().getBaseContext(), new File("/proc"));
		c.setup();
		idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("AppIniter", String.valueOf(shadowOf(error).getTitle()));
		assertEquals(LanguageTips.getLanguageTips(18), shadowOf(error).getMessage().toString());
	}

	@Test
	public void surfaceAndFramesReachTheEngineWindow() throws Exception {
		GLESView v = view();
		v.onSurfaceChanged(null, 1024, 600);
		v.onDrawFrame(null);
		// The view() helper gives the 800x480 initial size; the change to 1024x600 arrives as a
		// resize and the drawn frame as applicationRunFrame.
		assertTrue(engineLog().containsAll(Arrays.asList("renderSurfaceCreated 0 1 0 0", "windowInitialize 1 2 800 480 1",
				"windowReisze 3 1024 600 1", "applicationRunFrame 1 3")));
		// A frame rate of 0 renders continuously; a positive rate switches to render-when-dirty.
		v.setFrameRate(0);
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, v.getRenderMode());
		v.setFrameRate(30);
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, v.getRenderMode());

		// 帧线程停了可再开, 刚开就停也停得住
		Field f = GLESView.class.getDeclaredField("frameHandler");
		f.setAccessible(true);
		GLESFrameHandler frames = (GLESFrameHandler) f.get(v);
		// The handler is stopped, then started and stopped again from another thread; the test
		// passes only if that thread ends, so a stop right after start must not hang.
		frames.stop();
		Thread t = new Thread(() -> {
			frames.start();
			frames.stop();
		});
		t.setDaemon(true);
		t.start();
		waitFor(() -> !t.isAlive());
	}

	@Test
	public void touchesCarryPointerIdPlusOneAndOnlyChangedMoves() {
		GLESView v = view();
		// Six events give five touch lines: the move to the same (10,20) as the down is dropped,
		// while the move to (15,25) is sent.
		int[][] events = { { MotionEvent.ACTION_DOWN, 10, 20 }, { MotionEvent.ACTION_MOVE, 10, 20 }, { MotionEvent.ACTION_MOVE, 15, 25 },
				{ MotionEvent.ACTION_UP, 15, 25 }, { MotionEvent.ACTION_DOWN, 5, 6 }, { MotionEvent.ACTION_CANCEL, 5, 6 } };
		for (int[] e : events) {
			v.onTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[2], 0));
		}
		// Touches reach the engine asynchronously, so the test waits for the count.
		waitFor(() -> lines("windowTouch").size() == 5);
		assertEquals(Arrays.asList("windowTouch 3 1 1 1 10 20", "windowTouch 3 2 1 1 15 25", "windowTouch 3 3 1 1 15 25",
				"windowTouch 3 1 1 1 5 6", "windowTouch 3 4 1 1 5 6"), lines("windowTouch"));
	}

	@Test
	public void keysCarryModifierBitsAndJoystickAndPointerReachTheEngine() {
		GLESView v = view();
		// A key down with Ctrl and Alt, and a key up with Shift; the logged lines carry keycode 29
		// (KEYCODE_A), the character 97 'a' or 65 'A', and 5 or 2 for the modifiers.
		v.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON, 0, 30, 0, InputDevice.SOURCE_KEYBOARD));
		v.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON, 0, 30, 0, InputDevice.SOURCE_KEYBOARD));
		MotionEvent stick = motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0.5f, -0.5f, 0);
		// The joystick line names the device by its descriptor, here pad7.
		shadowOf(stick).setDevice(InputDeviceBuilder.newBuilder().setDescriptor("pad7").build());
		assertTrue(v.onGenericMotionEvent(stick));
		// Mouse hover and scroll are both handled; the scroll line carries the vertical scroll
		// value 1.
		assertTrue(v.onGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 5, 6, 0)));
		assertTrue(v.onGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 5, 6, 1)));
		waitFor(() -> engineLog().contains("windowPointer 3 2 0 0 1"));
		assertEquals(Arrays.asList("windowKeyEvent 3 1 29 97 5", "windowKeyEvent 3 2 29 65 2"), lines("windowKeyEvent"));
		assertEquals(Arrays.asList("windowJoystickEvent 3 pad7 1 0.5 -0.5 0"), lines("windowJoystickEvent"));
		assertEquals(Arrays.asList("windowPointer 3 1 5 6 0", "windowPointer 3 2 0 0 1"), lines("windowPointer"));
	}

	@Test
	public void imeKeyboardMapsTypeAndReturnKeyAndSendsTextAndDigits() {
		GLESView v = view();
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The last two arguments choose input type and return key: 5, 4 gives an email text field
		// with a Search action, and 6, 1 below gives a password field with Go and forced ASCII.
		v.showKeyboard(true, 0, 0, 100, 30, "", true, 5, 4);
		idle();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		EditorInfo ei = new EditorInfo();
		InputConnection ic = v.onCreateInputConnection(ei);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ei.inputType);
		assertEquals(EditorInfo.IME_ACTION_SEARCH, ei.actionId);
		// Committed text and a digit key press both arrive as windowInputText lines.
		ic.commitText("关羽", 1);
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
		waitFor(() -> lines("windowInputText").size() == 2);
		assertEquals(Arrays.asList("windowInputText 3 关羽", "windowInputText 3 7"), lines("windowInputText"));
		v.showKeyboard(true, 0, 0, 100, 30, "", true, 6, 1);
		idle();
		v.onCreateInputConnection(ei = new EditorInfo());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ei.inputType);
		assertEquals(EditorInfo.IME_ACTION_GO, ei.actionId);
		assertTrue((ei.imeOptions & EditorInfo.IME_FLAG_FORCE_ASCII) != 0);
		v.showKeyboard(false, 0, 0, 0, 0, null, true, 0, 0);
		idle();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void androidEditOverlaySendsTextCutAtTheNewlineOnDone() {
		// Static flag that switches to an EditText overlay; reset in finally so later tests get
		// the default.
		GLESView.UseAndroidEdit = true;
		try {
			GLESView v = view();
			ViewGroup content = ((MainActivity) v.getContext()).findViewById(android.R.id.content);
			v.showKeyboard(true, 0, 0, 100, 30, "ab", true, 0, 0);
			idle();
			EditText edit = (EditText) content.getChildAt(content.getChildCount() - 1);
			assertEquals("ab", edit.getText().toString());
			// On Done only the text before the newline, "ab", is sent, then the overlay is removed
			// and the keyboard closed.
			edit.setText("ab\ncd");
			edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
			waitFor(() -> engineLog().contains("windowCloseKeyBoard 1 3"));
			assertTrue(engineLog().contains("windowInitEditText 1 3"));
			assertEquals(Arrays.asList("windowInputText 3 ab"), lines("windowInputText"));
			assertEquals(1, content.getChildCount());
		} finally {
			GLESView.UseAndroidEdit = false;
		}
	}

	@Test
	public void backAsksToQuitUnlessHandledAndLifecycleHandlersRun() {
		ActivityController<MainActivity> c = started(launch());
		MainActivity main = c.get();
		// With no handler registered, back shows the quit dialog.
		main.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出", shadowOf(quit).getTitle().toString());
		assertEquals("确定要退出游戏吗？", shadowOf(quit).getMessage().toString());
		final List<String> calls = new Vector<String>();
		main.registerOnBackPressedHandler(() -> calls.add("back"));
		main.registerPauseHandler(() -> calls.add("pause"));
		main.registerStopHandler(() -> calls.add("stop"));
		main.registerRestartHandler(() -> calls.add("restart"));
		main.registerStartHandler(() -> calls.add("start"));
		main.registerResumeHandler(() -> calls.add("resume"));
		// Once a back handler is registered, back calls it instead and no new dialog appears.
		main.onBackPressed();
		assertSame(quit, ShadowAlertDialog.getLatestAlertDialog());
		// Each lifecycle handler runs once, in the order the lifecycle steps happen.
		c.pause().stop().restart().resume();
		assertEquals(Arrays.asList("back", "pause", "stop", "restart", "start", "resume"), calls);
		assertTrue(engineLog().containsAll(Arrays.asList("applicationDoCustomExit (null)", "applicationPause 1", "applicationResume 1")));
	}

	@Test
	public void imeiIsAskedForWithCode666AndGivenToTheEngineOnceGranted() {
		MainActivity main = startGame();
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
		main.getImeiPermissions();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("权限申请", shadowOf(ask).getTitle().toString());
		assertEquals("为了保障您的账号安全，游戏需要获取设备信息权限。", shadowOf(ask).getMessage().toString());
		// Declining the explanation dialog requests nothing.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(main).getLastRequestedPermission());
		main.getImeiPermissions();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		assertEquals(666, shadowOf(main).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] { permission.READ_PHONE_STATE }, asked);

		// A denied result shows a dialog whose OK opens this app's details page in system
		// settings; the engine gets no extrainfo.
		main.onRequestPermissionsResult(666, asked, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("权限被拒绝", shadowOf(refused).getTitle().toString());
		assertEquals("您拒绝了设备信息权限，请到设置中开启。", shadowOf(refused).getMessage().toString());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.lanrinex.sgzclient", settings.getDataString());
		assertTrue(lines("applicationSetParam extrainfo").isEmpty());

		// Granting gives the engine the device ID; asking again once granted shows no dialog and
		// passes it a second time, hence two identical lines.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_PHONE_STATE);
		main.onRequestPermissionsResult(666, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		main.getImeiPermissions();
		assertSame(refused, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("applicationSetParam extrainfo=861234567890123", "applicationSetParam extrainfo=861234567890123"),
				lines("applicationSetParam extrainfo"));
	}

	/** 系统媒体库的替身, 记下扫描的文件 */
	public static class MediaLibrary extends ContentProvider {
		/**
		 * Every call the provider receives is recorded as method and argument; a Vector, since
		 * scans may arrive on another thread.
		 */
		static final List<String> scanned = new Vector<String>();

		public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(method + " " + arg);
			return new Bundle();
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void engineUtilitiesWork() throws Exception {
		MainActivity main = startGame();
		assertTrue(ExtUtil.createUUIDString().matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
		ExtUtil.shakeDevice();
		assertArrayEquals(new long[] { 100, 600 }, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		// Registered under the "media" authority so the scans land in MediaLibrary.
		Robolectric.setupContentProvider(MediaLibrary.class, "media");
		MediaLibrary.scanned.clear();
		try {
			// The first scan is awaited alone, then two more are queued; all three must arrive in
			// order.
			ExtUtil.scanMediaFile("/a.mp4");
			waitFor(() -> MediaLibrary.scanned.size() == 1);
			ExtUtil.scanMediaFile("/b.mp4");
			ExtUtil.scanMediaFile("/c.mp4");
			waitFor(() -> MediaLibrary.scanned.size() == 3);
			assertEquals(Arrays.asList("scan_file /a.mp4", "scan_file /b.mp4", "scan_file /c.mp4"), MediaLibrary.scanned);
		} finally {
			// Clears ExtUtil's static scan connection in finally so later tests start without it.
			Field f = ExtUtil.class.getDeclaredField("mediaScanConnection");
			f.setAccessible(true);
			f.set(null, null);
		}
		final Thread[] ranOn = new Thread[2];
		Thread t = new Thread(() -> {
			// ranOn[1] is copied only after run returns, so finding the main thread there shows
			// that run waited for the task on the UI thread.
			new UIThreadSynter(main).run(() -> ranOn[0] = Thread.currentThread());
			ranOn[1] = ranOn[0];
		});
		t.start();
		waitFor(() -> !t.isAlive());
		assertSame(Looper.getMainLooper().getThread(), ranOn[1]);
	}

	private static File disk() {
		// Where the pack is expected on external storage.
		return new File(Environment.getExternalStorageDirectory(), "lanrinex/com.lanrinex.sgzclient/common.sfd");
	}

	private ActivityController<MainActivity> launch() {
		// Each call builds and sets up a new MainActivity with the test intent.
		return Robolectric.buildActivity(MainActivity.class, mainIntent()).setup();
	}

	private static ActivityController<MainActivity> started(ActivityController<MainActivity> c) {
		// Waits until the activity has created its GL view.
		waitFor(() -> c.get().getGLESView() != null);
		return c;
	}

	/** 游戏启动后, GL线程建好窗口 (800x480) 的视图 */
	private GLESView view() {
		// Fires surface created and an 800x480 size change by hand, as the GL thread would.
		GLESView v = startGame().getGLESView();
		v.onSurfaceCreated(null, null);
		v.onSurfaceChanged(null, 800, 480);
		return v;
	}

	private static MotionEvent motion(int action, int source, float x, float y, float scroll) {
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		pc.x = x;
		pc.y = y;
		// Sets the vertical scroll axis too, so one helper makes move, hover and scroll events
		// with a single pointer.
		pc.setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
		return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
				new MotionEvent.PointerCoords[] { pc }, 0, 0, 1, 1, 0, 0, source, 0);
	}

	private static List<String> lines(String prefix) {
		// Matching lines in log order.
		List<String> found = new ArrayList<String>();
		for (String line : engineLog()) {
			if (line.startsWith(prefix)) {
				found.add(line);
			}
		}
		return found;
	}
}
