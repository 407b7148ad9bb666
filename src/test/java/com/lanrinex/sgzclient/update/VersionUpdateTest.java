/*
 * Runs the version check and the package download against a local HTTP server. /check answers with
 * a JSON body whose version and status each test can change; every other path answers TINY,
 * sending its headers at once but holding the body until gate is released. startGame triggers the
 * first check by itself, and run starts further VersionUpdate threads directly. Tests wait for
 * dialogs by message through awaitDialog and click their buttons. They then check the install or
 * view intent the activity starts and the request paths the server recorded in order.
 */
package com.lanrinex.sgzclient.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import com.lanrinex.sgzclient.GameTest;
import com.lanrinex.sgzclient.MainActivity;
import com.lanrinex.sgzclient.RespackManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class VersionUpdateTest extends GameTest {

	private static final String FOUND = "发现新版本，是否开始更新？";
	private HttpServer server;
	private String base;
	/**
	 * A Vector because the server thread appends while the test thread reads.
	 */
	private final List<String> requests = new Vector<String>();
	/**
	 * Holds package downloads until a test or teardown counts it down; once open it stays open.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * volatile because the server's handler threads read values the test changes between checks.
	 */
	private volatile int checkCode = 200, tinyCode = 200;
	private volatile String checkBody;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		checkBody = answer("1.1.0");
		server.createContext("/", ex -> {
			boolean check = ex.getRequestURI().getPath().equals("/check");
			byte[] body = (check ? checkBody : "TINY").getBytes("UTF-8");
			int code = check ? checkCode : tinyCode;
			requests.add(ex.getRequestURI().toString());
			// Headers with the full length go out before the gate, so a download has begun but
			// cannot finish until released; this is what lets the test see the progress dialog.
			ex.sendResponseHeaders(code, body.length);
			if (!check) {
				try {
					gate.await();
				} catch (InterruptedException e) {
				}
			}
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Overrides the address the base class set, since a subclass @Before runs after the base
		// one.
		System.setProperty("sgz.versionCheckUrl", base + "/check");
	}

	@After
	public void stopServer() {
		// Releases any held download so the server stops without a handler still waiting.
		gate.countDown();
		server.stop(0);
	}

	private String answer(String version) {
		return "{\"version\":\"" + version + "\",\"releaseDate\":\"2024-05-01\",\"tinyPackage\":\"" + base
				+ "/tiny.apk\",\"fullPackage\":\"" + base + "/full.apk\"}";
	}

	private static boolean latestSays(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into "null", so a dialog without a message never
		// matches.
		return d != null && message.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	/** 等 after 之后弹出的、内容为 message 的对话框 */
	private static AlertDialog awaitDialog(AlertDialog after, String message) {
		// Requiring a dialog other than after stops an earlier dialog with the same message from
		// matching.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != after && latestSays(message));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// idle runs the work the click posts to the main thread.
		idle();
	}

	@Test
	public void startToInstallerIntentForTheTinyPackage() throws Exception {
		MainActivity main = startGame();
		AlertDialog found = awaitDialog(null, FOUND);
		// The first request is the automatic check, with package, current version 1.0.0 and
		// channel as query parameters.
		assertEquals("/check?package=com.lanrinex.sgzclient&ver=1.0.0&channel=nano", requests.get(0));
		click(found, AlertDialog.BUTTON_POSITIVE);
		// Choosing update shows a ProgressDialog and adds a VersionUpdateView as the content
		// view's last child while the download is held.
		waitFor(() -> ShadowDialog.getLatestDialog().getClass() == ProgressDialog.class);
		ViewGroup content = main.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof VersionUpdateView);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		gate.countDown();
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled.
		waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		// The package is saved in external storage as the package name, an underscore, the version
		// and .apk.
		File apk = new File(Environment.getExternalStorageDirectory(), "com.lanrinex.sgzclient_1.1.0.apk");
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		assertEquals(Uri.fromFile(apk), started[0].getData());
		assertEquals("TINY", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		assertEquals("/tiny.apk", requests.get(1));
		idle();
		// The progress dialog is dismissed only once the posted main-thread work has run.
		assertFalse(progress.isShowing());
	}

	private static VersionUpdate run(MainActivity main) {
		// Builds an updater with fresh helpers; it runs as a thread, so the check happens in the
		// background after start.
		VersionUpdate updater = new VersionUpdate(main, new RespackManager(main), new VersionUpdateView(main));
		updater.start();
		return updater;
	}

	@Test
	public void sameVersionZeroBrokenBodyOrErrorStatusIsNoUpdate() {
		checkBody = answer("1.0.0");
		MainActivity main = startGame();
		// Version 1.0.0 equals the installed one, so the startup check must end without a dialog.
		waitFor(() -> requests.size() == 1);
		String[] bodies = { answer("0"), "{\"version\":\"1.1.0\"}", answer("1.1.0") };
		for (String body : bodies) {
			checkBody = body;
			// The identity test picks out only the third body, which gets status 500 even though
			// it is an otherwise valid update.
			checkCode = body == bodies[2] ? 500 : 200;
			VersionUpdate updater = run(main);
			// Stops waiting when either the thread ends or the dialog shows, so an unwanted dialog
			// is caught rather than timing out.
			waitFor(() -> !updater.isAlive() || latestSays(FOUND));
			assertFalse(body, latestSays(FOUND));
		}
		// One startup check plus one per body.
		assertEquals(4, requests.size());
	}

	@Test
	public void laterStopsAndAFailedDownloadOffersTheFullPackage() {
		MainActivity main = startGame();
		AlertDialog later = awaitDialog(null, FOUND);
		// Later dismisses the dialog without starting anything.
		click(later, AlertDialog.BUTTON_NEGATIVE);
		tinyCode = 404;
		// Opened before the retry so the 404 download is not held.
		gate.countDown();
		VersionUpdate updater = run(main);
		AlertDialog found = awaitDialog(later, FOUND);
		click(found, AlertDialog.BUTTON_POSITIVE);
		// A failed tiny download offers the full package in a new dialog.
		AlertDialog failed = awaitDialog(found, "是否下载安装包？");
		waitFor(() -> !updater.isAlive());
		assertEquals("下载更新", shadowOf(failed).getTitle());
		// Nothing is started until the user agrees.
		assertNull(shadowOf(main).getNextStartedActivity());
		click(failed, AlertDialog.BUTTON_POSITIVE);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// Agreeing opens the full package URL in a view intent instead of downloading it.
		assertEquals(Uri.parse(base + "/full.apk"), open.getData());
		assertEquals(3, requests.size());
		// Requests were the startup check, the second check, then the failed tiny download.
		assertEquals("/tiny.apk", requests.get(2));
	}
}
